/*
 * Parses each incoming JSON text in handleMessage. Without a "method" key it is an answer, matched
 * by "id" against the requests this controller sent, each of which is removed once an answer
 * arrives. With an "id" it is a request whose response block writes the result or error back
 * through the gateway callback; otherwise it is an event whose name and value are the last two
 * params. Instance ids and outgoing request ids come from one shared counter, giving "n1", "j2",
 * "n3" in turn. Java methods and setters are found by reflection on name and argument count alone,
 * searching the class and then its superclasses and taking the first match, and INSTANCE arguments
 * are swapped for the registered object. A failure while handling a request goes back as an RPC
 * error with code 0 and the cause's message, while unreadable JSON, other runtime failures and
 * failed property events are only printed to standard error.
 */
package com.bellemex.wisper.controller;

import com.bellemex.wisper.base.Wisper;
import com.bellemex.wisper.classrepresentation.RPCClass;
import com.bellemex.wisper.classrepresentation.RPCClassMethod;
import com.bellemex.wisper.classrepresentation.RPCClassProperty;
import com.bellemex.wisper.classrepresentation.RPCClassPropertyMode;
import com.bellemex.wisper.classrepresentation.RPCMethodParameterType;
import com.bellemex.wisper.classrepresentation.WisperClassInstance;
import com.bellemex.wisper.messagetype.AbstractMessage;
import com.bellemex.wisper.messagetype.Event;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;
import com.bellemex.wisper.messagetype.error.ErrorDomain;
import com.bellemex.wisper.messagetype.error.RPCErrorMessage;
import com.bellemex.wisper.messagetype.error.RPCErrorMessageBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the RPC library's remote object controller: routes the script's JSON messages to
 * registered classes by name. "Class~" [props] creates an instance and answers {id}, "Class:~"
 * [id] destroys it, "Class:name" [id, args...] calls an instance method, "Class.name" [args...]
 * a static one, the event "Class:!" [id, name, value] sets a property. Answers and errors go out
 * through the gateway callback, which also sees every message that arrives; answers to its own
 * requests reach their response blocks.
 */
public class RemoteObjectController {

    private final GatewayCallback callback;
    private final HashMap<String, RPCClass> classes = new HashMap<String, RPCClass>();
    private final LinkedHashMap<String, WisperClassInstance> instances = new LinkedHashMap<String, WisperClassInstance>();
    private final HashMap<String, Object> extras = new HashMap<String, Object>();
    private final HashMap<String, Request> pending = new HashMap<String, Request>();
    private int lastId;

    public RemoteObjectController(GatewayCallback callback) {
        this.callback = callback;
    }

    public void registerClass(RPCClass rpcClass) {
        classes.put(rpcClass.getMapName(), rpcClass);
    }

    public void setExtra(String key, Object value) {
        extras.put(key, value);
    }

    public Object getExtra(String key) {
        return extras.get(key);
    }

    public WisperClassInstance addRpcObjectInstance(Object instance, RPCClass rpcClass) {
        WisperClassInstance classInstance = new WisperClassInstance(rpcClass, instance, "n" + (++lastId));
        instances.put(classInstance.getInstanceIdentifier(), classInstance);
        if (instance instanceof Wisper) {
            ((Wisper) instance).setRemoteObjectController(this);
        }
        return classInstance;
    }

    public WisperClassInstance getWisperClassInstance(String identifier) {
        return instances.get(identifier);
    }

    /**
     * Sends the property event "Class:!" [id, name, value] for a registered instance.
     */
    public void sendInstanceEvent(Object instance, String name, Object value) {
        for (WisperClassInstance classInstance : instances.values()) {
            if (classInstance.getInstance() == instance) {
                sendMessage(new Event(classInstance.getRpcClass().getMapName() + ":!", classInstance.getInstanceIdentifier(), name, value));
                return;
            }
        }
    }

    /**
     * Sends a message; a request gets an id and waits for its answer.
     */
    public void sendMessage(AbstractMessage message) {
        if (message instanceof Request) {
            Request request = (Request) message;
            if (request.getIdentifier() == null) {
                request.setIdentifier("j" + (++lastId));
            }
            pending.put(request.getIdentifier(), request);
        }
        callback.gatewayGeneratedMessage(message.toString());
    }

    public void handleMessage(String message) {
        JSONObject json;
        try {
            json = new JSONObject(message);
            if (!json.has("method")) {
                handleAnswer(json);
                return;
            }
            Object[] params = (Object[]) AbstractMessage.fromJsonValue(json.optJSONArray("params"));
            if (params == null) {
                params = new Object[0];
            }
            if (json.has("id")) {
                final Request request = new Request();
                request.setIdentifier(json.getString("id"));
                request.setMethod(json.getString("method"));
                request.setParams(params);
                request.setResponseBlock(new ResponseBlock() {
                    @Override
                    public void perform(Response response, RPCErrorMessage error) {
                        sendAnswer(error != null ? error : response);
                    }
                });
                callback.gatewayReceivedMessage(request);
                handleRequest(request);
            } else {
                Event event = new Event(json.getString("method"), params.length > 2 ? (String) params[0] : null,
                        (String) params[params.length - 2], params[params.length - 1]);
                callback.gatewayReceivedMessage(event);
                handleEvent(event);
            }
        } catch (JSONException e) {
            System.err.println("RemoteObjectController: unreadable message " + message);
        } catch (RuntimeException e) {
            System.err.println("RemoteObjectController: " + e + " for " + message);
        }
    }

