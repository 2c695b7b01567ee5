// Stand-in for Digital Turbine Marketplace / Fyber (com.fyber:marketplace-sdk 8.x, an AAR not served here):
// a request for a spot id.
package com.fyber.inneractive.sdk.external;

public class InneractiveAdRequest {
    public final String spotId;

    public InneractiveAdRequest(String spotId) {
        this.spotId = spotId;
    }
}
