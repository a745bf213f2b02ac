/*
 * Builds the settings menu as a list of rows, each added only when flags from the stored settings,
 * ProductHelper and the premium check allow it. Each row's action plays a sound and starts another
 * activity, mostly passing the current user's id. When lifeline mode applies, a coin bank header
 * and a hidden coins store popup are also built. QkIapHelper reports query and sync results back
 * through the listener methods here, which refresh coin counts and warning triangles. onResume
 * compares the background colour and the seen flags with the values from the previous resume and
 * refreshes the list when one changed.
 */
package se.brisatra.quizkampen.act.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.game.CoinsStoreView;
import se.brisatra.quizkampen.act.game.LifelineBankView;
import se.brisatra.quizkampen.adapters.BasicListAdapter;
import se.brisatra.quizkampen.adapters.BasicListData;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkIapHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.QkCoins;
import se.brisatra.quizkampen.models.QkCoinsData;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.CustomFontTextView;
import se.brisatra.quizkampen.views.FeoPopupHandler;
import se.brisatra.quizkampen.views.PremiumPlayIntent;
import se.brisatra.quizkampen.views.QuestionCardFactory;

public class SettingsActivity extends QkBackgroundActivity implements LifelineBankView.LifelineBankInterface, CoinsStoreView.CoinsStoreListener, QkIapHelper.IabListener
{
    /**
     * Holds this activity so the anonymous row actions and click listeners can pass it as a
     * Context.
     */
    private Activity activity;

    private DatabaseHandler dbHandler;
    private QkSettingsHelper qkSettings;
    private User user;

    /**
     * -1 means no resume has happened yet, so the first onResume only records a baseline and does
     * not refresh the list.
     */
    private int oldBgIntColor = -1;
    /**
     * Boxed so that null can mean "not yet recorded"; oldSeenWiq is also null until the first
     * onResume.
     */
    private Boolean oldSeenCqm = null, oldSeenWiq;

    private QkIapHelper qkIapHelper;
    private FeoPopupHandler feoPopupHandler;

