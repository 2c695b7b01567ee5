// Stand-in for ironSource LevelPlay's init request (com.unity3d.ads-mediation:mediation-sdk, not served here).
package com.unity3d.ironsourceads;

import java.util.List;

public class InitRequest {
    /**
     * Keeps neither argument; the real request carries both to init.
     */
    InitRequest(String appKey, List<IronSourceAds.AdFormat> legacyAdFormats) {
    }

    public static class Builder {
        private final String appKey;
        private List<IronSourceAds.AdFormat> legacyAdFormats;

        public Builder(String appKey) {
            this.appKey = appKey;
        }

        public Builder withLegacyAdFormats(List<IronSourceAds.AdFormat> formats) {
            legacyAdFormats = formats;
            return this;
        }

        public InitRequest build() {
            return new InitRequest(appKey, legacyAdFormats);
        }
    }
}
