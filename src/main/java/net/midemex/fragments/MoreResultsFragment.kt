/*
 * Searches for places that match a search term around a chosen point and passes the place the user
 * picks back to the calling activity. onCreate reads the search text, type and radius from the
 * activity's intent, then calls getMoreResults off the main thread. getMoreResults sends a
 * getPlaces request, parses the XML reply into rows in myList and shows them through listAdapter
 * in the RecyclerView inside mView. Tapping a row calls clickAddress, which asks for that place's
 * details, puts the address and coordinates in a result Intent and finishes the activity. The
 * callbacks use mView and dialogLoading, which onCreateView sets.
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
import java.io.StringReader
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.AddressType
import net.midemex.adapter.ListAdapter
import net.midemex.helpers.ProgressDialog
import net.midemex.model.AddressModel
import net.midemex.model.GenericModel
import net.midemex.model.GetGPDModel
import net.midemex.model.GetGPDPlaceModel
import net.midemex.model.ReturnModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.AddressService
import net.midemex.util.Constants
import net.midemex.util.Utils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.simpleframework.xml.core.Persister
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds the address chosen before this screen and the activity to use until attached; the
 * address's point and country steer the search, and its type is passed back in the result.
 */
class MoreResultsFragment(private val selectedAddress: AddressModel, private val firstActivity: Activity) : Fragment() {

    /** The activity hosting the retained fragment now, or the one it was built for before it is attached. */
    internal val activity: Activity get() = super.getActivity() ?: firstActivity

    companion object {
        fun newInstance(selectedAddress: AddressModel, activity: Activity): MoreResultsFragment{
            return MoreResultsFragment(selectedAddress, activity)
        }
    }

    /**
     * Shown by clickAddress just before the details request and hidden when that request answers.
     */
    private lateinit var dialogLoading: Dialog
    lateinit var listAdapter : ListAdapter
    internal lateinit var  mView: View
    /**
     * Rows are appended in the order of the getPlaces reply and never cleared, so a row's adapter
     * position is its index here, which clickAddress relies on.
     */
    internal val myList: MutableList<AddressModel> = ArrayList()
    /**
     * When this is "destiny" and no address was selected, getMoreResults searches around the app's
     * initial address.
     */
    var type: String = "init"
    /**
     * The request sends twice this value: with the default, 50000 becomes nrRaio 100000.
     */
    var radius: Int = 50000
    var searchText: String = ""
    /**
     * Fallback country code, which getMoreResults replaces with one from the configured language
     * or the selected address.
     */
    var countryCode: String = Utils.getCountryNameCode("55")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is kept across configuration changes, so the fetched list and the
        // constructor's address stay with it.
        retainInstance = true
        // Intent extras replace the field defaults; radius keeps 50000 when the intent has no
        // "radius" extra.
        searchText = activity.intent.getStringExtra("searchText")
        type = activity.intent.getStringExtra("type")
        radius = activity.intent.getIntExtra("radius", radius)

        // The block runs on a background thread; the loading state is posted to the UI thread, and
        // getMoreResults then queues the request, whose Retrofit callbacks run on the main thread.
        doAsync {
            uiThread {
                Utils.loading(mView)
            }

            getMoreResults()
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // This dialog covers the details request that clickAddress starts, on the activity shown now.
        dialogLoading = ProgressDialog.progressDialog(activity)
        mView = inflater.inflate(R.layout.fragment_near, container, false)
        // A retained instance gets a new view after a configuration change: the loaded list goes on it
        if (::listAdapter.isInitialized) {
            mView.findViewById<RecyclerView>(R.id.list_near).run { layoutManager = LinearLayoutManager(activity); adapter = listAdapter }
            Utils.loaded(mView)
        }
        return mView
    }



