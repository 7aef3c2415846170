/*
 * View type for the network package; it adds nothing to MvpView.
 */
package net.midemex.ui.network

import net.midemex.ui.base.MvpView

interface NetworkMvpView : MvpView