    private BasicListAdapter basicListAdapter;
    /**
     * Both store and bank views are created only when canShowLifelineBank holds; otherwise they
     * stay null, which every coin callback below checks before use.
     */
    private CoinsStoreView lifelineCoinsStoreWrapper;
    private LifelineBankView lifelineBankView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qk_list);

        activity = this;
        dbHandler = new DatabaseHandler(this);
        // The starting intent must carry extras, or getExtras() returns null and this throws; a
        // missing key gives Bundle's default id of 0.
        long userId = getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);
        user = dbHandler.getUser(userId);

        // This activity is passed as the IabListener, so queryDone and the sync callbacks land
        // here.
        qkIapHelper = new QkIapHelper(this, dbHandler, getPubKey(), this);
        qkSettings = dbHandler.getSettings();
        feoPopupHandler = new FeoPopupHandler(this);

        // Rows appear in the order they are added to this list.
        ArrayList<BasicListData> settingsList = new ArrayList<BasicListData>();

        // Unlike most rows, the promo code row passes no user id and uses startActivity instead of
        // forceStart.
        if (qkSettings.isPromoCodeEnabled())
            settingsList.add(new BasicListData(R.drawable.promo_code_avatar,
                    R.string.menu_promo_code,
                    new BasicListData.Action()
                    {
                        @Override
                        public void go()
                        {
                            SoundHandler.getInstance(activity).playSound(activity, 2);
                            Intent i = new Intent(activity, CodeInputActivity.class);
                            startActivity(i);
                        }
                    }));

        settingsList.add(new BasicListData(R.drawable.settings_user_settings,
                R.string.menu_settings,
                new BasicListData.Action()
                {
                    @Override
                    public void go()
                    {
                        SoundHandler.getInstance(activity).playSound(activity, 2);
                        Intent i = new Intent(activity, UserSettingsActivity.class);
                        i.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                        forceStart(i);
                    }
                }));

        settingsList.add(new BasicListData(R.drawable.settings_create_avatar_icon,
                R.string.menu_avatar,
                new BasicListData.Action()
                {
                    @Override
                    public void go()
                    {
                        SoundHandler.getInstance(activity).playSound(activity, 2);
                        Intent i = new Intent(activity, CreateAvatarActivity.class);
                        i.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                        forceStart(i);
                    }
                }));

        settingsList.add(new BasicListData(R.drawable.settings_change_color_icon,
                R.string.menu_colors,
                new BasicListData.Action()
                {
                    @Override
                    public void go()
                    {
                        SoundHandler.getInstance(activity).playSound(activity, 2);
                        Intent i = new Intent(activity, ColorPaletteActivity.class);
                        i.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                        forceStart(i);
                    }
                }));

        // With CQM enabled, only the question workshop row is added. Otherwise the else branch
        // adds at most one "write questions" row, because its two product checks (not 1, equals 1)
        // exclude each other.
        if (qkSettings.isCqmEnabled())
            settingsList.add(new BasicListData(R.drawable.settings_create_questions_icon,
                    R.string.menu_question_workshop,
                    new BasicListData.Action()
                    {
                        @Override
                        public void go()
                        {
                            SoundHandler.getInstance(activity).playSound(activity, 2);
                            Intent i = new Intent(activity, QuestionWorkshopActivity.class);
                            i.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                            startActivity(i);
                        }
                    }));
        else
        {
            // For any product other than 1, the write-questions row opens the text question screen
            // regardless of the WiQ setting.
            if (ProductHelper.getProduct(this) != 1)
            {
                settingsList.add(new BasicListData(R.drawable.settings_create_questions_icon,
                        R.string.menu_write_questions,
                        new BasicListData.Action()
                        {
                            @Override
                            public void go()
                            {
                                SoundHandler.getInstance(activity).playSound(activity, 2);
                                Intent i = new Intent(activity, WriteQuestionActivity.class);
                                i.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                                forceStart(i);
                            }
                        }));
            }

            // With CQM off and WiQ on
            if (ProductHelper.getProduct(this) == 1
                    && qkSettings.isWiqEnabled()
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                settingsList.add(new BasicListData(R.drawable.settings_create_questions_icon,
                        R.string.menu_write_questions,
                        new BasicListData.Action()
                        {
                            @Override
                            public void go()
                            {
                                SoundHandler.getInstance(activity).playSound(activity, 2);
                                Intent i = new Intent(activity, WriteImageQuestionActivity.class);
                                i.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                                forceStart(i);
                            }
                        }));
            }
        }

        // The premium row needs all three checks to pass: not the premium app, not Fulmium, and
        // product not 2.
        if (!QkSettingsHelper.isPremiumApp(this)
         && (!ProductHelper.isFulmium(this))
         && ProductHelper.getProduct(this) != 2)
        {
            settingsList.add(new BasicListData(R.drawable.premium_icon,
                    R.string.menu_premium,
                    new BasicListData.Action()
                    {
                        @Override
                        public void go()
                        {
                            SoundHandler.getInstance(activity).playSound(activity, 2);
                            Intent i = new PremiumPlayIntent(SettingsActivity.this);
                            forceStart(i);
                        }
                    }));
        }

        settingsList.add(new BasicListData(R.drawable.help_icon,
                R.string.menu_help,
                new BasicListData.Action()
                {
                    @Override
                    public void go()
                    {
                        SoundHandler.getInstance(activity).playSound(activity, 2);
                        Intent i = new Intent(activity, HelpActivity.class);
                        i.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                        forceStart(i);
                    }
                }));

        // Inflated with no parent because it is attached below as the list footer; tapping it
        // opens the EULA screen.
        CustomFontTextView eulaText = (CustomFontTextView) ((LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.eula, null, false);
        eulaText.setGravity(Gravity.CENTER);
        eulaText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SoundHandler.getInstance(activity).playSound(activity, 2);
                Intent eulaIntent = new Intent(SettingsActivity.this, EulaActivity.class);
                forceStart(eulaIntent);
            }
        });

        // The bank height is 10% of the screen width; for example, 720 px gives 72 px, and the
        // bottom margin is 10% of that, 7 px.
        int bankAndStoreHeight = (int) (screenWidth * 0.1f);
        // This single flag gates the bank header and the hidden coins store, so both either exist
        // or stay null together.
        boolean canShowLifelineBank = ProductHelper.getProduct(this) != 2
                                    && qkSettings.isUsingLifeLineMode()
                                    && !ProductHelper.isFulmium(this);
        FrameLayout lifelineBankWrapper = null;

        if (canShowLifelineBank)
        {
            int bankMargin = (int) (bankAndStoreHeight * 0.1f);

            lifelineBankWrapper = new FrameLayout(this);
            lifelineBankView = new LifelineBankView(this, bankAndStoreHeight, true, this);
            lifelineBankView.updateCoinsGUI(user, qkSettings);
            // The view is sized from its own computed width and height and pinned to the right
            // edge of the full-width wrapper.
            FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(lifelineBankView.width, lifelineBankView.height);
            lparams.gravity = Gravity.RIGHT;

            lifelineBankWrapper.setPadding(0, 0, 0, bankMargin);
            lifelineBankWrapper.addView(lifelineBankView, lparams);
        }

        ListView listView = (ListView) findViewById(R.id.basicList);
        // The padding header is added first so that it stays above the bank header; ListView shows
        // headers in the order they are added.
        QkPaddingView paddingView = new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0);
        listView.addHeaderView(paddingView);

        if (canShowLifelineBank)
            listView.addHeaderView(lifelineBankWrapper);

        // Headers and footers are added before setAdapter, matching the order that older ListView
        // versions require.
        listView.addFooterView(eulaText);

        basicListAdapter = new BasicListAdapter(this, settingsList);
        listView.setAdapter(basicListAdapter);

        // Coins store should be same width as cards.
        int actualHorizontalMagin = QuestionCardFactory.getCardHorizontalMargin(screenWidth, screenHeight);
        // The store width is computed as a card width, so the popup lines up with the question
        // cards.
        int storeWidth = QuestionCardFactory.getCardWidth(screenWidth, actualHorizontalMagin);

        if (canShowLifelineBank)
            addLifelineCoinsStoreView(storeWidth);
    }

    private void addLifelineCoinsStoreView(int width)
    {
        // The store has its own embedded bank view, separate from the list header's bank, so each
        // refresh must update both. The store starts GONE and is shown only through
        // feoPopupHandler.
        lifelineCoinsStoreWrapper = new CoinsStoreView(this, width, screenHeight, this);
        lifelineCoinsStoreWrapper.lifelineBankView.updateCoinsGUI(user, qkSettings);
        lifelineCoinsStoreWrapper.setVisibility(View.GONE);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // For example, returning from ColorPaletteActivity with a new colour makes bgIntColor
        // differ from the stored value, so the rows are redrawn with the new colour.
        int bgIntColor = getBgInt(this);
        boolean newSeenCqm = QkSettingsHelper.hasSeenCqm(this);
        boolean newSeenWiq = QkSettingsHelper.hasSeenWiq(this);

        if (oldBgIntColor != -1)
            if (bgIntColor != oldBgIntColor)
                basicListAdapter.notifyDataSetChanged();

        // A null old value means this is the first resume, so a seen flag only counts as changed
        // after a baseline has been stored.
        if ((oldSeenCqm != null && newSeenCqm != oldSeenCqm)
         || (oldSeenWiq != null && newSeenWiq != oldSeenWiq))
        {
            basicListAdapter.notifyDataSetChanged();
        }

        // Baselines are saved on every resume so that the next resume compares against the latest
        // values.
        oldBgIntColor = bgIntColor;
        oldSeenCqm = newSeenCqm;
        oldSeenWiq = newSeenWiq;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Releases the database handle and the IAP helper that onCreate opened.
        dbHandler.close();
        qkIapHelper.close();
    }

    @Override
    public void initActionBar()
    {
        // The action bar carries one info icon, which opens the credits screen for the current
        // user.
        ImageView infoView = new ImageView(this);
        String description = getResources().getString(R.string.settings_info_credits);
        infoView.setContentDescription(description);
        infoView.setImageResource(R.drawable.icon_info_selector);
        infoView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent creditsIntent = new Intent(activity, CreditsActivity.class);
                creditsIntent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                forceStart(creditsIntent);
            }
        });

        ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
        imageViews.add(infoView);
        generateActionBar(imageViews);
    }

    // ##########################################
    // Lifeline and coins from here and below
    // ##########################################

    @Override
    public void queryDone()
    {
        // The store does not exist when the lifeline bank is hidden, so the bundle GUI update is
        // skipped in that case.
        if (lifelineCoinsStoreWrapper != null)
            lifelineCoinsStoreWrapper.updateCoinsBundleGUI(qkIapHelper, qkSettings);
    }

    @Override
    public void syncedPurchase()
    {
        // Reloads the user's coins from the database, since the purchase sync wrote them there,
        // and copies them into the in-memory user before the views are refreshed.
        if (dbHandler != null && user != null)
        {
            QkCoins qkCoins = dbHandler.getUserCoins(user.getId());
            user.setCoins(qkCoins);

            // Bank views only exist when the lifeline bank is shown
            if (lifelineCoinsStoreWrapper != null && lifelineBankView != null)
            {
                // Both bank views are updated, the store's embedded one and the list header's, so
                // they show the same balance.
                lifelineCoinsStoreWrapper.lifelineBankView.updateCoinsGUI(user, qkSettings);

                lifelineBankView.updateCoinsGUI(user, qkSettings);

                // A successful sync clears any warning triangle left by an earlier syncFailure.
                lifelineCoinsStoreWrapper.lifelineBankView.removeWarningTriangle();
                lifelineBankView.removeWarningTriangle();
            }

            Log.d("yo", "Sync purchase!");
        }
    }

    @Override
    public void syncError()
    {
        // An error clears the warnings without showing new ones, unlike syncFailure, which adds
        // them.
        if (lifelineCoinsStoreWrapper != null && lifelineBankView != null)
        {
            Log.d("yo", "Sync error!");
            lifelineCoinsStoreWrapper.lifelineBankView.removeWarningTriangle();
            lifelineBankView.removeWarningTriangle();
        }
    }

    @Override
    public void syncFailure()
    {
        if (lifelineCoinsStoreWrapper != null && lifelineBankView != null)
        {
            Log.d("yo", "Sync failure!");
            // The triangle's click listener retries the server sync; a later syncedPurchase or
            // syncError removes it again.
            lifelineCoinsStoreWrapper.lifelineBankView.addWarningTriangle(warningClickListener);
            lifelineBankView.addWarningTriangle(warningClickListener);
        }
    }

    /**
     * qkIapHelper is read only when the triangle is clicked, by which time onCreate has assigned
     * it.
     */
    final View.OnClickListener warningClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            qkIapHelper.syncPurchasesToServer();
        }
    };

    public void onBackPressed()
    {
        // The popup handler gets the back press first, for example to close an open coins store;
        // only if it does not consume it does the activity close.
        if (!feoPopupHandler.onBackPressed())
            super.onBackPressed();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Purchase flow results go to the IAP helper first; only results it does not handle, or
        // any result while the helper is null, reach the default handling.
        if (qkIapHelper == null || !qkIapHelper.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    // ##############
    // Listeners
    // ##############

    @Override
    public void openCoinsStore()
    {
        // Called through the LifelineBankInterface given to the bank views, which exist only when
        // the store does too, so the store is non-null here.
        feoPopupHandler.showPopup(lifelineCoinsStoreWrapper);
    }

    public void closeCoinsStore()
    {
        feoPopupHandler.closePopup();
    }

    @Override
    public void coinsStoreCloseClicked()
    {
        closeCoinsStore();
    }

    @Override
    public void coinsStorePackageClicked(QkCoinsData qkCoinsData)
    {
        // Starts a purchase of the tapped bundle's SKU, tagged with "settings", and reports
        // progress to purchaseListener.
        qkIapHelper.performCoinsPurchase(qkCoinsData.sku, purchaseListener, "settings");
    }

    /**
     * On success only the popup is closed; the coin balance shown in the views is refreshed
     * separately, through syncedPurchase.
     */
    private final QkIapHelper.PurchaseListener purchaseListener = new QkIapHelper.PurchaseListener()
    {
        @Override
        public void begin()
        {
            Log.d("yo", "Final: Purchase coins begin.");
        }

        @Override
        public void success()
        {
            Log.d("yo", "Final: Purchase coins success.");
            feoPopupHandler.closePopup();
        }

        @Override
        public void error()
        {
            Log.d("yo", "Final: Purchase coins error.");
        }

        @Override
        public void failure()
        {

        }
    };
}
