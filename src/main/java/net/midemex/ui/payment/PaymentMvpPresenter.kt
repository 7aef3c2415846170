/*
 * Contract for a presenter that loads payment methods into PaymentActivity.
 */
package net.midemex.ui.payment

import net.midemex.ui.base.MvpPresenter

interface PaymentMvpPresenter<V : PaymentMvpView>  : MvpPresenter<V> {

    fun getPayments(activity: PaymentActivity)

}
