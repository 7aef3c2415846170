package net.midemex.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.NetworkListAdapter
import net.midemex.components.PaginationScrollListener
import net.midemex.model.GenericModel
import net.midemex.model.NetworkModel
import net.midemex.network.RetrofitGenerator
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.ui.networkContact.NetworkContactActivity
import net.midemex.util.Utils

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Shows a list of NetworkModel rows. Type "all" loads pages as the list is scrolled, and any other
 * type loads a single request whose range fields are empty when the type is "near".
 */
class NetworkFragment(private val firstActivity: Activity, private val type: String) : Fragment() {

    /** The activity hosting the retained fragment now, or the one it was built for before it is attached. */
    private val mActivity: Activity get() = activity ?: firstActivity

    /**
     * The adapter is built on this list and fills it through addData. It is cleared each time the
     * view is built.
     */
    private var myList: MutableList<NetworkModel> = ArrayList()
    /**
     * The step between page starts. Each request asks for the range from initial to initial +
     * pagination.
     */
    var pagination: Int = 10
    var linearLayoutManager = LinearLayoutManager(mActivity)
    /**
     * The start of the next page. Each response with a body moves it on by pagination + 1, so with
     * a step of 10 the ranges run 0–10, then 11–21, then 22–32.
     */
    var initial: Int = 0
    /**
     * Set by an empty result or a failed call. Nothing in this class sets it back to false, so
     * paging stays stopped for the life of the retained instance.
     */
    var isLastPage: Boolean = false
    /**
     * Set by loadMoreItems and cleared by both callbacks, so the scroll listener asks for only one
     * page at a time.
     */
    var isLoading: Boolean = false
    lateinit var listAdapter: NetworkListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The retained instance keeps initial, isLastPage and isLoading across configuration
        // changes, while onCreateView runs again.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.activity_recycleview, container, false)
        // A layout manager serves one list, and a retained instance gets a new one after a
        // configuration change
        linearLayoutManager = LinearLayoutManager(mActivity)

        view.findViewById<RecyclerView>(R.id.list_recyclerview).setPadding(28, 28, 28, 28)

        if (type == "all") {
            view.findViewById<RecyclerView>(R.id.list_recyclerview)
                    .addOnScrollListener(object : PaginationScrollListener(linearLayoutManager) {
                override fun isLastPage(): Boolean {
                    return isLastPage
                }

                override fun isLoading(): Boolean {
                    return isLoading
                }

                override fun loadMoreItems() {
                    isLoading = true
                    getNetwork(false, view)
                }
            })
        }

        // The adapter starts empty, also on a view built again. Each response with a body appends
        // to it through addData.
        myList.clear()
        listAdapter = NetworkListAdapter( myList, {network -> clickNetwork( network)})
        view.findViewById<RecyclerView>(R.id.list_recyclerview).apply {
            layoutManager = linearLayoutManager
            adapter = listAdapter
        }

        // The loading indicator is posted to the UI thread, and the first request is then enqueued
        // from the background thread.
        doAsync {
            uiThread {
                Utils.loading(mActivity)
            }

            getNetwork(true, view)
        }

        return view
    }

    companion object {
        fun newInstance(mActivity: Activity, type: String): NetworkFragment {
            return NetworkFragment(mActivity, type)
        }
    }

    /**
     * When firstLoading is true, the offset restarts at 0, and an empty first result shows the
     * no-data state instead of the loaded state.
     */
    internal fun getNetwork(firstLoading: Boolean, view: View) {

        if (firstLoading) {
            initial = 0
        }

        val dataManager = (mActivity.application as MvpApp).dataManager
        val configService = (mActivity.application as MvpApp).configService
        val initAddressModel = (mActivity.application as MvpApp).initAddressModel
        val dataLogin = dataManager.dataLogin

        // The "near" list is not paged, so its range fields stay empty
        val map = mapOf(
                "cdPessoaUsuario" to      dataLogin.id,
                "cdPessoaCliente" to    dataLogin.pessoaCliente,
                "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
                "cdTipoOrigem" to      6,
                "cdFilial" to           configService.cdFilial,
                "nrInicial" to (if (type == "near") "" else initial),
                "nrFinal" to (if (type == "near") "" else initial + pagination),
                "nrLatitude" to (if (initAddressModel.isSet) initAddressModel.lat else 0),
                "nrLongitude" to (if (initAddressModel.isSet) initAddressModel.lng else 0)
        )

        var ws = GenericModel()
        // Any type other than "all" sends the near request.
        var body: RequestGenericEnvelope = ws.listaRCProximo(map)

        if (type == "all") {
            body = ws.listaRCTodos(map)
        }

        RetrofitGenerator.baseInterfaceApi.requestWS(body).enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                isLoading = false
                // A failed call ends paging, so scrolling requests nothing further.
                isLastPage = true

                Log.e("ERROR", t!!.stackTrace.contentDeepToString())
                Utils.noData(mActivity)
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {
                isLoading = false
                val body = response!!.body()
                if (body != null) {
                    initial += pagination + 1

                    var result: ArrayList<NetworkModel> = ArrayList<NetworkModel>()

                    // Only "near" reads the near result. Every other type, including unknown ones,
                    // reads the all result.
                    if (type == "near") {
                        result = body.body.listRCNearResponse.listRCNearResult
                    }else{
                        result = body.body.listRCAllResponse.listRCAllResult
                    }

                    if (result.size == 0) {
                        isLastPage = true
                    }

                    // An empty page after the first still reaches addData with an empty list, and
                    // isLastPage stops further loads.
                    if (result.size == 0 && firstLoading) {
                        Utils.noData(mActivity)
                    }else{
                        listAdapter.addData(result)
                        if (firstLoading){
                            Utils.loaded(mActivity)
                        }
                    }
                }else{
                    // A null body leaves initial and isLastPage unchanged, so the next scroll asks
                    // for the same range again.
                    Utils.noData(mActivity)
                }

            }

        })
    }

    private fun clickNetwork(network: NetworkModel) {
        val intent = Intent(mActivity, NetworkContactActivity::class.java)
        intent.putExtra("cdPessoa", network.cdPessoa)
        // The request is started from the hosting activity, so the result with code 14 reaches
        // that activity's onActivityResult and not this fragment's.
        mActivity.startActivityForResult(intent, 14)
    }
}
