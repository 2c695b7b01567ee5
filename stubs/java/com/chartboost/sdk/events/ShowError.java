// Stand-in for Chartboost's show error (com.chartboost:chartboost-sdk, not served here).
package com.chartboost.sdk.events;

public class ShowError {
}
