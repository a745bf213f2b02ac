/*
 * Handles calendar calls that arrive over the Wisper bridge: registerRpcClass exposes addEvent and
 * addEventFromICS, and each incoming request gets its own RPCCalendar built from the controller
 * and its webview. Each call first checks the calendar permission through CapabilityManager. If
 * the permission is already held, the event is created at once; otherwise the permission callback
 * either continues the creation or answers with an error. JSON events are written on the calling
 * thread, while ICS events are created in an AsyncTask. The success and failure paths send one
 * response or error for the request's id and then call destruct, which clears context, controller
 * and request.
 */
package com.bellemex.internal.calendar;

import android.content.Context;
import android.os.AsyncTask;

import com.bellemex.internal.capability.CapabilityManager;
import com.bellemex.internal.capability.PermissionResultCallBlock;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.managers.HttpManager;
import com.bellemex.internal.views.WSWebView;
import com.bellemex.wisper.base.Wisper;
import com.bellemex.wisper.classrepresentation.CallBlock;
import com.bellemex.wisper.classrepresentation.RPCClass;
import com.bellemex.wisper.classrepresentation.RPCClassMethod;
import com.bellemex.wisper.classrepresentation.RPCMethodParameterType;
import com.bellemex.wisper.classrepresentation.WisperClassInstance;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;
import com.bellemex.wisper.messagetype.error.ErrorDomain;
import com.bellemex.wisper.messagetype.error.RPCErrorMessage;
import com.bellemex.wisper.messagetype.error.RPCErrorMessageBuilder;

import java.util.HashMap;

public class RPCCalendar implements Wisper {

    // Request code of the calendar permission request
    private static final int MY_PERMISSIONS_REQUEST_CALENDAR = 3;

    /**
     * Static, so it is shared by every instance: each getRPCCalendar call replaces it, and
     * setRemoteObjectController reads whichever webview was stored last.
     */
    private static WSWebView webview;
    private Context context;
    RemoteObjectController remoteObjectController;
    private Request request;
    /**
     * Holds the failure of the current creation; sendRPCCalendarError and isErrorOccured read it,
     * and it is set back to null after an error is sent.
     */
    private WSCalendarException wsCalendarException;

    public RPCCalendar() {
    }

    /**
     * Builds the per-request instance; the controller must carry a WSWebView under the extra
     * "webview", whose context is later used for the permission check and the calendar writer.
     */
    private static RPCCalendar getRPCCalendar(RemoteObjectController remoteObjectController, Request request) {
        RPCCalendar rpcCalendar = new RPCCalendar();
        rpcCalendar.request = request;
        rpcCalendar.remoteObjectController = remoteObjectController;
        webview = (WSWebView) remoteObjectController.getExtra("webview");
        rpcCalendar.context = webview.getContext();
        return rpcCalendar;
    }

    public static RPCClass registerRpcClass() {

        // Both methods are registered as static methods of the remote class "wisp.ai.calendar",
        // and each call block creates a new RPCCalendar, so request and error state never cross
        // between calls.
        RPCClass classModel = new RPCClass(RPCCalendar.class, "wisp.ai.calendar");

        final RPCClassMethod addEventFromICS = new RPCClassMethod("addEventFromICS", "addEventFromICS", RPCMethodParameterType.STRING);
        final RPCClassMethod addEvent = new RPCClassMethod("addEvent", "addEvent", RPCMethodParameterType.HASHMAP);
        addEventFromICS.setCallBlock(new CallBlock() {
            public void perform(RemoteObjectController remoteObjectController, WisperClassInstance self, RPCClassMethod method, Request request) {
                RPCCalendar rpcCalendar = getRPCCalendar(remoteObjectController, request);
                // The first request parameter is cast to String and later handed to the ICS
                // download task as its URL.
                rpcCalendar.addEventFromICS((String) request.getParams()[0]);
            }
        });

        addEvent.setCallBlock(new CallBlock() {
            public void perform(RemoteObjectController remoteObjectController, WisperClassInstance self, RPCClassMethod method, Request request) {
                RPCCalendar rpcCalendar = getRPCCalendar(remoteObjectController, request);
                // The first parameter must be a HashMap; any other type throws ClassCastException
                // here, before any permission check.
                rpcCalendar.addEvent((HashMap) request.getParams()[0]);
            }
        });
        classModel.addStaticMethod(addEventFromICS);
        classModel.addStaticMethod(addEvent);
        return classModel;
    }

