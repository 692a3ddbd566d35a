// Stand-in for the Google Mobile Ads SDK, written for this project. Only the members the app uses.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
