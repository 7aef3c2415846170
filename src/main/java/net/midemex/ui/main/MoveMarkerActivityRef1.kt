/*
 * Presents the mActivity property of one MainPresenter instance as a bound, mutable Kotlin
 * property reference. Name, owner class and JVM getter signature are fixed values, while reads and
 * writes go straight to that presenter's field at call time.
 */
package net.midemex.ui.main

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class MoveMarkerActivityRef1(presenter: MainPresenter<*>) : MutablePropertyReference0(presenter) {
    override val name: String
        get() = "mActivity"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(MainPresenter::class.java)
    }

    override fun getSignature(): String {
        return "getMActivity()Lnet/midemex/ui/main/MainActivity;"
    }

    override fun get(): Any? {
        return (this.receiver as MainPresenter<*>).mActivity
    }

    /**
     * The cast to a non-null MainActivity throws on null or on any other type before the
     * presenter's field is assigned.
     */
    override fun set(value: Any?) {
        (this.receiver as MainPresenter<*>).mActivity = value as MainActivity
    }
}
