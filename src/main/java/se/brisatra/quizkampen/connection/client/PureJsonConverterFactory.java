/*
 * A Retrofit converter factory that turns response bodies into JSONObject and declines every other
 * type.
 */
package se.brisatra.quizkampen.connection.client;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Converter;

/**
 * Reads the server's answers as JSONObject. It converts no request bodies, so the @Part strings go
 * to RawStringConverterFactory.
 */
public class PureJsonConverterFactory extends Converter.Factory {

    public static PureJsonConverterFactory create() {
        return new PureJsonConverterFactory();
    }

    @Override
    public Converter<ResponseBody, ?> fromResponseBody(Type type, Annotation[] annotations) {
        // Returning null tells Retrofit to ask the next converter factory for this type.
        if (type != JSONObject.class) {
            return null;
        }
        return new Converter<ResponseBody, JSONObject>() {
            @Override
            public JSONObject convert(ResponseBody body) throws IOException {
                try {
                    return new JSONObject(body.string());
                } catch (JSONException e) {
                    // Wrapping the error as an IOException makes Retrofit treat a body that is not
                    // a JSON object as a failed call.
                    throw new IOException("The answer is not a JSON object", e);
                } finally {
                    // The body is closed in every case, whether parsing succeeds or throws.
                    body.close();
                }
            }
        };
    }
}
