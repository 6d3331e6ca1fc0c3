/*
 * Stand-in for the Nokia UI API's Sound, the phone's tone player, which no registry serves. It
 * plays no audio: it keeps what it was handed and prints a line when it starts and when it
 * stops, so a run shows what the phone would play.
 */
package com.nokia.mid.sound;

public class Sound {

    // the sound data and the loop count of the last play, as the phone was handed them
    public final byte[] data;

    public int loop;

    private int state = 1;

    public Sound(byte[] data, int type) {
        // The type is ignored here; the Nokia Sound takes it as the data's format.
        this.data = data;
    }

    public void play(int loop) {
        this.loop = loop;
        state = 0;
        System.out.println("Sound: plays " + data.length + " bytes, loop " + loop);
    }

    public void stop() {
        if (state == 0) {
            System.out.println("Sound: stops " + data.length + " bytes");
        }
        state = 1;
    }

    // 0 while playing, 1 when stopped
    public int getState() {
        return state;
    }
}
