/*
 * Exposes MainPresenter.initAddressMarker as a readable and writable property reference bound to
 * one presenter instance.
 */
package net.midemex.ui.main

import com.google.android.gms.maps.model.Marker
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection

internal class InitAddressMarkerReference constructor(presenter: MainPresenter<*>) : MutablePropertyReference0(presenter) {
    override fun getOwner() = Reflection.getOrCreateKotlinClass(MainPresenter::class.java)

    override val name get() = "initAddressMarker"

    override fun getSignature() = "getInitAddressMarker()Lcom/google/android/gms/maps/model/Marker;"

    /**
     * The value is cast to a non-null Marker, so setting null throws.
     */
    override fun set(value: Any?) {
        (receiver as MainPresenter<*>).initAddressMarker = value as Marker
    }

    override fun get() = (receiver as MainPresenter<*>).initAddressMarker
}
