/*
 * Stand-in for the Amap location SDK (com.amap.api:location). The real package needs Amap's
 * location and reverse-geocoding servers (apilocate.amap.com, restsdk.amap.com) and a key, which
 * can't be had here. This stand-in takes the device's own location (LocationManager; under
 * Robolectric, the host's) and names it with the platform Geocoder. Only the members the app calls.
 */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
