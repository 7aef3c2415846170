/*
 * Contract for presenters that load data for a cdPessoa into an Activity.
 */
package net.midemex.ui.networkContact

import android.app.Activity
import net.midemex.ui.base.MvpPresenter

interface NetworkContactMvpPresenter<V: NetworkContactMvpView> : MvpPresenter<V> {
    fun getNetworkInfo(cdPessoa :Int, activity: Activity)
}
