// Stand-in for Chartboost's reward event (com.chartboost:chartboost-sdk, not served here).
package com.chartboost.sdk.events;

public class RewardEvent {
}
