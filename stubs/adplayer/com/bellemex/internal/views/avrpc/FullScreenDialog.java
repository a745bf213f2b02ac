package com.bellemex.internal.views.avrpc;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Stand-in for the ad's full-screen video dialog: shows the video view alone and tells the
 * callback when it is created and when it closes.
 */
public class FullScreenDialog extends Dialog {

    /**
     * Hears the dialog.
     */
    public interface DialogCallback {

        void onDialogClose(boolean shouldPauseAllPlayers);

        void onDialogCreated();
    }

    private final WsVideoView videoView;
    private final DialogCallback callback;

    public FullScreenDialog(Context context, WsVideoView videoView, final boolean shouldPauseAllPlayers,
            WsVideoView.VideoViewCallbacks videoViewCallbacks, AvController controller, final DialogCallback callback) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.videoView = videoView;
        this.callback = callback;
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                callback.onDialogClose(shouldPauseAllPlayers);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(videoView);
        callback.onDialogCreated();
    }
}
