/*
 * Contract for loading scheduled rides, given the activity that asks for them.
 */
package net.midemex.ui.scheduled

import android.app.Activity
import net.midemex.ui.base.MvpPresenter

interface ScheduledMvpPresenter<V : ScheduledMvpView> : MvpPresenter<V> {
    fun getScheduledRides(activity: Activity)
}
