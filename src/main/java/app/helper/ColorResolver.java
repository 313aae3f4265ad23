package app.helper;

import android.content.Context;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.io.IOException;
import java.util.List;

import net.payiq.korsisaari.R;

public class ColorResolver {

    /**
     * Names are matched exactly and case-sensitively. An unknown name returns 0, a fully
     * transparent color int. A null name makes the switch throw NullPointerException. Colors
     * resolve through the given context, so its configuration picks resource variants such as
     * night colors.
     */
    public static int getNamedColor(Context context, String color) {
        switch (color) {
            case "main":
                return ContextCompat.getColor(context, R.color.app_main_text_tint);
            case "success":
                return ContextCompat.getColor(context, R.color.success);
            case "highlight":
                return ContextCompat.getColor(context, R.color.highlight);
            case "secondary":
                return ContextCompat.getColor(context, R.color.secondary);
            case "green":
                return ContextCompat.getColor(context, R.color.green);
            case "white":
                return ContextCompat.getColor(context, R.color.white);
            case "yellow":
                return ContextCompat.getColor(context, R.color.yellow);
            case "black":
                return ContextCompat.getColor(context, R.color.black);
            case "red":
                return ContextCompat.getColor(context, R.color.red);
            case "critical":
                return ContextCompat.getColor(context, R.color.critical);
            case "warning":
                return ContextCompat.getColor(context, R.color.warning);
            case "blue":
                return ContextCompat.getColor(context, R.color.blue);
        }

        return 0;
    }

    // The trip wizards' maps: marker pins and the addresses of places

    private static Context geocoderContext;
    private static Geocoder geocoder;

    /**
     * The default marker pin in the hue of the colour resource.
     */
    public static BitmapDescriptor getMarkerIcon(Context context, int colorRes) {
        float[] hsv = new float[3];
        Color.colorToHSV(ContextCompat.getColor(context, colorRes), hsv);
        return BitmapDescriptorFactory.defaultMarker(hsv[0]);
    }

    /**
     * The app's one Geocoder, of its application: it finds the addresses of points and of names.
     */
    public static synchronized Geocoder getGeocoder(Context context) {
        Context application = context.getApplicationContext();
        if (geocoder == null || geocoderContext != application) {
            geocoderContext = application;
            geocoder = new Geocoder(application);
        }
        return geocoder;
    }

    /**
     * The address the device's geocoder gives for the point; null when it knows none or cannot be
     * reached. Blocks while the geocoder looks it up.
     */
    public static Address getAddress(Context context, double latitude, double longitude) {
        try {
            List<Address> addresses = getGeocoder(context).getFromLocation(latitude, longitude, 1);
            return addresses != null && !addresses.isEmpty() ? addresses.get(0) : null;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
