/*
 * Receives the SDP made by createOffer and, on the client's executor, may rewrite its direction
 * attributes before setting it as the local description of the call's current media manager. The
 * result of that set goes to a CallSdpObserver. The other callbacks take no action here.
 */
package com.milatro.call;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public final class LocalSdpObserver implements SdpObserver {
    private boolean initiator;
    private MilatroCall call;
    /**
     * 0 leaves the SDP unchanged, 1 makes it send-only and 2 makes it send-receive.
     */
    private int sendMode;

    public LocalSdpObserver(boolean initiator, MilatroCall call) {
        this(initiator, call, 0);
    }

    public LocalSdpObserver(boolean initiator, MilatroCall call, int sendMode) {
        this.initiator = initiator;
        this.call = call;
        this.sendMode = sendMode;
    }

    @Override
    public final void onCreateSuccess(SessionDescription sessionDescription) {
        call.client.executor.execute(new Runnable() {
            @Override
            public final void run() {
                // call.peer is read when the task runs; if it is null by then, the SDP is dropped.
                CallMediaManager peer = call.peer;
                if (peer != null) {
                    SessionDescription newSdp = sessionDescription;
                    if (sendMode == 1) {//send only
                        // String.replace changes every occurrence, so each media section's
                        // a=sendrecv becomes a=sendonly.
                        String sdp = sessionDescription.description.replace("a=sendrecv", "a=sendonly");
                        newSdp = new SessionDescription(sessionDescription.type, sdp);
                    } else if (sendMode == 2) {//send receive
                        String sdp = sessionDescription.description.replace("a=sendonly", "a=sendrecv").replace("a=inactive", "a=sendrecv");
                        newSdp = new SessionDescription(sessionDescription.type, sdp);
                    }
                    // The description actually set, rewritten or not, is kept on the manager.
                    peer.localDescription = newSdp;
                    SdpObserver sdpObserver = new CallSdpObserver(true, initiator, call);
                    peer.peerConnection.setLocalDescription(sdpObserver, newSdp);
                }
            }
        });
    }

    @Override
    public final void onCreateFailure(String s) {
        if (initiator) {

        }
    }

    @Override
    public final void onSetSuccess() {
    }

    @Override
    public final void onSetFailure(String s) {
    }
}
