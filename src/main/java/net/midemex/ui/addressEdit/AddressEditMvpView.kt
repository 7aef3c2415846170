/*
 * View type for the addressEdit package; it adds nothing to MvpView.
 */
package net.midemex.ui.addressEdit

import net.midemex.ui.base.MvpView

interface AddressEditMvpView : MvpView
