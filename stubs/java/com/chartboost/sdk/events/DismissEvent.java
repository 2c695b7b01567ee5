// Stand-in for Chartboost's dismiss event (com.chartboost:chartboost-sdk, not served here).
package com.chartboost.sdk.events;

public class DismissEvent {
}
