// Stand-in for a BidMachine error (io.bidmachine:ads, not served here).
package io.bidmachine.utils;

public class BMError {
    private final String message;

    public BMError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
