/*
 * Shows ride attests that are waiting for finalization in a paged RecyclerView. onCreate creates
 * the service and attaches a scroll listener, then shows a loading state and calls loadFields in
 * the background. loadFields fetches the classifier fields, builds the adapter and requests the
 * first page. getRides asks for the index range from initial to initial plus pagination, appends
 * the answer and moves initial forward. The isLoading and isLastPage flags are shared with the
 * scroll listener and gate further page requests. Tapping a row opens the ride details.
 */
package net.midemex.ui.waitingFinalization

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.AttestListAdapter
import net.midemex.adapter.RidesType
import net.midemex.components.PaginationScrollListener
import net.midemex.data.DataManager
import net.midemex.model.AttestModel
import net.midemex.model.FieldsClassificatorModel
import net.midemex.model.GenericModel
import net.midemex.model.RidesModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.UserService
import net.midemex.ui.rideDetails.RideDetailsActivity
import net.midemex.util.Constants
import net.midemex.util.Utils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WaitingFinalizationActivity : AppCompatActivity(){

    private lateinit var dataManager: DataManager
    private lateinit var userService: UserService
    private var myList : MutableList<AttestModel> = mutableListOf()
    private lateinit var listAdapter: AttestListAdapter
    /**
     * The same instance is given to the scroll listener and to the RecyclerView, so the listener
     * reads the list's actual layout.
     */
    val linearLayout = LinearLayoutManager(this)
    var fields = ArrayList<FieldsClassificatorModel>()
    /**
     * Page size and start index: the first request covers 0 to 10, and after a non-empty answer
     * initial becomes 0 + 10 + 1 = 11, so the next request covers 11 to 21.
     */
    var pagination = 10
    var initial = 0
    var isLastPage : Boolean = false
    var isLoading : Boolean =false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycleview)
        dataManager = (application as MvpApp).dataManager
        val configService = (application as MvpApp).configService
        userService = UserService(dataManager, configService)

        // View.setPadding takes pixels, so 28 is not scaled by screen density.
        var padding = 28
        findViewById<RecyclerView>(R.id.list_recyclerview).setPadding(padding, padding, padding,padding)

        findViewById<RecyclerView>(R.id.list_recyclerview).addOnScrollListener(object : PaginationScrollListener(linearLayout) {
            override fun loadMoreItems() {
                // The flag is set before the request so the listener cannot start a second one;
                // both callbacks clear it.
                isLoading = true
                getRides(false)
            }

            override fun isLastPage(): Boolean {
                return isLastPage
            }

            override fun isLoading(): Boolean {
                return isLoading
            }
        })

        dataManager = (application as MvpApp).dataManager
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)


        // The loading indicator is posted to the UI thread, while loadFields itself is started
        // from the background thread.
        doAsync {
            uiThread {
                Utils.loading(this@WaitingFinalizationActivity)
            }
            loadFields()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }else -> super.onOptionsItemSelected(item)
        }
    }

    internal fun loadFields() {
        // With an empty dataList nothing further happens: no adapter is set and no rides are
        // requested.
        userService.listClassificatorFields { returned ->
            if (returned.dataList.size > 0) {
                for (item in returned.dataList) {
                    // Each item must be a FieldsClassificatorModel, or the cast throws
                    // ClassCastException.
                    fields.add(item as FieldsClassificatorModel)
                }
                listAdapter = AttestListAdapter(
                    myList,
                    fields,
                    RidesType.FINALIZATION,
                    onClickListener = { clickRide(it) },
                    onClickListenerApprove = { },
                    onClickListenerRepprove = { }
                )
                findViewById<RecyclerView>(R.id.list_recyclerview).apply {
                    layoutManager = linearLayout
                    adapter = listAdapter
                }
                // The first page passes true so that its outcome ends the loading state through
                // noData or loaded.
                getRides(true)
            }
        }
    }

    internal fun getRides(firstLoading : Boolean){
        // This local variable shadows the field but reads the same application object.
        val dataManager = (application as MvpApp).dataManager
        val configService = (application as MvpApp).configService
        val data = dataManager.dataLogin
       val param : Map<String, Any?> = mapOf( "cdPessoaUsuario" to data.id,
           "cdPessoaCliente" to data.pessoaCliente,
           "cdPessoaAutorizado" to data.pessoaAutorizado,
           "cdTipoOrigem" to 6,
           "cdApp" to configService.cdApp,
           "cdPerfil" to data.perfil,
           "cdStatus" to "",
           "dsColOrder" to "",
           "nrColOrder" to "",
           "nrInicial" to initial,
           "nrFinal" to (initial + pagination))
        val requestGenericEnvelope = GenericModel().getListaNFinalizadas(param)
        val call: Call<GenericResponseEnvelope> =
            RetrofitGenerator.getBaseInterfaceApi().requestWsNFinalizado(requestGenericEnvelope)

        // Retrofit on Android delivers these callbacks on the main thread, so they can touch the
        // adapter and views.
        call.enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                isLoading = false
                Log.e("GET_FAVORITES", t!!.stackTrace.contentDeepToString())
                // rows already shown stay, as with an answer
                if (firstLoading) Utils.noData(this@WaitingFinalizationActivity)
            }

            override fun onResponse(
                call: Call<GenericResponseEnvelope>?,
                response: Response<GenericResponseEnvelope>?
            ) {
                // isLoading is cleared before anything else so that every outcome lets the
                // listener request again.
                isLoading = false
                val genericResponse = response!!.body()

                if (genericResponse != null) {
                    val tempList = genericResponse.body.getAttestResponse.getAttestResult
                    // An empty answer on a later page takes the else branch: initial still
                    // advances by 11 and an empty list is appended.
                    if(tempList.size==0 && firstLoading) {
                        Utils.noData(this@WaitingFinalizationActivity)
                    }else{
                        initial += pagination +1
                        listAdapter.addData(tempList)
                        if(firstLoading) Utils.loaded(this@WaitingFinalizationActivity)
                    }
                }else if(firstLoading){
                    Utils.noData(this@WaitingFinalizationActivity)
                }
            }
        })
    }

    internal fun clickRide(attest: AttestModel){
        // Only cdCorrida is copied into a fresh RidesModel, which travels as JSON in the "ride"
        // extra.
        val ride = RidesModel()
        ride.cdCorrida = attest.cdCorrida
        val intent = Intent(this, RideDetailsActivity::class.java)
        intent.putExtra("ride", Gson().toJson(ride))
        startActivityForResult(intent, Constants.REQUEST_SCHEDULED_CODE)
    }

}
