// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, an AAR on Google's repository, not served here):
// a request, keeping the request agent it is given.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    public final String requestAgent;

    private AdRequest(Builder b) {
        requestAgent = b.requestAgent;
    }

    public static class Builder {
        private String requestAgent;

        public Builder setAdString(String adString) {
            return this;
        }

        public Builder setRequestAgent(String requestAgent) {
            this.requestAgent = requestAgent;
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
