package se.brisatra.quizkampen.sound;

import android.content.Context;
import android.media.AudioManager;
import android.util.SparseIntArray;

/**
 * Plays the game's short sounds. The app ships no sound files, so each sound id plays one of the
 * system's key sounds; the system's touch-sound setting and the ringer mode decide whether it is
 * heard. Ids: 0 the category reveal, 1 a touch on the start screen, 2 a menu click, 16 to 19 the
 * bars of the statistics lifeline, which sound only after {@link #initLifelineSounds()}. May be
 * called from any thread.
 */
public class SoundHandler {

    private static final int FIRST_LIFELINE_SOUND = 16;
    private static final int LAST_LIFELINE_SOUND = 19;

    private static SoundHandler sInstance;

    private final AudioManager mAudioManager;
    private final SparseIntArray mEffects = new SparseIntArray();

    private SoundHandler(Context context) {
        mAudioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        mEffects.put(0, AudioManager.FX_KEYPRESS_RETURN);
        mEffects.put(1, AudioManager.FX_KEY_CLICK);
        mEffects.put(2, AudioManager.FX_KEY_CLICK);
    }

    public static synchronized SoundHandler getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SoundHandler(context);
        }
        return sInstance;
    }

    /**
     * Readies the sounds of the lifelines, for games played with lifelines.
     */
    public synchronized void initLifelineSounds() {
        for (int id = FIRST_LIFELINE_SOUND; id <= LAST_LIFELINE_SOUND; id++) {
            mEffects.put(id, AudioManager.FX_KEYPRESS_STANDARD);
        }
    }

    /**
     * Plays sound id; an id that is not ready plays nothing.
     */
    public synchronized void playSound(Context context, int id) {
        int effect = mEffects.get(id, -1);
        if (effect >= 0 && mAudioManager != null) {
            mAudioManager.playSoundEffect(effect);
        }
    }
}
