/*
 * A game screen button whose title, style, enabled flag and drawable state follow one of four
 * states: sync, play, rematch or wait. A click first checks write access to external storage. If
 * it is granted, onPermissionsAccepted dispatches on the current state to the listener. If not,
 * the button either shows an explanation dialog whose OK requests the permission, or requests it
 * directly, depending on whether it has been asked for before. The state values are attribute ids,
 * merged into the drawable state so the selector background can follow them.
 */
package se.brisatra.quizkampen.act.game;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.MarshmallowPermissionHelper;
import se.brisatra.quizkampen.helpers.QkStringHelper;
import se.brisatra.quizkampen.views.ImageShrinkTitleButton2;

@SuppressLint("ViewConstructor")
public class PlayGameButton extends ImageShrinkTitleButton2 {

    /**
     * SOURCE retention: used only by lint to limit setState to the four attribute ids.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({GAME_STATE_SYNC, GAME_STATE_PLAY, GAME_STATE_REMATCH, GAME_STATE_WAIT})
    public @interface GameState {
    }

    /**
     * Each state is a custom attribute id, so it can be merged into the drawable state read by the
     * selector background.
     */
    static final public int GAME_STATE_SYNC = R.attr.state_synch;
    static final public int GAME_STATE_PLAY = R.attr.state_play;
    static final public int GAME_STATE_REMATCH = R.attr.state_rematch;
    static final public int GAME_STATE_WAIT = R.attr.state_wait;

    /**
     * Package-visible request code sent with every storage permission request made here.
     */
    static final int PERMISSION_REQUEST_CODE = 120;

    private final String mSyncTitle;
    private final String mPlayTitle;
    private final String mWaitTitle;
    private final String mRematchTitle;

    private final PlayGameButtonListener mListener;
    /**
     * -1 means no state yet; onCreateDrawableState switches to play the first time it runs.
     */
    private int mState = -1;

    public PlayGameButton(@NonNull final Activity activity, final int width, @NonNull PlayGameButtonListener listener) {
        // The placeholder title "x" is replaced as soon as setState runs.
        super(activity, "x", null, width, R.drawable.play_game_button_selector, R.drawable.game_green_button_medium_up, true);
        mSyncTitle = activity.getString(R.string.game_sync_button);
        mPlayTitle = activity.getString(R.string.game_play_button);
        mWaitTitle = activity.getString(R.string.game_wait_button);
        mRematchTitle = activity.getString(R.string.game_rematch_button);
        setId(R.id.play_game_button);
        mListener = listener;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state action runs only with storage write permission; otherwise the click
                // just asks for it, and the action waits for a later call to
                // onPermissionsAccepted.
                if (ContextCompat.checkSelfPermission(v.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    onPermissionsAccepted();
                } else {
                    // Should we show an explanation?
                    if (!MarshmallowPermissionHelper.hasBeenAskedFor(v.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // First time: explain the need in a dialog that has no close button and
                        // cannot be cancelled, whose OK then requests the permission.
                        CustomDialog dialog = new CustomDialog.Builder(v.getContext())
                                .withTitle(R.string.access_storage_explanation_title)
                                .withText(R.string.access_storage_explanation_message)
                                .addButton(0, v.getContext().getText(android.R.string.ok),
                                        new OnClickListener() {
                                            @Override
                                            public void onClick(@NonNull View v) {
                                                MarshmallowPermissionHelper.checkOrRequestPermissions(activity, PERMISSION_REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                            }
                                        }, true, false)
                                .setShowClose(false)
                                .setCancelable(false)
                                .build();
                        dialog.show();
                    } else {
                        // Asked before: request again without the explanation.
                        MarshmallowPermissionHelper.checkOrRequestPermissions(activity, PERMISSION_REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                }
            }
        });
    }

    /**
     * Public so the permission result path can resume the click; the wait state and the initial -1
     * do nothing.
     */
    public void onPermissionsAccepted() {
        switch (mState) {
            case GAME_STATE_SYNC:
                mListener.synchGamePressed();
                break;
            case GAME_STATE_REMATCH:
                mListener.rematchGamePressed();
                break;
            case GAME_STATE_PLAY:
                playGamePressed();
                break;
        }
    }

    /**
     * Stores the state, sets title, style and enabled flag, then refreshes drawable state so the
     * background picks up the new attribute. Unknown values are shown as play, but mState keeps
     * the raw value.
     */
    public void setState(final @GameState int state) {
        mState = state;
        boolean enabled = true;
        final String desc;
        switch (mState) {
            case GAME_STATE_SYNC:
                FeoGraphicsHelper.addBlueStyle(titleTextView);
                desc = mSyncTitle;
                break;
            case GAME_STATE_REMATCH:
                FeoGraphicsHelper.addBlueStyle(titleTextView);
                desc = mRematchTitle;
                break;
            case GAME_STATE_WAIT:
                desc = mWaitTitle;
                enabled = false;
                break;
            case GAME_STATE_PLAY:
            default:
                desc = mPlayTitle;
                FeoGraphicsHelper.addGreenStyle(titleTextView);
                break;
        }

        final String title = QkStringHelper.filterString(desc);
        setContentDescription(title);
        setTitleText(title);
        setEnabled(enabled);
        // Wait is disabled and fades the title to white at alpha 50 of 255 with no shadow.
        if (mState == GAME_STATE_WAIT) {
            titleTextView.setTextColor(Color.argb(50, 255, 255, 255));
            titleTextView.setShadowLayer(0, 0, 0, Color.DKGRAY);
        }
        refreshDrawableState();
    }

    public void setPlayState() {
        setState(GAME_STATE_PLAY);
    }

    private void playGamePressed() {
        // Blocks repeat clicks while the game starts.
        setClickable(false);
        mListener.playGamePressed();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserves 4 extra slots, though only one state attribute is merged at a time.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 4);
        // The nested refresh from setPlayState sees mState already set, so it does not take this
        // branch again.
        if (mState == -1) {
            setPlayState();
        }
        switch (mState) {
            case GAME_STATE_SYNC:
                mergeDrawableStates(drawableState, new int[]{GAME_STATE_SYNC});
                break;
            case GAME_STATE_PLAY:
                mergeDrawableStates(drawableState, new int[]{GAME_STATE_PLAY});
                break;
            case GAME_STATE_REMATCH:
                mergeDrawableStates(drawableState, new int[]{GAME_STATE_REMATCH});
                break;
            case GAME_STATE_WAIT:
                mergeDrawableStates(drawableState, new int[]{GAME_STATE_WAIT});
                break;
        }
        return drawableState;
    }
}
