/*
 * Loads paged options for one form field from a web service and shows them in the activity's
 * ListView. getSearchAuts resets the paging state, resolves the field and its parent's value,
 * wires scroll and click listeners and starts the first page. startSearch builds the request and
 * appends each returned page. The scroll listener and the response callback share initial,
 * isLoading, isLastPage and myList. Picking a row returns its values through setResult and
 * finishes the activity.
 */
package net.midemex.ui.searchAut

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.util.Log
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.recyclerview.widget.LinearLayoutManager
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.model.FormAuthorization
import net.midemex.model.GenericModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.ClassificatorsFormService
import net.midemex.ui.base.BasePresenter
import net.midemex.util.Constants
import net.midemex.util.Utils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Response

class SearchAutPresenter<V:SearchAutMvpView>(dataManager: DataManager): BasePresenter<V>(dataManager), SearchAutMvpPresenter<V> {

    lateinit var classificatorsFormService: ClassificatorsFormService

    /**
     * getSearchAuts replaces this with the calling activity before any listener or request uses
     * it.
     */
    @SuppressLint("StaticFieldLeak")
    private var mActivity: Activity = SearchAutActivity()

    /**
     * Set while a scroll-triggered page is in flight so only one runs at a time.
     */
    var isLoading = false
    var isLastPage = false
    /**
     * Kept parallel to the adapter rows, so a clicked list position indexes the matching
     * FormAuthorization.
     */
    private var myList = ArrayList<FormAuthorization>()
    lateinit var listAdapter: ArrayAdapter<String>
    var arrayOptions: List<String> = arrayListOf()

    var selectedField: FormAuthorization = FormAuthorization()
    /**
     * Offset of the next page to request; it grows after each non-empty page.
     */
    var initial = 0
    var searchString = ""
    var pagination = 10
    /**
     * One-based position of the parent field on the same page; 0 means the field has no parent.
     */
    var parentField = 0
    var parentValue = ""
    val linearLayout = LinearLayoutManager(mActivity)

