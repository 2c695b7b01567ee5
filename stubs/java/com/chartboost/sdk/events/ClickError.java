// Stand-in for Chartboost's click error (com.chartboost:chartboost-sdk, not served here).
package com.chartboost.sdk.events;

public class ClickError {
}
