// Stand-in for an AppLovin MAX reward (com.applovin:applovin-sdk, not served here).
package com.applovin.mediation;

public class MaxReward {
}
