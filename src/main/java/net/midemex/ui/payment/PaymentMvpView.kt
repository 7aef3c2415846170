/*
 * View type that PaymentActivity implements; it adds nothing to MvpView.
 */
package net.midemex.ui.payment

import net.midemex.ui.base.MvpView

interface PaymentMvpView : MvpView
