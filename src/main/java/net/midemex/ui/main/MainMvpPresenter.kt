/*
 * Presenter contract for the main screen. It fetches vehicles using a request envelope and draws
 * them on a GoogleMap, and it moves a car marker using a bitmap icon.
 */
package net.midemex.ui.main

import android.graphics.Bitmap

import com.google.android.gms.maps.GoogleMap

import net.midemex.model.CarMarkerModel
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.ui.base.MvpPresenter

interface MainMvpPresenter<V : MainMvpView> : MvpPresenter<V> {

    fun getVehicles(activity: MainActivity, model: RequestGenericEnvelope, gMaps: GoogleMap, car_marker: Bitmap)

    fun moveMarker(gMaps: GoogleMap, marker: CarMarkerModel, car_marker: Bitmap)

}
