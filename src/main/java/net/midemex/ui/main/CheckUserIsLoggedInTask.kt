/*
 * Runs as an Anko async block on MainActivity's services. It checks login data, asks a new
 * CreditCardService for an app token, and registers the push id of the stored login. It then loads
 * authorizations unless the login type is "anonimo". Finally it turns on the credit card menu when
 * any returned payment method has code 9.
 */
package net.midemex.ui.main

import android.util.Log

import net.midemex.model.PaymentMethod
import net.midemex.service.CreditCardService

import org.jetbrains.anko.AnkoAsyncContext

internal class CheckUserIsLoggedInTask(private val activity: MainActivity, private val self: MainActivity) : (AnkoAsyncContext<MainActivity>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<MainActivity>) {
        with(activity) {
            userService.verifyLoginData(self, menuHelper)
            val creditCardService = CreditCardService(dataManager, configService)

            // A failed token request is only logged at debug level, so the remaining steps still
            // run.
            try {
                creditCardService.getTokenAPP()
            } catch (e: Exception) {
                Log.d("TAG_DEBUG", "tipoLogin " + e)
            }

            val loginModel = dataManager.dataLogin

            userService.checkPushId(loginModel.id)

            if (loginModel.tipoLogin != "anonimo") {
                userService.getAuthorizations(0, loginModel, false, this::checkAuthorizations)
            }

            attendanceService.getPayments(self) { returned ->
                if (returned.success) {
                    returned.dataList.forEach {
                        // The flag is only ever set to true here and is never reset. A list
                        // element that is not a PaymentMethod makes the cast throw.
                        if ((it as PaymentMethod).cdFormaPagamento == 9) attendanceService.showCreditCardMenu = true
                    }
                }
            }
        }
    }
}
