/*
 * Receives the result of the scheduled-rides request and turns it into the screen's list. Reads
 * and writes state held on the presenter, so mActivity must already hold the real activity when
 * the call is enqueued. A response with rows builds a RidesListAdapter, stores it on the presenter
 * and binds it to the activity's RecyclerView. A network failure, a null body or an empty list
 * each end in Utils.noData instead.
 */
package net.midemex.ui.scheduled

import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.midemex.adapter.RidesListAdapter
import net.midemex.adapter.RidesType
import net.midemex.coometas.R
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.util.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RidesCallback<V : ScheduledMvpView>(private val presenter: ScheduledPresenter<V>) :
    Callback<GenericResponseEnvelope> {

    override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
        Log.e("GET_FAVORITES", t!!.stackTrace.contentDeepToString())
        Utils.noData(presenter.mActivity)
    }

    override fun onResponse(
        call: Call<GenericResponseEnvelope>?,
        response: Response<GenericResponseEnvelope>?
    ) {
        // Retrofit returns a null body for non-2xx responses, so those reach the else branch
        // below.
        val responseBody = response!!.body()

        if (responseBody != null) {
            val list =
                responseBody.body.scheduledRidesResponse.scheduledRidesResult

            // Returning here skips adapter creation, so presenter.listAdapter is left unassigned
            // if no earlier response set it.
            if (list.size == 0) {
                Utils.noData(presenter.mActivity)
                return
            }

            val listView = presenter.mActivity.findViewById<RecyclerView>(R.id.list_recyclerview)

            presenter.listAdapter = RidesListAdapter(
                list,
                presenter.mActivity,
                RidesType.SCHEDULED,
                {presenter.clickRide(it)},
                {},
                {}
            )

            listView.layoutManager = LinearLayoutManager(presenter.mActivity)
            listView.adapter = presenter.listAdapter

            Utils.loaded(presenter.mActivity)
        } else {
            Utils.noData(presenter.mActivity)
        }
    }
}
