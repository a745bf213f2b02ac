/*
 * Answers a remote "location" call with the device's last known position, without asking for a new
 * fix. registerRpcClass exposes one static method. Its call block gets the LocationManager from
 * the context of the AdSpace stored as the controller extra "adspace", tries GPS, then network,
 * then a coarse best provider. It replies with a map of numbers that is empty when no position was
 * found.
 */
package com.bellemex.adframework.device;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import com.bellemex.AdSpace;
import com.bellemex.wisper.classrepresentation.CallBlock;
import com.bellemex.wisper.classrepresentation.RPCClass;
import com.bellemex.wisper.classrepresentation.RPCClassMethod;
import com.bellemex.wisper.classrepresentation.WisperClassInstance;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;

import java.util.HashMap;

public class LocationProvider {


    /**
     * Builds the descriptor the bridge uses to route "wisp.device.locationProvider" calls;
     * "location" is static, so no LocationProvider instance is needed to serve it.
     */
    public static RPCClass registerRpcClass() {
        RPCClass rpcClass = new RPCClass(LocationProvider.class, "wisp.device.locationProvider");
        rpcClass.addStaticMethod(new RPCClassMethod("location", new LocationRetrieverBlock()));
        return rpcClass;
    }

    private static class LocationRetrieverBlock implements CallBlock{

        @Override
        public void perform(RemoteObjectController remoteObjectController, WisperClassInstance classInstance, RPCClassMethod classMethod, Request request) {
            Location location = null;
            HashMap<String, Number> locationMap = new HashMap<String, Number>();

            // Needs the controller to carry an "adspace" extra; the cast and the getContext call
            // depend on it being present.
            AdSpace adspace = (AdSpace) remoteObjectController.getExtra("adspace");
            LocationManager locationManager = (LocationManager) adspace.getContext().getSystemService(Context.LOCATION_SERVICE);
            if(locationManager != null) {

                String provider = null;
                boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // Network is tried only when GPS gave nothing, and provider keeps the last source
                // tried even when that source's location is null.
                if(isGPSEnabled) {
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    provider = LocationManager.GPS_PROVIDER;
                }

                if (location == null && isNetworkEnabled) {
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    provider = LocationManager.NETWORK_PROVIDER;
                }

                // The criteria fallback runs only when neither GPS nor network is enabled; for
                // example, GPS enabled with no cached fix and network disabled leaves provider as
                // GPS, so this block is skipped and the reply is an empty map.
                if(provider == null){
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                    criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
                    provider = locationManager.getBestProvider(criteria, true);
                    // No provider is enabled when getBestProvider returns null
                    if (provider != null) {
                        location = locationManager.getLastKnownLocation(provider);
                    }

                }
            }


            // The values are boxed as Double, Float and Long, and the time is in milliseconds
            // since the epoch; with no location the map stays empty rather than null.
            if(location != null) {
                locationMap.put("latitude", location.getLatitude());
                locationMap.put("longitude", location.getLongitude());
                locationMap.put("altitude", location.getAltitude());
                locationMap.put("horizontalAccuracy", location.getAccuracy());
                locationMap.put("timestamp", location.getTime());
                locationMap.put("speed", location.getSpeed());
            }

            Response response = new Response(request);
            response.setResult(locationMap);
            // The reply is sent on the calling thread, and the null second argument carries no
            // error.
            request.getResponseBlock().perform(response, null);

        }
    }

}
