/*
 * Loads the stored history of addresses on a background thread, parses each entry into an
 * AddressModel, orders them and shows them in a RecyclerView. Picking one sends its details back
 * to the hosting activity and closes it. The instance is retained, so the load starts once in
 * onCreate, and onCreateView reattaches the finished adapter when a new view is built. The
 * background task writes myList and listAdapter, which the UI thread and click handling read
 * later.
 */
package net.midemex.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.AddressType
import net.midemex.adapter.ListAdapter
import net.midemex.model.AddressModel
import net.midemex.util.Constants
import net.midemex.util.Utils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * When selectedAddress is null, as from newInstance, no distances are computed and the list is
 * only reversed.
 */
class HistoricFragment(private val selectedAddress: AddressModel?) : Fragment() {
    /**
     * Holds items in display order, so an adapter position indexes straight into it.
     */
    val myList: MutableList<AddressModel> = mutableListOf()
    lateinit var listAdapter: ListAdapter

    private lateinit var mView: View

    companion object {

        fun newInstance(): HistoricFragment {
            return HistoricFragment(null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps myList and listAdapter across configuration changes, so the history is read and
        // parsed only once per instance.
        retainInstance = true
        getHistoric()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragment_near, container, false)
        // A retained instance gets a new view after a configuration change: the loaded list goes on it
        if (::listAdapter.isInitialized) {
            mView.findViewById<RecyclerView>(R.id.list_near).run { layoutManager = LinearLayoutManager(activity); adapter = listAdapter }
            Utils.loaded(mView)
        }
        return mView
    }

    private fun getHistoric() {
        doAsync {
            val gson = Gson()
            for (historic in (activity!!.application as MvpApp).dataManager.historicAddress) {
                // Each stored entry is a JSON string for one AddressModel.
                val addressHistoric = gson.fromJson(historic, AddressModel::class.java)
                addressHistoric.addressType = AddressType.HISTORIC
                if (selectedAddress?.type == "init") {
                    // Distance is measured from the start address only when its type is "init",
                    // which is also the only case where the list is sorted.
                    addressHistoric.calcDistance(selectedAddress!!.lat!!, selectedAddress!!.lng!!)
                }
                myList.add(addressHistoric)
            }
            if (myList.size > 0) {
                val type = selectedAddress?.type
                // Sort by distance when coming from the start address, otherwise show newest first
                if (type == "init") {
                    if (myList.size > 1)
                        // Ascending sort, so distances 3.2 and 0.5 are shown as 0.5, then 3.2.
                        myList.sortBy { it.distance }
                } else {
                    myList.reverse()
                }
                // The click lambda gets the row position i, which clickAddress uses to index into
                // myList.
                listAdapter = ListAdapter(myList) { _: View, i: Int ->
                    clickAddress(i)
                }
                uiThread {
                    view!!.findViewById<RecyclerView>(R.id.list_near).layoutManager = LinearLayoutManager(activity)
                    view!!.findViewById<RecyclerView>(R.id.list_near).adapter = listAdapter
                    view!!.findViewById<RecyclerView>(R.id.list_near).let {
                        val mDividerItemDecoration = DividerItemDecoration(
                            it.getContext(),
                            DividerItemDecoration.VERTICAL
                        )
                        it.addItemDecoration(mDividerItemDecoration)
                    }
                    Utils.loaded(mView)
                }
            } else {
                uiThread {
                    // When the history is empty, listAdapter is never set, so onCreateView's
                    // reattach branch is skipped later.
                    Utils.noData(mView)
                }
            }
        }
    }

    internal fun clickAddress(position: Int) {
        val address = myList[position]
        val intent = Intent()
        intent.putExtra("completeAddress", address.completeAddress)
        intent.putExtra("latitude", address.lat)
        intent.putExtra("longitude", address.lng)
        // Type is null when the fragment was built without a selected address; "H" marks the
        // result as coming from history.
        intent.putExtra("type", selectedAddress?.type)
        intent.putExtra("source", "H")
        activity!!.setResult(Constants.RESULT_ADDRESS_CODE, intent)
        activity!!.finish()
    }

}
