/*
 * Declares the presenter contract that loads preferences for a given Activity.
 */
package net.midemex.ui.preference

import android.app.Activity
import net.midemex.ui.base.MvpPresenter

interface PreferenceMvpPresenter <V : PreferenceMvpView> : MvpPresenter<V> {
    fun getPreferences(activity: Activity)
}
