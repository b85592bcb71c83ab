// Stand-in for AMap's location client, written for this project: one fix from the device's last
// known location, with its address from android.location.Geocoder.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

public class AMapLocationClient {

    private final Context context;
    private final Handler handler;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onLocationChanged(locate());
            }
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
        Looper looper = Looper.myLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /** Reports one fix, later on this thread's looper. */
    public void startLocation() {
        handler.removeCallbacks(report);
        handler.post(report);
    }

    public void stopLocation() {
        handler.removeCallbacks(report);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private AMapLocation locate() {
        Location best = null;
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : manager.getAllProviders()) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    best = last;
                }
            }
        } catch (SecurityException e) {
            return failure(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "no location permission");
        }
        if (best == null) {
            return failure(AMapLocation.ERROR_CODE_FAILURE_LOCATION, "no location fix");
        }
        AMapLocation location = new AMapLocation(best);
        if (!option.isNeedAddress()) {
            return location;
        }
        Address address = null;
        try {
            List<Address> found = Geocoder.isPresent() ? new Geocoder(context, Locale.getDefault())
                    .getFromLocation(best.getLatitude(), best.getLongitude(), 1) : null;
            address = found == null || found.isEmpty() ? null : found.get(0);
        } catch (Exception e) {
            // No geocoder answer: reported as a failure below, as the fix has no address.
        }
        if (address == null) {
            location.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_CONNECTION);
            location.setErrorInfo("no address for the fix");
            return location;
        }
        // City: the locality, or the admin area for places (such as the municipalities) without one.
        // District: the sub-locality. AOI: the feature name, unless that is only the street or the
        // house number, which Geocoder often puts there.
        location.setCity(nonNull(address.getLocality() != null ? address.getLocality() : address.getAdminArea()));
        location.setDistrict(nonNull(address.getSubLocality()));
        String feature = address.getFeatureName();
        if (feature != null && !feature.equals(address.getThoroughfare())
                && !feature.equals(address.getSubThoroughfare())) {
            location.setAoiName(feature);
        }
        return location;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private static AMapLocation failure(int code, String info) {
        AMapLocation location = new AMapLocation("");
        location.setErrorCode(code);
        location.setErrorInfo(info);
        return location;
    }
}
