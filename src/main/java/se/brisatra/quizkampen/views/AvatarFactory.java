package se.brisatra.quizkampen.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.widget.ImageView;

import java.util.Locale;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.models.User;

/**
 * Draws users' avatars. A user without an avatar gets the standard avatar. An avatar code as the
 * avatar screen makes it (one digit a part: background, face, hair, mouth) is drawn as a face of
 * those parts; any other code gets a disc in a colour that the code picks, with the first letter
 * of the user's name. Both are the size of the standard avatar. An inactive avatar (a game that
 * waits on the opponent or has ended) is drawn faded.
 */
public class AvatarFactory {

    public static final int PART_BACKGROUND = 0;
    public static final int PART_FACE = 1;
    public static final int PART_HAIR = 2;
    public static final int PART_MOUTH = 3;
    public static final int NUMBER_OF_PARTS = 4;

    private static final float INACTIVE_ALPHA = 0.5f;

    private static final int[] BACKGROUNDS = {0xFF2E7DB5, 0xFF3E9B4F, 0xFFD84B4B, 0xFF924BD8, 0xFFD8924B, 0xFF4BB5D8};
    private static final int[] FACES = {0xFFFFE0BD, 0xFFF1C27D, 0xFFC68642, 0xFF8D5524};
    private static final int[] HAIRS = {0xFF2B2B2B, 0xFF6A4E23, 0xFFE6C35C, 0xFFB5502E, 0xFFB0B0B0};
    private static final int N_MOUTHS = 3;

    public static void setAvatarForUser(Context context, ImageView imageView, User user, boolean inactive) {
        if (user == null || !user.hasAvatar()) {
            imageView.setImageResource(R.drawable.users_freemium_avatar);
        } else {
            imageView.setImageBitmap(drawAvatar(context, user));
        }
        imageView.setAlpha(inactive ? INACTIVE_ALPHA : 1f);
    }

    /**
     * How many choices the avatar screen offers for a part (PART_BACKGROUND ... PART_MOUTH).
     */
    public static int getNumberOfOptions(int part) {
        switch (part) {
            case PART_BACKGROUND:
                return BACKGROUNDS.length;
            case PART_FACE:
                return FACES.length;
            case PART_HAIR:
                return HAIRS.length;
            default:
                return N_MOUTHS;
        }
    }

    private static Bitmap drawAvatar(Context context, User user) {
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), R.drawable.users_freemium_avatar, size);
        int side = Math.max(Math.max(size.outWidth, size.outHeight), 1);

        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        String code = user.getAvatarCode();
        if (code.length() == NUMBER_OF_PARTS && TextUtils.isDigitsOnly(code)) {
            drawParts(canvas, paint, side, code);
            return bitmap;
        }
        float hue = (user.getAvatarCode().hashCode() & 0x7fffffff) % 360;
        paint.setColor(Color.HSVToColor(new float[]{hue, 0.6f, 0.8f}));
        canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);

        String name = user.getName();
        if (name != null && !name.isEmpty()) {
            paint.setColor(Color.WHITE);
            paint.setTextSize(side * 0.5f);
            paint.setTextAlign(Paint.Align.CENTER);
            float baseline = side / 2f - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(name.substring(0, 1).toUpperCase(Locale.getDefault()), side / 2f, baseline, paint);
        }
        return bitmap;
    }

    /**
     * A face on a disc: the code's digits pick the disc's and the face's colour, the hair's
     * colour and the mouth (smiling, straight, open).
     */
    private static void drawParts(Canvas canvas, Paint paint, int side, String code) {
        float center = side / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(BACKGROUNDS[digit(code, PART_BACKGROUND) % BACKGROUNDS.length]);
        canvas.drawCircle(center, center, center, paint);

        float face = side * 0.3f;
        paint.setColor(HAIRS[digit(code, PART_HAIR) % HAIRS.length]);
        canvas.drawCircle(center, center - face * 0.25f, face * 1.1f, paint);
        paint.setColor(FACES[digit(code, PART_FACE) % FACES.length]);
        canvas.drawCircle(center, center + face * 0.1f, face, paint);

        paint.setColor(Color.rgb(0x2B, 0x2B, 0x2B));
        canvas.drawCircle(center - face * 0.4f, center - face * 0.05f, face * 0.12f, paint);
        canvas.drawCircle(center + face * 0.4f, center - face * 0.05f, face * 0.12f, paint);

        float mouthY = center + face * 0.5f;
        paint.setStrokeWidth(Math.max(side * 0.03f, 1f));
        switch (digit(code, PART_MOUTH) % N_MOUTHS) {
            case 0:
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawArc(new RectF(center - face * 0.45f, mouthY - face * 0.35f, center + face * 0.45f, mouthY + face * 0.15f),
                        20, 140, false, paint);
                break;
            case 1:
                canvas.drawLine(center - face * 0.35f, mouthY, center + face * 0.35f, mouthY, paint);
                break;
            default:
                canvas.drawCircle(center, mouthY, face * 0.15f, paint);
                break;
        }
        paint.setStyle(Paint.Style.FILL);
    }

    private static int digit(String code, int part) {
        return code.charAt(part) - '0';
    }
}
