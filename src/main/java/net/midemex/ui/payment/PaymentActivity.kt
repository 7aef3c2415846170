/*
 * Lists the payment options through its presenter. When a card comes back from the card screen, it
 * stores the presenter's selectedPayment in attendanceService and closes with RESULT_PAYMENT_CODE.
 */
package net.midemex.ui.payment

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.util.Constants

class PaymentActivity : AppCompatActivity(), PaymentMvpView {

    private lateinit var mPaymentPresenter: PaymentPresenter<PaymentMvpView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycleview)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        mPaymentPresenter = PaymentPresenter((application as MvpApp).dataManager)
        mPaymentPresenter.onAttach(this)
        // Loading starts as soon as the view is attached, with this screen passed as the activity.
        mPaymentPresenter.getPayments(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A card saved from CreditCardActivity completes the card payment the presenter kept.
        if (requestCode == Constants.REQUEST_PAYMENT_CODE && resultCode == Constants.RESULT_PAYMENT_CODE) {
            mPaymentPresenter.attendanceService.selectedPayment = mPaymentPresenter.selectedPayment
            // The Intent is empty, so the choice travels through attendanceService and not through
            // the result.
            setResult(Constants.RESULT_PAYMENT_CODE, Intent())
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            // Closing by the home button sets no result and leaves attendanceService unchanged.
            finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }
}
