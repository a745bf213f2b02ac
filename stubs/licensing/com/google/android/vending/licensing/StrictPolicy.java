// Stand-in for the Google Play Licensing library's StrictPolicy (the library is served by no Maven
// registry). The library's policy allows access only on a licensed answer from the server and
// keeps nothing; here it only names the policy that the checker is given.
package com.google.android.vending.licensing;

public class StrictPolicy implements Policy {
}
