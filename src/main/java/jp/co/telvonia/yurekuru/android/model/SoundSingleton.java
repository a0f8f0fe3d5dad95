/*
 * Holds one process-wide playing flag in a static field. setIsPlaying mirrors each change into the
 * "appname" preferences under isPlayingSound, through the Analytics application context.
 */
package jp.co.telvonia.yurekuru.android.model;

import android.content.Context;

public class SoundSingleton {
    private static final SoundSingleton instance = new SoundSingleton();
    /**
     * Starts false in each process; setIsPlaying is the only method that assigns it.
     */
    private static boolean isPlaying;

    private SoundSingleton() {
        Analytics.getInstance().getApplicationContext().getSharedPreferences("appname", Context.MODE_PRIVATE).getBoolean("isPlayingSound", false);
    }

    public static SoundSingleton getInstance() {
        return instance;
    }

    public static boolean isPlaying() {
        return isPlaying;
    }

    public static void setIsPlaying(boolean isPlaying) {
        SoundSingleton.isPlaying = isPlaying;
        Analytics.getInstance().getApplicationContext().getSharedPreferences("appname", Context.MODE_PRIVATE).edit().putBoolean("isPlayingSound", SoundSingleton.isPlaying).commit();
    }
}
