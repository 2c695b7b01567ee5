// Stand-in for Chartboost's impression event (com.chartboost:chartboost-sdk, not served here).
package com.chartboost.sdk.events;

public class ImpressionEvent {
}
