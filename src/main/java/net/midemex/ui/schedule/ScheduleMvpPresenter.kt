/*
 * Presenter type tied to ScheduleMvpView; it adds nothing to MvpPresenter.
 */
package net.midemex.ui.schedule

import net.midemex.ui.base.MvpPresenter

interface ScheduleMvpPresenter<V : ScheduleMvpView> : MvpPresenter<V>
