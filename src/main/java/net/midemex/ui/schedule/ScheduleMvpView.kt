/*
 * View type for the schedule package; it adds nothing to MvpView.
 */
package net.midemex.ui.schedule

import net.midemex.ui.base.MvpView

interface ScheduleMvpView : MvpView
