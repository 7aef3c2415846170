/*
 * Looks up addresses in two ways: through a web service that replies with XML place data, and
 * through a Places client whose result is converted to an AddressModel and then saved back to the
 * web service. getGPD and getDetails send the same kind of request but parse the reply
 * differently, one as a list of places and one as a single record. Both share callPlace, so
 * starting either one cancels whichever of the two is still pending. Every outcome reaches the
 * caller as a ReturnModel through the callback.
 */
package net.midemex.service

import android.util.Log

import com.google.android.gms.common.api.ApiException
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.PlacesClient

import java.io.StringReader

import net.midemex.adapter.AddressType
import net.midemex.model.AddressModel
import net.midemex.model.GenericModel
import net.midemex.model.GetGPDModel
import net.midemex.model.GetGPDPlaceModel
import net.midemex.model.ReturnModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope

import org.jetbrains.anko.doAsync
import org.simpleframework.xml.core.Persister

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddressService {

    /**
     * Must be assigned before getGoogleDetails is called; while it is null the fetch is skipped
     * and that method's callback is never invoked.
     */
    var placesClient: PlacesClient? = null
    var token : AutocompleteSessionToken? = null

    /**
     * The single web-service lookup still in flight, shared by getGPD and getDetails; it is
     * cleared when its reply arrives or when it fails for a reason other than cancellation.
     */
    var callPlace : Call<GenericResponseEnvelope>? = null

    /**
     * Builds the request on the calling thread, then enqueues it from a background thread. Success
     * means the reply's XML parsed into at least one place, which is passed on as the result list;
     * any other outcome yields a failed ReturnModel.
     */
    fun getGPD(data: Map<String, Any>, callback: (ReturnModel) -> Unit) {
        val requestEnvelope = GenericModel().getGPD(data)
        doAsync {

            // Cancels a lookup still pending from an earlier getGPD or getDetails call, so only
            // the newest request can reach its callback.
            callPlace?.cancel()

            callPlace = RetrofitGenerator.getRepoInterfaceApi().requestWsRepositorio(requestEnvelope)
            callPlace!!.enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                    // A lookup that a newer one cancelled reports nothing, and the newer call stays pending
                    if (call!!.isCanceled) return
                    Log.e("TAG_ROUTE", t!!.message.toString())
                    callPlace = null

                    callback(ReturnModel(false, "Erro ao listar endereços"))
                }

                override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {

                    callPlace = null

                    val responseEnvelope: GenericResponseEnvelope? = response!!.body()

                    if (responseEnvelope != null) {

                        val resultXml = responseEnvelope.body.getGPDResponse.getGPDResult

                        // An empty string or an empty data element means there was no match, so
                        // parsing is skipped and the failure callback runs.
                        if (resultXml.isNotEmpty() && resultXml != "<data></data>") {

                            val xmlPersistor = Persister()

                            // The false argument turns off strict mode, so XML elements the model
                            // does not map are ignored instead of making the read fail.
                            val list = xmlPersistor.read(GetGPDPlaceModel::class.java, StringReader(resultXml), false)

                            // A reply that parses but holds no places falls through to the same
                            // failure as a missing body.
                            if (list.listPlaces.size > 0) {
                                callback(ReturnModel(true, "", "", "", list.listPlaces))
                                return
                            }
                        }
                    }

                    callback(ReturnModel(false, "Erro ao listar endereços"))
                }
            })
        }
    }


    /**
     * Sends the same request type as getGPD but reads the reply as one GetGPDModel. A record with
     * an empty dsEndereco counts as no result; otherwise it is wrapped in a one-element list.
     */
    fun getDetails(data: Map<String, Any>, callback: (ReturnModel) -> Unit) {
        val requestEnvelope = GenericModel().getGPD(data)
        doAsync {

            callPlace?.cancel()

            callPlace = RetrofitGenerator.getRepoInterfaceApi().requestWsRepositorio(requestEnvelope)
            callPlace!!.enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                    // A lookup that a newer one cancelled reports nothing, and the newer call stays pending
                    if (call!!.isCanceled) return
                    Log.e("TAG_ROUTE", t!!.message.toString())
                    callPlace = null

                    callback(ReturnModel(false, "Erro ao listar endereços"))
                }

                override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {

                    callPlace = null

                    val responseEnvelope: GenericResponseEnvelope? = response!!.body()

                    if (responseEnvelope != null) {

                        val resultXml = responseEnvelope.body.getGPDResponse.getGPDResult

                        if (resultXml.isNotEmpty() && resultXml != "<data></data>") {

                            val xmlPersistor = Persister()

                            val data = xmlPersistor.read(GetGPDModel::class.java, StringReader(resultXml), false)

                            if (data.dsEndereco != "") {
                                val list = arrayListOf<GetGPDModel>()
                                list.add(data)
                                callback(ReturnModel(true, "", "", "", list))
                                return
                            }
                        }
                    }

                    callback(ReturnModel(false, "Erro ao listar endereços"))
                }
            })
        }
    }


    fun getGoogleDetails(searchText: String, address: AddressModel, callback: (ReturnModel) -> Unit) {
        // Specify the fields to return.
        val placeFields = listOf(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS_COMPONENTS, Place.Field.ADDRESS, Place.Field.LAT_LNG)

        // Construct a request object, passing the place ID and fields array.
        val request = FetchPlaceRequest.newInstance(address.referenceId, placeFields)

        // With a null placesClient the whole chain is skipped, so neither listener is attached and
        // the caller hears nothing.
        placesClient?.fetchPlace(request)?.addOnSuccessListener { response ->

            val place = response.place

            val addressDetails = setObjectAddress(place, address)

            // The save runs in the background and the callback below does not wait for it; its
            // outcome never reaches the caller.
            doAsync {
                setGPD(searchText, addressDetails)
            }

            val list = arrayListOf<AddressModel>()
            list.add(addressDetails)

            callback(ReturnModel(true, "", "", "", list))

        }?.addOnFailureListener { exception ->
            val apiException = exception as ApiException
            Log.e("TAG_DEBUG", "Place not found: ${apiException.statusCode}")
            // The failure message carries the API status code, unlike the fixed text used by the
            // web-service lookups.
            callback(ReturnModel(false, "Place not found: ${apiException.statusCode}"))
        }
    }

    /**
     * Builds a new AddressModel from the fetched place. Only type and referenceId are copied from
     * the given address; every other field comes from the place. Components are scanned in list
     * order, and each field keeps the first value found.
     */
    fun setObjectAddress(place: Place, address: AddressModel): AddressModel {

        // Keep only the part before " - " when the address has one
        var addressItem = place.address!!

        // For example, "Rua A, 10 - Centro, Cidade" becomes "Rua A, 10". Only the first " - "
        // counts, and an address without one is kept whole.
        if (addressItem.contains(" - ")) {
            addressItem = addressItem.split(" - ")[0]
        }

        val addressDetails = AddressModel("")
        addressDetails.completeAddress = addressItem

        addressDetails.lat = place.latLng?.latitude
        addressDetails.lng = place.latLng?.longitude
        addressDetails.addressType = AddressType.PLACES

        addressDetails.type = address.type
        addressDetails.source = "G"
        addressDetails.referenceId = address.referenceId

        // Unlike completeAddress, this keeps the full text, including anything after " - ".
        addressDetails.formatedAddress = place.address!!

        var zipCode = ""
        var city = ""
        var state = ""
        var stateCode = ""
        var neighborhood = ""
        var number = ""
        var localName = ""
        var country = ""
        var countryCode = ""

        val list = place.addressComponents!!.asList()
        // Because each field is set only while it is still empty, precedence follows component
        // order rather than type. If an administrative_area_level_2 component comes before
        // locality, its short name becomes the city and the later locality is ignored.
        list.forEach { item ->

            val type = item.types

            type.forEach {

                when (it) {
                    "locality" -> if (city == "") city = item.shortName ?: ""
                    "administrative_area_level_2" -> if (city == "") city = item.shortName ?: ""

                    "administrative_area_level_1" -> if (state == "") {
                        // State and country store the long name, with the short name kept as the
                        // code, while city, neighborhood, number and zip use the short name.
                        state = item.name
                        stateCode = item.shortName ?: ""
                    }

                    "street_number" -> if (number == "") number = item.shortName ?: ""
                    "route" -> if (localName == "") localName = item.name
                    "country" -> if (country == "") {
                        country = item.name
                        countryCode = item.shortName ?: ""
                    }

                    "sublocality_level_1" -> if (neighborhood == "") neighborhood = item.shortName ?: ""
                    "sublocality" -> if (neighborhood == "") neighborhood = item.shortName ?: ""

                    "postal_code" -> if (zipCode == "") zipCode = item.shortName ?: ""
                }
            }
        }

        addressDetails.zipCode = zipCode
        addressDetails.city = city
        addressDetails.state = state
        addressDetails.stateCod = stateCode
        addressDetails.neighborhood = neighborhood
        addressDetails.number = number
        addressDetails.place = localName
        addressDetails.country = country
        addressDetails.countryCod = countryCode

        return addressDetails
    }

    /**
     * Sends the resolved address, together with the search text that found it, to the web service
     * as a record to store. Nothing is returned, and the reply body is not read.
     */
    fun setGPD(searchText: String, address: AddressModel) {

        val data = mapOf("cdReferencia" to address.referenceId,
            "dsNome" to address.nickname,
            "nrCep" to address.zipCode,
            "dsEndereco" to address.place,
            "dsNumero" to address.number,
            "dsBairro" to address.neighborhood,
            "dsCidade" to address.city,
            "cdEstado" to address.stateCod,
            "dsEstado" to address.state,
            "cdPais" to address.countryCod,
            "dsPais" to address.country,
            "nrLatitude" to address.lat,
            "nrLongitude" to address.lng,
            "cdTipoOrigem" to 6,
            "dsEnderecoCompleto" to address.formatedAddress,
            "dsTermo" to searchText,
            "cdFilial" to "330",
            "cdTipoOrigem" to 6,
            "uiAPP" to "YOUR_APP_ID")

        val requestEnvelope = GenericModel().setGPD(data)

        // Uses the base API interface rather than the repository one used by the lookups. It is
        // not tracked in callPlace, so it is never cancelled by a later lookup.
        RetrofitGenerator.getBaseInterfaceApi().requestWsRepositorio(requestEnvelope).enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                // A failure is only logged; no callback reports it.
                Log.e("sendLogin", t!!.message.toString())
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) { }
        })
    }
}
