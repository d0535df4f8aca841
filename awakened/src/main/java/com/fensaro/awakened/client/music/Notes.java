package com.fensaro.awakened.client.music;

/** Note-block tuning: semitones 0..24 span two octaves, with 12 at the sound's own pitch. */
public final class Notes {

    private Notes() {
    }

    /** The playback pitch of {@code semitone}: 0.5 at 0, 1 at 12, 2 at 24. */
    public static float pitch(int semitone) {
        return (float) Math.pow(2.0, (semitone - 12) / 12.0);
    }
}
