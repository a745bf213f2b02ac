/*
 * Exposes one static script method, connectionType, that reads the device's active network when
 * called and answers the request with a single word. The Context comes from the remote object
 * controller's extras, so the host must store it under "context" before the script calls.
 */
package com.bellemex.adframework.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bellemex.wisper.base.WisperObject;
import com.bellemex.wisper.classrepresentation.CallBlock;
import com.bellemex.wisper.classrepresentation.RPCClass;
import com.bellemex.wisper.classrepresentation.RPCClassMethod;
import com.bellemex.wisper.classrepresentation.WisperClassInstance;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;

/**
 * "wisp.device.network.properties": the device's connection as the script asks for it,
 * connectionType "wifi", "mobile", "other" or "none".
 */
public class NetworkProperties extends WisperObject {

    /**
     * Returns a fresh description on each call, with one static method and no properties.
     */
    public static RPCClass registerRpcClass() {
        RPCClass rpcClass = new RPCClass(NetworkProperties.class, "wisp.device.network.properties");
        rpcClass.addStaticMethod(new RPCClassMethod("connectionType", new CallBlock() {
            @Override
            public void perform(RemoteObjectController remoteObjectController, WisperClassInstance classInstance, RPCClassMethod classMethod, Request request) {
                Context context = (Context) remoteObjectController.getExtra("context");
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Null when there is no default network, which the next step maps to "none".
                NetworkInfo info = manager.getActiveNetworkInfo();
                Response response = new Response(request);
                // Checked in order: absent or disconnected gives "none", a connected Wi-Fi network
                // "wifi", connected cellular "mobile", and anything else, for instance Ethernet,
                // "other".
                String type = info == null || !info.isConnected() ? "none" : info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi"
                        : info.getType() == ConnectivityManager.TYPE_MOBILE ? "mobile" : "other";
                response.setResult(type);
                // The answer goes back through the request's own response block, with no error.
                request.getResponseBlock().perform(response, null);
            }
        }));
        return rpcClass;
    }
}
