package se.brisatra.quizkampen.connection.client;

import android.content.Context;
import android.support.annotation.NonNull;

import se.brisatra.quizkampen.base.R;

/**
 * The client of the enterprise edition's server (product 2), whose address is the
 * enterprise_server_url setting.
 */
public class QkEnterpriseApiClient extends QkAbstractApiClient {

    private static QkEnterpriseApiClient sInstance;

    private final Context mContext;

    private QkEnterpriseApiClient(@NonNull Context c) {
        super(c);
        mContext = c;
    }

    /**
     * One client for the application (a new application gets a new one).
     */
    public static synchronized QkEnterpriseApiClient getInstance(@NonNull Context c) {
        if (sInstance == null || sInstance.mContext != c.getApplicationContext()) {
            sInstance = new QkEnterpriseApiClient(c.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Runs inside the super-constructor, before the SSL set-up reads isDevelopmentServer.
     */
    @Override
    public String generateBaseUrl(@NonNull Context c) {
        String url = c.getString(R.string.enterprise_server_url);
        setIsDevelopmentServer(QkGaeApiClient.isLoopbackHttp(url));
        return url;
    }

    @Override
    IQkApiService getService(@NonNull Context c) {
        return getService();
    }
}
