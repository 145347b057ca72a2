// Stand-in for the Amazon in-app purchasing SDK (com.amazon.inapp.purchasing), which is not served.
// Only the members AmazonPurchaseManager calls.
package com.amazon.inapp.purchasing;

/**
 * Position in the list of purchase updates, kept by the app as a string.
 */
public class Offset {

    private final String mValue;

    private Offset(String value) {
        this.mValue = value;
    }

    public static Offset fromString(String value) {
        return new Offset(value);
    }

    @Override
    public String toString() {
        return mValue;
    }
}
