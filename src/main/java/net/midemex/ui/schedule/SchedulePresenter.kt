/*
 * Presenter for the schedule screen; it declares no members beyond what BasePresenter provides.
 */
package net.midemex.ui.schedule

import net.midemex.data.DataManager
import net.midemex.ui.base.BasePresenter

class SchedulePresenter<V : ScheduleMvpView> constructor
(dataManager: DataManager) : BasePresenter<V>(dataManager), ScheduleMvpPresenter<V> {

}
