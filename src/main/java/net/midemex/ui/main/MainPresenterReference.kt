package net.midemex.ui.main

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

/**
 * A mutable reference to MainActivity.mMainPresenter. It can only set a MainPresenter; null or
 * anything else throws.
 */
internal class MainPresenterReference(activity: MainActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? = (receiver as MainActivity).mMainPresenter

    override fun set(value: Any?) {
        (receiver as MainActivity).mMainPresenter = value as MainPresenter<MainMvpView>
    }

    override val name get() = "mMainPresenter"

    override fun getSignature() = "getMMainPresenter()Lnet/midemex/ui/main/MainPresenter;"

    override fun getOwner(): KDeclarationContainer = MainActivity::class
}
