/*
 * Forwards peer-connection events of one call to the listener of the call's current
 * CallMediaManager. Each handled event is wrapped in an Event and posted to the client's executor.
 * Peer and listener are read when that task runs, so an event is dropped if by then the call has
 * no peer or the peer has no listener. ICE candidates, ICE connection changes and added streams
 * are forwarded; the other observer methods do nothing.
 */
package com.milatro.call;

import com.milatro.call.CallMediaManager.CallMediaListener.ConnectionState;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

/**
 * Passes the events of a call's peer connection to its CallMediaListener, on the client's
 * executor so they stay in order with the SDP work.
 */
final class CallPeerConnectionObserver implements PeerConnection.Observer {
    private final MilatroCall call;

    CallPeerConnectionObserver(MilatroCall call) {
        this.call = call;
    }

    private void post(final Event event) {
        call.client.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Read on the executor thread rather than when the event arrives, so the event
                // goes to whichever peer the call holds at that moment.
                CallMediaManager peer = call.peer;
                if (peer != null && peer.listener != null) {
                    event.fire(peer);
                }
            }
        });
    }

    private interface Event {
        void fire(CallMediaManager peer);
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        post(new Event() {
            @Override
            public void fire(CallMediaManager peer) {
                // Copies mid, line index and SDP text into the form used in signaling messages.
                peer.listener.onIceCandidate(new IceCandidateMessage(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
            }
        });
    }

    @Override
    public void onIceConnectionChange(final PeerConnection.IceConnectionState state) {
        post(new Event() {
            @Override
            public void fire(CallMediaManager peer) {
                if (state == PeerConnection.IceConnectionState.CONNECTED) {
                    // ready is set before the listener hears CONNECTED, so the listener already
                    // sees it true.
                    peer.ready = true;
                    peer.listener.onStateChanged(ConnectionState.CONNECTED);
                } else if (state == PeerConnection.IceConnectionState.DISCONNECTED
                        || state == PeerConnection.IceConnectionState.FAILED
                        || state == PeerConnection.IceConnectionState.CLOSED) {
                    peer.listener.onStateChanged(ConnectionState.DISCONNECTED);
                }
            }
        });
    }

    @Override
    public void onAddStream(final MediaStream stream) {
        post(new Event() {
            @Override
            public void fire(CallMediaManager peer) {
                peer.listener.onRemoteStream(stream);
            }
        });
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState state) {
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
    }

    @Override
    public void onDataChannel(DataChannel channel) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
    }
}
