/*
 * View type for the networkContact package; it adds nothing to MvpView.
 */
package net.midemex.ui.networkContact

import net.midemex.ui.base.MvpView

interface NetworkContactMvpView : MvpView
