package se.brisatra.quizkampen.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

import java.util.Locale;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.models.User;

/**
 * Draws users' avatars. A user without an avatar gets the standard avatar; a user with one gets
 * a disc in a colour that their avatar code picks, with the first letter of their name, at the
 * size of the standard avatar. An inactive avatar (a game that waits on the opponent or has
 * ended) is drawn faded.
 */
public class AvatarFactory {

    private static final float INACTIVE_ALPHA = 0.5f;

    public static void setAvatarForUser(Context context, ImageView imageView, User user, boolean inactive) {
        if (user == null || !user.hasAvatar()) {
            imageView.setImageResource(R.drawable.users_freemium_avatar);
        } else {
            imageView.setImageBitmap(drawAvatar(context, user));
        }
        imageView.setAlpha(inactive ? INACTIVE_ALPHA : 1f);
    }

    private static Bitmap drawAvatar(Context context, User user) {
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), R.drawable.users_freemium_avatar, size);
        int side = Math.max(Math.max(size.outWidth, size.outHeight), 1);

        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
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
}
