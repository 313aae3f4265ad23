/*
 * Robolectric tests for GeoJsonHelper. The first draws a pentagonal product area on the GoogleMap
 * of a real SupportMapFragment and checks the bounds and the grey mask placed around the area. The
 * second parses a GeometryCollection of stop points into Address objects, filtered by location
 * type or left unfiltered.
 */
package app.helper;

import static org.junit.Assert.assertEquals;

import android.location.Address;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.payiq.korsisaari.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoJsonHelperTest {
    /** A product's area: a pentagon, [longitude, latitude]. */
    private static final String AREA = "{\"type\": \"Polygon\", \"coordinates\": [[[22.15, 60.40], [22.35, 60.40],"
            + " [22.35, 60.47], [22.25, 60.50], [22.15, 60.47], [22.15, 60.40]]]}";

    @Test
    public void areaGivesBoundsAndAGreyMaskWithTheAreaAsHole() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SupportMapFragment mapFragment = new SupportMapFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mapFragment).commitNow();
        List<GoogleMap> maps = new ArrayList<>();
        // maps.get(0) below relies on this callback having already run by the time it is read.
        mapFragment.getMapAsync(maps::add);
        JSONObject area = new JSONObject(AREA);

        LatLngBounds bounds = GeoJsonHelper.getBounds(area);
        GeoJsonHelper.buildPolygon(area, maps.get(0), activity);

        // GeoJSON stores coordinates as [longitude, latitude], so the corners are swapped.
        // South-west is (min lat 60.40, min lon 22.15) and north-east is (max lat 60.50, max lon
        // 22.35).
        assertEquals(new LatLngBounds(new LatLng(60.40, 22.15), new LatLng(60.50, 22.35)), bounds);
        Polygon mask = maps.get(0).getPolygons().get(0);
        // The mask's outer ring is the bounds widened by 10 degrees on each side: 60.50+10=70.50,
        // 22.35+10=32.35, 60.40-10=50.40, 22.15-10=12.15. The corners are listed NE, NW, SW, SE.
        assertEquals(Arrays.asList(new LatLng(70.50, 32.35), new LatLng(70.50, 12.15), new LatLng(50.40, 12.15),
                new LatLng(50.40, 32.35)), roundAll(mask.getPoints()));
        // The mask is filled with the transparent_gray colour resource, and the area itself is cut
        // out of it as its only hole.
        assertEquals(ContextCompat.getColor(activity, R.color.transparent_gray), mask.getFillColor());
        assertEquals(1, mask.getHoles().size());
        // The hole keeps the ring's order. Its fourth point, [22.25, 60.50], becomes LatLng(60.50,
        // 22.25).
        assertEquals(new LatLng(60.50, 22.25), mask.getHoles().get(0).get(3));
    }

    @Test
    public void stopsAreFilteredByTheirLocationType() throws Exception {
        JSONObject stops = new JSONObject("{\"type\": \"GeometryCollection\", \"geometries\": ["
                + "{\"type\": \"Point\", \"coordinates\": [22.26, 60.45], \"name\": \"Market Square\","
                + " \"description\": \"Stop 1\", \"location_type\": [\"trip_from\", \"trip_to\"]},"
                + "{\"type\": \"Point\", \"coordinates\": [22.20, 60.43], \"name\": \"Harbour\","
                + " \"description\": \"Stop 2\", \"location_type\": [\"trip_from\"]},"
                + "{\"type\": \"Point\", \"coordinates\": [22.30, 60.46], \"name\": \"No type\"}]}");

        // Filtering by "trip_to" keeps only Market Square. A null filter keeps all three points,
        // including the one with no location_type.
        List<Address> to = GeoJsonHelper.parseAddresses(stops, "trip_to");
        List<Address> all = GeoJsonHelper.parseAddresses(stops, null);

        assertEquals(1, to.size());
        assertEquals("Market Square", to.get(0).getFeatureName());
        // The point's name goes into the feature name and its description into premises, and the
        // coordinates are swapped into latitude and longitude.
        assertEquals("Stop 1", to.get(0).getPremises());
        assertEquals(60.45, to.get(0).getLatitude(), 1e-9);
        assertEquals(22.26, to.get(0).getLongitude(), 1e-9);
        assertEquals(3, all.size());
    }

    /**
     * Rounds each point to two decimals, so that sums such as 60.50+10 compare equal despite
     * double rounding error.
     */
    private static List<LatLng> roundAll(List<LatLng> points) {
        List<LatLng> rounded = new ArrayList<>();
        for (LatLng point : points) {
            rounded.add(new LatLng(Math.round(point.latitude * 100) / 100.0, Math.round(point.longitude * 100) / 100.0));
        }
        return rounded;
    }
}
