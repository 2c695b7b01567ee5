// Stand-in for ironSource Ad Quality's log level (com.ironsource:adqualitysdk, not served here).
package com.ironsource.adqualitysdk.sdk;

public enum ISAdQualityLogLevel { INFO }
