/*
 * Declares the credit card presenter contract, which receives an Activity through getCreditCard.
 */
package net.midemex.ui.creditCard

import android.app.Activity
import net.midemex.ui.base.MvpPresenter

interface CreditCardMvpPresenter<V: CreditCardMvpView>: MvpPresenter<V> {
    fun getCreditCard(activity: Activity)
}
