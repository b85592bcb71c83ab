// Stand-in for AMap's geocode result, written for this project; the stand-in search never makes one.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
