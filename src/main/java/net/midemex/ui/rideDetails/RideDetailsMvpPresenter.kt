/*
 * Presenter type tied to RideDetailsMvpView; it adds nothing to MvpPresenter.
 */
package net.midemex.ui.rideDetails

import net.midemex.ui.base.MvpPresenter

interface RideDetailsMvpPresenter<V : RideDetailsMvpView> : MvpPresenter<V>
