/*
 * Builds the payment method list for PaymentActivity. getPayments binds the activity and the
 * attendance service, then asks the service to fetch payments with setPayments as the callback.
 * setPayments groups the returned methods, sorts each group into an app section or a taxi section,
 * puts a header row before each non-empty section and hands the rows to PaymentAdapter. A tap
 * reaches selectPayment, which either opens card entry or returns the choice to the calling
 * screen.
 */
package net.midemex.ui.payment

import android.app.Activity
import android.content.Intent
import android.util.ArrayMap
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayList
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.PaymentAdapter
import net.midemex.data.DataManager
import net.midemex.model.PaymentMethod
import net.midemex.model.PaymentModel
import net.midemex.model.ReturnModel
import net.midemex.service.AttendanceService
import net.midemex.ui.base.BasePresenter
import net.midemex.ui.creditCard.CreditCardActivity
import net.midemex.util.Constants

class PaymentPresenter<V : PaymentMvpView> constructor(dataManager: DataManager) : BasePresenter<V>(dataManager), PaymentMvpPresenter<V> {

    /**
     * Taken from the application in getPayments, and selectPayment writes the final choice onto
     * it, so getPayments must run before any selection.
     */
    lateinit var attendanceService: AttendanceService

    /**
     * Replaced by the real activity in getPayments; setPayments and selectPayment read resources
     * and views through it.
     */
    private var mActivity: Activity = PaymentActivity()

    /**
     * Holds group rows whose first entry's type matches the pay_on_app string; myListTaxi holds
     * every other group.
     */
    private val myListAPP: ArrayList<PaymentModel> = ArrayList()

    private val myListTaxi: ArrayList<PaymentModel> = ArrayList()
    /**
     * Set only on the card branch of selectPayment, keeping the chosen method while the card
     * screen is open.
     */
    var selectedPayment: PaymentMethod = PaymentMethod()

    override fun getPayments(activity: PaymentActivity) {
        mActivity = activity
        attendanceService = (activity.application as MvpApp).attendanceService
        // The service calls setPayments with its ReturnModel result through this function
        // reference.
        attendanceService.getPayments(activity, ::setPayments)
    }


    private fun setPayments(returned: ReturnModel) {
        // Failed or empty responses build nothing. Below, groupItems[0] relies on every group
        // having at least one item, which the grouping guarantees.
        if (!returned.success || returned.dataList.size <= 0) {
            return
        }

        // Group payment methods by their group name (or own name when ungrouped)
        val arrayMap: MutableMap<String, List<PaymentMethod>> = ArrayMap()
        returned.dataList.forEach { item ->
            val payment: PaymentMethod = item as PaymentMethod
            // Grouped methods use their group name as the key, while ungrouped ones key on their
            // own name and so form one-item groups.
            val title = payment.dsFormaPagamentoGrupo ?: payment.dsFormaPagamento

            // Code 9 entries never count as children, even inside a group: a group "X" with codes
            // 3 and 9 yields isChild true for the first and false for the second.
            payment.isChild = payment.dsFormaPagamentoGrupo != null && payment.cdFormaPagamento != 9

            if(arrayMap[title] == null){
                arrayMap[title] = ArrayList()
            }

            (arrayMap[title] as ArrayList<PaymentMethod>).add(payment)
        }

        val listPaymentTemp: MutableList<PaymentModel> = ArrayList()

        arrayMap.forEach { (key, value) ->

            val groupItems: MutableList<PaymentModel> = ArrayList()
            value.forEachIndexed { i, payment ->
                groupItems.add(PaymentModel("", listPaymentTemp))
                groupItems[i].method = payment
                groupItems[i].hasChild = payment.isChild
                groupItems[i].type = payment.dsTipoFormaPagamento
            }

            // The whole group is placed by its first entry's type alone.
            if(groupItems[0].type == mActivity.resources.getString(R.string.pay_on_app))
                myListAPP.add(PaymentModel(key, groupItems))
            else
                myListTaxi.add(PaymentModel(key, groupItems))
        }

        val payments: MutableList<PaymentModel> = ArrayList()

        // Each header row comes right before its section, and the app section always comes first.
        if(myListAPP.size > 0){
            payments.add(PaymentModel(mActivity.resources.getString(R.string.pay_on_app), listPaymentTemp).apply {
                isHeader = true
            })

            payments.addAll(myListAPP)
        }

        if(myListTaxi.size > 0){
            payments.add(PaymentModel(mActivity.resources.getString(R.string.pay_on_taxi), listPaymentTemp).apply {
                isHeader = true
            })

            payments.addAll(myListTaxi)
        }

        // The adapter calls selectPayment with the method the user tapped.
        val adapter = PaymentAdapter(mActivity, payments, ::selectPayment)

        mActivity.findViewById<RecyclerView>(R.id.list_recyclerview).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
            addItemDecoration(DividerItemDecoration(context, LinearLayoutManager.VERTICAL))
        }

    }

    private fun selectPayment(payment: PaymentMethod){
        // Code 9 without stCartaoCreditoAPP "1" needs card entry, so the choice is parked and the
        // answer comes back under REQUEST_PAYMENT_CODE. Any other method goes to the service, and
        // the screen closes with RESULT_PAYMENT_CODE.
        if(payment.cdFormaPagamento == 9 && payment.stCartaoCreditoAPP != "1"){
            val creditCardIntent = Intent(mActivity, CreditCardActivity::class.java)
            creditCardIntent.putExtra("type", "payment")
            selectedPayment = payment
            mActivity.startActivityForResult(creditCardIntent, Constants.REQUEST_PAYMENT_CODE)
        }else{
            attendanceService.selectedPayment = payment
            val returnIntent = Intent()
            mActivity.setResult(Constants.RESULT_PAYMENT_CODE, returnIntent)
            mActivity.finish()
        }
    }


}
