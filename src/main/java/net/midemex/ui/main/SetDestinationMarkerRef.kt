package net.midemex.ui.main

import com.google.android.gms.maps.model.Marker
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class SetDestinationMarkerRef(presenter: MainPresenter<*>) : MutablePropertyReference0(presenter) {
    override val name: String
        get() = "destinationAddressMarker"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(MainPresenter::class.java)
    }

    override fun getSignature(): String {
        return "getDestinationAddressMarker()Lcom/google/android/gms/maps/model/Marker;"
    }

    /**
     * Reads the field on the bound presenter at call time, so later reassignments are seen; it
     * throws while no marker has been set.
     */
    override fun get(): Any? {
        return (this.receiver as MainPresenter<*>).destinationAddressMarker
    }

    override fun set(value: Any?) {
        (this.receiver as MainPresenter<*>).destinationAddressMarker = value as Marker
    }
}
