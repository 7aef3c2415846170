/*
 * Acts as a bound, mutable property reference to destinationAddressMarker on one MainPresenter.
 * Name, owner and getter signature are constants, and each access reads or writes that presenter's
 * field directly.
 */
package net.midemex.ui.main

import com.google.android.gms.maps.model.Marker
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class RemoveAddressMarkersDestinationRef(presenter: MainPresenter<*>) : MutablePropertyReference0(presenter) {
    override val name: String
        get() = "destinationAddressMarker"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(MainPresenter::class.java)
    }

    override fun getSignature(): String {
        return "getDestinationAddressMarker()Lcom/google/android/gms/maps/model/Marker;"
    }

    override fun get(): Any? {
        return (this.receiver as MainPresenter<*>).destinationAddressMarker
    }

    /**
     * Casting to a non-null Marker makes null or a value of another type throw, leaving
     * destinationAddressMarker unchanged.
     */
    override fun set(value: Any?) {
        (this.receiver as MainPresenter<*>).destinationAddressMarker = value as Marker
    }
}
