/*
 * View type for the rideDetails package; it adds nothing to MvpView.
 */
package net.midemex.ui.rideDetails

import net.midemex.ui.base.MvpView

interface RideDetailsMvpView : MvpView
