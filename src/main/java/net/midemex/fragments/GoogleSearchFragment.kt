/*
 * Shows place suggestions for a search text taken from the host activity's intent, and hands the
 * place the user picks back to that activity. getPlaces sends a Places autocomplete request biased
 * toward the selected address, turns each prediction into an AddressModel in myList and binds the
 * list to the RecyclerView. A tap calls clickAddress, which asks AddressService.getDetails for the
 * place and falls back to getGoogleDetails; a success sets a result Intent with address and
 * coordinates, then finishes the activity. getPlaces needs the view from onCreateView, since its
 * listener uses requireView and mView, and clickAddress reads the searchText and myList that
 * getPlaces filled.
 */
package net.midemex.fragments

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.RectangularBounds
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.AddressType
import net.midemex.adapter.ListAdapter
import net.midemex.helpers.ProgressDialog
import net.midemex.model.AddressModel
import net.midemex.model.GetGPDModel
import net.midemex.service.AddressService
import net.midemex.util.Constants
import net.midemex.util.Utils

class GoogleSearchFragment(
    private val selectedAddress: AddressModel,
    private val firstActivity: Activity
) : Fragment() {

    /** The activity hosting the retained fragment now, or the one it was built for before it is attached. */
    internal val activity: Activity get() = super.getActivity() ?: firstActivity

    /**
     * Assigned only when a search returns at least one prediction, so onCreateView rebinds a list
     * only after one has been shown.
     */
    lateinit var listAdapter: ListAdapter
    /**
     * Set to true at the start of every getPlaces call and never reset in this class.
     */
    var isLoaded = false
    lateinit var mView: View
    private lateinit var dialogLoading: Dialog
    /**
     * Each prediction is appended here in response order, and clickAddress reads the tapped index
     * back from this list.
     */
    private val myList = mutableListOf<AddressModel>()
    /**
     * Holds the Places client and the session token that getPlaces creates on each call.
     */
    val addressService = AddressService()
    /**
     * Filled from the intent's "searchText" extra and sent again in both detail lookups.
     */
    var searchText: String = ""
    /**
     * Default country code; clickAddress may replace it before each details request.
     */
    var countryCode: String =
        Utils.getCountryNameCode("55")

    companion object {

        // Plain factory that passes both arguments to the constructor unchanged.
        fun newInstance(
            selectedAddress: AddressModel,
            activity: Activity
        ): GoogleSearchFragment {
            return GoogleSearchFragment(
                selectedAddress,
                activity
            )
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeping the instance across configuration changes keeps the constructor-held address
        // without re-creating the fragment.
        retainInstance = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        // The dialog belongs to the activity shown now
        dialogLoading = ProgressDialog.progressDialog(activity)
        mView = inflater.inflate(R.layout.fragment_near, container, false)
        // A retained instance gets a new view after a configuration change: the loaded list goes on it
        if (::listAdapter.isInitialized) {
            mView.findViewById<RecyclerView>(R.id.list_near).run { layoutManager = LinearLayoutManager(activity); adapter = listAdapter }
            Utils.loaded(mView)
        }
        return mView
    }

    /**
     * Call this only once the view exists, because the success listener reads requireView() and
     * mView.
     */
    fun getPlaces(){

        val intent = activity.intent


        searchText = intent.getStringExtra("searchText")

        isLoaded = true

        val app = activity.application as MvpApp

        val apiKey = app.configService.getConfigWithName("api_key_google") ?: "YOUR_GOOGLE_API_KEY"


        // The SDK must be initialized before createClient in the next step.
        Places.initialize(activity.applicationContext, apiKey)

        addressService.placesClient = Places.createClient(activity)

        // Uses the selected address only if it is set; otherwise lat and lng start at 0.0.
        var lat = if (selectedAddress.isSet) selectedAddress.lat else 0.0
        var lng = if (selectedAddress.isSet) selectedAddress.lng else 0.0

        // Only lat is checked, so a set address at latitude 0.0 also falls back, and both
        // coordinates then come from the app's initial address.
        if(lat == 0.0){
            lat = (activity.application as MvpApp).initAddressModel.lat
            lng = (activity.application as MvpApp).initAddressModel.lng
        }

        // A new token is created on every search; the request below carries it and the service
        // keeps it.
        addressService.token = AutocompleteSessionToken.newInstance()

        val latlng = LatLng(lat, lng)

        // Both corners are the same point, so the bounds enclose a single spot; a location bias
        // only ranks results and does not exclude places outside it.
        val request =
            FindAutocompletePredictionsRequest.builder()
                .setLocationBias(
                    RectangularBounds.newInstance(
                        latlng,
                        latlng
                    )
                )
                .setSessionToken(addressService.token)
                .setQuery(searchText)
                .build()

        addressService.placesClient!!.findAutocompletePredictions(request)
            .addOnSuccessListener { response: FindAutocompletePredictionsResponse ->
                if(response.autocompletePredictions.size > 0){

                    // The Place ID becomes referenceId, which clickAddress later sends as
                    // "cdReferencia".
                    for (prediction in response.autocompletePredictions) {

                        val placeId = prediction.placeId
                        val primaryText = prediction.getPrimaryText(null).toString()
                        val subTitle = prediction.getSecondaryText(null).toString()

                        val address = AddressModel("")
                        address.referenceId = placeId
                        address.place = primaryText
                        address.completeAddress = subTitle
                        address.addressType = AddressType.PLACES
                        address.source = "G"

                        myList.add(address)
                    }

                    // The clicked view is ignored; only the adapter position is used, as an index
                    // into myList.
                    val fn: (View, Int) -> Unit = { view: View, index: Int ->

                        clickAddress(index)
                    }

                    listAdapter =
                        ListAdapter(
                            myList,
                            fn
                        )

                    // The list is looked up on the current view, which after a configuration
                    // change is the one inflated last.
                    val rv = requireView().findViewById<RecyclerView>(R.id.list_near)
                    if (rv != null) {
                        val recyclerView =
                            requireView().findViewById(R.id.list_near) as RecyclerView
                        recyclerView.layoutManager = LinearLayoutManager(activity)
                        recyclerView.adapter = listAdapter

                        val dividerItemDecoration =
                            DividerItemDecoration(
                                requireView().findViewById<RecyclerView>(R.id.list_near).context,
                                DividerItemDecoration.VERTICAL
                            )
                        // Adds another divider each time a non-empty result is bound to the same
                        // RecyclerView.
                        recyclerView.addItemDecoration(dividerItemDecoration)
                    }

                    Utils.loaded(mView)
                }
                else{
                    // An empty prediction list shows the no-data state, the same as a failed
                    // request.
                    Utils.noData(mView)
                }
            }
            .addOnFailureListener { exception: java.lang.Exception ->
                Log.e("TAG_DEBUG", "Place not found: " + (exception as ApiException).statusCode)
                // A failed request leaves listAdapter unset, so a later view recreation does not
                // rebind any list.
                Utils.noData(mView)
            }

    }

    /**
     * index is a position in myList, passed by the adapter callback.
     */
    private fun clickAddress(index : Int) {

        val dataLogin = (activity.application as MvpApp).dataManager.dataLogin

        val configService = (activity.application as MvpApp).configService

        val address = myList[index]

        val lingua = configService.getConfigWithName("lingua_padrao")

        // The language setting is applied first and a country code on the address is applied after
        // it, so when both are present the address's code wins.
        if(lingua != null && lingua != ""){
            countryCode = Utils.getCountryNameCode(lingua)
        }

        if(address.isSet && address.countryCod != null && address.countryCod != ""){
            countryCode = address.countryCod
        }

        // "stGoogle" is 1 and "cdReferencia" is the Place ID, and a missing pessoaCliente is sent
        // as 0.
        val parameters: Map<String, Any> = mapOf(

            "opt" to "getDetails",
            "dsTermo" to searchText,
            "cdPais" to countryCode,
            "cdFilial" to configService.cdFilial,
            "cdTipoOrigem" to 6,
            "cdApp" to configService.getCdApp(),
            "uiAPP" to "YOUR_APP_UUID",
            "cdReferencia" to address.referenceId,
            "stGoogle" to 1,

            "cdPessoaCliente" to (dataLogin.pessoaCliente ?: 0)
        )

        // The dialog shows during the backend call; each branch below hides it again.
        dialogLoading.show()

        addressService.getDetails(
            parameters
        ) { serviceResponse ->

            if (serviceResponse.success) {

                dialogLoading.hide()

                // Only the first element of the response list is read.
                val getGPDModel = serviceResponse.dataList[0] as GetGPDModel

                var completeAddress = getGPDModel.dsEndereco
                // The number is appended only when it is non-empty, so "Main St" and "12" become
                // "Main St, 12".
                if (getGPDModel.dsNumero != "" && getGPDModel.dsNumero != null) {
                    completeAddress += ", " + getGPDModel.dsNumero
                }

                val intent = Intent()

                intent.putExtra("completeAddress", completeAddress)
                intent.putExtra("latitude", getGPDModel.nrLatitude)
                intent.putExtra("longitude", getGPDModel.nrLongitude)
                intent.putExtra("type", selectedAddress.type)
                intent.putExtra("source", "R")

                // The result must be set before finish() so that the caller receives it.
                activity.setResult(Constants.RESULT_MORE_RESULTS_CODE, intent)

                activity.finish()
            }
            else{

                // Backend has no details for this place; ask Google Places directly
                addressService.getGoogleDetails(
                    searchText, address) { serviceResponse ->

                    dialogLoading.hide()

                    // If this lookup also fails, no result is set and the activity stays open on
                    // the list.
                    if (serviceResponse.success) {

                        val addressObject = serviceResponse.dataList[0] as AddressModel

                        val intent = Intent()

                        intent.putExtra("completeAddress", addressObject.completeAddress)
                        intent.putExtra("latitude", addressObject.lat)
                        intent.putExtra("longitude", addressObject.lng)
                        intent.putExtra("type", selectedAddress.type)
                        // "source" is "G" here, while the backend branch above sends "R".
                        intent.putExtra("source", "G")

                        activity.setResult(Constants.RESULT_MORE_RESULTS_CODE, intent)

                        activity.finish()
                    }

                }
            }

        }

    }

}
