package se.brisatra.quizkampen.helpers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the apps that can share an image with a text, one labelled intent each.
 */
public class FeoShareHelper {

    private static final String IMAGE_TYPE = "image/*";

    public static boolean hasImageShareApp(Context context) {
        return !context.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_SEND).setType(IMAGE_TYPE), 0)
                .isEmpty();
    }

    /**
     * @param path the image file, or null to share the text alone
     * @return one intent for each app that takes a shared image, labelled with the app's name
     */
    public static List<LabeledIntent> getImageIntents(Context context, @Nullable CharSequence path, CharSequence text) {
        PackageManager packageManager = context.getPackageManager();
        Intent share = new Intent(Intent.ACTION_SEND).setType(IMAGE_TYPE);
        if (path != null) {
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path.toString())));
        }
        share.putExtra(Intent.EXTRA_TEXT, text);

        List<LabeledIntent> intents = new ArrayList<LabeledIntent>();
        for (ResolveInfo info : packageManager.queryIntentActivities(share, 0)) {
            Intent target = new Intent(share);
            target.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            intents.add(new LabeledIntent(target, info.activityInfo.packageName, info.loadLabel(packageManager), info.icon));
        }
        return intents;
    }
}
