/*
 * Loads the user's preferences through the app's AttendanceService and shows them as a checkable
 * RecyclerView list in the supplied activity. getPreferences stores the activity, shows a loading
 * indicator if the service has not yet loaded preferences, and starts the service request with
 * setPreferences as its callback. setPreferences marks each item selected from the service state
 * and builds the adapter. Every checkbox toggle is then routed to clickPreference, which adds or
 * removes that preference in the service.
 */
package net.midemex.ui.preference

import android.app.Activity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.midemex.MvpApp
import net.midemex.adapter.PreferenceAdapter
import net.midemex.coometas.R
import net.midemex.data.DataManager
import net.midemex.model.PreferenceModel
import net.midemex.model.ReturnModel
import net.midemex.service.AttendanceService
import net.midemex.ui.authorization.AuthorizationActivity
import net.midemex.ui.base.BasePresenter
import net.midemex.util.Utils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class PreferencePresenter<V : PreferenceMvpView>(dataManager: DataManager) :
    BasePresenter<V>(dataManager), PreferenceMvpPresenter<V> {

    /**
     * getPreferences replaces this with the caller's activity before any view lookup or loading
     * call uses it.
     */
    private var mActivity: Activity= AuthorizationActivity()
    private val myList= ArrayList<PreferenceModel>()
    lateinit var listAdapter: PreferenceAdapter
    lateinit var attendanceService: AttendanceService

    override fun getPreferences(activity: Activity) {
        val application= activity.application as MvpApp
        attendanceService = application.getAttendanceService()
        mActivity = activity

        doAsync {
            uiThread {
                // The loading indicator is shown only while the service reports that preferences
                // are not yet loaded.
                if (!attendanceService.loadedPreferences) { Utils.loading(mActivity) }
            }

            attendanceService.getPreferences(mActivity,::setPreferences)
        }
    }

    internal fun setPreferences(returned: ReturnModel) {
        // An unsuccessful result and an empty list both take the noData branch.
        if (returned.success && returned.dataList.size > 0) {
            for (preference in returned.dataList) {
                // The cast throws ClassCastException if the service returns items that are not
                // PreferenceModel.
                val model = preference as PreferenceModel
                model.isSelected = attendanceService.preferenceIsSelected(model)
                myList.add(model)
            }
            val listview = mActivity.findViewById<RecyclerView>(R.id.list_recyclerview)

            // The lambda receives the item and its new checked state; for example, checking a box
            // calls clickPreference(item, true).
            listAdapter = PreferenceAdapter(myList, { preference: PreferenceModel, isChecked: Boolean -> clickPreference(preference, isChecked) })
            listview.layoutManager = LinearLayoutManager(mActivity)
            listview.adapter = listAdapter
            // Vertical, matching LinearLayoutManager's default orientation.
            listview.addItemDecoration(DividerItemDecoration(listview.context, DividerItemDecoration.VERTICAL))

            // Clears the loading state only on the success path; the else branch calls noData
            // instead.
            Utils.loaded(mActivity)
        } else {
            Utils.noData(mActivity)
        }
    }

    private fun clickPreference(preference: PreferenceModel, isSelected:Boolean) {
        if (isSelected) {
            attendanceService.addPreference(preference)
        } else {
            attendanceService.removePreference(preference)
        }
    }
}
