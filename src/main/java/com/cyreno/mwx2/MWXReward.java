package com.cyreno.mwx2;

/**
 * A reward a rewarded ad grants: the currency type and the amount, as the server or the creative
 * names them. The type is null when no reward was earned.
 */
public class MWXReward {
    private final String type;
    private final String amount;

    public MWXReward(String type, String amount) {
        this.type = type;
        this.amount = amount;
    }

    public String getType() {
        return type;
    }
}
