// Stand-in for the Google Places SDK's AutocompleteSessionToken (groups one search session).
package com.google.android.libraries.places.api.model;

/**
 * Holds no session id, unlike the SDK's.
 */
public final class AutocompleteSessionToken {
    private AutocompleteSessionToken() { }

    public static AutocompleteSessionToken newInstance() {
        return new AutocompleteSessionToken();
    }
}
