/*
 * Declares the paged search call that SearchAutActivity issues through its presenter.
 */
package net.midemex.ui.searchAut

import android.app.Activity
import net.midemex.ui.base.MvpPresenter

interface SearchAutMvpPresenter<V:SearchAutMvpView>: MvpPresenter<V> {

    fun getSearchAuts(activity: Activity, searchText:String, currentPage:Int, index:Int)

}
