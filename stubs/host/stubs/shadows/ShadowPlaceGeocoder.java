package stubs.shadows;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import stubs.server.StubServer;

/**
 * Stands for the geocoding service behind Geocoder (Robolectric leaves the search by name out and
 * answers positions only with addresses set by hand). Both searches use the place table
 * stubs/places.csv: a name that occurs in the searched text gives that place (longest name first);
 * a position gives the nearest places, each an address at the position asked.
 */
@Implements(Geocoder.class)
public class ShadowPlaceGeocoder {

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        String text = locationName.toLowerCase(Locale.ROOT);
        List<String[]> found = new ArrayList<>();
        for (String[] place : places()) {
            if (text.contains(place[0].toLowerCase(Locale.ROOT)))
                found.add(place);
        }
        found.sort(Comparator.comparingInt((String[] place) -> place[0].length()).reversed());
        List<Address> result = new ArrayList<>();
        for (String[] place : found.subList(0, Math.min(maxResults, found.size())))
            result.add(address(place, Double.parseDouble(place[3]), Double.parseDouble(place[4])));
        return result;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        // There is no range check here, so a latitude outside -90..90 or a longitude outside
        // -180..180 still gives places. Geocoder throws IllegalArgumentException for these.
        List<String[]> places = places();
        places.sort(Comparator.comparingDouble((String[] place) -> squaredDistance(latitude, longitude, place)));
        List<Address> result = new ArrayList<>();
        for (String[] place : places.subList(0, Math.min(maxResults, places.size())))
            result.add(address(place, latitude, longitude));
        return result;
    }

    private static Address address(String[] place, double latitude, double longitude) {
        Address a = new Address(Locale.getDefault());
        a.setFeatureName(place[0]);
        a.setLocality(place[1]);
        a.setAddressLine(0, place[1]);
        a.setCountryCode(place[2]);
        a.setLatitude(latitude);
        a.setLongitude(longitude);
        return a;
    }

    private static double squaredDistance(double latitude, double longitude, String[] place) {
        double dLat = Double.parseDouble(place[3]) - latitude;
        double dLon = (Double.parseDouble(place[4]) - longitude) * Math.cos(Math.toRadians(latitude));
        return dLat * dLat + dLon * dLon;
    }

    /** name;locality;countryCode;latitude;longitude per line, # starts a comment line. */
    private static List<String[]> places() throws IOException {
        List<String[]> places = new ArrayList<>();
        for (String line : Files.readAllLines(new File(StubServer.stubsDir(), "places.csv").toPath(), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#"))
                places.add(line.split(";"));
        }
        return places;
    }
}
