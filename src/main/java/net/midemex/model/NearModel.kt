/*
 * Nested data classes hold a response with a list of venues, each carrying an id, a name and a
 * location with string coordinates.
 */
package net.midemex.model

class NearModel{
    data class NearInfo(
        val response: ResponseNear)

    data class ResponseNear(
        val venues: ArrayList<Venues>)

    data class Venues(
        val id: String,
        val name: String,
        val location: LocationNear)

    data class LocationNear(
        val address: String?,
        val lat: String,
        val lng: String)
}
