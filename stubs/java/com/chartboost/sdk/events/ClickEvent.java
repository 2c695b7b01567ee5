// Stand-in for Chartboost's click event (com.chartboost:chartboost-sdk, not served here).
package com.chartboost.sdk.events;

public class ClickEvent {
}
