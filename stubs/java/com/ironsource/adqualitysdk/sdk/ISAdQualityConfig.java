// Stand-in for ironSource Ad Quality's configuration (com.ironsource:adqualitysdk, not served here).
package com.ironsource.adqualitysdk.sdk;

public class ISAdQualityConfig {
    /**
     * Stores none of the builder's values; the real config keeps them.
     */
    ISAdQualityConfig(String userId, boolean testMode, ISAdQualityLogLevel logLevel) {
    }

    public static class Builder {
        private String userId;
        private boolean testMode;
        private ISAdQualityLogLevel logLevel;

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setTestMode(boolean testMode) {
            this.testMode = testMode;
            return this;
        }

        public Builder setLogLevel(ISAdQualityLogLevel logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public ISAdQualityConfig build() {
            return new ISAdQualityConfig(userId, testMode, logLevel);
        }
    }
}
