/*
 * Builds the Retrofit service used to talk to the game server and signs every outgoing request.
 * The constructor gathers fixed header values from the Context, then createRetrofit sets up an
 * OkHttp client with a cookie store kept in shared preferences, disabled redirects, 30-second
 * timeouts, a keystore-based SSL factory and an interceptor. That interceptor runs per request and
 * stamps device, locale, screen and license headers plus an HMAC from createHmac over the URL, the
 * current time and the static AUTH_BASE, which it then clears. Subclasses supply the base URL and
 * their own service lookup, and cookieInit picks which subclass to instantiate.
 */
package se.brisatra.quizkampen.connection.client;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.vending.licensing.LicenseFlaker;
import com.google.android.vending.licensing.PreferenceObfuscator;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import retrofit.Retrofit;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.cookie.SharedPreferencesCookieStore;
import se.brisatra.quizkampen.helpers.Base64Helper;
import se.brisatra.quizkampen.helpers.FbAttributionHelper;
import se.brisatra.quizkampen.helpers.FeoScreenSizeHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.deviceinfo.AbstractDeviceInfoHelper;
import se.brisatra.quizkampen.helpers.deviceinfo.DeviceInfoHelper;
import se.brisatra.quizkampen.models.FeoSize;

public abstract class QkAbstractApiClient {

    /**
     * Extra text mixed into the next request's HMAC input; the interceptor resets it to empty
     * after each request, so a value set here is used by one request only, and being static it is
     * shared by every client instance.
     */
    public static String AUTH_BASE = "";
    private static String sslString = null;
    /**
     * Set as a side effect of createRetrofit to the subclass's base URL; empty until a client has
     * been constructed.
     */
    public static String SERVER_URL = "";
    /**
     * Overwritten by initSenderId each time a client is constructed.
     */
    public static String SENDER_ID;

    private final IQkApiService mService;
    private final String mStaticHeaderDeviceType;
    private final String mStaticHeaderDeviceInfo;
    private String mLocale;
    private String mHmacSecret;
    /**
     * Refreshed from DeviceInfoHelper at the start of every intercepted request, not only at
     * construction.
     */
    private String mAdvertisingId;

    private OkHttpClient mClient;
    private CookieStore mCookieStore;
    private String mUserAgent;
    private boolean isDevelopmentServer;

    private String mLicenseData;
    private String mLicenseSignature;
    /**
     * Recomputed by addLvl on every request; when true, mLicenseData and mLicenseSignature are
     * sent as headers.
     */
    private boolean isPiggyBackLvl;
    private String mAttributionId;

    QkAbstractApiClient(@NonNull Context c) {
        mStaticHeaderDeviceType = getDeviceType(c);
        AbstractDeviceInfoHelper deviceInfoHelper = DeviceInfoHelper.getInstance(c);
        mStaticHeaderDeviceInfo = deviceInfoHelper.getDeviceName();
        mUserAgent = generateUserAgent(c);
        mHmacSecret = c.getString(R.string.hmac_secret);
        Locale aLocale = c.getResources().getConfiguration().locale;
        // A locale such as en_US becomes en-US here; the interceptor lowercases it for
        // Accept-Language.
        mLocale = aLocale.toString().replace("_", "-");
        // createRetrofit also assigns mClient, mCookieStore and SERVER_URL, so those exist only
        // once it returns; fields the interceptor reads, like mHmacSecret and mAttributionId, just
        // need to be ready before the first request.
        Retrofit aRetrofit = createRetrofit(c);
        mService = aRetrofit.create(IQkApiService.class);
        isPiggyBackLvl = false;
        mAttributionId = FbAttributionHelper.getAttributionId(c.getContentResolver());
        initSenderId(c);
    }

    public static void cookieInit(@NonNull Context c) {
        // Product 2 is served by the enterprise client
        if (ProductHelper.getProduct(c) != 2) {
            // Called for the side effect of obtaining the client for the current product, whose
            // construction sets up the persisted cookie store.
            QkGaeApiClient.getInstance(c);
        } else {
            QkEnterpriseApiClient.getInstance(c);
        }
    }

    public abstract String generateBaseUrl(@NonNull Context c);

    abstract IQkApiService getService(@NonNull Context c);

    IQkApiService getService() {
        return mService;
    }

    /**
     * Only the field changes; the cookie handler installed on mClient keeps the store it was given
     * in createRetrofit. Returns the store passed in.
     */
    CookieStore setCookieStore(CookieStore anCookieStore) {
        mCookieStore = anCookieStore;
        return mCookieStore;
    }

    CookieStore getCookieStore() {
        return mCookieStore;
    }

    OkHttpClient getHttpClient() {
        return mClient;
    }

