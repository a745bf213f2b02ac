// Stand-in for the Google Play Licensing library's AESObfuscator (the library is served by no
// Maven registry). The library's class encrypts each stored value with a key made from the salt,
// the package and the device id; this stand-in keeps no secret and reads values back as they are.
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }

    @Override
    public String unobfuscate(String obfuscated, String key) throws ValidationException {
        if (obfuscated == null) {
            throw new ValidationException("Nothing stored under " + key);
        }
        return obfuscated;
    }
}