    private void handleAnswer(JSONObject json) throws JSONException {
        Request request = pending.remove(json.optString("id"));
        if (request == null || request.getResponseBlock() == null) {
            return;
        }
        if (json.has("error")) {
            JSONObject error = json.getJSONObject("error");
            request.getResponseBlock().perform(null, new RPCErrorMessageBuilder(ErrorDomain.RPC, error.optInt("code"))
                    .withId(request.getIdentifier()).withMessage(error.optString("message")).build());
            return;
        }
        Response response = new Response(request);
        response.setResult(AbstractMessage.fromJsonValue(json.opt("result")));
        request.getResponseBlock().perform(response, null);
    }

    private void sendAnswer(AbstractMessage answer) {
        callback.gatewayGeneratedMessage(answer.toString());
    }

    private void handleRequest(Request request) {
        String method = request.getMethod();
        Object[] params = request.getParams();
        boolean instanceCall = method.contains(":");
        int split = method.endsWith("~") ? method.length() - (method.endsWith(":~") ? 2 : 1)
                : instanceCall ? method.lastIndexOf(':') : method.lastIndexOf('.');
        if (split <= 0) {
            // Not a class's method (e.g. ".handshake"): only the gateway callback sees it.
            return;
        }
        try {
            RPCClass rpcClass = classes.get(method.substring(0, split));
            if (rpcClass == null) {
                throw new IllegalArgumentException("Unknown class: " + method.substring(0, split));
            }
            if (method.endsWith(":~")) {
                WisperClassInstance classInstance = instances.remove((String) params[0]);
                if (classInstance != null && classInstance.getInstance() instanceof Wisper) {
                    ((Wisper) classInstance.getInstance()).destruct();
                }
                answer(request, params[0]);
            } else if (method.endsWith("~")) {
                answer(request, createInstance(rpcClass, params.length > 0 ? (Map) params[0] : null));
            } else if (instanceCall) {
                WisperClassInstance classInstance = instanceOf((String) params[0]);
                RPCClassMethod classMethod = methodOf(rpcClass.getInstanceMethod(method.substring(split + 1)), method);
                Object[] args = new Object[params.length - 1];
                System.arraycopy(params, 1, args, 0, args.length);
                call(request, rpcClass, classMethod, classInstance, args);
            } else {
                call(request, rpcClass, methodOf(rpcClass.getStaticMethod(method.substring(split + 1)), method), null, params);
            }
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            sendAnswer(new RPCErrorMessageBuilder(ErrorDomain.RPC, 0).withId(request.getIdentifier())
                    .withMessage(String.valueOf(cause.getMessage())).build());
        }
    }

    private HashMap<String, Object> createInstance(RPCClass rpcClass, Map props) throws Exception {
        Object instance = rpcClass.getClassRef().getDeclaredConstructor().newInstance();
        WisperClassInstance classInstance = addRpcObjectInstance(instance, rpcClass);
        if (props != null) {
            for (Object name : props.keySet()) {
                setProperty(classInstance, (String) name, props.get(name));
            }
        }
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("id", classInstance.getInstanceIdentifier());
        return result;
    }

    private void call(Request request, RPCClass rpcClass, RPCClassMethod classMethod, WisperClassInstance classInstance, Object[] args) throws Exception {
        if (classMethod.getCallBlock() != null) {
            classMethod.getCallBlock().perform(this, classInstance, classMethod, request);
            return;
        }
        RPCMethodParameterType[] types = classMethod.getParamTypes();
        if (args.length != types.length) {
            throw new IllegalArgumentException(classMethod.getMapName() + " takes " + types.length + " arguments");
        }
        for (int i = 0; i < args.length; i++) {
            args[i] = convert(args[i], types[i]);
        }
        Object target = classInstance != null ? classInstance.getInstance() : null;
        Class type = target != null ? target.getClass() : rpcClass.getClassRef();
        answer(request, findMethod(type, classMethod.getMethodName(), args.length).invoke(target, args));
    }

    private void handleEvent(Event event) {
        if (!event.getMethodName().endsWith(":!")) {
            return;
        }
        try {
            setProperty(instanceOf(event.getInstanceIdentifier()), event.getName(), event.getValue());
        } catch (Exception e) {
            System.err.println("RemoteObjectController: property " + event.getName() + " not set: " + e);
        }
    }

    private void setProperty(WisperClassInstance classInstance, String name, Object value) throws Exception {
        RPCClassProperty property = classInstance.getRpcClass().getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException("Unknown property: " + name);
        }
        if (property.getMode() == RPCClassPropertyMode.READ_ONLY) {
            throw new IllegalArgumentException("Read-only property: " + name);
        }
        Object instance = classInstance.getInstance();
        findMethod(instance.getClass(), property.getSetterName(), 1).invoke(instance, convert(value, property.getType()));
    }

    private Object convert(Object value, RPCMethodParameterType type) {
        if (type == RPCMethodParameterType.INSTANCE && value != null) {
            return instanceOf((String) value).getInstance();
        }
        return value;
    }

    private WisperClassInstance instanceOf(String identifier) {
        WisperClassInstance classInstance = instances.get(identifier);
        if (classInstance == null) {
            throw new IllegalArgumentException("Unknown instance: " + identifier);
        }
        return classInstance;
    }

    private static RPCClassMethod methodOf(RPCClassMethod classMethod, String name) {
        if (classMethod == null) {
            throw new IllegalArgumentException("Unknown method: " + name);
        }
        return classMethod;
    }

    private static Method findMethod(Class type, String name, int arguments) throws NoSuchMethodException {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == arguments) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    private void answer(Request request, Object result) {
        Response response = request.createResponse();
        response.setResult(result);
        request.getResponseBlock().perform(response, null);
    }
}