    public void addEvent(final HashMap JSONCalendarEvent) {
        // Passing true allows a permission dialog; when the permission is already held the call
        // returns true and the event is created directly below, otherwise creation waits for this
        // callback.
        boolean permissionResult = CapabilityManager.isCalendarCapabilityPermitted(context, new PermissionResultCallBlock() {
            @Override
            public void perform(int requestCode, String[] permissions, int[] grantResults) {
                // Results carrying any other request code are ignored, so this callback sends no
                // reply for them.
                if (requestCode == MY_PERMISSIONS_REQUEST_CALENDAR) {
                    if (grantResults.length > 0 && grantResults[0] == context.getPackageManager().PERMISSION_GRANTED) {
                        createCalendarEventFromJSON(JSONCalendarEvent);
                    } else {
                        // Denied, or cancelled (no results): the request is answered with an error.
                        wsCalendarException = new WSCalendarException(WSCalendarException.ErrorCode.CALENDAR_ERROR, "Calendar permission was denied");
                        sendRPCCalendarError();
                        destruct();
                    }
                }
            }
        }, true);
        if (permissionResult) {
            createCalendarEventFromJSON(JSONCalendarEvent);
        }
    }

    /**
     * Creates the event synchronously: JSONCalendar reads the map and writes it through
     * ModernCalendar. The reply is sent before destruct, because both send methods need request
     * and remoteObjectController.
     */
    private void createCalendarEventFromJSON(HashMap JSONCalendarEvent) {
        WSCalendar wsCalendar = new JSONCalendar();
        BaseCalendar adCalendar = new ModernCalendar(context);
        wsCalendar.setCalendar(adCalendar);

        try {
            wsCalendar.createCalendar(JSONCalendarEvent);
            sendRPCCalendarResponse();
        } catch (WSCalendarException e) {
            wsCalendarException = e;
            sendRPCCalendarError();
        }
        destruct();
    }

    public void addEventFromICS(final String url) {
        boolean permissionResult = CapabilityManager.isCalendarCapabilityPermitted(context, new PermissionResultCallBlock() {
            @Override
            public void perform(int requestCode, String[] permissions, int[] grantResults) {
                if (requestCode == MY_PERMISSIONS_REQUEST_CALENDAR) {
                    if (grantResults.length > 0 && grantResults[0] == context.getPackageManager().PERMISSION_GRANTED) {
                        createCalendarEventFromICS(url);
                    } else {
                        // Denied, or cancelled (no results): the request is answered with an error.
                        wsCalendarException = new WSCalendarException(WSCalendarException.ErrorCode.CALENDAR_ERROR, "Calendar permission was denied");
                        sendRPCCalendarError();
                        destruct();
                    }
                }
            }
        }, true);
        if (permissionResult) {
            createCalendarEventFromICS(url);
        }
    }

    /**
     * ICSCalendar gets an HttpManager and the device user agent because it fetches the URL; that
     * work runs in ICSCalendarCreateTask, so this method returns before the event exists.
     */
    private void createCalendarEventFromICS(final String url) {
        WSCalendar wsCalendar = new ICSCalendar(new HttpManager(), new DeviceInfo(context).getDeviceUserAgent());
        BaseCalendar adCalendar = new ModernCalendar(context);
        wsCalendar.setCalendar(adCalendar);
        new ICSCalendarCreateTask(wsCalendar).execute(url);
    }

    /**
     * Runs createCalendar off the main thread and replies in onPostExecute; a caught
     * WSCalendarException is stored in the outer field so onPostExecute can choose between error
     * and success.
     */
    private class ICSCalendarCreateTask extends AsyncTask<Object, Void, Void> {
        WSCalendar wsCalendar;

        public ICSCalendarCreateTask(WSCalendar wsCalendar) {
            this.wsCalendar = wsCalendar;
        }

        @Override
        protected Void doInBackground(Object... params) {
            try {
                // params[0] is the URL passed to execute in createCalendarEventFromICS.
                wsCalendar.createCalendar(params[0]);
            } catch (WSCalendarException e) {
                wsCalendarException = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A stored exception whose code is OK does not count as an error, so in that case a
            // success response is sent.
            if (isErrorOccured()) {
                sendRPCCalendarError();
            } else {
                sendRPCCalendarResponse();
            }
            destruct();
        }
    }

    /**
     * Any exception while building or sending is printed and swallowed, so the caller then gets no
     * reply; the error code given to the builder is always 0 in the ANDROID domain.
     */
    private void sendRPCCalendarError() {
        try {
            RPCErrorMessage rpcErrorMessage = new RPCErrorMessageBuilder(ErrorDomain.ANDROID, 0)
                    .withId(request.getIdentifier())
                    .withMessage(wsCalendarException.getErrorMessage())
                    .build();
            remoteObjectController.sendMessage(rpcErrorMessage);
            // Clearing it makes isErrorOccured report false afterwards.
            wsCalendarException = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendRPCCalendarResponse() {
        Response response = request.createResponse();
        response.setResult("Calendar event was successfully saved");
        remoteObjectController.sendMessage(response);
    }

    private boolean isErrorOccured() {
        return (wsCalendarException != null && wsCalendarException.getErrorCode() != WSCalendarException.ErrorCode.OK);
    }

    @Override
    public void setRemoteObjectController(RemoteObjectController remoteObjectController) {
        this.remoteObjectController = remoteObjectController;
        this.context = webview.getContext();
    }

    @Override
    public void destruct() {
        context = null;
        remoteObjectController = null;
        request = null;
    }
}
