// Stand-in for Chartboost's show event (com.chartboost:chartboost-sdk, not served here).
package com.chartboost.sdk.events;

public class ShowEvent {
}
