/*
 * View callbacks for the main screen: vehicle fetch, errors and steps.
 */
package net.midemex.ui.main

import net.midemex.ui.base.MvpView

interface MainMvpView : MvpView {

    fun getVehicle()

    fun errorResponse(msg: String)

    fun setupStep(step: String)

}
