/*
 * Lists the navigation actions a splash view must offer: main screen, location prompt and login.
 */
package net.midemex.ui.splash

import net.midemex.ui.base.MvpView

interface SplashMvpView : MvpView {
    fun openMainActivity() : Unit

    fun openAskLocation() : Unit

    fun openLoginActivity() : Unit

}
