// Stand-in for the Google Places SDK's Place (with its Field enum and AddressComponents).
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;
import java.util.List;

public final class Place {
    /**
     * Five fields only; the SDK's enum has many more.
     */
    public enum Field { ID, NAME, ADDRESS, ADDRESS_COMPONENTS, LAT_LNG }

    public static final class AddressComponent {
        private final String name;
        private final String shortName;
        private final List<String> types;

        public AddressComponent(String name, String shortName, String... types) {
            this.name = name;
            this.shortName = shortName;
            this.types = Arrays.asList(types);
        }

        public String getName() { return name; }

        public String getShortName() { return shortName; }

        public List<String> getTypes() { return types; }
    }

    public static final class AddressComponents {
        private final List<AddressComponent> list;

        public AddressComponents(List<AddressComponent> list) { this.list = list; }

        public List<AddressComponent> asList() { return list; }
    }

    private final String id;
    private final String name;
    private final String address;
    private final AddressComponents addressComponents;
    private final LatLng latLng;

    /**
     * Public constructor; the SDK's Place is abstract, built with Place.builder().
     */
    public Place(String id, String name, String address, AddressComponents addressComponents, LatLng latLng) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.addressComponents = addressComponents;
        this.latLng = latLng;
    }

    /** A copy holding only the given fields; the others read null. */
    public Place withFields(List<Field> fields) {
        // No such method in the SDK, where the service itself returns only the requested fields.
        return new Place(fields.contains(Field.ID) ? id : null, fields.contains(Field.NAME) ? name : null,
                fields.contains(Field.ADDRESS) ? address : null,
                fields.contains(Field.ADDRESS_COMPONENTS) ? addressComponents : null,
                fields.contains(Field.LAT_LNG) ? latLng : null);
    }

    public String getId() { return id; }

    public String getName() { return name; }

    public String getAddress() { return address; }

    public AddressComponents getAddressComponents() { return addressComponents; }

    public LatLng getLatLng() { return latLng; }
}
