/*
 * Builds the request-body converter Retrofit uses for String parts: the text goes out unchanged as
 * UTF-8 plain text, with no JSON quoting around it.
 */
package se.brisatra.quizkampen.connection.client;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit.Converter;

/**
 * Sends a String request part as it is, as UTF-8 plain text.
 */
public class RawStringConverterFactory extends Converter.Factory {

    private static final MediaType TEXT = MediaType.parse("text/plain; charset=UTF-8");

    public static RawStringConverterFactory create() {
        return new RawStringConverterFactory();
    }

    @Override
    public Converter<?, RequestBody> toRequestBody(Type type, Annotation[] annotations) {
        // A null converter tells Retrofit to ask its next factory, so only parts declared exactly
        // as String come here.
        if (type != String.class) {
            return null;
        }
        return new Converter<String, RequestBody>() {
            @Override
            public RequestBody convert(String value) {
                return RequestBody.create(TEXT, value);
            }
        };
    }
}
