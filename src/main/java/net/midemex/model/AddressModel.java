package net.midemex.model;

import android.location.Address;
import android.location.Location;

import com.google.gson.Gson;

import net.midemex.adapter.AddressType;

/**
 * An address picked or looked up in the app (origin, destination, favorite, list rows). Kept as
 * Gson JSON in the address history, where entries are told apart by their second field, so type
 * and completeAddress come first.
 */
public class AddressModel {
    public String type;
    public String completeAddress = "";
    public String completeInfo = "";
    public String place = "";
    public String number = "";
    public String reference = "";
    public String nickname = "";
    public String favorite = "0";
    public String neighborhood = "";
    public String zipCode = "";
    public String city = "";
    public String state = "";
    public String stateCod = "";
    public String country = "";
    public String countryCod = "";
    public String formatedAddress = "";
    public String referenceId = "";
    public String source = "";
    public Double lat;
    public Double lng;
    public boolean isSet = false;
    public AddressType addressType;
    /**
     * Metres to the point given to calcDistance.
     */
    public double distance;

    public AddressModel(String type) {
        this.type = type;
    }

    public void calcDistance(Double fromLat, Double fromLng) {
        float[] results = new float[1];
        Location.distanceBetween(fromLat, fromLng, lat, lng, results);
        distance = results[0];
    }

    public void setLatLng(Location location) {
        lat = location.getLatitude();
        lng = location.getLongitude();
    }

    public void setAddress(Address address, String source) {
        fill(address.getThoroughfare(), address.getSubThoroughfare(), address.getSubLocality(),
                address.getLocality() != null ? address.getLocality() : address.getSubAdminArea(),
                address.getPostalCode(), address.getAddressLine(0), source);
        state = text(address.getAdminArea());
        country = text(address.getCountryName());
        countryCod = text(address.getCountryCode());
    }

    public void setAddress(GeocodeModel geocode, String source) {
        fill(geocode.dsLogradouro, geocode.nrNumero, geocode.dsBairro, geocode.dsCidade,
                geocode.nrCEP, geocode.dsEnderecoFormatado, source);
    }

    private void fill(String place, String number, String neighborhood, String city, String zipCode,
                      String formatedAddress, String source) {
        this.place = text(place);
        this.number = text(number);
        this.neighborhood = text(neighborhood);
        this.city = text(city);
        this.zipCode = text(zipCode);
        this.formatedAddress = text(formatedAddress);
        this.source = source;
        completeAddress = this.place.isEmpty() ? this.formatedAddress
                : this.place + (this.number.isEmpty() ? "" : ", " + this.number);
        completeInfo = this.neighborhood + (this.neighborhood.isEmpty() || this.city.isEmpty() ? "" : " - ") + this.city;
        isSet = true;
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
