/*
 * Copies an HttpCookie's seven fields into an instance of this class and writes that instance with
 * Java object serialization. The bytes are then turned into hex or Base64 text. decode runs the
 * same steps backwards and builds a fresh HttpCookie, so both sides must use the same encoding
 * mode.
 */
package se.brisatra.quizkampen.connection.cookie;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpCookie;

/**
 * Turns an HttpCookie into a string and back, so that it can be kept in the preferences or handed
 * to another app. The text is hexadecimal, or Base64 when asked for.
 */
public class SerializableHttpCookie implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Picks the text form for both encode and decode; a stored flag read back from a stream is
     * never used.
     */
    private final boolean mBase64;

    private String name;
    private String value;
    private String domain;
    private String path;
    private long maxAge;
    private boolean secure;
    private int version;

    public SerializableHttpCookie(boolean base64) {
        mBase64 = base64;
    }

    /**
     * encode overwrites this object's fields and serializes the object itself, so one instance
     * should not be shared by calls running at the same time.
     */
    public String encode(HttpCookie cookie) {
        name = cookie.getName();
        value = cookie.getValue();
        domain = cookie.getDomain();
        path = cookie.getPath();
        maxAge = cookie.getMaxAge();
        secure = cookie.getSecure();
        version = cookie.getVersion();

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            ObjectOutputStream outputStream = new ObjectOutputStream(os);
            outputStream.writeObject(this);
            outputStream.close();
        } catch (IOException e) {
            return null;
        }
        byte[] bytes = os.toByteArray();
        // NO_WRAP keeps the Base64 text on one line without line breaks.
        return mBase64 ? Base64.encodeToString(bytes, Base64.NO_WRAP) : toHex(bytes);
    }

    /**
     * @return the cookie, or null when the text is not a cookie encoded in this class's form.
     */
    public HttpCookie decode(String encodedCookie) {
        try {
            byte[] bytes = mBase64 ? Base64.decode(encodedCookie, Base64.NO_WRAP) : fromHex(encodedCookie);
            ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(bytes));
            // A stream holding some other type fails this cast, and the catch below turns that
            // into null.
            SerializableHttpCookie stored = (SerializableHttpCookie) objectInputStream.readObject();
            HttpCookie cookie = new HttpCookie(stored.name, stored.value);
            cookie.setDomain(stored.domain);
            cookie.setPath(stored.path);
            cookie.setMaxAge(stored.maxAge);
            cookie.setSecure(stored.secure);
            cookie.setVersion(stored.version);
            return cookie;
        } catch (IOException | ClassNotFoundException | IllegalArgumentException | ClassCastException e) {
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask and %02x give two digits per byte, for example 10 becomes "0a" and -1
            // becomes "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static byte[] fromHex(String hex) {
        // Each pair of digits gives one byte, for example "0aff" gives 10 and then (byte) 255,
        // which is -1. An odd last digit is ignored.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