     internal fun getMoreResults() {
         val dataLogin = (activity.application as MvpApp).dataManager.getDataLogin()
         val configService = (activity.application as MvpApp).configService
         // Both stay 0.0 when no address is selected and type is not "destiny".
         var lat: Double? = 0.0
         var lng: Double? = 0.0

         // Country precedence, lowest to highest: field default, configured language, selected
         // address country. With both a language and an address country set, the address country
         // is sent.
         val language = configService.getConfigWithName("lingua_padrao")
         if (language != null && language != "") {
             countryCode = Utils.getCountryNameCode(language)
         }

         if (selectedAddress.isSet && selectedAddress.countryCod != null && selectedAddress.countryCod != "")
             countryCode = selectedAddress.countryCod

         if (selectedAddress.isSet) {
             lat = selectedAddress.lat
             lng = selectedAddress.lng
         }

         if (type == "destiny" && !selectedAddress.isSet) {
             lat = (activity.application as MvpApp).initAddressModel.lat
             lng = (activity.application as MvpApp).initAddressModel.lng
         }

         // Also sends the user's client id, or 0 when the login data has none.
         val gpd = GenericModel().getGPD(mapOf(
                 "opt" to "getPlaces",
                 "nrRaio" to radius * 2,
                 "dsTermo" to searchText,
                 "cdPais" to countryCode,
                 "cdFilial" to configService.cdFilial,
                 "cdTipoOrigem" to 6,
                 "cdApp" to configService.cdApp,
                 "uiAPP" to "YOUR_UI_APP_ID",
                 "nrLatitude" to lat,
                 "nrLongitude" to lng,
                 "cdReferencia" to "",
                 "stGoogle" to "",
                 "cdPessoaCliente" to (dataLogin.pessoaCliente ?: 0)))

        val callGetGPD = RetrofitGenerator.getBaseInterfaceApi().requestWsRepositorio(gpd)

         callGetGPD.enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {
                val genericResponse: GenericResponseEnvelope? = response!!.body()
                if (genericResponse != null) {
                    val getGPDReturn = genericResponse.body.getGPDResponse.getGPDResult
                    // An empty result and an empty data element both go straight to the no-data
                    // state without parsing.
                    if(getGPDReturn == "" || getGPDReturn == "<data></data>")
                        Utils.noData(mView)
                    else {
                        val reader = StringReader(getGPDReturn)
                        val serializer = Persister()
                        // With strict set to false, Persister skips XML elements and attributes
                        // that GetGPDPlaceModel does not map.
                        val getGPDPlaceObj = serializer.read(GetGPDPlaceModel::class.java, reader, false)


                        if (getGPDPlaceObj.listPlaces.size > 0) {
                            var addressModel : AddressModel
                            var placeName : String
                            var placeAddress : String
                            for (address in getGPDPlaceObj.listPlaces) {
                                // "name - address" is split into the place and its complete address
                                placeName = address.dsPlace
                                placeAddress = ""
                                // Only the first two parts are used: "Cafe - Main St - Centre"
                                // gives place "Cafe" and address "Main St". Text without " - "
                                // stays whole as the place, with an empty address.
                                if (address.dsPlace.contains(" - ")) {
                                    placeName = address.dsPlace.split(" - ")[0]
                                    placeAddress = address.dsPlace.split(" - ")[1]
                                }

                                // Each row keeps the place's reference, which clickAddress sends
                                // to get the details.
                                addressModel = AddressModel("")
                                addressModel.referenceId = address.cdReferencia
                                addressModel.place = placeName
                                addressModel.completeAddress = placeAddress
                                addressModel.addressType = AddressType.PLACES
                                myList.add(addressModel)

                            }


                            // The adapter reports the tapped position, which clickAddress uses as
                            // an index into myList.
                            listAdapter = ListAdapter(myList, { _: View, i: Int ->
                                clickAddress(
                                        i
                                )
                            })

                            // If the view has no list_near, the rows are still kept in myList and
                            // the screen is marked as loaded.
                            if (mView.findViewById<RecyclerView>(R.id.list_near) != null) {
                                val recyclerView = mView.findViewById<RecyclerView>(R.id.list_near)
                                recyclerView.layoutManager = LinearLayoutManager(this@MoreResultsFragment.activity)
                                recyclerView.adapter = listAdapter
                                // This divider is added only here; a view rebuilt in onCreateView
                                // gets the list without it.
                                recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL))
                            }

                            Utils.loaded(mView)

                        } else
                            Utils.noData(mView)
                    }
                } else
                    Utils.noData(mView)
            }

            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                // A network failure is logged and shown as no data; the list stays empty.
                Log.e("GET_FAVORITES", t!!.stackTrace.contentDeepToString())
                Utils.noData(mView)

            }
        })
    }


    /**
     * Called with the row index from listAdapter; myList must already hold that row.
     */
    internal fun clickAddress(position: Int) {
        val configService = (activity.application as MvpApp).configService

        val addressService = AddressService()
        val address = myList[position]

        // Same country precedence as getMoreResults, but the tapped row's country replaces the
        // selected address's.
        val language = configService.getConfigWithName("lingua_padrao")
        if (language != null && language != "") {
            countryCode = Utils.getCountryNameCode(language)
        }

        if (address.isSet && address.countryCod != null && address.countryCod != "")
            countryCode = address.countryCod


        val parameters = mapOf(
                "opt" to "getDetails",
                "dsTermo" to searchText,
                "cdPais" to countryCode,
                "cdFilial" to configService.cdFilial,
                "cdTipoOrigem" to 6,
                "cdApp" to configService.cdApp,
                "uiAPP" to "YOUR_UI_APP_ID",
                "cdReferencia" to address.referenceId,
                "stGoogle" to "")

        // Hidden as soon as the details callback runs, whether or not the request succeeded.
        dialogLoading.show()

        addressService.getDetails(parameters, { result: ReturnModel ->
            dialogLoading.hide()
            // When the request fails, nothing more happens and the list stays open.
            if (result.success) {
                // Only the first entry of the details result is used.
                val addressModel = result.dataList[0] as GetGPDModel
                var completeAddress = addressModel.dsEndereco
                // The number is appended when present: "Main St" with "120" gives "Main St, 120".
                if (addressModel.dsNumero != "" && addressModel.dsNumero != null)
                    completeAddress += ", " + addressModel.dsNumero

                val data = Intent()
                data.putExtra("completeAddress", completeAddress)
                data.putExtra("latitude", addressModel.nrLatitude)
                data.putExtra("longitude", addressModel.nrLongitude)
                // The type is the selected address's type, not the type read from the intent.
                data.putExtra("type", selectedAddress.type)
                data.putExtra("source", "R")
                // The calling activity gets the result under RESULT_MORE_RESULTS_CODE, and this
                // screen then closes.
                activity.setResult(Constants.RESULT_MORE_RESULTS_CODE, data)
                activity.finish()
            }
        })
    }

}
