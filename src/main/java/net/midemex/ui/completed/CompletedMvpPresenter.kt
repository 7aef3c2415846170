/*
 * Presenter contract for the completed rides screen: loads rides using an activity.
 */
package net.midemex.ui.completed

import android.app.Activity
import net.midemex.ui.base.MvpPresenter

interface CompletedMvpPresenter<V : CompletedMvpView> : MvpPresenter<V> {
    fun getCompletedRides(activity: Activity)
}
