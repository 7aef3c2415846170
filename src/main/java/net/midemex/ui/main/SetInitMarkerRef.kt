/*
 * Binds one MainPresenter and exposes its initAddressMarker as a writable Kotlin property
 * reference. It returns constant name, owner and signature metadata and delegates reads and writes
 * to that presenter's field.
 */
package net.midemex.ui.main

import com.google.android.gms.maps.model.Marker
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class SetInitMarkerRef(presenter: MainPresenter<*>) : MutablePropertyReference0(presenter) {
    override val name: String
        get() = "initAddressMarker"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(MainPresenter::class.java)
    }

    override fun getSignature(): String {
        return "getInitAddressMarker()Lcom/google/android/gms/maps/model/Marker;"
    }

    /**
     * Reads the presenter's current field on each call, so it returns the latest marker assigned.
     */
    override fun get(): Any? {
        return (this.receiver as MainPresenter<*>).initAddressMarker
    }

    override fun set(value: Any?) {
        (this.receiver as MainPresenter<*>).initAddressMarker = value as Marker
    }
}
