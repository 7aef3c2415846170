/*
 * Shows a pickable list of addresses and hands the chosen one back to the hosting activity. In
 * "ll" mode onCreate loads up to five stored historic addresses on a background thread and then
 * starts a nearby-venue search that appends to the same list. In "query" mode nothing loads in
 * onCreate; the public getNearbyPlaces must be called to search venues by the activity's
 * "searchText" extra. Both loaders share myList, listAdapter and mView, and they touch the view
 * only inside uiThread blocks. Tapping a row goes to clickAddress, which sets the activity result
 * and finishes it.
 */
package net.midemex.fragments

import android.app.Activity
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
import com.google.gson.Gson
import java.net.URL
import java.net.URLEncoder
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.AddressType
import net.midemex.adapter.ListAdapter
import net.midemex.model.AddressModel
import net.midemex.model.NearModel
import net.midemex.util.Constants
import net.midemex.util.Utils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class NearFragment(internal val selectedAddress: AddressModel, internal val type: String, private val firstActivity: Activity): Fragment() {

    /** The activity hosting the retained fragment now, or the one it was built for before it is attached. */
    internal val activity: Activity get() = super.getActivity() ?: firstActivity
    lateinit var listAdapter: ListAdapter
    lateinit var mView: View

    /**
     * Shared by both loaders and indexed by clickAddress, so row positions must match this list's
     * order: history entries first, then venues.
     */
    internal val myList: MutableList<AddressModel> = ArrayList()
    /**
     * Set true as soon as a venue search starts and never reset in this class.
     */
    var isLoaded: Boolean = false
    /**
     * Once an address is picked, late search results no longer attach a new adapter to the list.
     */
    var clicked: Boolean = false
    var searchText = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The instance survives configuration changes, which is why onCreateView reattaches an
        // existing adapter instead of reloading.
        retainInstance = true
        Log.d("TAG_DEBUG", "onCreate")

        // Any other type starts no loading here.
        if (type == "ll") {
            getHistoric()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        mView = inflater.inflate(R.layout.fragment_near, container, false)
        // A retained instance gets a new view after a configuration change: the loaded list goes on it
        if (::listAdapter.isInitialized) {
            mView.findViewById<RecyclerView>(R.id.list_near).run { layoutManager = LinearLayoutManager(activity); adapter = listAdapter }
            Utils.loaded(mView)
        }

        Log.d("TAG_DEBUG", "onCreateView")

        return mView
    }

    private fun getHistoric(){

        // Runs off the UI thread, so the fragment's view is only touched inside uiThread.
        doAsync {
            val app = activity.application as MvpApp
            val historicAddress = app.dataManager.historicAddress
            val gson = Gson()

            val historicList: MutableList<AddressModel> = ArrayList()

            for (historicJson in historicAddress) {

                // Each stored entry is a JSON string parsed into an AddressModel and tagged as a
                // historic entry with source "H".
                val address = gson.fromJson(historicJson, AddressModel::class.java)

                address.addressType = AddressType.HISTORIC
                address.source = "H"

                if (selectedAddress.type == "init") {

                    // Distances are computed only from the initial position; otherwise the list is
                    // ordered by reversing it instead.
                    address.calcDistance(selectedAddress.lat, selectedAddress.lng)
                }

                historicList.add(address)
            }

            if (historicList.size > 0) {

                // Nearest first from the initial position, otherwise most recent first
                if (selectedAddress.type == "init") {

                    if (historicList.size > 1) {
                        historicList.sortBy { it.distance }
                    }
                } else {
                    historicList.reverse()
                }

                historicList.forEach {
                    // The cap counts what is already in myList: eight history entries on an empty
                    // list add only the first five after sorting.
                    if (myList.size < 5) {
                        myList.add(it)
                    }
                }

                listAdapter = ListAdapter(myList, { _: View, i: Int -> clickAddress(i) })

                uiThread {
                    val rvAddressHP = mView.findViewById<RecyclerView>(net.midemex.coometas.R.id.list_near)

                    rvAddressHP.layoutManager = LinearLayoutManager(activity)
                    rvAddressHP.adapter = listAdapter
                    rvAddressHP.addItemDecoration(DividerItemDecoration(rvAddressHP.context, DividerItemDecoration.VERTICAL))

                }
            }

            // Runs even when there was no history, still on this background thread; it starts its
            // own async task.
            getNearbyPlaces()
        }
    }

    fun getNearbyPlaces() {
        isLoaded = true

        // An unset address gives 0.0, which falls back to the app's initial coordinates. Any
        // address whose latitude is exactly 0.0 also falls back.
        var lat = if (selectedAddress.isSet) selectedAddress.lat else 0.0
        var lng = if (selectedAddress.isSet) selectedAddress.lng else 0.0

        if (lat == 0.0) {

            lat = (activity.application as MvpApp).initAddressModel.lat
            lng = (activity.application as MvpApp).initAddressModel.lng
        }

        // The endpoint can be overridden by the "near.search.url" system property, and at most 20
        // venues are requested.
        var url = System.getProperty("near.search.url", "https://api.foursquare.com/v2/venues/search") + "?ll=" + lat + "," + lng + "&oauth_token=YOUR_FOURSQUARE_OAUTH_TOKEN&v=20160105&limit=20"

        if (type == "query") {

            searchText = activity.intent.getStringExtra("searchText")

            // The search text is URL-encoded, so "coffee shop" becomes "coffee+shop".
            url = System.getProperty("near.search.url", "https://api.foursquare.com/v2/venues/search") + "?ll=" + lat + "," + lng + "&query=" + URLEncoder.encode(searchText, "UTF-8") + "&oauth_token=YOUR_FOURSQUARE_OAUTH_TOKEN&v=20160105&limit=20"
        }

        doAsync {

            if (type == "query") {

                uiThread {
                    Utils.loading(mView)
                }
            }

            try {

                // Blocking network read. Any network or parse error is caught below, and only
                // query mode then shows the no-data state.
                val json = URL(url).readText()

                val fourSInfo = Gson().fromJson(json, NearModel.NearInfo::class.java)

                // In "ll" mode, an empty search with three history entries takes the else branch
                // and keeps those three rows.
                if ((fourSInfo.response.venues.size == 0 && type == "query") or (fourSInfo.response.venues.size == 0 && myList.size == 0 && type == "ll")) {

                    uiThread {
                        Utils.noData(mView)
                    }
                } else {

                    fourSInfo.response.venues.forEach {venue ->

                        if (venue.location.address != "" &&  venue.location.address != "null" &&  venue.location.address != null) {
                            val address = AddressModel("")
                            address.place = venue.name
                            address.completeAddress = venue.location.address
                            address.lat = venue.location.lat.toDouble()
                            address.lng = venue.location.lng.toDouble()
                            address.addressType = AddressType.NEAR
                            address.source = "P"

                            // the list may already back the history's adapter, so it grows on the UI thread
                            uiThread { myList.add(address) }
                        }
                    }

                    // Queued after the per-venue adds above, so the new adapter sees every
                    // appended venue.
                    uiThread {

                        listAdapter = ListAdapter(myList, { _: View, i: Int -> clickAddress(i) })

                        if (!clicked && view!!.findViewById<RecyclerView>(R.id.list_near) !=  null) {
                            view!!.findViewById<RecyclerView>(R.id.list_near).run {
                                layoutManager = LinearLayoutManager(activity)
                                adapter = listAdapter
                                addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
                            }
                        }

                        Utils.loaded(mView)
                    }
                }

            } catch (e: Exception) {
                uiThread {
                    if (type == "query") {
                        Utils.noData(mView)
                    }
                }
            }
        }


    }

    /**
     * Returns the row's address, coordinates and source ("H" or "P"), plus the selected address's
     * type. The result code depends on whether this is a query search.
     */
    internal fun clickAddress(position: Int) {

        clicked = true

        val address = myList[position]

        val returnIntent = Intent()
        returnIntent.putExtra("completeAddress", address.completeAddress)
        returnIntent.putExtra("latitude", address.lat)
        returnIntent.putExtra("longitude", address.lng)
        returnIntent.putExtra("type", selectedAddress.type)
        returnIntent.putExtra("source", address.source)

        if (type == "query") {
            activity.setResult(Constants.RESULT_MORE_RESULTS_CODE, returnIntent)
        } else {
            activity.setResult(Constants.RESULT_ADDRESS_CODE, returnIntent)
        }
        activity.finish()
    }

    companion object {

        /**
         * Simply forwards to the constructor; the activity is kept as a fallback until the
         * fragment is attached.
         */
        fun newInstance(selectedAddress: AddressModel, type: String,  activity: Activity): NearFragment {
            return NearFragment(selectedAddress, type, activity)
        }
    }

}
