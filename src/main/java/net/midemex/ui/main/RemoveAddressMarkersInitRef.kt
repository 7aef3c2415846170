package net.midemex.ui.main

import com.google.android.gms.maps.model.Marker
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class RemoveAddressMarkersInitRef(presenter: MainPresenter<*>) : MutablePropertyReference0(presenter) {
    override val name: String
        get() = "initAddressMarker"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(MainPresenter::class.java)
    }

    override fun getSignature(): String {
        return "getInitAddressMarker()Lcom/google/android/gms/maps/model/Marker;"
    }

    override fun get(): Any? {
        return (this.receiver as MainPresenter<*>).initAddressMarker
    }

    /**
     * Passing null or a value that is not a Marker throws before anything is assigned, so
     * initAddressMarker cannot be cleared through this reference.
     */
    override fun set(value: Any?) {
        (this.receiver as MainPresenter<*>).initAddressMarker = value as Marker
    }
}
