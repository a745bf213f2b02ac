/*
 * Shows a list of apps the player can use to share a screenshot along with a text. onCreate reads
 * the mode and screenshot path from the launching intent and builds the header and share text. It
 * then starts a background task that asks FeoShareHelper for share intents; onPostExecute fills
 * shareList and refreshes shareListAdapter. Tapping a row logs an analytics event and starts that
 * row's intent.
 */
package se.brisatra.quizkampen.act.game;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.widget.ListView;

import com.mopub.mobileads.BellemexPermissionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.QkHeaderView;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.adapters.ShareListAdapter;
import se.brisatra.quizkampen.adapters.ShareListData;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoShareHelper;
import se.brisatra.quizkampen.helpers.flurry.FlurryDelegateProvider;

@SuppressWarnings("deprecation")
public class BragActivity extends QkBackgroundActivity {

    public static final int BRAG_MODE_CLASSIC = 0;
    static final int BRAG_MODE_SHARE_COMPLETED_GAME = 1;
    /**
     * A marker annotation with no members, placed on ints that should be BRAG_MODE_CLASSIC or
     * BRAG_MODE_SHARE_COMPLETED_GAME.
     */
    public @interface BragMode {}

    public static final String KEY_SCREENSHOT = "KEY_SCREENSHOT";
    /**
     * The intent extra key, prefixed with this class's canonical name; when the extra is missing,
     * the mode is BRAG_MODE_CLASSIC.
     */
    public static String KEY_BRAG_MODE = BragActivity.class.getCanonicalName() + ".KEY_BRAG_MODE";
    private ArrayList<ShareListData> shareList;
    private ShareListAdapter shareListAdapter;

    /**
     * The LabeledIntent is copied into a plain Intent before it starts. The event name embeds the
     * row text, so a row labelled Mail logs brag_Mail_clicked.
     */
    final ShareListAdapter.OnShareListClickListener onShareListClickListener = new ShareListAdapter.OnShareListClickListener() {
        @Override
        public void onShareListClick(ShareListData shareListData) {
            LabeledIntent intent = shareListData.getIntent();
            FlurryDelegateProvider.getDelegate().logEvent("brag_" + shareListData.getText() + "_clicked");
            startActivity(new Intent(intent));
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are also handed to the Bellemex callback.
        BellemexPermissionCallback.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qk_list);

        ListView listView = (ListView) findViewById(R.id.basicList);
        // The same top-margin padding goes above and below the list.
        listView.addHeaderView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
        listView.addFooterView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));

        shareList = new ArrayList<ShareListData>();
        shareListAdapter = new ShareListAdapter(this, shareList);
        @BragMode final int bragMode = getIntent().getIntExtra(KEY_BRAG_MODE, BRAG_MODE_CLASSIC);

        shareListAdapter.setQkHeaderView(new QkHeaderView(this, getHeaderRes(bragMode), 0));
        shareListAdapter.setOnShareListClickListener(onShareListClickListener);
        listView.setAdapter(shareListAdapter);

        // getExtras() must be non-null, so the launching intent has to carry extras; path and
        // opponent may be absent and are then null.
        final String path = getIntent().getExtras().getString(KEY_SCREENSHOT);
        final String url = getString(R.string.url_website) + "/app";
        final String opponentName = getIntent().getExtras().getString("opponent");
        // In classic mode the text is formatted from the opponent name and the site URL, and a
        // null name is formatted as the word null.
        final CharSequence shareText = getText(bragMode, opponentName, url);
        new PerformBackgroundTask().execute(path, shareText);
    }

    /**
     * Both header and text throw IllegalArgumentException for any mode other than the two
     * constants, so an unknown extra value stops onCreate.
     */
    @StringRes
    private int getHeaderRes(@BragMode int bragMode) {
        switch (bragMode) {
            case BRAG_MODE_CLASSIC: {
                return R.string.brag_btn;
            }
            case BRAG_MODE_SHARE_COMPLETED_GAME: {
                return R.string.com_facebook_share_button_text;
            }
            default:
                throw new IllegalArgumentException(String.format(Locale.ENGLISH, "Unrecognized brag mode : %d", bragMode));
        }
    }

    @NonNull
    private CharSequence getText(@BragMode int bragMode, @Nullable String... args) {
        switch (bragMode) {
            case BRAG_MODE_CLASSIC: {
                if (args == null) {
                    throw new IllegalArgumentException("Classic brag requires opponentName and url");
                }
                return getString(R.string.brag_wall_text, args[0], args[1]);
            }
            case BRAG_MODE_SHARE_COMPLETED_GAME: {
                return getText(R.string.com_facebook_share_button_text);
            }
            default:
                throw new IllegalArgumentException(String.format(Locale.ENGLISH, "Unrecognized brag mode : %d", bragMode));
        }
    }

    private class PerformBackgroundTask extends AsyncTask<CharSequence, Void, List<LabeledIntent>> {
        /**
         * Created along with the task, shown before the work starts and dismissed when the results
         * arrive.
         */
        private ProgressDialog progressDialog = new ProgressDialog(BragActivity.this);

        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.general_loading));
            progressDialog.show();
        }

        protected void onPostExecute(List<LabeledIntent> intents) {
            // Errors while dismissing are swallowed, so the list still gets filled even if the
            // dialog's window is gone.
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ignored) {}

            // Clearing first keeps rows from doubling if results arrive again; null intents leave
            // the list empty.
            shareList.clear();
            if (intents != null) {

                for (LabeledIntent labeledIntent : intents) {
                    Drawable icon = null;
                    // An app that cannot be found keeps a null icon but is still listed.
                    try {
                        ApplicationInfo app = getPackageManager().getApplicationInfo(labeledIntent.getSourcePackage(), 0);
                        icon = getPackageManager().getApplicationIcon(app);
                    } catch (PackageManager.NameNotFoundException ignored) {}

                    String label = labeledIntent.getNonLocalizedLabel().toString();
                    shareList.add(new ShareListData(icon, label, labeledIntent, null));
                }
            }

            shareListAdapter.notifyDataSetChanged();
        }

        @Override
        protected List<LabeledIntent> doInBackground(CharSequence... params) {
            // params[0] is the screenshot path and params[1] is the share text, in the order
            // onCreate passes them to execute.
            return FeoShareHelper.getImageIntents(BragActivity.this, params[0], params[1]);
        }
    }

}
