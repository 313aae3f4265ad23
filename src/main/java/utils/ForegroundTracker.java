package utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import java.util.HashMap;

import session.AppSession;

/**
 * The device's last known position, refreshed each time one of the app's screens comes to the
 * foreground; the trip wizards start their maps there. Without the location permission nothing is
 * known.
 */
public class ForegroundTracker {
    private static final ForegroundTracker INSTANCE = new ForegroundTracker();
    private Location location;

    public static ForegroundTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void refresh() {
        Context context = AppSession.getInstance().getContext();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getProviders(true)) {
            Location last = manager.getLastKnownLocation(provider);
            if (last != null && (location == null || last.getTime() > location.getTime())) {
                location = last;
            }
        }
    }

    /**
     * The last known position as the trip wizards read it: "LATITUDE" and "LONGITUDE" in degrees,
     * as text; empty while no position is known.
     */
    public synchronized HashMap<String, String> getLastLocation() {
        HashMap<String, String> position = new HashMap<>();
        if (location != null) {
            position.put("LATITUDE", String.valueOf(location.getLatitude()));
            position.put("LONGITUDE", String.valueOf(location.getLongitude()));
        }
        return position;
    }
}
