/*
 * Turns GeoJSON-style JSON into map objects: gray polygon overlays, bounding boxes and Address
 * lists. buildPolygon calls getBounds to size a gray box around the area, then cuts the first ring
 * of each polygon out of that box as a hole, so the area itself stays unshaded. getBounds and
 * getGeometryBounds gather latitudes and longitudes into two separate lists and sort them to find
 * the corners. parseAddresses turns Point geometries into Address objects through createAddress.
 * Positions are read in GeoJSON order, longitude first. In polygon rings and address points, only
 * two-element positions are used.
 */
package app.helper;

import android.content.Context;
import android.location.Address;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import net.payiq.korsisaari.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeoJsonHelper {

    /**
     * Builds one PolygonOptions and adds it to the map. The outer box comes from getBounds, and
     * each outer ring is added as a hole. Any exception is logged and no polygon is added.
     */
    public static void buildPolygon(JSONObject geometry, GoogleMap map, Context context) {
        // Everything from here to addPolygon is inside one try, so a failure at any step means
        // nothing is added to the map.
        try {
            LatLngBounds bounds = getBounds(geometry);
            PolygonOptions polygonOptions = new PolygonOptions();
            // getBounds returns null for fewer than two points. In that case no box is drawn, but
            // the rings are still added as holes.
            if (bounds != null) {
                // Draw a box 10 degrees larger than the bounds
                LatLng latLngNE = new LatLng(bounds.northeast.latitude + 10.0, bounds.northeast.longitude + 10.0);
                // The four corners go NE, NW, SW, SE, which is one pass around the box. For bounds
                // sw (60, 24) and ne (61, 25), this gives NE (71, 35), NW (71, 14), SW (50, 14)
                // and SE (50, 35).
                LatLng latLngNW = new LatLng(bounds.northeast.latitude + 10.0, bounds.southwest.longitude - 10.0);
                LatLng latLngSW = new LatLng(bounds.southwest.latitude - 10.0, bounds.southwest.longitude - 10.0);
                LatLng latLngSE = new LatLng(bounds.southwest.latitude - 10.0, bounds.northeast.longitude + 10.0);
                // Fill and stroke use the same color, so the box edge does not show as a separate
                // line.
                polygonOptions.add(latLngNE, latLngNW, latLngSW, latLngSE).fillColor(
                        ContextCompat.getColor(context, R.color.transparent_gray)).strokeColor(
                        ContextCompat.getColor(context, R.color.transparent_gray));
            }
            // A missing type becomes "", which matches neither branch. The polygon is then just
            // the box, or has no points at all if bounds was null.
            String type = geometry.optString("type", "");
            if (type.equals("Polygon")) {
                JSONArray ring = geometry.optJSONArray("coordinates");
                if (ring != null) {
                    if (ring.length() > 0) {
                        // Only index 0, the outer ring, is read. Any inner rings of the GeoJSON
                        // polygon are ignored.
                        ring = ring.optJSONArray(0);
                        if (ring != null) {
                            ArrayList<LatLng> geoPoints = new ArrayList<>();
                            for (int i = 0; i < ring.length(); i++) {
                                JSONArray position = ring.optJSONArray(i);
                                // A position with a third value, such as an altitude, fails the
                                // length check and is skipped, not trimmed.
                                if (position != null && position.length() == 2) {
                                    // GeoJSON stores [lng, lat], so the indices are swapped. For
                                    // example, [24.9, 60.2] becomes LatLng(60.2, 24.9).
                                    LatLng geoPoint = new LatLng(
                                            position.optDouble(1, 0),
                                            position.optDouble(0, 0)
                                    );
                                    geoPoints.add(geoPoint);
                                }
                            }
                            // The ring is added as a hole in the gray box, so the map inside the
                            // ring is not shaded.
                            polygonOptions.addHole(geoPoints);
                        }
                    }
                }
            }
            else if (type.equals("MultiPolygon")) {
                JSONArray multi = geometry.optJSONArray("coordinates");
                // Each element is one polygon. Only its outer ring is used, and each one becomes a
                // separate hole in the same box.
                for (int cursor = 0; cursor < multi.length(); cursor++) {
                    JSONArray ring = multi.optJSONArray(cursor);

                    if (ring != null) {
                        if (ring.length() > 0) {
                            ring = ring.optJSONArray(0);
                            // The list is created before the null check. A polygon whose first
                            // ring is not an array still adds an empty hole.
                            ArrayList<LatLng> markers = new ArrayList<>();
                            if (ring != null) {
                                for (int i = 0; i < ring.length(); i++) {

                                    JSONArray position = ring.optJSONArray(i);
                                    if (position != null && position.length() == 2) {
                                        LatLng geoPoint = new LatLng(
                                                position.optDouble(1, 0),
                                                position.optDouble(0, 0)
                                        );
                                        markers.add(geoPoint);
                                    }
                                }
                            }
                            polygonOptions.addHole(markers);
                        }
                    }
                }
            }
            // The polygon is added even when no hole was found, in which case only the gray box is
            // drawn.
            map.addPolygon(polygonOptions);
        }
        catch (Exception e) {
            Log.e("MapHelper", "Error when parsing map polygon!", e);
        }
    }

    // Helper function to extract coordinates from nested JSON arrays
    private static void collectCoordinates(JSONArray coordinates, ArrayList<Double> lats, ArrayList<Double> lngs) {
        // Reads only the first ring of one Polygon coordinates array. Each position's longitude
        // and latitude are appended to separate lists, so both lists always grow together.
        if (coordinates != null && coordinates.length() > 0) {
            JSONArray ring = coordinates.optJSONArray(0);
            if (ring != null) {
                for (int i = 0; i < ring.length(); i++) {
                    JSONArray position = ring.optJSONArray(i);
                    if (position != null && position.length() == 2) {
                        lngs.add(position.optDouble(0, 0));
                        lats.add(position.optDouble(1, 0));
                    }
                }
            }
        }
    }

    /**
     * Returns the smallest box around all outer-ring points, or null when fewer than two points
     * were found or parsing threw.
     */
    public static LatLngBounds getBounds(JSONObject geometry) {
        try {
            ArrayList<Double> lats = new ArrayList<>();
            ArrayList<Double> lngs = new ArrayList<>();

            String type = geometry.optString("type", "");
            if (type.equals("Polygon")) {
                JSONArray coordinates = geometry.optJSONArray("coordinates");
                collectCoordinates(coordinates, lats, lngs);
            }
            else if (type.equals("MultiPolygon")) {
                JSONArray coordinates = geometry.optJSONArray("coordinates");
                // Each MultiPolygon member is passed to collectCoordinates as its own Polygon
                // coordinates array, so points from every part go into the same two lists.
                for (int p = 0; p < coordinates.length(); p++) {
                    JSONArray ptArray = coordinates.optJSONArray(p);
                    collectCoordinates(ptArray, lats, lngs);
                }
            }

            // At least two points are needed. A single point would give a box with zero size.
            if (lats.size() > 1 && lngs.size() > 1) {
                // Latitudes and longitudes are sorted on their own, so the corners need not be
                // real points. For points (60, 25) and (61, 24), sw is (60, 24) and ne is (61,
                // 25).
                Collections.sort(lats);
                Collections.sort(lngs);
                LatLng sw = new LatLng(lats.get(0), lngs.get(0));
                LatLng ne = new LatLng(lats.get(lats.size()-1), lngs.get(lngs.size()-1));
                return new LatLngBounds(sw, ne);
            }
        } catch (Exception e) {
            Log.e("MapHelper", "Error parsing map polygyon!", e);
        }
        return null;
    }

    /**
     * Builds a box around the Point geometries in a "geometries" array, padded by one degree on
     * each side. Other geometry types are skipped.
     */
    public static LatLngBounds getGeometryBounds(JSONObject jsonObject) {
        try {
            ArrayList<Double> lats = new ArrayList<>();
            ArrayList<Double> lngs = new ArrayList<>();

            JSONArray geometries = jsonObject.optJSONArray("geometries");
            if (geometries == null)
                return null;

            for (int i = 0; i < geometries.length(); i++) {
                JSONObject geometry = geometries.optJSONObject(i);
                // optString with no fallback gives "" for a missing type, so that geometry is
                // skipped.
                String type = geometry.optString("type");
                if (type.equals("Point")) {
                    JSONArray coordinates = geometry.optJSONArray("coordinates");
                    lngs.add(coordinates.optDouble(0, 0));
                    lats.add(coordinates.optDouble(1, 0));
                }
            }

            if (lats.size() > 1 && lngs.size() > 1) {
                Collections.sort(lats);
                Collections.sort(lngs);
                // The one-degree padding keeps the points off the edges. For points (60, 24) and
                // (61, 25), sw is (59, 23) and ne is (62, 26).
                LatLng sw = new LatLng(lats.get(0)-1, lngs.get(0)-1);
                LatLng ne = new LatLng(lats.get(lats.size()-1)+1, lngs.get(lngs.size()-1)+1);
                return new LatLngBounds(sw, ne);
            }
        } catch (Exception e) {
            Log.e("MapHelper", "Error parsing map polygyon!", e);
        }
        return null;
    }

    /**
     * Null placeName and streetName become "". addressName is stored as given, even if null. The
     * place goes into the feature name and the street into the premises.
     */
    public static Address createAddress(String addressName,
                                        String placeName,
                                        String streetName,
                                        double latitude,
                                        double longitude) {
        if (placeName == null) {
            placeName = "";
        }
        if (streetName == null) {
            streetName = "";
        }
        // The locale is fixed to English whatever the device language.
        Address address = new Address(Locale.ENGLISH);
        address.setAddressLine(0, addressName);
        address.setFeatureName(placeName);
        address.setPremises(streetName);
        address.setLatitude(latitude); // set lat
        address.setLongitude(longitude); // set lon
        return address;
    }

    /**
     * Returns one Address per matching Point geometry, in array order. The list is empty when
     * "geometries" is missing.
     */
    public static ArrayList<Address> parseAddresses(JSONObject jsonObject, String locationType) {
        ArrayList<Address> foundAddresses = new ArrayList<>();
        JSONArray geometries = jsonObject.optJSONArray("geometries");
        if (geometries == null)
            return foundAddresses;

        for (int i = 0; i < geometries.length(); i++) {
            JSONObject geometry = geometries.optJSONObject(i);
            String type = geometry.optString("type");
            String name = geometry.optString("name");
            String description = geometry.optString("description");
            JSONArray coordinates = geometry.optJSONArray("coordinates");
            JSONArray locationTypes = geometry.optJSONArray("location_type");
            // With no locationType filter, every Point passes. With a filter, a geometry passes
            // only if its "location_type" array holds that exact string.
            boolean isLocationType = true;
            if (locationType != null && !locationType.isEmpty()) {
                isLocationType = false;
            }
            // A geometry with no "location_type" array keeps the default, so with a filter set it
            // is dropped.
            if (locationTypes != null) {
                if (locationTypes.length() > 0) {
                    for (int a = 0; a < locationTypes.length(); a++) {
                        if (locationTypes.optString(a).equals(locationType)) {
                            isLocationType = true;
                            break;
                        }
                    }
                }
            }

            if (type.equals("Point") && isLocationType) {
                // The geometry's name fills both the address line and the feature name, and its
                // description goes into the premises field.
                if (coordinates != null && coordinates.length() == 2) {
                    Address fAddress = createAddress(
                            name,
                            name,
                            description,
                            coordinates.optDouble(1),
                            coordinates.optDouble(0)
                    );
                    foundAddresses.add(fAddress);
                }
            }
        }
        return foundAddresses;
    }
}
