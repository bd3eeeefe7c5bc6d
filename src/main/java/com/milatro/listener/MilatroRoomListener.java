package com.milatro.listener;

import com.milatro.conference.MilatroRoom;
import com.milatro.conference.MilatroStream;
import com.milatro.exception.MilatroError;

/**
 * Every method is abstract, so each implementation must supply all thirteen callbacks even when it
 * ignores most of them.
 */
public interface MilatroRoomListener {
    /**
     * Khi kết nổi room thành công
     *
     * @param milatroRoom
     */
    void onRoomConnected(MilatroRoom milatroRoom);

    /**
     * Khi ngắt kết nối với room
     *
     * @param milatroRoom
     */
    void onRoomDisconnected(MilatroRoom milatroRoom);

    /**
     * Khi kết nối room bị lỗi
     *
     * @param milatroRoom
     * @param milatroError
     */
    void onRoomError(MilatroRoom milatroRoom, MilatroError milatroError);

    /**
     * Khi có 1 stream mới được add vào room
     *
     * @param milatroStream
     */
    void onStreamAdded(MilatroStream milatroStream);

    /**
     * Khi share stream(video, audio, screen shared) thành công
     *
     * @param milatroStream Stream thực hiện share là local stream
     */
    void onStreamPublished(MilatroStream milatroStream, boolean isPubSuccess);

    /**
     * Khi share stream(video, audio, screen shared) bị lỗi
     *
     * @param milatroStream Stream thực hiện share
     */
    void onStreamPublishError(MilatroStream milatroStream,  MilatroError err, boolean isLocal);

    /**
     * Khi unShare stream(video, audio, screen shared) thành công
     *
     * @param milatroStream Stream thực hiện share là local stream
     */
    void onStreamUnPublished(MilatroStream milatroStream);

    /**
     * Khi unShare stream(video, audio, screen shared) bị lỗi
     *
     * @param milatroStream Stream thực hiện share
     */
    void onStreamUnPublishError(MilatroStream milatroStream, MilatroError err);

    /**
     * Khi có 1 stream bị remove khỏi room
     *
     * @param milatroStream
     */
    void onStreamRemoved(MilatroStream milatroStream);

    /**
     * Khi subcribe 1 stream thành công
     *
     * @param milatroStream
     */
    void onStreamSubscribed(MilatroStream milatroStream, boolean isSubSuccess);

    /**
     * Khi subcribe 1 stream bị lỗi
     *
     * @param milatroStream
     */
    void onStreamSubscribeError(MilatroStream milatroStream, MilatroError err, boolean isSubFail);

    /**
     * Khi unSubcribe 1 stream thành công
     *
     * @param milatroStream
     */
    void onStreamUnSubscribed(MilatroStream milatroStream);

    /**
     * Khi unSubcribe 1 stream bị lỗi
     *
     * @param milatroStream
     */
    void onStreamUnSubscribeError(MilatroStream milatroStream, MilatroError err);
}
