/*
 * Gives remote callers device and build facts as static methods of
 * "wisp.device.system.properties". Plain facts come from Build and the default Locale, through
 * getters that the bridge calls by name. Screen size, screen density and the advertising
 * identifier are computed in call blocks that read the "context" extra from the controller. The
 * identifier is fetched asynchronously, so its reply is sent from the fetch task's callback,
 * possibly after perform has returned. Failures of that fetch go through
 * sendErrorResponseForRequest.
 */
package com.bellemex.adframework.device;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.bellemex.wisper.base.WisperObject;
import com.bellemex.wisper.classrepresentation.CallBlock;
import com.bellemex.wisper.classrepresentation.RPCClass;
import com.bellemex.wisper.classrepresentation.RPCClassMethod;
import com.bellemex.wisper.classrepresentation.WisperClassInstance;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;
import com.bellemex.wisper.messagetype.error.ErrorDomain;
import com.bellemex.wisper.messagetype.error.RPCErrorMessage;
import com.bellemex.wisper.messagetype.error.RPCErrorMessageBuilder;
import com.bellemex.wisper.utils.StringUtils;

import java.util.HashMap;
import java.util.Locale;

public class SystemProperties extends WisperObject {

    /* System Properties*/

    public static String getManufacturer()
    {
        return Build.MANUFACTURER;
    }

    /**
     * A fixed string; unlike the other getters it reads nothing from Build.
     */
    public static String getPlatform(){
        return "Android";
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsVersion(){
        return Build.VERSION.RELEASE;
    }

    public static String getSdkVersion(){
        // SDK_INT is sent as decimal text, so 21 becomes "21".
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public static String getCodeName(){
        return Build.VERSION.CODENAME;
    }

    public static String getProductName(){
        return Build.PRODUCT;
    }

    public static String getSerialNumber(){
        return Build.SERIAL;
    }

    /**
     * The annotation only quiets the API lint check; the runtime test below is what keeps devices
     * under API 21 from reading SUPPORTED_ABIS, which that level added.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static String[] getArchitectures(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Build.SUPPORTED_ABIS;
        }
        // Below API 21 the remote side receives null instead of an ABI list.
        return null;
    }

    public static String getLocale(){
        // Locale.toString joins language and country with an underscore, for example "en_US", not
        // the hyphenated language-tag form.
        return Locale.getDefault().toString();
    }


    /* Wisper converter */

    public static RPCClass registerRpcClass(){

        // Every method below is added as static, so callers address the class name directly and no
        // instance is created.
        RPCClass rpcClass = new RPCClass(SystemProperties.class, "wisp.device.system.properties");

        RPCClassMethod screenSizeFunction = new RPCClassMethod("screenSize", new CallBlock() {
            @Override
            public void perform(RemoteObjectController remoteObjectController, WisperClassInstance classInstance, RPCClassMethod classMethod, final Request request) {

                Context context = (Context) remoteObjectController.getExtra("context");

                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                // getSize reports the app's usable display area in pixels, which can be smaller
                // than the physical panel when system decorations are excluded.
                display.getSize(size);

                Response response = new Response(request);
                HashMap<String, Integer> result = new HashMap<String, Integer>();
                result.put("width", size.x);
                result.put("height", size.y);
                response.setResult(result);
                request.getResponseBlock().perform(response, null);
            }
        });

        RPCClassMethod screenScaleFunction = new RPCClassMethod("screenScale", new CallBlock() {
            @Override
            public void perform(RemoteObjectController remoteObjectController, WisperClassInstance classInstance, RPCClassMethod classMethod, final Request request) {

                Context context = (Context) remoteObjectController.getExtra("context");

                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);

                // density is the scale from dp to pixels, for example 2.0 on a screen where 160
                // dpi counts as 1.0; it is sent as a bare float, not a map.
                float density = outMetrics.density;
                Response response = new Response(request);
                response.setResult(density);

                request.getResponseBlock().perform(response, null);
            }
        });

        RPCClassMethod idfaFunction = new RPCClassMethod("idfa", new CallBlock() {
            @Override
            public void perform(RemoteObjectController remoteObjectController, WisperClassInstance classInstance, RPCClassMethod classMethod, final Request request) {

                Context context = (Context) remoteObjectController.getExtra("context");
                // The callback captures request, which is why the parameter is final; no reply is
                // sent until the task reports back.
                AdvertisementIdFetchTask advertisementIdFetchTask = new AdvertisementIdFetchTask(new AdvertisementIdFetchTask.AdvertisementIdFetcherCallback() {
                    @Override
                    public void didReceiveAdvertisementId(String idfa, Exception error) {
                        if (error == null) {
                            Response response = new Response(request);
                            response.setResult(idfa);
                            request.getResponseBlock().perform(response, null);
                        } else {
                            // Only the exception's message is passed on; when it is null or blank
                            // the response goes out with no result set.
                            sendErrorResponseForRequest(request, error.getMessage());
                        }
                    }
                }, context);
                advertisementIdFetchTask.execute();
            }
        });

        // Methods
        rpcClass.addStaticMethod(screenSizeFunction);
        rpcClass.addStaticMethod(screenScaleFunction);
        rpcClass.addStaticMethod(idfaFunction);

        // Members
        rpcClass.addStaticMethod(new RPCClassMethod("manufacturer", "getManufacturer"));
        rpcClass.addStaticMethod(new RPCClassMethod("platform", "getPlatform"));
        rpcClass.addStaticMethod(new RPCClassMethod("model", "getModel"));
        rpcClass.addStaticMethod(new RPCClassMethod("osVersion", "getOsVersion"));
        rpcClass.addStaticMethod(new RPCClassMethod("locale", "getLocale"));
        rpcClass.addStaticMethod(new RPCClassMethod("codeName", "getCodeName"));
        rpcClass.addStaticMethod(new RPCClassMethod("productName", "getProductName"));
        rpcClass.addStaticMethod(new RPCClassMethod("serialNumber", "getSerialNumber"));
        rpcClass.addStaticMethod(new RPCClassMethod("architectures", "getArchitectures"));

        return rpcClass;
    }

    private static void sendErrorResponseForRequest(Request request, String errorMessage) {
        // createResponse ties the reply to the request; an error payload, when present, is set as
        // the result with code 0 in the Android domain.
        Response response = request.createResponse();
        if(!StringUtils.isBlank(errorMessage)){
            RPCErrorMessage error = new RPCErrorMessageBuilder(ErrorDomain.ANDROID, 0)
                    .withId(request.getIdentifier())
                    .withMessage(errorMessage)
                    .build();
            response.setResult(error);
        }
        request.getResponseBlock().perform(response, null);
    }

}
