/*
 * Lets the remote side build and run one HTTP request. The remote side writes url, method, headers
 * and payload as properties, which land in the four fields through the named setters. Calling
 * perform then opens a connection from those fields, writes the payload, reads status, headers and
 * body, and replies with a map of the three. perform blocks the thread the bridge calls it on
 * until the body is read. Exceptions anywhere in that path become an error response instead of
 * propagating.
 */
package com.bellemex.adframework.remoteobjects;

import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.StringUtils;
import com.bellemex.wisper.base.WisperObject;
import com.bellemex.wisper.classrepresentation.CallBlock;
import com.bellemex.wisper.classrepresentation.RPCClass;
import com.bellemex.wisper.classrepresentation.RPCClassMethod;
import com.bellemex.wisper.classrepresentation.RPCClassProperty;
import com.bellemex.wisper.classrepresentation.RPCClassPropertyMode;
import com.bellemex.wisper.classrepresentation.RPCMethodParameterType;
import com.bellemex.wisper.classrepresentation.WisperClassInstance;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;
import com.bellemex.wisper.messagetype.error.ErrorDomain;
import com.bellemex.wisper.messagetype.error.RPCErrorMessage;
import com.bellemex.wisper.messagetype.error.RPCErrorMessageBuilder;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RPCHTTPRequest extends WisperObject {

    /**
     * Empty until the remote side writes "method"; a null or blank value means setRequestMethod is
     * never called.
     */
    private String request_method;
    private String request_url;
    /**
     * Each entry becomes one request property; null adds no headers.
     */
    private HashMap<String, String> request_headers;
    /**
     * Written as UTF-8 only when not blank.
     */
    private String request_payload;

    public static RPCClass registerRpcClass(){
        RPCClass rpcClass = new RPCClass(RPCHTTPRequest.class, "wisp.network.HTTPRequest");
        RPCClassProperty url = new RPCClassProperty("url", RPCClassPropertyMode.READ_WRITE, "setUrl", RPCMethodParameterType.STRING);
        RPCClassProperty method = new RPCClassProperty("method", RPCClassPropertyMode.READ_WRITE,  "setMethod", RPCMethodParameterType.STRING);
        RPCClassProperty headers = new RPCClassProperty("headers", RPCClassPropertyMode.READ_WRITE, "setHeaders", RPCMethodParameterType.HASHMAP);
        RPCClassProperty payload = new RPCClassProperty("payload", RPCClassPropertyMode.READ_WRITE, "setPayload", RPCMethodParameterType.STRING);
        RPCClassProperty progress = new RPCClassProperty("progress", RPCClassPropertyMode.READ_ONLY, "getProgress", RPCMethodParameterType.NUMBER);


        // "perform" is an instance method: instance wraps the RPCHTTPRequest whose properties the
        // remote side set beforehand.
        RPCClassMethod performMethod = new RPCClassMethod("perform", new CallBlock() {
                    @Override
                    public void perform(RemoteObjectController remoteObjectController, WisperClassInstance instance, RPCClassMethod rpcClassMethod, final Request request) {
                        try {
                            RPCHTTPRequest rpchttpRequest = (RPCHTTPRequest) instance.getInstance();

                            HttpURLConnection httpConnection = rpchttpRequest.getHttpConnection();

                            // getResponseCode connects if the payload write has not already done
                            // so, and waits for the status line.
                            int statusCode = httpConnection.getResponseCode();
                            Map<String, List<String>> headers = httpConnection.getHeaderFields();
                            // A 4xx or 5xx answer's body comes on the error stream, which is null without a body.
                            InputStream body = statusCode >= 400 ? httpConnection.getErrorStream() : httpConnection.getInputStream();
                            // With no error body, payload is the empty string, so the remote side
                            // always receives a string.
                            String payload = body != null ? IOUtils.convertInputStreamToString(body) : "";

                            HashMap<String, Object> httpResponse = new HashMap<String, Object>();
                            // A status such as 404 or 500 still produces a normal response with
                            // the code in it; only exceptions lead to an error reply.
                            httpResponse.put("statusCode", statusCode);
                            httpResponse.put("headers", headers);
                            httpResponse.put("payload", payload);

                            Response response = request.createResponse();
                            response.setResult(httpResponse);
                            request.getResponseBlock().perform(response, null);
                        } catch (Exception exp){
                            // The instance is looked up again because the local from the try block
                            // is out of scope here.
                            RPCHTTPRequest rpchttpRequest = (RPCHTTPRequest) instance.getInstance();
                            rpchttpRequest.sendErrorResponseForRequest(request, exp.getMessage());
                        }
                    }
                });

        RPCClassMethod cancelMethod = new RPCClassMethod("cancel", new CallBlock() {
            @Override
            public void perform(RemoteObjectController remoteObjectController, WisperClassInstance instance, RPCClassMethod rpcClassMethod, final Request request) {
                try {
                    Response response = request.createResponse();
                    response.setResult("Not implemented yet!");
                    request.getResponseBlock().perform(response, null);
                } catch (Exception exp) {
                    RPCHTTPRequest rpchttpRequest = (RPCHTTPRequest) instance.getInstance();
                    rpchttpRequest.sendErrorResponseForRequest(request, exp.getMessage());
                }
            }
        });

        rpcClass.addProperty(url);
        rpcClass.addProperty(method);
        rpcClass.addProperty(headers);
        rpcClass.addProperty(payload);
        rpcClass.addProperty(progress);

        rpcClass.addInstanceMethod(performMethod);
        rpcClass.addInstanceMethod(cancelMethod);

        return rpcClass;
    }

    /**
     * Builds the connection and, when a payload is present, already sends the body; the caller
     * reads the response from the returned connection. Method and headers must be set before
     * getOutputStream, because opening the output stream connects and request properties can no
     * longer be changed afterwards.
     */
    private HttpURLConnection getHttpConnection() throws Exception{
        URL url = new URL(request_url);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        connection.setDoInput(true);
        connection.setDoOutput(true);

        if(!StringUtils.isBlank(request_method)){
            connection.setRequestMethod(request_method);
        }

        if(request_headers != null){
            // Each entry is treated as String to String; a non-string value from the remote map
            // fails with ClassCastException here, which perform turns into an error reply.
            Iterator iterator = request_headers.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<String, String> entry = (Map.Entry) iterator.next();
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        if(!StringUtils.isBlank(request_payload)){
            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
            wr.write(request_payload);
            // Closing the writer flushes it and closes the connection's output stream, which
            // completes the body before the response is read.
            wr.close();
        }
        return connection;
    }


    private void sendErrorResponseForRequest(Request request, String message){
        Response response = request.createResponse();
        // A null or blank exception message is replaced by "HTTP request failed", so this error
        // always carries text.
        RPCErrorMessage errorMessage = (new RPCErrorMessageBuilder(ErrorDomain.ANDROID, 0))
                .withId(request.getIdentifier())
                .withMessage(StringUtils.isBlank(message) ? "HTTP request failed" : message)
                .build();
        response.setResult(errorMessage);
        request.getResponseBlock().perform(response, null);
    }

    /**
     * The setters only store values; nothing touches the network until perform.
     */
    public void setUrl(String url) {
        this.request_url = url;
    }

    public void setMethod(String method) {
        this.request_method = method;
    }

    public void setHeaders(HashMap<String, String> headers) {
        this.request_headers = headers;
    }

    public void setPayload(String payload) {
        this.request_payload = payload;
    }
}
