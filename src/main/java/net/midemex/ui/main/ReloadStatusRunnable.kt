package net.midemex.ui.main

import org.jetbrains.anko.doAsync

// Reloads the ride status in the background
internal class ReloadStatusRunnable(val presenter: MainPresenter<*>, private val idRide: String) : Runnable {

        override fun run() {
            presenter.doAsync {
                // mActivity is read on the background thread when this runs, not at construction.
                presenter.getStatusRide(presenter.mActivity, idRide)
            }
        }
    }
