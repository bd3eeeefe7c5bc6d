/*
 * Owns one TCP or TLS socket to port 9879 and a reader thread for it. run connects, calls the
 * handler's onConnected, then adds each chunk it reads to a 1 MiB buffer that the handler's
 * parseMessages consumes frame by frame. When the stream ends or a read fails, run closes the
 * connection and calls onDisconnected. send builds frames in the same layout the parser reads and
 * writes them on the caller's thread. HeartbeatThread reads lastActivity, and each dispatched
 * message refreshes it.
 */
package com.milatro.net;

import com.milatro.core.net.message.ApiRequest;
import com.milatro.core.net.ssl.AcceptAllHostnameVerifier;
import com.milatro.core.net.ssl.TrustAllManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class SocketConnection extends Thread {

    private InetSocketAddress address;
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    public MessageParser handler;
    boolean secure;
    private String host;
    /**
     * run passes this value to connect, so each connect attempt waits up to 15 seconds.
     */
    private int timeout = 15000;
    /**
     * Holds the bytes not yet parsed between reads, so a frame split across two reads is completed
     * later; the unparsed backlog is limited to 1 MiB.
     */
    private final ByteBuffer readBuffer = ByteBuffer.allocateDirect(1024 * 1024);
    /**
     * Package-private so HeartbeatThread can read it and SocketMessageHandler can refresh it. It
     * starts at construction time, so a new connection is not treated as idle straight away.
     */
    long lastActivity = System.currentTimeMillis();
    /**
     * These static fields are shared by every connection. The first secure connection builds the
     * factory and the verifier once, and later connections reuse them.
     */
    private static SSLSocketFactory sslSocketFactory = null;
    private static HostnameVerifier hostnameVerifier;
    private static boolean trustAll = false;

    /**
     * Set only after the TCP connect, the TLS handshake and the hostname check have all succeeded.
     * Because isReady requires it, a socket that is still handshaking does not count as ready.
     */
    private boolean connectedFlag = false;

    /**
     * Creates the socket but does not connect it. On the secure path the socket comes from the
     * shared factory, and if createSocket fails the error is logged and socket stays null.
     */
    private SocketConnection(MessageParser handler, InetSocketAddress address, boolean secure, String host) {
        super("io-thread");
        this.address = address;
        this.handler = handler;
        this.secure = secure;
        this.host = host;

        if (this.secure) {
            // Setup a default SSL-Context
            if (sslSocketFactory == null) {
                if (!trustAll) {
                    sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                } else {
                    try {
                        HttpsURLConnection.setDefaultHostnameVerifier(new AcceptAllHostnameVerifier());
                        SSLContext sc = SSLContext.getInstance("TLS");
                        sc.init(null, new X509TrustManager[]{new TrustAllManager()}, new SecureRandom());
                        sslSocketFactory = sc.getSocketFactory();
                    } catch (NoSuchAlgorithmException ex) {
                        Logger.getLogger(SocketConnection.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (KeyManagementException ex) {
                        Logger.getLogger(SocketConnection.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                // The verifier is captured after any change to the default made above; connect
                // then uses it to check host against the TLS session.
                hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            }

            try {
                socket = sslSocketFactory.createSocket();
            } catch (IOException ex) {
                Logger.getLogger(SocketConnection.class.getName()).log(Level.SEVERE, null, ex);
            }

        } else {
            this.socket = new Socket();
        }
    }

    /**
     * Prepares a connection to the given address on port 9879.
     *
     * @param handler Listener which processes incoming messages in the message
     * loop
     * @param ipAddress Address to connect
     * @param secure Whether to use SSL/TLS
     * @param host Hostname the server certificate is verified against
     */
    public SocketConnection(MessageParser handler, String ipAddress, boolean secure, String host) {
        // The socket connects to ipAddress, which SocketMessageHandler may set to a resolved
        // literal address. host is used only for hostname verification.
        this(handler, new InetSocketAddress(ipAddress, 9879), secure, host);
    }

    /**
     * Try to open the socket connection.
     *
     * @param timeout Connect timeout in milliseconds
     * @return true on success, false otherwise
     */
    private boolean connect(int timeout) {

        this.timeout = timeout;
        try {
            // An IOException or IllegalArgumentException from here down makes connect return
            // false.
            socket.connect(address, timeout);

            if (secure) {
                final SSLSocket sslSocket = ((SSLSocket) socket);
                sslSocket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
                    @Override
                    public void handshakeCompleted(HandshakeCompletedEvent event) {
                    }
                });
                // The handshake is started explicitly so the certificate and hostname checks
                // finish before any stream is handed out.
                sslSocket.startHandshake();
                // throws if the peer could not be verified
                sslSocket.getSession().getPeerPrincipal();
                // The socket is closed before throwing, so the caught exception turns into false
                // with nothing left open.
                if (!hostnameVerifier.verify(host, sslSocket.getSession())) {
                    if (socket.isConnected() && !socket.isClosed()) {
                        try {
                            socket.close();
                        } catch (IOException ex) {
                            Logger.getLogger(SocketConnection.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                    throw new IOException("SSL/TLS - Hostname not valid: " + host + "; PeerPrincipal: " + sslSocket.getSession().getPeerPrincipal());
                }
            }

            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();

            connectedFlag = true;
            return true;
        } catch (IOException ex) {
            // connecting or the handshake failed
        } catch (IllegalArgumentException iea) {
            // invalid address or timeout
        }
        return false;
    }

    /**
     * Main connection loop.
     */
    @Override
    public void run() {
        // A failed connect also falls through to close and onDisconnected, so a failed attempt
        // goes down the same reconnect path as a dropped link.
        if (connect(this.timeout) && socket.isConnected()) {
            this.handler.onConnected();
            int bytesRead = 0;
            // Once a socket has connected, isConnected stays true even after it is closed. The
            // loop therefore really ends at the breaks: end of stream (-1), or an IOException such
            // as the one a close from another thread causes.
            while (socket.isConnected()) {
                try {
                    byte bytes[] = new byte[4096];
                    bytesRead = inputStream.read(bytes);
                    if (bytesRead > 0) {
                        // Example: 3 leftover bytes plus a 10-byte read give 13 readable bytes
                        // after the flip. If parsing takes one 6-byte frame, compact moves the
                        // other 7 to the front and sets the buffer up for the next put.
                        readBuffer.put(bytes, 0, bytesRead);
                        ((Buffer) readBuffer).flip();
                        handler.parseMessages(this, readBuffer);
                        readBuffer.compact();
                    } else if (bytesRead < 0) {
                        break;
                    }

                } catch (IOException ex) {
                    break;
                }
            }
        }
        close();
        handler.onDisconnected(this);
    }

    public final boolean isReady() {
        // Also used by HeartbeatThread and SendQueueThread from their own threads to decide
        // whether to act on this connection.
        return socket != null && connectedFlag && socket.isConnected() && !socket.isClosed();
    }

    /**
     * Stop the message reader and close the socket.
     */
    public final void close() {

        // HeartbeatThread calls this from another thread, and run calls it on its own thread.
        // Closing the socket makes run's blocked read fail.
        if (socket.isConnected() && !socket.isClosed()) {
            try {
                socket.close();
            } catch (IOException ex) {
                Logger.getLogger(SocketConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ex) {
                Logger.getLogger(SocketConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ex) {
                Logger.getLogger(SocketConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private boolean writeBytes(final byte[] data, int size) {
        // Returns false without writing if the streams have not been set up yet, which happens
        // only after a successful connect. Write errors are logged and reported as false.
        if (outputStream != null && socket.isConnected()) {
            try {
                outputStream.write(data, 0, size);
                return true;
            } catch (IOException ex) {
                Logger.getLogger(SocketConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return false;
    }

    /**
     * Sends the given message to the host.
     *
     * @param request Message to send
     * @return true if message was send successfully, false otherwise
     */
    public final boolean send(ApiRequest request) {
        // A body whose bytes are not yet encoded (bodyLength 0) is turned into bytes with toString
        // in UTF-8 before framing.
        if (request.body != null && request.bodyLength == 0) {
            try {
                byte[] bodyBytes = request.body.toString().getBytes("UTF-8");
                request.setBody(bodyBytes);
            } catch (UnsupportedEncodingException ex) {
                return false;
            }
        }
        // The 6 extra bytes hold the header, the length and the command, in the order
        // MessageParser reads them. For example, a 20-byte body gives a 26-byte frame.
        ByteBuffer buff = ByteBuffer.allocate(request.bodyLength + 6);
        buff.put(ApiRequest.HEADER);
        buff.putShort(request.bodyLength);
        buff.putShort(request.command);
        buff.put(request.bodyBytes);

        ((Buffer) buff).flip();
        // After the flip the frame starts at index 0, and remaining equals the number of bytes put
        // into it.
        return writeBytes(buff.array(), buff.remaining());
    }
}
