package com.cyreno.mwx2.internal;

/**
 * The device's advertising id, the kind of id it is and whether the user limits ad tracking.
 */
public final class AdvertiserInfo {

    /**
     * The kind of id; its identifier is the prefix that goes in front of the id in requests.
     */
    public enum DeviceInfoType {
        GOOGLE_ADVERTISING_ID("ifa:");

        private final String identifier;

        DeviceInfoType(String identifier) {
            this.identifier = identifier;
        }

        public String getIdentifier() {
            return identifier;
        }
    }

    private final DeviceInfoType deviceInfoType;
    private final String advertiserId;
    private final boolean limitAdTrackingEnabled;

    public AdvertiserInfo(DeviceInfoType deviceInfoType, String advertiserId, boolean limitAdTrackingEnabled) {
        this.deviceInfoType = deviceInfoType;
        this.advertiserId = advertiserId;
        this.limitAdTrackingEnabled = limitAdTrackingEnabled;
    }

    public DeviceInfoType getDeviceInfoType() {
        return deviceInfoType;
    }

    public String getAdvertiserId() {
        return advertiserId;
    }

    public boolean isLimitAdTrackingEnabled() {
        return limitAdTrackingEnabled;
    }
}
