/*
 * Stand-in for the ad service's AdRequest, which no package registry here serves. It holds only
 * what SetAlarmActivity calls; no request ever leaves the device.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        /**
         * Ignores deviceId, unlike the real builder.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
