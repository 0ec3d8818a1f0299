/*
 * Names the networks before the app's own onCreate runs, so the app's code sees WIFI and MOBILE
 * type names from its very start.
 */
package com.melrolia.stbmonitor;

/**
 * The application as the device runs it: its networks carry their type names, which Robolectric's
 * default network infos lack.
 */
public class DeviceApp extends StabilityMonitorApp {
    @Override
    public void onCreate() {
        Host.nameNetworks(this);
        super.onCreate();
    }
}
