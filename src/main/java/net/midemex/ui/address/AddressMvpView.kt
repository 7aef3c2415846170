/*
 * View type that AddressActivity implements; it adds nothing to MvpView.
 */
package net.midemex.ui.address

import net.midemex.ui.base.MvpView

interface AddressMvpView : MvpView
