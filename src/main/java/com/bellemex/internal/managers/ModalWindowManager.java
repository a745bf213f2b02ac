package com.bellemex.internal.managers;

/**
 * Counts the SDK's modal windows (such as a full-screen video) that are showing.
 */
public class ModalWindowManager {

    private static final ModalWindowManager INSTANCE = new ModalWindowManager();

    private int showing;

    public static ModalWindowManager getInstance() {
        return INSTANCE;
    }

    public void onModalPresenting() {
        showing++;
    }

    public void onModalDismissed() {
        if (showing > 0) {
            showing--;
        }
    }

    public boolean isModalShowing() {
        return showing > 0;
    }
}
