/*
 * Stand-in for the Amap location SDK (com.amap.api:location). The real package needs Amap's
 * location and reverse-geocoding servers (apilocate.amap.com, restsdk.amap.com) and a key, which
 * can't be had here. This stand-in takes the device's own location (LocationManager; under
 * Robolectric, the host's) and names it with the platform Geocoder. Only the members the app calls.
 */
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

public class AMapLocationClient {
    private static volatile boolean privacyShown;
    private static volatile boolean privacyAgreed;

    private final Context context;
    private final Handler handler;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private volatile boolean started;

    public AMapLocationClient(Context context) throws Exception {
        if (context == null) throw new IllegalArgumentException("context is null");
        this.context = context.getApplicationContext();
        Looper looper = Looper.myLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyShown = isContains && isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        if (option != null) this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /** One fix (the SDK's once-location), worked out off the caller's thread and delivered on it. */
    public void startLocation() {
        // The SDK by default keeps locating at the option's interval until stopLocation, but this
        // class delivers a single fix whatever the option says.
        started = true;
        new Thread(() -> {
            AMapLocation result = locate();
            handler.post(() -> {
                AMapLocationListener l = listener;
                if (started && l != null) l.onLocationChanged(result);
            });
        }, "AMapLocationStandIn").start();
    }

    public void stopLocation() {
        started = false;
    }

    public void onDestroy() {
        started = false;
        listener = null;
    }

    private AMapLocation locate() {
        if (!privacyShown || !privacyAgreed) {
            return failure(AMapLocation.ERROR_CODE_FAILURE_INIT, "privacy compliance not confirmed");
        }
        boolean fine = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!fine && !coarse) {
            return failure(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "location permission missing");
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        String[] providers = option.getLocationMode() == AMapLocationClientOption.AMapLocationMode.Battery_Saving
                ? new String[] {LocationManager.NETWORK_PROVIDER}
                : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER};
        for (String provider : providers) {
            Location known;
            try {
                known = manager == null ? null : manager.getLastKnownLocation(provider);
            } catch (SecurityException | IllegalArgumentException e) {
                known = null;
            }
            if (known != null && (best == null || known.getTime() > best.getTime())) best = known;
        }
        if (best == null) {
            return failure(AMapLocation.ERROR_CODE_FAILURE_LOCATION, "no location fix");
        }
        AMapLocation location = new AMapLocation(best);
        location.setLocationType(LocationManager.GPS_PROVIDER.equals(best.getProvider())
                ? AMapLocation.LOCATION_TYPE_GPS : AMapLocation.LOCATION_TYPE_NETWORK);
        if (option.isNeedAddress() && Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(context, Locale.CHINA).getFromLocation(best.getLatitude(), best.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    Address a = found.get(0);
                    location.setProvince(orEmpty(a.getAdminArea()));
                    location.setCity(orEmpty(a.getLocality()));
                    location.setDistrict(orEmpty(a.getSubLocality()));
                    location.setStreet(orEmpty(a.getThoroughfare()));
                    location.setNumber(orEmpty(a.getSubThoroughfare()));
                    location.setAddress(a.getMaxAddressLineIndex() >= 0 ? orEmpty(a.getAddressLine(0)) : "");
                    location.setAoiName(orEmpty(a.getFeatureName()));
                    // adCode gets the geocoder's postal code here, while the SDK fills it with the
                    // administrative division code; cityCode is never set and stays empty.
                    location.setAdCode(orEmpty(a.getPostalCode()));
                }
            } catch (Exception e) {
                // The fix stays without its address, as the SDK gives when naming it fails.
            }
        }
        return location;
    }

    private static AMapLocation failure(int code, String info) {
        AMapLocation location = new AMapLocation("lbs");
        location.setErrorCode(code);
        location.setErrorInfo(info);
        return location;
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
