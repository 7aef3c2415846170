/*
 * Shows the signed-in user's stored credit card and lets them add one, scan one or remove it,
 * saving a new card together with the CPF and CEP typed in the form. onCreate wires the presenter,
 * CreditCardService and the listeners, then calls listCards. listCards takes the first card
 * returned, sets hasCard and the card fields, and these decide which of the form, options, card
 * preview or iframe-register layouts is visible. New card data arrives through onActivityResult,
 * from CardEditActivity or a card.io scan, and stays in the activity's string fields until
 * saveCard sends it. When the "tipo_cartao" config is "IFRAME", a missing card shows a button that
 * opens IframeCard instead of the inline form, and anonymous logins only see a notice.
 */
package net.midemex.ui.creditCard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.cooltechworks.creditcarddesign.CardEditActivity
import com.google.android.material.textfield.TextInputEditText

import io.card.payment.CardIOActivity
import io.card.payment.CreditCard

import kotlinx.android.synthetic.main.activity_creditcard.*

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.helpers.ProgressDialog
import net.midemex.model.CreditCardModel
import net.midemex.model.LoginModel
import net.midemex.service.CreditCardService
import net.midemex.ui.iframeCard.IframeCard
import net.midemex.util.CardType
import net.midemex.util.Constants
import net.midemex.util.Mask
import net.midemex.util.Utils

import org.jetbrains.anko.doAsync

class CreditCardActivity : AppCompatActivity(), CreditCardMvpView {

    private lateinit var dataManager: DataManager
    private lateinit var mCreditCardPresenter: CreditCardPresenter<CreditCardMvpView>

    /**
     * Set by listCards and cleared by remove. It decides whether tapping the preview opens the
     * editor, whether scanning may start and whether the camera menu is inflated.
     */
    var hasCard = false
    /**
     * Holds the menu only when onCreateOptionsMenu inflated the camera button; while it is null,
     * every visibility toggle of that item is skipped.
     */
    var myMenu: Menu? = null
    private lateinit var user: LoginModel

    /**
     * These four fields hold the card being shown or entered; an empty string means not set, and
     * checkFields needs all four filled.
     */
    var cardHolderName: String = ""
    var cardNumber: String = ""
    var expiry: String = ""
    var cvv: String = ""
    /**
     * Backend id of the stored card, filled by listCards and sent by remove.
     */
    var idCard: String = ""
    var type: String = ""
    /**
     * Overwritten by the "tipo_cartao" config if present; only the value "IFRAME" changes
     * behaviour.
     */
    var cardType = "COMUM"

