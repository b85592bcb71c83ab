// Stand-in for AMap's geocode search, written for this project: reverse geocoding through
// android.location.Geocoder, answered later on the caller's looper.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Unlike AMap's search, which asks AMap's own service, this stub asks the platform Geocoder for up
 * to five addresses near the point. The city is the first address's locality, or else its admin
 * area, or else empty. Code 1000 means at least one address came back; 1900 covers both an empty
 * answer and a thrown exception.
 */
public class GeocodeSearch {

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private static final int CODE_SUCCESS = 1000;
    private static final int CODE_UNKNOWN_ERROR = 1900;

    private final Context context;
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /**
     * Roads are the thoroughfares of Geocoder's addresses near the point, each at its address's
     * position; the radius and the coordinate type are not used.
     */
    public void getFromLocationAsyn(final RegeocodeQuery query) {
        Looper looper = Looper.myLooper();
        new Handler(looper != null ? looper : Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                RegeocodeAddress address = new RegeocodeAddress();
                int code = CODE_UNKNOWN_ERROR;
                try {
                    LatLonPoint point = query.getPoint();
                    List<Address> found = new Geocoder(context, Locale.getDefault())
                            .getFromLocation(point.getLatitude(), point.getLongitude(), 5);
                    if (found != null && !found.isEmpty()) {
                        Address first = found.get(0);
                        address.setCity(first.getLocality() != null ? first.getLocality()
                                : first.getAdminArea() != null ? first.getAdminArea() : "");
                        List<RegeocodeRoad> roads = new ArrayList<>();
                        for (Address a : found) {
                            if (a.getThoroughfare() != null && a.hasLatitude() && a.hasLongitude()) {
                                RegeocodeRoad road = new RegeocodeRoad();
                                road.setName(a.getThoroughfare());
                                road.setLatLngPoint(new LatLonPoint(a.getLatitude(), a.getLongitude()));
                                roads.add(road);
                            }
                        }
                        address.setRoads(roads);
                        code = CODE_SUCCESS;
                    }
                } catch (Exception e) {
                    // Geocoder failed: answered with the unknown-error code.
                }
                if (listener != null) {
                    listener.onRegeocodeSearched(new RegeocodeResult(query, address), code);
                }
            }
        });
    }
}
