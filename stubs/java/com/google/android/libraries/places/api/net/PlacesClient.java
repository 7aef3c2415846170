// Stand-in for the Google Places SDK's PlacesClient: answers from a small list of places it holds,
// matching the typed text (case-insensitive) in a place's name or address.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A class with a public constructor; in the SDK, PlacesClient is an interface obtained from
 * Places.createClient.
 */
public class PlacesClient {
    /**
     * A fixed list replaces the service's data, so no other place is ever found or fetched.
     */
    private static final List<Place> PLACES = Arrays.asList(
            place("sp-masp", "MASP", "Av. Paulista", "1578", "Bela Vista", "São Paulo", "SP", "01310-200", -23.5614, -46.6558),
            place("sp-mercadao", "Mercado Municipal de São Paulo", "R. da Cantareira", "306", "Centro Histórico de São Paulo", "São Paulo", "SP", "01024-000", -23.5417, -46.6294),
            place("sp-luz", "Estação da Luz", "Praça da Luz", "1", "Luz", "São Paulo", "SP", "01120-010", -23.5349, -46.6352),
            place("sp-ibirapuera", "Parque Ibirapuera", "Av. Pedro Álvares Cabral", "", "Vila Mariana", "São Paulo", "SP", "04094-050", -23.5874, -46.6576),
            place("sp-congonhas", "Aeroporto de Congonhas", "Av. Washington Luís", "", "Vila Congonhas", "São Paulo", "SP", "04626-911", -23.6273, -46.6566),
            place("rj-copacabana", "Copacabana Palace", "Av. Atlântica", "1702", "Copacabana", "Rio de Janeiro", "RJ", "22021-001", -22.9671, -43.1786));

    private static Place place(String id, String name, String street, String number, String district, String city,
                               String stateCode, String zip, double lat, double lng) {
        String state = stateCode.equals("SP") ? "São Paulo" : "Rio de Janeiro";
        List<Place.AddressComponent> parts = new ArrayList<>();
        if (!number.isEmpty()) parts.add(new Place.AddressComponent(number, number, "street_number"));
        parts.add(new Place.AddressComponent(street, street, "route"));
        parts.add(new Place.AddressComponent(district, district, "sublocality_level_1", "sublocality", "political"));
        parts.add(new Place.AddressComponent(city, city, "administrative_area_level_2", "political"));
        parts.add(new Place.AddressComponent(state, stateCode, "administrative_area_level_1", "political"));
        parts.add(new Place.AddressComponent("Brasil", "BR", "country", "political"));
        parts.add(new Place.AddressComponent(zip, zip, "postal_code"));
        String address = street + (number.isEmpty() ? "" : ", " + number) + " - " + district + ", " + city + " - "
                + stateCode + ", " + zip + ", Brasil";
        return new Place(id, name, address, new Place.AddressComponents(parts), new LatLng(lat, lng));
    }

    public PlacesClient() { }

    /** Places whose name or address contains the query, nearest to the bias centre first. */
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        String query = request.getQuery() == null ? "" : request.getQuery().trim().toLowerCase(Locale.ROOT);
        List<Place> found = new ArrayList<>();
        for (Place p : PLACES) {
            if (!query.isEmpty() && (p.getName().toLowerCase(Locale.ROOT).contains(query)
                    || p.getAddress().toLowerCase(Locale.ROOT).contains(query))) found.add(p);
        }
        RectangularBounds bias = request.getLocationBias();
        if (bias != null) {
            double lat = (bias.getSouthwest().latitude + bias.getNortheast().latitude) / 2;
            double lng = (bias.getSouthwest().longitude + bias.getNortheast().longitude) / 2;
            found.sort((a, b) -> Double.compare(distance(a, lat, lng), distance(b, lat, lng)));
        }
        List<AutocompletePrediction> predictions = new ArrayList<>();
        // Predictions carry no distance or place types, unlike the SDK's.
        for (Place p : found) predictions.add(new AutocompletePrediction(p.getId(), p.getName(), p.getAddress()));
        // Tasks.forResult returns an already completed task; the SDK's task completes only after a
        // network call.
        return Tasks.forResult(new FindAutocompletePredictionsResponse(predictions));
    }

    private static double distance(Place p, double lat, double lng) {
        double dLat = p.getLatLng().latitude - lat;
        double dLng = p.getLatLng().longitude - lng;
        return dLat * dLat + dLng * dLng;
    }

    /** The place with the requested fields only; an unknown id fails with an ApiException. */
    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        for (Place p : PLACES) {
            if (p.getId().equals(request.getPlaceId())) {
                return Tasks.forResult(new FetchPlaceResponse(p.withFields(request.getPlaceFields())));
            }
        }
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "NOT_FOUND: " + request.getPlaceId())));
    }
}
