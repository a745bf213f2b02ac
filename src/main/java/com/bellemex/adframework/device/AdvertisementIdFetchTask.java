package com.bellemex.adframework.device;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Fetches the device's advertising id away from the main thread and hands it (or the failure) to
 * the callback on the main thread.
 */
public class AdvertisementIdFetchTask extends AsyncTask<Void, Void, String> {

    /**
     * Gets the advertising id, or the error that kept it.
     */
    public interface AdvertisementIdFetcherCallback {

        void didReceiveAdvertisementId(String idfa, Exception error);
    }

    private final AdvertisementIdFetcherCallback callback;
    private final Context context;
    private Exception error;

    public AdvertisementIdFetchTask(AdvertisementIdFetcherCallback callback, Context context) {
        this.callback = callback;
        this.context = context.getApplicationContext();
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String idfa) {
        callback.didReceiveAdvertisementId(idfa, error);
    }
}
