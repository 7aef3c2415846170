/*
 * Loads the category list from the web service and shows it in the main screen's list. It is meant
 * to be run as an Anko async block: the call is built on the background thread, view changes go
 * through uiThread, and Retrofit delivers the result to the callback. A response with a body
 * replaces the list held in categoryList. A non-empty list fills the presenter's category adapter
 * and selects its first item. The outcome is recorded in the app's attendanceService.hasCategories
 * flag.
 */
package net.midemex.ui.main

import android.util.Log
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.model.Category
import net.midemex.network.RetrofitGenerator
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.response.generic.GenericResponseEnvelope
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * categoryList is a shared holder, so the list written to its element is visible to whoever passed
 * the holder in.
 */
internal class CategoriesTask constructor(private val presenter: MainPresenter<*>,
                                          private val model: RequestGenericEnvelope,
                                          private val activity: MainActivity,
                                          private val categoryList: Ref.ObjectRef<ArrayList<Category>>,
                                          private val dataManager: DataManager) : Function1<AnkoAsyncContext<out MainPresenter<*>>, Unit> {
    override fun invoke(it: AnkoAsyncContext<out MainPresenter<*>>) {

        val call = RetrofitGenerator.getBaseInterfaceApi().requestWS(model)

        // Both views are looked up once, before the request is queued, so the callbacks below
        // reuse these references.
        val bar = activity.findViewById<ProgressBar>(com.facebook.login.R.id.progress_bar)
        val view = activity.findViewById<RecyclerView>(R.id.listCategory)

        // The list stays hidden and the progress bar shows until a response with a body arrives.
        it.uiThread {
            view.visibility = View.INVISIBLE
            bar.visibility = View.VISIBLE
        }

        call.enqueue(object : Callback<GenericResponseEnvelope> {
            override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                bar.visibility = View.GONE
                Log.e("GET_CATEGORIES", t!!.stackTrace.contentDeepToString())
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {

                // Retrofit gives a null body for an unsuccessful HTTP status, so in that case
                // nothing changes here and the progress bar stays visible.
                if (response!!.body() != null) {

                    it.uiThread { bar.visibility = View.GONE }

                    val attendanceService =
                            ((activity.application as MvpApp).attendanceService)

                    // The holder's list is replaced, not appended to, so each load starts fresh.
                    categoryList.element = response.body()!!
                            .body.categoryResponse.getAtendimentoCategoriaResult

                    // Example: an empty result sets hasCategories to false and hides the list. One
                    // or more categories take the branch below.
                    if (categoryList.element.size > 0) {
                        it.uiThread { view.visibility = View.VISIBLE }

                        // setup category adapter
                        if (!presenter.recyclerIsSet) {
                            // The adapter is built only once, while recyclerIsSet is false. Later
                            // loads reuse it and scroll back to the top, so the reset selection at
                            // position 0 is on screen.
                            presenter.setupCategoryAdapter(activity, dataManager)
                        } else {
                            view.smoothScrollToPosition(0)
                        }

                        presenter.categoryAdapter.updateData(categoryList.element)
                        presenter.categoryAdapter.setSelectedItem(0)

                        attendanceService.hasCategories = true
                        // This runs after updateData and setSelectedItem(0), so it acts on the
                        // first category of the new list.
                        presenter.setCategorySelected(activity)
                    } else {
                        attendanceService.hasCategories = false
                        it.uiThread { view.visibility = View.GONE }
                    }
                }
            }
        })
    }

}