    override
    fun getSearchAuts(activity: Activity, searchText:String, currentPage:Int, index:Int) {
        this.mActivity    = activity
        this.searchString = searchText
        // A fresh list instance also marks which search later responses belong to.
        this.myList = arrayListOf<FormAuthorization>()
        this.arrayOptions = arrayListOf()
        this.initial       = 0
        this.isLastPage    = false

        var application = activity.application as MvpApp
        classificatorsFormService = application.classificatorsFormService

        // Throws if currentPage or index falls outside arrayFormAut.
        selectedField  = classificatorsFormService.arrayFormAut[currentPage][index]
        parentField    = selectedField.cdTipoCampoPai
        if (parentField != 0) {
            // Subtracting 1 turns the one-based parent position into an index, so parentField 3
            // reads element 2's current value.
            parentValue = (classificatorsFormService.arrayFormAut[currentPage][parentField-1]).dsPessoaCampoLista
        }

        mActivity.findViewById<ListView>(R.id.list_recyclerview).setOnScrollListener(object : AbsListView.OnScrollListener {
            override
            fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
            }
            override
            fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                // Load the next page once scrolling stops at the last item
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    val count = mActivity.findViewById<ListView>(R.id.list_recyclerview).count
                    val lastItem = mActivity.findViewById<ListView>(R.id.list_recyclerview).lastVisiblePosition
                    // The last row is visible when count equals lastVisiblePosition + 1, for
                    // example 10 rows with position 9 shown.
                    if (!isLoading && !isLastPage && count == (lastItem+1)) {
                        isLoading = true
                        startSearch(false)
                    }
                }
            }
        })

        mActivity.findViewById<ListView>(R.id.list_recyclerview).onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->

                val selectedItem = myList[position]

                    var intent = Intent()
                    intent.putExtra("cdPessoaCampoLista", selectedItem.cdPessoaCampoLista)
                    intent.putExtra("dsPessoaCampoLista", selectedItem.dsPessoaCampoLista)
                    intent.putExtra("stSaldo", selectedItem.stSaldo)
                    intent.putExtra("vlSaldo", selectedItem.vlSaldo)
                    intent.putExtra("index", index)

                    // Echoing index tells the caller which field the chosen value belongs to.
                    mActivity.setResult(Constants.RESULT_SEARCH_CODE, intent)
                    mActivity.finish()

            }

        // A new adapter over the emptied arrayOptions clears rows from any earlier search.
        listAdapter = ArrayAdapter(mActivity, android.R.layout.simple_list_item_1, arrayOptions)
        mActivity.findViewById<ListView>(R.id.list_recyclerview).adapter = listAdapter

        doAsync {

            uiThread {
                // The loading indicator is shown only for the first page; later pages load
                // silently.
                Utils.loading(mActivity)
            }

            startSearch(true)
        }

    }

    /**
     * Pass true for the first page of a search, which resets the offset to 0.
     */
    fun startSearch (firstLoading:Boolean) {

        if (firstLoading) {
            initial = 0
        }

        val dataLogin = (mActivity.application as MvpApp).dataManager.dataLogin

        // Field type is 1 for the requester name, otherwise the classifier number plus one
        val fieldTypeNumber = if (selectedField.dsTipoCampo == "dsNomeSolicitante") 1 else selectedField.dsTipoCampo.replace ("dsClassificador", "").toInt() + 1

        // With pagination 10, the first request asks for 0 to 10; after it initial becomes 11, so
        // the next asks for 11 to 21.
        val requestMap = mapOf("cdPessoaUsuario"     to dataLogin.id,
                                    "cdPessoaCliente"    to dataLogin.pessoaCliente,
                                    "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
                                    "cdPaisIdioma"       to dataLogin.pais,
                                    "cdTipoOrigem"       to 6,
                                    "cdTipoCampo"        to fieldTypeNumber,
                                    "dsValor"            to searchString,
                                    "nrInicial"          to initial,
                                    "nrFinal"            to initial + pagination,
                                    "cdTipoCampoPai"     to parentField,
                                    "dsValorPai"         to parentValue)

        val envelope = GenericModel().listaAutorizadoClassificador(requestMap)
        // A newer search replaces myList: this request's rows then belong to no shown list
        val rows = myList

        RetrofitGenerator.getBaseInterfaceApi().requestWS(envelope).enqueue(object : retrofit2.Callback<GenericResponseEnvelope> {

            override
            fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {

                // A response for a superseded search is dropped here, before it can touch the
                // shared paging state or the adapter.
                if (rows !== myList) return
                isLoading = false

                val ws = response!!.body()

                if (ws != null) {

                    val responseList = ws.body.listClassificatorResponse.listClassificatorResult

                    // An empty page stops further scroll-triggered loads.
                    if (responseList.size == 0) isLastPage = true

                    // An empty first page shows the no-data state and adds nothing.
                    if (responseList.size == 0 && firstLoading) {
                        Utils.noData(mActivity)
                        return
                    }

                    // Advances by pagination + 1, matching the 11-wide step in the example above.
                    initial += pagination + 1

                    for (p in responseList) {
                        // Rows go into myList and the adapter in the same order, which keeps click
                        // positions aligned.
                        myList.add(p)
                        listAdapter.add(p.dsPessoaCampoLista)
                    }

                    listAdapter.notifyDataSetChanged()

                    if (firstLoading) {
                        Utils.loaded(mActivity)
                    }

                } else {
                    // A missing body on a later page leaves isLastPage false, so scrolling can
                    // request that page again.
                    if (firstLoading) {
                        Utils.noData(mActivity)
                    }
                }
            }

            override
            fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                isLoading = false
                // After a failure no more pages load until a new search resets isLastPage.
                isLastPage = true
                Log.e("GET_FAVORITES", t!!.stackTrace.contentDeepToString())
                Utils.noData(mActivity)
            }
        })
    }

}
