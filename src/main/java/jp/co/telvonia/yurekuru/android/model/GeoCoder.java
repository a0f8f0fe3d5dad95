package jp.co.telvonia.yurekuru.android.model;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * GeoCoder class.
 */
public class GeoCoder {
    private static final String TAG = "yurekuru";
    /**
     * Shared by all instances. It is created once with the first context and the Japanese locale,
     * and later contexts are ignored.
     */
    private static Geocoder sGeocoder;
    private static final int MAX_RESULTS = 5;
    /**
     * Returned for both coordinates when no location is found.
     */
    public static final double NAN = -32768.0;

    public GeoCoder(final Context context) {
        //
        // Instantiate Geocoder object if it has not been created yet.
        //

        if (sGeocoder == null) {
            sGeocoder = new Geocoder(context, Locale.JAPANESE);
        }
    }

    /**
     * This method takes location name and converts to the geographical coordinates.
     *
     * @param locationName
     * Location name.
     * @return
     * The latitude and longitude.
     */
    public double[] startGeocoding(final String locationName) {
        //
        // Geocoding
        //

        double[] results = {
                NAN, // latitude
                NAN  // longitude
        };

        try {
            if (!Geocoder.isPresent()) {
                // With no geocoder backend, both values stay NAN.
                return results;
            }

            List<Address> list = sGeocoder.getFromLocationName(
                    locationName,
                    MAX_RESULTS
            );
            if (list == null) {
                return results;
            }

            // Each address overwrites the previous one, so the last of up to 5 wins. A null or
            // empty list keeps NAN.
            for (Address address : list) {
                results[0] = address.getLatitude();
                results[1] = address.getLongitude();
            }
        }
        catch (IOException e) {
            Log.e("Geocoder", "failed to get location name.");
        }

        return results;
    }

    /**
     * This method takes geographical coordinates and converts to the location name.
     *
     * @param latitude
     * Latitude.
     * @param longitude
     * Longitude.
     * @return
     * Location name.
     */
    public String startReverseGeocoding(final double latitude,
                                        final double longitude) {
        //
        // Reverse Geocoding
        //

        String result = "";
        String[] results = {
                "", // administrative area (=prefecture)
                ""  // sub-administrative area (=municipality)
        };
        String locality = "";
        String subLocality = "";

        try {
            if (!Geocoder.isPresent()) {
                // Returns "" when no geocoder backend is present.
                return results[0];
            }

            List<Address> list = sGeocoder.getFromLocation(
                    latitude,
                    longitude,
                    MAX_RESULTS
            );
            if (list == null) {
                return result;
            }

            // Stops at the first address that has both an admin area and a locality. Otherwise the
            // values of the last address are kept.
            for (Address address : list) {
                results[0] = address.getAdminArea();
                results[1] = address.getSubAdminArea();
                locality = address.getLocality();
                subLocality = address.getSubLocality();
                if (results[0] != null && locality != null) {
                    break;
                }
            }

            // Parts are joined with no separator, and a null part shows as "null". A null or empty
            // list gives "".
            if (results[1] != null) {
                result = results[0] + results[1] + locality;
            }
            else {
                if (subLocality != null) {
                    result = results[0] + locality + subLocality;
                }
                else {
                    result = results[0] + locality;
                }
            }
        }
        catch (IOException e) {
            Log.e("Geocoder", "failed to get location.");
        }

        return result;
    }
}
