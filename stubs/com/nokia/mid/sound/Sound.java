// Stand-in for the phone's Nokia UI API: there is no speaker here, so the tone data is not
// decoded and only the state that the calls set is kept.
package com.nokia.mid.sound;

public class Sound {

    // 0 playing, 1 stopped
    private int state = 1;

    public Sound(byte[] data, int type) {
    }

    public int getState() {
        return state;
    }

    /**
     * Stays playing until stop(), unlike Nokia's Sound.
     */
    public void play(int loop) {
        state = 0;
    }

    public void stop() {
        state = 1;
    }
}
