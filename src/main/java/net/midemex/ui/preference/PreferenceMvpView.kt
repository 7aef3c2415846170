/*
 * View type for the preference package; it adds nothing to MvpView.
 */
package net.midemex.ui.preference

import net.midemex.ui.base.MvpView

interface PreferenceMvpView : MvpView
