/*
 * Exposes MainActivity.locationReceiver as a reflective Kotlin mutable property reference. It
 * reports the property's name, getter signature and owning class.
 */
package net.midemex.ui.main

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

import net.midemex.receiver.LocationReceiver

internal class LocationReceiverReference(activity: MainActivity) : MutablePropertyReference0(activity) {
    /**
     * The receiver given to the constructor is cast back to MainActivity on every access. It
     * throws if the receiver is anything else.
     */
    override fun get(): Any? = (receiver as MainActivity).locationReceiver

    /**
     * Throws unless the value is a LocationReceiver; null throws too.
     */
    override fun set(value: Any?) {
        (receiver as MainActivity).locationReceiver = value as LocationReceiver
    }

    override val name get() = "locationReceiver"

    override fun getSignature() = "getLocationReceiver()Lnet/midemex/receiver/LocationReceiver;"

    override fun getOwner(): KDeclarationContainer = MainActivity::class
}
