/*
 * Runnable that asks the manager's current peer connection to create an answer with the given
 * constraints, reporting to the given observer.
 */
package com.milatro.call;

import org.webrtc.MediaConstraints;
import org.webrtc.SdpObserver;

final class CreateAnswerTask implements Runnable {
    final CallMediaManager manager;
    final MediaConstraints constraints;
    final SdpObserver observer;

    CreateAnswerTask(CallMediaManager manager, SdpObserver observer, MediaConstraints constraints) {
        this.manager = manager;
        this.observer = observer;
        this.constraints = constraints;
    }

    @Override
    public final void run() {
        manager.peerConnection.createAnswer(observer, constraints);
    }
}
