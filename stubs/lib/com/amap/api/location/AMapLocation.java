/*
 * Stand-in for the Amap location SDK (com.amap.api:location). The real package needs Amap's
 * location and reverse-geocoding servers (apilocate.amap.com, restsdk.amap.com) and a key, which
 * can't be had here. This stand-in takes the device's own location (LocationManager; under
 * Robolectric, the host's) and names it with the platform Geocoder. Only the members the app calls.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public static final int LOCATION_SUCCESS = 0;
    public static final int ERROR_CODE_FAILURE_LOCATION = 6;
    public static final int ERROR_CODE_FAILURE_INIT = 9;
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;
    public static final int LOCATION_TYPE_GPS = 1;
    public static final int LOCATION_TYPE_NETWORK = 12;

    private int errorCode = LOCATION_SUCCESS;
    private String errorInfo = "success";
    private int locationType;
    private String province = "";
    private String city = "";
    private String district = "";
    private String street = "";
    private String streetNum = "";
    private String address = "";
    private String aoiName = "";
    private String adCode = "";
    private String cityCode = "";

    public AMapLocation(String provider) { super(provider); }

    public AMapLocation(Location location) { super(location); }

    public int getErrorCode() { return errorCode; }

    public void setErrorCode(int code) { errorCode = code; }

    public String getErrorInfo() { return errorInfo; }

    public void setErrorInfo(String info) { errorInfo = info; }

    public int getLocationType() { return locationType; }

    public void setLocationType(int type) { locationType = type; }

    public String getProvince() { return province; }

    public void setProvince(String v) { province = v; }

    public String getCity() { return city; }

    public void setCity(String v) { city = v; }

    public String getDistrict() { return district; }

    public void setDistrict(String v) { district = v; }

    public String getStreet() { return street; }

    public void setStreet(String v) { street = v; }

    public String getStreetNum() { return streetNum; }

    public void setNumber(String v) { streetNum = v; }

    public String getAddress() { return address; }

    public void setAddress(String v) { address = v; }

    public String getAoiName() { return aoiName; }

    public void setAoiName(String v) { aoiName = v; }

    public String getAdCode() { return adCode; }

    public void setAdCode(String v) { adCode = v; }

    public String getCityCode() { return cityCode; }

    public void setCityCode(String v) { cityCode = v; }
}
