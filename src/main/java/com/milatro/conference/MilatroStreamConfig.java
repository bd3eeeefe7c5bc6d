/*
 * Holds audio, video and screen flags; MilatroStream copies only audio and video.
 */
package com.milatro.conference;

public class MilatroStreamConfig {
    boolean audio;
    boolean video;
    boolean screen;
}
