/*
 * Loads the logged-in account's authorizations page by page into a RecyclerView and passes a
 * tapped one to UserService. getAuthorizations binds the list, the adapter and a paging scroll
 * listener, then requests the first page. Every page reply comes back through setAuthorizations.
 * That method moves the offset and sets the loading and last-page flags that the listener reads. A
 * click changes the authorization and tells the attached view to close.
 */
package net.midemex.ui.authorization

import android.app.Activity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.midemex.adapter.AuthorizationListAdapter
import net.midemex.components.PaginationScrollListener
import net.midemex.coometas.R
import net.midemex.data.DataManager
import net.midemex.model.AutorizationsModel
import net.midemex.model.ReturnModel
import net.midemex.service.ConfigService
import net.midemex.service.UserService
import net.midemex.ui.base.BasePresenter
import net.midemex.util.Utils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class AuthorizationPresenter<V : AuthorizationMvpView>(
    dataManager: DataManager,
    configService: ConfigService
) : BasePresenter<V>(dataManager), AuthorizationMvpPresenter<V>  {

    private val userService: UserService =
        UserService(dataManager, configService)

    /**
     * Backing list given to the adapter; pages are appended through addData.
     */
    private val myList = ArrayList<AutorizationsModel>()
    private var mActivity: Activity = AuthorizationActivity()

    lateinit var listAdapter: AuthorizationListAdapter

    private lateinit var mRecyclerView: RecyclerView

    /**
     * Offset of the next request. It grows by pagination after each non-empty page: 0, then 10,
     * then 20.
     */
    var initial: Int = 0
    var pagination: Int = 10
    val linearLayout: LinearLayoutManager = LinearLayoutManager(mActivity)
    /**
     * Stays true until a page with data arrives; while true, every reply shows the no-data state.
     */
    var firstLoading: Boolean = true


    /**
     * The scroll listener reads these flags to skip fetches while a request is running or after
     * the last page.
     */
    var isLoading: Boolean = false
    var isLastPage: Boolean = false

    override fun getAuthorizations(activity: Activity) {

        mActivity = activity

        mRecyclerView = activity.findViewById(R.id.list_recyclerview)

        // The same manager is given to the listener and the RecyclerView, so the listener sees the
        // real scroll positions.
        val linearLayoutManager =  LinearLayoutManager(mActivity)

        // Read once and shared by the first request and all later page requests.
        val account = dataManager.getDataLogin()

        mRecyclerView.addOnScrollListener(object : PaginationScrollListener(linearLayoutManager) {
            override fun isLastPage(): Boolean {
                return isLastPage
            }

            override fun isLoading(): Boolean {
                return isLoading
            }

            override fun loadMoreItems() {
                // Set before requesting so further scrolling starts no duplicate load;
                // setAuthorizations clears it.
                isLoading = true
                userService.getAuthorizations(initial, account, false, ::setAuthorizations);
            }

        })

        listAdapter = AuthorizationListAdapter(myList) { clickAuth(it) }

        mRecyclerView.layoutManager = linearLayoutManager

        mRecyclerView.adapter = listAdapter

        doAsync {

            // The loading indicator is shown on the UI thread before the first request is made in
            // the background.
            uiThread {
                Utils.loading(mActivity)
            }

            userService.getAuthorizations(initial, account, false, ::setAuthorizations);

        }

    }

    fun setAuthorizations(returned: ReturnModel) {

        isLoading = false

        if (returned.success) {
            // An empty page marks the end and leaves initial unchanged.
            if (returned.dataList.size > 0) {
                initial += pagination
                val listAuthorizations = ArrayList<AutorizationsModel>()
                for(auth in returned.dataList) {
                    listAuthorizations.add(auth as AutorizationsModel)
                }
                listAdapter.addData(listAuthorizations)
                Utils.loaded(mActivity)
                firstLoading = false
            } else {
                isLastPage = true
            }
        } else {
            // A failed reply also ends paging, so no further loads are tried.
            isLoading = false
            isLastPage = true
        }

        // Example: if the first reply is empty, firstLoading stays true and noData is shown.
        if (firstLoading)
            Utils.noData(mActivity)
    }

    /**
     * Applies the chosen authorization, then closes the screen through the attached view.
     */
    private fun clickAuth(authorization: AutorizationsModel) {
        userService.changeAuthorization(authorization)
        mvpView!!.closeAuth("")
    }

}
