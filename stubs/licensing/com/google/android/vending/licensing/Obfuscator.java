// Stand-in for the Google Play Licensing library's Obfuscator interface (the library is served by
// no Maven registry): the member that PreferenceObfuscator calls.
package com.google.android.vending.licensing;

public interface Obfuscator {

    String unobfuscate(String obfuscated, String key) throws ValidationException;
}