    /**
     * Drops every character outside the allowed set, reorders the rest with scramble using
     * divisions 2, 3 and 5 in turn, then signs the result with HMAC-SHA256 keyed by the
     * hmac_secret resource and returns it as unwrapped Base64. If the algorithm or key is
     * rejected, the error is logged and null is returned.
     */
    private String createHmac(String aString) {
        String base64 = null;
        aString = aString.replaceAll("[^-abefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPRSTUXYZ012346789 ,.()]", "");

        final SecretKeySpec key = new SecretKeySpec(mHmacSecret.getBytes(), "HmacSHA256");
        Mac mac;
        try {
            mac = Mac.getInstance("HmacSHA256");
            mac.init(key);
            for (int n : new int[]{2, 3, 5}) {
                aString = scramble(aString, n, 0);
            }
            byte[] hmacSHA256 = mac.doFinal(aString.getBytes());
            base64 = Base64Helper.encodeToString(hmacSHA256, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            Crashlytics.logException(e);
            Log.e(QkAbstractApiClient.class.getName(), e.getClass().getName(), e);
        }

        return base64;
    }

    // Recursively splits the string and swaps the halves on every even depth
    private static String scramble(String aString, int division, int depth) {
        // Example: scramble("abcd", 2, 0) splits at 2 into ab and cd at depth 1, which is odd, so
        // they stay in order; each then splits at 1 at depth 2, which is even, so they are swapped
        // into ba and dc, giving badc. A piece shorter than the division has split 0 and is
        // returned as is, which ends the recursion.
        int split = aString.length() / division;
        int newDepth = depth + 1;

        StringBuilder result = new StringBuilder();

        if (split > 0) {
            String first = aString.substring(0, split);
            String last = aString.substring(split);

            if (newDepth % 2 == 0) {
                result.append(scramble(last, division, newDepth));
                result.append(scramble(first, division, newDepth));
            } else {
                result.append(scramble(first, division, newDepth));
                result.append(scramble(last, division, newDepth));
            }
        } else {
            result.append(aString);
        }
        return result.toString();
    }

    /**
     * Picks one of two sender ID constants depending on QkHelper.isSwedenOrNorway; it is stored in
     * the static field, so the most recently built client wins.
     */
    private void initSenderId(@NonNull Context c) {
        SENDER_ID = "GCM_SENDER_ID_DEFAULT";
        if (QkHelper.isSwedenOrNorway(c)) {
            SENDER_ID = "GCM_SENDER_ID_SE_NO";
        }
    }

    private Retrofit createRetrofit(@NonNull final Context c) {
        Retrofit.Builder aBuilder = new Retrofit.Builder();

        mClient = new OkHttpClient();
        aBuilder.baseUrl(SERVER_URL = generateBaseUrl(c));

        mCookieStore = new SharedPreferencesCookieStore(c);
        // ACCEPT_ALL keeps every cookie the server sets, and the shared-preferences store persists
        // them.
        CookieHandler cookieHandler = new CookieManager(mCookieStore, CookiePolicy.ACCEPT_ALL);
        mClient.setCookieHandler(cookieHandler);

        // Redirect responses are handed back to the caller instead of being followed.
        mClient.setFollowRedirects(false);
        mClient.setFollowSslRedirects(false);

        mClient.setConnectTimeout(30000, TimeUnit.MILLISECONDS);
        mClient.setReadTimeout(30000, TimeUnit.MILLISECONDS);
        mClient.setWriteTimeout(30000, TimeUnit.MILLISECONDS);

        // Read while the constructor is still running, so calling setIsDevelopmentServer
        // afterwards does not change whether this factory is installed.
        if (!isDevelopmentServer()) {
            try {
                mClient.setSslSocketFactory(new FeoSslSocketFactory(getCertInputStream(c), getSSLString()));
            } catch (IOException | KeyStoreException | KeyManagementException | NoSuchAlgorithmException e) {
                // Any failure loading the bundled keystore aborts construction of the client.
                throw new IllegalStateException("Invalid certificate specification triggered: " + e.getClass().getName()
                        + " - " + e.getMessage());
            }
        }

        Interceptor anInterceptor = new Interceptor() {

            @Override
            public Response intercept(Chain chain) throws IOException {
                // Runs on every request, so the advertising ID is re-read each time.
                mAdvertisingId = DeviceInfoHelper.getInstance(c).getId();
                Request originalRequest = chain.request();

                String base = AUTH_BASE;

                if (TextUtils.isEmpty(base)) {
                    base = "";
                }
                if (TextUtils.isEmpty(base)) {
                    base = "";
                }

                String url = originalRequest.urlString();
                String clientDate = getFormattedNow();
                // The same timestamp sent in the clientdate header is part of the signed text,
                // between the full URL and AUTH_BASE.
                String hmacString = url + clientDate + base;
                String hmacKey = createHmac(hmacString);

                Request.Builder definitiveRequestBuilder = originalRequest.newBuilder();

                definitiveRequestBuilder.header("User-Agent", mUserAgent);
                definitiveRequestBuilder.header("dt", mStaticHeaderDeviceType);
                definitiveRequestBuilder.header("device-info", mStaticHeaderDeviceInfo);
                definitiveRequestBuilder.header("clientdate", clientDate);
                // For locale en-US this yields en-us;q=1, en;q=0.9.
                definitiveRequestBuilder.header("Accept-Language", mLocale.toLowerCase(Locale.ENGLISH) + ";q=1, en;q=0.9");
                definitiveRequestBuilder.header("hmac", hmacKey);

                // Any authorization header set on the original request is stripped before sending.
                definitiveRequestBuilder.removeHeader("authorization");

                FeoSize aSize = FeoScreenSizeHelper.getSize();

                String w = null;
                String h = null;

                // Width and height headers are sent only when FeoScreenSizeHelper reports a
                // non-empty size.
                if (!aSize.isEmptySize()) {
                    w = String.valueOf(aSize.getWidth());
                    h = String.valueOf(aSize.getHeight());
                }

                if (!TextUtils.isEmpty(mAdvertisingId)) {
                    definitiveRequestBuilder.header("android-id", mAdvertisingId);
                }

                if (!TextUtils.isEmpty(mAttributionId)) {
                    definitiveRequestBuilder.header("attrib-id", mAttributionId);
                }

                if (!TextUtils.isEmpty(w)) {
                    definitiveRequestBuilder.header("w", w);
                }

                if (!TextUtils.isEmpty(h)) {
                    definitiveRequestBuilder.header("h", h);
                }

                // Must run before the check below, since it sets isPiggyBackLvl from the stored
                // license pair for this request.
                addLvl(c);
                if (isPiggyBackLvl) {
                    definitiveRequestBuilder.header("ld", mLicenseData);
                    definitiveRequestBuilder.header("ls", mLicenseSignature);
                }

                Request newRequest = definitiveRequestBuilder.build();

                // Cleared after the HMAC is built and before the request proceeds, so AUTH_BASE
                // affects exactly one intercepted request.
                AUTH_BASE = "";

                return chain.proceed(newRequest);
            }
        };

        // Added as an application interceptor, so it runs once per call.
        mClient.interceptors().add(anInterceptor);

        // Retrofit consults converter factories in the order they are added, so
        // PureJsonConverterFactory gets the first chance at each type.
        aBuilder.addConverterFactory(PureJsonConverterFactory.create());
        aBuilder.addConverterFactory(RawStringConverterFactory.create());
        aBuilder.client(mClient);
        return aBuilder.build();
    }

    private String getFormattedNow() {
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe,
        // between concurrent requests; it formats in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    /**
     * Builds a three-letter code: a, then z for Amazon installs or p otherwise, then p for premium
     * or product 2 or l otherwise; a non-premium, non-Amazon install of another product gives apl.
     */
    private String getDeviceType(Context c) {
        StringBuilder aBuilder = new StringBuilder();

        aBuilder.append("a");

        if (QkHelper.isInstalledByAmazon(c)) {
            aBuilder.append("z");
        } else {
            aBuilder.append("p");
        }

        if (QkSettingsHelper.isPremiumApp(c) || ProductHelper.getProduct(c) == 2) {
            aBuilder.append("p");
        } else {
            aBuilder.append("l");
        }

        return aBuilder.toString();
    }

    private static InputStream getCertInputStream(Context c) throws IOException {
        return c.getAssets().open("ts.bks");
    }

    private static String getSSLString() {
        // Filled on first use and then reused; it is passed with the keystore stream to the socket
        // factory.
        if (TextUtils.isEmpty(sslString)) {
            sslString = "flarnlarn";
        }
        return sslString;
    }

    /**
     * The result is the prefix resource, " gzip ", a Z for Amazon installs, then a space and the
     * version name with every run of word characters followed by a hyphen removed, so release-4.2
     * becomes 4.2. If the package is not found, 0.9.9 is appended instead.
     */
    private static String generateUserAgent(Context c) {
        StringBuilder aBuilder = new StringBuilder(c.getString(R.string.user_agent_prefix));

        aBuilder.append(" gzip ");

        try {
            String packageName = c.getPackageName();
            if (QkHelper.isInstalledByAmazon(c)) {
                aBuilder.append("Z");
            }
            aBuilder.append(" ").append(c.getPackageManager().getPackageInfo(packageName, 0).versionName.replaceAll("\\w+-", ""));

        } catch (PackageManager.NameNotFoundException e) {
            aBuilder.append("0.9.9");
        }

        return aBuilder.toString();
    }

    private void addLvl(@NonNull Context aContext) {
        // Reads the stored license data and signature under the keys input and result; both must
        // be present to attach them, otherwise the flag is cleared so an earlier pair is not sent.
        final PreferenceObfuscator po = LicenseFlaker.po(aContext);

        String ld = po.getString("input", null);
        String ls = po.getString("result", null);

        if (ld != null && ls != null) {
            setLicense(ld, ls);
            isPiggyBackLvl = true;
        } else {
            isPiggyBackLvl = false;
        }
    }

    private void setLicense(String aLicenseData, String aLicenseSignature) {
        mLicenseData = aLicenseData;
        mLicenseSignature = aLicenseSignature;
    }

    /**
     * Defaults to false.
     */
    public boolean isDevelopmentServer() {
        return isDevelopmentServer;
    }

    void setIsDevelopmentServer(boolean isDevelopmentServer) {
        this.isDevelopmentServer = isDevelopmentServer;
    }
}
