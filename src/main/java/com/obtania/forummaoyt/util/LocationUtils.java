package com.obtania.forummaoyt.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;
import java.util.Locale;

/**
 * Current province and city for the profile screen, from the newest last-known position of the
 * phone (GPS, network or passive provider) turned into a Chinese address by the Geocoder.
 */
public class LocationUtils {

    /**
     * Returns {province, city}, e.g. {"广东省", "深圳市"}. Either entry is "" when unknown (no
     * location permission, no fix yet, no geocoder service or network). Never null, always two
     * entries. The geocoder may use the network, so this can take a moment on the calling thread.
     */
    public static String[] getCNBylocation(Context context) {
        String[] result = new String[]{"", ""};
        Location location = getLastLocation(context);
        if (location == null || !Geocoder.isPresent()) {
            return result;
        }
        try {
            Geocoder geocoder = new Geocoder(context, Locale.CHINA);
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                String province = address.getAdminArea();
                // Municipalities (e.g. 北京市) may have no locality; the sub-admin area or the
                // province then stands for the city.
                String city = address.getLocality();
                if (city == null) {
                    city = address.getSubAdminArea() != null ? address.getSubAdminArea() : province;
                }
                result[0] = province == null ? "" : province;
                result[1] = city == null ? "" : city;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static Location getLastLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                // Permission withdrawn: treated as no fix.
            }
        }
        return best;
    }
}
