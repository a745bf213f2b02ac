package se.brisatra.quizkampen.act.gametable;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import se.brisatra.quizkampen.base.R;

/**
 * Hands the user over to the TV companion app, which logs in with the user's id and TV token.
 * The app lies outside this project; its address is the string itv_app_uri.
 */
public class TvHelper {

	/**
	 * Opens itv_app_uri filled with userId and tvToken; says so when no app takes it.
	 */
	public static void openItvApp(Activity activity, long userId, String tvToken) {
		String uri = activity.getString(R.string.itv_app_uri, userId, Uri.encode(tvToken));
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, R.string.itv_app_missing, Toast.LENGTH_LONG).show();
		}
	}
}
