/*
 * Exposes a given MainPresenter's mActivity as a bound, writable property reference. It reports
 * constant metadata and forwards each get and set to that single presenter.
 */
package net.midemex.ui.main

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class MoveMarkerActivityRef2(presenter: MainPresenter<*>) : MutablePropertyReference0(presenter) {
    override val name: String
        get() = "mActivity"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(MainPresenter::class.java)
    }

    override fun getSignature(): String {
        return "getMActivity()Lnet/midemex/ui/main/MainActivity;"
    }

    /**
     * Reads the field on each call rather than capturing it at construction, so it returns
     * whatever activity was assigned last.
     */
    override fun get(): Any? {
        return (this.receiver as MainPresenter<*>).mActivity
    }

    override fun set(value: Any?) {
        (this.receiver as MainPresenter<*>).mActivity = value as MainActivity
    }
}
