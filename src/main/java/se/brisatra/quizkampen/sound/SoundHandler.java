package se.brisatra.quizkampen.sound;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseIntArray;

import se.brisatra.quizkampen.base.R;

/**
 * Plays the game's short sounds from res/raw through a SoundPool. Ids: 0 the category reveal, 1 a
 * touch on the start screen, 2 a menu click, 16 to 19 the bars of the statistics lifeline (lowest
 * to highest share), which are loaded only by {@link #initLifelineSounds()}. May be called from any
 * thread.
 */
public class SoundHandler {

    private static final int FIRST_LIFELINE_SOUND = 16;
    private static final int[] LIFELINE_SOUNDS = {R.raw.sound_lifeline_bar_1, R.raw.sound_lifeline_bar_2,
            R.raw.sound_lifeline_bar_3, R.raw.sound_lifeline_bar_4};

    private static SoundHandler sInstance;

    private final Context mContext;
    private final SoundPool mSoundPool;
    private final SparseIntArray mSounds = new SparseIntArray();

    private SoundHandler(Context context) {
        mContext = context.getApplicationContext();
        mSoundPool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()).build();
        mSounds.put(0, mSoundPool.load(mContext, R.raw.sound_category_reveal, 1));
        int click = mSoundPool.load(mContext, R.raw.sound_click, 1);
        mSounds.put(1, click);
        mSounds.put(2, click);
    }

    public static synchronized SoundHandler getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SoundHandler(context);
        }
        return sInstance;
    }

    /**
     * Loads the sounds of the lifelines, for games played with lifelines.
     */
    public synchronized void initLifelineSounds() {
        for (int i = 0; i < LIFELINE_SOUNDS.length; i++) {
            if (mSounds.get(FIRST_LIFELINE_SOUND + i, 0) == 0) {
                mSounds.put(FIRST_LIFELINE_SOUND + i, mSoundPool.load(mContext, LIFELINE_SOUNDS[i], 1));
            }
        }
    }

    /**
     * Plays sound id; an id that is not loaded plays nothing.
     */
    public synchronized void playSound(Context context, int id) {
        int sound = mSounds.get(id, 0);
        if (sound != 0) {
            mSoundPool.play(sound, 1f, 1f, 1, 0, 1f);
        }
    }
}
