package de.garvatia.gtk.model;

import java.io.Serializable;

public final class PlaceInfo implements Serializable {
	public String id;
	public double latitude;
	public double longitude;
	public String street;
    public String city;
    public String zip;
    public String country;
    public String region;
    public String phone;

    public String formatAddress() {
        // Country, region and null parts are not filtered; null fields print as "null".
        return street + ", " + city + ", " + zip;
    }
}