    private lateinit var creditCardService: CreditCardService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_creditcard)

        dataManager = (application as MvpApp).dataManager
        val configService = (application as MvpApp).configService
        mCreditCardPresenter = CreditCardPresenter(dataManager)
        mCreditCardPresenter.onAttach(this)

        // The caller must pass "type" or the !! throws; "payment" makes a successful save close
        // this screen with RESULT_PAYMENT_CODE.
        type = intent.getStringExtra("type")!!

        creditCardService = CreditCardService(dataManager, configService)

        user = (dataManager.dataLogin)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        configService.getConfigWithName("tipo_cartao")?.let {
            cardType = it
        }

        // The editor opens prefilled with the current values, and only while no card is stored;
        // its result returns under REQUEST_CREDIT_CARD_CODE.
        cardView.setOnClickListener {
            if (!hasCard) {
                val intent = Intent(this, CardEditActivity::class.java)

                intent.putExtra("card_holder_name", cardHolderName)
                intent.putExtra("card_number", cardNumber)
                intent.putExtra("card_expiry", expiry)
                intent.putExtra("card_cvv", cvv)

                startActivityForResult(intent, Constants.REQUEST_CREDIT_CARD_CODE)
            }
        }

        // saveCard strips the mask characters again, so "123.456.789-01" is sent as "12345678901"
        // and "01234-567" as "01234567".
        form_cpf.addTextChangedListener(Mask.mask("###.###.###-##", form_cpf))
        form_cep.addTextChangedListener(Mask.mask("#####-###", form_cep))

        //Botao salvar cartao
        btnSaveCard.setOnClickListener {
            checkFields()
        }

        //Remover cartao
        removeCard.setOnClickListener {
            removeCard()
        }

        btnRegisterCard.setOnClickListener {
            registerCard()
        }

        if (user.tipoLogin == "anonimo")
            showLoginAnonimo()
        else {
            // An empty appToken is fetched on a background thread, and listCards below runs right
            // away without waiting for it.
            if (user.appToken == "") {
                doAsync {
                    creditCardService.getTokenAPP()
                }
            }
            listCards()
        }

        // Enter on the CEP field submits like the save button; only key-up is handled, so one
        // press calls checkFields once.
        form_cep.setOnKeyListener { _, i, keyEvent ->
            //If the keyevent is a key-up event on the "enter" button
            if (i == KeyEvent.KEYCODE_ENTER) {
                if (keyEvent.action == KeyEvent.ACTION_UP) {
                    checkFields()
                    return@setOnKeyListener true
                }
            }
            false
        }

    }

    private fun showLoginAnonimo() {
        layout_form.visibility = View.GONE
        layout_options.visibility = View.GONE
        cardView.visibility = View.GONE
        textAnonimous.visibility = View.VISIBLE
        // The menu may not exist yet, or may never be inflated, so hiding the camera item is
        // conditional.
        myMenu?.let {
            if (it.findItem(R.id.menu_camera) != null)
                it.findItem(R.id.menu_camera).isVisible = false
        }

    }

    private fun checkFields() {
        // The card details are checked first, then CPF, then CEP; the first empty field gets an
        // error and stops the save.
        if (cardHolderName != "" && cardNumber != "" && expiry != "" && cvv != "") {

            if (form_cpf.text.toString().isEmpty()) {
                form_cpf.error = getString(R.string.field_required)
                return
            }
            if (form_cep.text.toString().isEmpty()) {
                form_cep.error = getString(R.string.field_required)
                return
            }
            saveCard()
        } else
            Toast.makeText(
                this@CreditCardActivity,
                resources.getString(R.string.enter_card_details), Toast.LENGTH_SHORT
            ).show()
    }

    private fun listCards() {
        // On success only the first entry of dataList is read, as a CreditCardModel.
        creditCardService.listCards(this) {
            if (it.success) {
                hasCard = true
                (it.dataList[0] as CreditCardModel).let { obj ->
                    cardHolderName = obj.dsNomeTitulo ?: " "
                    cardNumber = obj.nrCartaoTruncado ?: ""
                    // The month and year are joined as they come, so "03" and "27" give "03/27".
                    expiry = "${obj.nrValidadeMes}/${obj.nrValidadeAno}"

                    idCard = "${obj.cdPessoaCartaoCredito}"
                }

                // A non-empty message on a successful list replaces the normal card text with an
                // error text.
                if (it.message != "" && it.message != null) {
                    textCard.visibility = View.GONE
                    textCardError.visibility = View.VISIBLE
                    textCardError.text = it.message
                } else {
                    textCard.visibility = View.VISIBLE
                    textCardError.visibility = View.GONE
                }

                setCardData()
            } else {
                hasCard = false
            }

            // With IFRAME and no card, the iframe-register layout replaces the form; every other
            // case goes through showHideDetails, which chooses by hasCard.
            if (!hasCard && cardType == "IFRAME")
            //Mostrar formulário cartão tipo IFRAME
                cardIframe()
            else if (hasCard && cardType == "IFRAME")
            //Se tiver cartão, esconder formulários
                showHideDetails()
            else
                showHideDetails()
        }
    }

    private fun cardIframe() {
        layout_options.visibility = View.GONE
        layout_form.visibility = View.GONE
        cardView.visibility = View.GONE
        layoutIframeRegister.visibility = View.VISIBLE
        myMenu?.let {
            if (it.findItem(R.id.menu_camera) != null)
                it.findItem(R.id.menu_camera).isVisible = false
        }
    }

    private fun setCardData() {
        cardView.cardHolderName = cardHolderName
        cardView.cardExpiry = expiry
        cardView.cardNumber = cardNumber
    }


    /**
     * Funcao para esconder ou mostrar informações do cartão
     */
    private fun showHideDetails() {
        // Only this branch hides layoutIframeRegister and shows cardView; the else branch leaves
        // both as they were.
        if (hasCard) {
            //Mostrar opções
            layout_options.visibility = View.VISIBLE
            layout_form.visibility = View.GONE
            cardView.visibility = View.VISIBLE
            layoutIframeRegister.visibility = View.GONE
            myMenu?.let {
                if (it.findItem(R.id.menu_camera) != null)
                    it.findItem(R.id.menu_camera).isVisible = false
            }
        } else {
            //Mostrar formulário
            layout_options.visibility = View.GONE
            layout_form.visibility = View.VISIBLE
            myMenu?.let {
                if (it.findItem(R.id.menu_camera) != null)
                    it.findItem(R.id.menu_camera).isVisible = true
            }
        }
    }

    private fun saveCard() {

        // The brand is detected from the number before spaces are removed, and this local value
        // shadows the cardType field.
        val cardType = CardType.detect(cardNumber)
        val nCardNumber = cardNumber.replace(" ", "")
        // Expiry must contain a slash, as in "03/27", or reading valid[1] throws; checkFields only
        // checks that it is non-empty.
        val valid = expiry.split("/")

        val parms = mapOf("nrCartao" to nCardNumber,
                "nrValidadeMes" to valid[0],
                "nrValidadeAno" to valid[1],
                "dsNomeTitulo" to cardHolderName,
                "nrCodigoSeguranca" to cvv,
                "nrCPF" to form_cpf.text.toString().replace(".", "").replace("-", ""),
                "dsTipoCartaoBandeira" to cardType,
                "nrCep" to form_cep.text.toString().replace("-", "")
        )

        // The dialog is hidden and the server message shown whether or not the save succeeded.
        val dialog = ProgressDialog.progressDialog(this)
        dialog.show()
        creditCardService.saveCard(this, parms) {
            dialog.hide()
            Toast.makeText(this@CreditCardActivity, it.message, Toast.LENGTH_SHORT).show()
            if (it.success) {
                // In the payment flow a success ends the screen; otherwise the list is reloaded so
                // the preview shows the saved card.
                if (type == "payment") {
                    val returnIntent = Intent()
                    setResult(Constants.RESULT_PAYMENT_CODE, returnIntent)
                    finish()
                } else {
                    listCards()
                }
            }
        }
    }

    private fun removeCard() {
        // The message includes cardNumber; the cancel action does nothing.
        Utils.showConfirmDialog(
            this,
            resources.getString(R.string.remove_card),
            resources.getString(R.string.remove_ask, cardNumber),
            { remove() }, { }
        )
    }

    private fun remove() {
        val dialog = ProgressDialog.progressDialog(this)
        dialog.show()
        // Uses the idCard loaded by the last listCards call.
        creditCardService.removeCard(this, idCard) {
            dialog.hide()
            Toast.makeText(this@CreditCardActivity, it.message, Toast.LENGTH_SHORT).show()
            if (it.success) {
                clearFields()
                hasCard = false
                // After removal, IFRAME mode shows the register layout and other modes show the
                // inline form again.
                if (cardType == "IFRAME")
                    cardIframe()
                else
                    showHideDetails()
            }
        }
    }

    private fun clearFields() {
        cardHolderName = ""
        cardNumber = ""
        expiry = ""
        cvv = ""
        idCard = ""
        form_cpf.setText("")
        form_cep.setText("")
        // Pushes the now empty values into the preview so the old card disappears.
        setCardData()
    }

    private fun scanCard() {

        // Scanning is refused while a card is stored, even if the camera item is still visible.
        if (hasCard)
            return

        val scanIntent = Intent(this, CardIOActivity::class.java)

        // card.io is asked to require expiry, CVV and holder name, which checkFields needs later.
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true)
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true)
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CARDHOLDER_NAME, true)
        scanIntent.putExtra(
            CardIOActivity.EXTRA_SCAN_EXPIRY, true
        )

        scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false)
        startActivityForResult(scanIntent, Constants.REQUEST_SCAN_CARD_CODE)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_camera -> {
                scanCard()
                true
            }
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The camera menu is inflated only for a non-anonymous user without a card when the menu
        // is created; later changes only toggle its visibility through myMenu.
        if (user.tipoLogin != "anonimo" && !hasCard) {
            menuInflater.inflate(R.menu.camera_button, menu)
            myMenu = menu
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Each extra must be present or the !! throws; focus then moves to CPF and the keyboard is
        // forced open so the user can fill CPF and CEP.
        if (requestCode == Constants.REQUEST_CREDIT_CARD_CODE && resultCode == RESULT_OK) {

            if (data != null) {
                cardHolderName = data.getStringExtra("card_holder_name")!!
                cardNumber = data.getStringExtra("card_number")!!
                expiry = data.getStringExtra("card_expiry")!!
                cvv = data.getStringExtra("card_cvv")!!

                setCardData()

                form_cpf.requestFocus()

                val imm =
                    getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
            }

        } else if (requestCode == Constants.REQUEST_SCAN_CARD_CODE) {
            if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                val scanResult = data.getParcelableExtra<CreditCard>(CardIOActivity.EXTRA_SCAN_RESULT)

                Log.d(
                    "TAG_CARD",
                    "${scanResult!!.isExpiryValid} ${scanResult.expiryMonth}/${scanResult.expiryYear}"
                )

                cardHolderName = scanResult.cardholderName
                cardNumber = scanResult.cardNumber
                // The month is padded and the year cut to two digits: month 3, year 2027 gives
                // "03/27", the form saveCard splits.
                expiry =
                    "${scanResult.expiryMonth.toString().padStart(2, '0')}/${scanResult.expiryYear.toString().takeLast(
                        2
                    )}"
                cvv = scanResult.cvv

                setCardData()

                form_cpf.requestFocus()

                val imm =
                    getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
            }
        } else if (requestCode == Constants.REQUEST_IFRAME_CODE && resultCode == Constants.RESULT_IFRAME_CODE) {
            // After an iframe registration the list is reloaded so the new card is shown.
            listCards()
        }
    }

    private fun registerCard() {
        // The result only reaches listCards when IframeCard returns RESULT_IFRAME_CODE.
        startActivityForResult(
            Intent(this, IframeCard::class.java), Constants.REQUEST_IFRAME_CODE
        )
    }
}
