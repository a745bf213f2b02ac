package se.brisatra.quizkampen.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import se.brisatra.quizkampen.base.R;

/**
 * Shared graphics helpers: sizes of drawables, the app's fonts and text styles, tinted and masked
 * backgrounds, screenshots saved as images, and a short self-closing progress dialog.
 */
public class FeoGraphicsHelper {

    private static final String TAG = "FeoGraphicsHelper";
    private static final int FALLBACK_SIZE = 64;
    private static final long PROGRESS_DIALOG_MILLIS = 1000;

    /**
     * @return the pixel size of a drawable as loaded for this screen; a bitmap's own size, or
     * else the drawable's intrinsic size, and never less than 1 by 1.
     */
    public static Point getBitmapSize(Context context, int drawableRes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), drawableRes, options);
        int width = options.outWidth;
        int height = options.outHeight;
        if (width <= 0 || height <= 0) {
            Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
            width = drawable != null ? drawable.getIntrinsicWidth() : 0;
            height = drawable != null ? drawable.getIntrinsicHeight() : 0;
        }
        return new Point(Math.max(width, 1), Math.max(height, 1));
    }

    public static int getWidth(Context context, int drawableRes) {
        return getBitmapSize(context, drawableRes).x;
    }

    /**
     * @return width divided by height of the drawable.
     */
    public static float getAspectRatio(Context context, int drawableRes) {
        Point size = getBitmapSize(context, drawableRes);
        return (float) size.x / size.y;
    }

    public static Typeface getDefaultFont(Context context) {
        return Typeface.DEFAULT;
    }

    public static Typeface getBoldFont(Context context) {
        return Typeface.DEFAULT_BOLD;
    }

    /**
     * @return a plain text view in the app's font, size in sp.
     */
    public static TextView getRegularTextView(Context context, String text, float size) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        textView.setTypeface(getDefaultFont(context));
        textView.setTextColor(ContextCompat.getColor(context, R.color.regular_text));
        addShadow(textView, R.color.styled_text_shadow);
        return textView;
    }

    /**
     * White bold text with a dark shadow, for text on coloured panels.
     */
    public static void addMiguelStyle1(TextView view) {
        view.setTextColor(ContextCompat.getColor(view.getContext(), R.color.miguelStyle1TextColor));
        view.setTypeface(getBoldFont(view.getContext()));
        addShadow(view, R.color.styled_text_shadow);
    }

    public static void addBlueStyle(TextView view) {
        view.setTextColor(ContextCompat.getColor(view.getContext(), R.color.styled_button_text));
        addShadow(view, R.color.blue_style_shadow);
    }

    public static void addGreenStyle(TextView view) {
        view.setTextColor(ContextCompat.getColor(view.getContext(), R.color.styled_button_text));
        addShadow(view, R.color.green_style_shadow);
    }

    /**
     * The main line of a game-list cell.
     */
    public static void addGameCellStyle1(TextView view) {
        view.setTextColor(ContextCompat.getColor(view.getContext(), R.color.game_cell_style1_text));
        view.setTypeface(getDefaultFont(view.getContext()));
    }

    /**
     * The secondary lines of a game-list cell.
     */
    public static void addGameCellStyle2(TextView view) {
        view.setTextColor(ContextCompat.getColor(view.getContext(), R.color.game_cell_style2_text));
        view.setTypeface(getDefaultFont(view.getContext()));
    }

    /**
     * Text of an answer button; its size follows the width of the question card.
     */
    public static void addAlternativeButtonStyle(Context context, TextView view, int cardWidth) {
        view.setTextColor(ContextCompat.getColor(context, R.color.alternative_button_text));
        view.setTypeface(getBoldFont(context));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, cardWidth / 16f);
        view.setMaxLines(3);
    }

    private static void addShadow(TextView view, int colorRes) {
        view.setShadowLayer(2f, 1f, 1f, ContextCompat.getColor(view.getContext(), colorRes));
    }

    /**
     * @return the theme's value of a dimension attribute in pixels, or the default text size
     * when the theme has none.
     */
    public static float getStyledAttributePixelSize(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getDimension(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                    context.getResources().getDisplayMetrics()));
        } finally {
            array.recycle();
        }
    }

    /**
     * @return drawableRes tinted with color (multiplied) and cut to the opaque part of maskRes,
     * at the mask's size.
     */
    public static Drawable getMaskDrawable(Context context, int maskRes, int drawableRes, int color) {
        Drawable mask = ContextCompat.getDrawable(context, maskRes);
        int width = mask.getIntrinsicWidth() > 0 ? mask.getIntrinsicWidth() : FALLBACK_SIZE;
        int height = mask.getIntrinsicHeight() > 0 ? mask.getIntrinsicHeight() : FALLBACK_SIZE;

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes).mutate();
        drawable.setBounds(0, 0, width, height);
        drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        drawable.draw(canvas);

        Bitmap maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mask.setBounds(0, 0, width, height);
        mask.draw(new Canvas(maskBitmap));
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(maskBitmap, 0, 0, paint);
        maskBitmap.recycle();
        return new BitmapDrawable(context.getResources(), result);
    }

    /**
     * Draws view and saves the band from yOffset, height pixels high, as a PNG in the app's
     * pictures folder (its cache folder when there is no external storage).
     *
     * @return the file's path, or null when nothing could be saved.
     */
    public static String saveViewAsImage(View view, Activity activity, int yOffset, int height) {
        int y = Math.max(0, yOffset);
        int bandHeight = Math.min(height, view.getHeight() - y);
        if (view.getWidth() <= 0 || bandHeight <= 0) {
            return null;
        }
        Bitmap whole = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(whole));
        Bitmap band = Bitmap.createBitmap(whole, 0, y, view.getWidth(), bandHeight);

        File folder = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (folder == null) {
            folder = activity.getCacheDir();
        }
        File file = new File(folder, "screenshot_" + System.currentTimeMillis() + ".png");
        FileOutputStream out = null;
        try {
            folder.mkdirs();
            out = new FileOutputStream(file);
            band.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "saveViewAsImage", e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "saveViewAsImage", e);
                }
            }
        }
    }

    /**
     * Shows a loading dialog that closes itself after a second, as feedback when there is
     * nothing to reload yet.
     */
    public static void showProgressDialog(Context context) {
        final ProgressDialog dialog = ProgressDialog.show(context, null,
                context.getString(R.string.progress_dialog_loading), true, true);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    try {
                        dialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        // The window went away with its activity.
                        Log.w(TAG, "showProgressDialog", e);
                    }
                }
            }
        }, PROGRESS_DIALOG_MILLIS);
    }
}
