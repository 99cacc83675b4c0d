package de.garvatia.gtk.model;

import java.io.Serializable;

public final class PlaceInfo implements Serializable {
	public String name;
	public double latitude;
	public double longitude;
	public String street;
    public String city;
    public String zip;
    public String website;
    public String email;
    public String phone;

    public String formatAddress() {
        // Null parts are not filtered; null fields print as "null".
        return street + ", " + city + ", " + zip;
    }
}
