package net.midemex.ui.main

import com.google.android.gms.maps.model.Marker
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Bound reference to the presenter's initAddressMarker property
internal class SetupStepOneInitRef(presenter: MainPresenter<*>) : MutablePropertyReference0(presenter) {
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
     * The cast is to a non-null Marker, so null or a value of any other type throws before the
     * presenter is touched.
     */
    override fun set(value: Any?) {
        (this.receiver as MainPresenter<*>).initAddressMarker = value as Marker
    }
}
