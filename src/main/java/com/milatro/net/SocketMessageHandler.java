/*
 * Links the socket layer to the client. Each message refreshes the connection's activity time and
 * is passed to the CommandHandler registered for its command. On connect it queues an AUTHEN
 * request carrying the token, request id and device details. On disconnect it marks the client
 * disconnected and tells the listener. While reconnect is true it also disconnects the connected
 * rooms, waits with a doubling delay, picks an address and starts a replacement SocketConnection,
 * which it installs in the client, the send queue and the heartbeat.
 */
package com.milatro.net;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.milatro.MilatroClient;
import com.milatro.common.RequestState;
import com.milatro.conference.RoomConnector;
import com.milatro.conference.MilatroRoom;
import com.milatro.core.net.message.ApiRequest;
import com.milatro.core.net.message.MessageType;
import com.milatro.processor.CommandHandler;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SocketMessageHandler extends MessageParser {

    private MilatroClient client;
    public boolean reconnect = true;
    /**
     * Reconnect waits run 500, 1000, 2000 and 4000 ms, then stay at 5000 ms. A successful
     * onConnected resets them to 500.
     */
    private int initialDelay = 500;
    private int maxDelay = 5000;
    private int currentDelay = initialDelay;

    public SocketMessageHandler(MilatroClient client) {
        this.client = client;
    }

    @Override
    protected final void onMessage(ApiRequest incomming, final SocketConnection connection) {
        connection.lastActivity = System.currentTimeMillis();
        // Commands with no registered handler are dropped. A handler's exception is printed and
        // swallowed, so one bad message does not end the read loop.
        CommandHandler processor = CommandHandler.handlers.get(incomming.command);

        if (processor != null) {
            try {
                processor.handle(client, incomming);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected final void onConnected() {
        currentDelay = initialDelay;
        ApiRequest request = new ApiRequest(MessageType.AUTHEN);
        request.put("accesstoken", client.accessToken);
        // requestIdSeq is shared with other requests, so the increment is done under
        // RequestState.lock to give each request a distinct id.
        synchronized (RequestState.lock) {
            request.put("requestId", ++RequestState.requestIdSeq);
        }
        request.put("sdkVersion", "1.1.8");
        Display defaultDisplay = ((WindowManager) client.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        // Display.getSize exists only from HONEYCOMB_MR2 on; older versions use getWidth and
        // getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            defaultDisplay.getSize(point);
        } else {
            point.x = defaultDisplay.getWidth();
            point.y = defaultDisplay.getHeight();
        }
        request.put("screenSize", point.x + "x" + point.y);
        request.put("platformVersion", Build.VERSION.RELEASE);
        request.put("deviceName", Build.MODEL);
        request.put("platform", 2);
        request.put("deviceId", client.deviceId);
        request.put("sessionId", client.sessionId);
        // The request goes through the send queue, which lets AUTHEN out as soon as the socket is
        // ready, before the client is marked connected.
        if (client.sendQueue != null) {
            client.sendQueue.enqueue(request);
        }
    }

    @Override
    protected final void onDisconnected(final SocketConnection connection) {
        // Clearing connected first makes SendQueueThread park new requests until a new AUTHEN has
        // succeeded.
        client.connected = false;
        if (client != null && client.connectionListener != null) {
            client.connectionListener.onConnectionDisconnected(client, reconnect);
        }
        if (reconnect) {
            Set<Integer> roomIds = client.rooms.keySet();
            for (Integer roomId : roomIds) {
                MilatroRoom room = client.rooms.get(roomId);
                RoomConnector manager = room.conferenceManager;
                if (manager != null) {
                    if (room.isConnected()) {
                        // Only rooms that are currently connected are told to disconnect; rooms
                        // without a conferenceManager are skipped.
                        manager.disconnect(true);
                    }
                }
            }
            //reconnect
            try {
                // This runs on the ending io thread, so that thread does the waiting and then
                // starts its own replacement.
                Thread.sleep(currentDelay);
            } catch (InterruptedException ex) {
                Logger.getLogger(SocketMessageHandler.class.getName()).log(Level.SEVERE, null, ex);
            }
            currentDelay = currentDelay * 2;
            if (currentDelay > maxDelay) {
                currentDelay = maxDelay;
            }
            String host = client.serverHost;
            String ipV4 = "";
            String ipV6 = "";
            try {
                // If several addresses of one family are returned, the last one wins. An unknown
                // host leaves both strings empty, so the host name itself is used.
                InetAddress[] all = InetAddress.getAllByName(host);
                for (InetAddress inetAddress : all) {
                    if (inetAddress instanceof Inet4Address) {
                        ipV4 = inetAddress.getHostAddress();
                    } else if (inetAddress instanceof Inet6Address) {
                        ipV6 = inetAddress.getHostAddress();
                    }
                }
            } catch (UnknownHostException ex) {
                ex.printStackTrace();
            }

            // a non-loopback address shorter than 17 characters is taken as a working IPv4 network
            boolean ipv4WorkPrefer = false;
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                    NetworkInterface nif = en.nextElement();
                    for (Enumeration<InetAddress> e = nif.getInetAddresses(); e.hasMoreElements();) {
                        InetAddress ia = e.nextElement();
                        String add = ia.getHostAddress();
                        boolean isloop = ia.isLoopbackAddress();
                        if (!isloop && add.length() < 17) {
                            ipv4WorkPrefer = true;
                        }
                    }
                }
            } catch (SocketException ex) {
                ex.printStackTrace();
            }
            String prefer;
            // Falls back to the host name when the resolved address of the chosen family is
            // missing.
            if (ipv4WorkPrefer) {
                if (ipV4.length() > 0) {
                    prefer = ipV4;
                } else {
                    prefer = host;
                }
            } else {
                if (ipV6.length() > 0) {
                    prefer = ipV6;
                } else {
                    prefer = host;
                }
            }
            // The replacement keeps the old secure setting and verifies against the original host
            // name even when prefer is a literal address.
            SocketConnection sc = new SocketConnection(this, prefer, connection.secure, host);
            client.connection = sc;
            client.sendQueue.connection = sc;
            client.heartbeat.connection = sc;
            try {
                // start launches a new io thread, while the current one returns from run and ends.
                sc.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
