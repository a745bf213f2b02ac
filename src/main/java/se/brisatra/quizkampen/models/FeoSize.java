package se.brisatra.quizkampen.models;

/**
 * A width and a height in pixels; a size with either of them 0 is empty.
 */
public class FeoSize {
    private final int mWidth;
    private final int mHeight;

    public FeoSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public boolean isEmptySize() {
        return mWidth == 0 || mHeight == 0;
    }
}
