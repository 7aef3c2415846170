/*
 * Contract for presenters that load favorites for a FavoritesMvpView from an Activity.
 */
package net.midemex.ui.favorites

import android.app.Activity
import net.midemex.ui.base.MvpPresenter

interface FavoritesMvpPresenter <V: FavoritesMvpView> : MvpPresenter<V>{
    fun getFavorites(activity: Activity)
}
