package com.nokia.mid.sound;

/**
 * Plain stand-in for the Nokia UI API's Sound: the phone's speaker, which the emulator does not
 * drive. It plays nothing and only keeps its state: SOUND_PLAYING (0) from play until stop.
 */
public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
