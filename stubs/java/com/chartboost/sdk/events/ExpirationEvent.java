// Stand-in for Chartboost's expiration event (com.chartboost:chartboost-sdk, not served here).
package com.chartboost.sdk.events;

public class ExpirationEvent {
}
