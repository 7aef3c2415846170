/*
 * getCreditCard only stores the given activity in mActivity, replacing the CreditCardActivity
 * instance created when the presenter was built.
 */
package net.midemex.ui.creditCard

import android.app.Activity
import net.midemex.data.DataManager
import net.midemex.ui.base.BasePresenter

class CreditCardPresenter<V: CreditCardMvpView>
constructor(dataManager: DataManager): BasePresenter<V>(dataManager), CreditCardMvpPresenter<V> {

    private var mActivity: Activity = CreditCardActivity()

    override fun getCreditCard(activity: Activity) {
        this.mActivity = activity
    }
}
