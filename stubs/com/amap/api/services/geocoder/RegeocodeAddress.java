// Stand-in for AMap's reverse-geocode address, written for this project.
package com.amap.api.services.geocoder;

import java.util.ArrayList;
import java.util.List;

/**
 * Only a city and roads are kept, far fewer fields than AMap's address; both start empty, not
 * null.
 */
public class RegeocodeAddress {
    private String city = "";
    private List<RegeocodeRoad> roads = new ArrayList<>();

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public List<RegeocodeRoad> getRoads() {
        return roads;
    }

    public void setRoads(List<RegeocodeRoad> roads) {
        this.roads = roads;
    }
}
