/*
 * Lets the user add or edit a favorite place and saves it through the web service. For an edit,
 * onCreate fills addressModel from intent extras. Tapping the address field opens AddressActivity,
 * and onActivityResult copies the picked address back into the model. setFields then shows the
 * model in the form. Saving (the button, or Enter in the nickname field) runs saveAddress, then
 * checkFields, then addFavorite. addressModel and idFavorite carry state between these steps. On a
 * success status the activity returns RESULT_ADDRESS_CODE and finishes.
 */
package net.midemex.ui.addFavoriteEdit

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.model.AddressModel
import net.midemex.model.GenericModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.ui.address.AddressActivity
import net.midemex.util.Constants
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddFavoriteActivity : AppCompatActivity(), AddFavoriteMvpView {

    private lateinit var dataManager: DataManager
    private lateinit var mAddFavoritePresenter: AddFavoritePresenter<AddFavoriteMvpView>
    /**
     * Stays empty for a new favorite. When editing, it is set from the "id" extra and sent as
     * cdPessoaCorridaFavorito.
     */
    var idFavorite: String = ""
    /**
     * Created in onCreate before any listener can read it. It is then updated from the edit
     * extras, the address picker result and the form in saveAddress.
     */
    private lateinit var  addressModel:AddressModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_edit)

        dataManager = (application as MvpApp).dataManager

        mAddFavoritePresenter = AddFavoritePresenter(dataManager)
        mAddFavoritePresenter.onAttach(this)
        val type = intent.getStringExtra("type")


        //Model for favorite place
        addressModel = AddressModel("favorite")

        // Show back button
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // Esconder o botao de salvar automaticamente
        var checkbox = findViewById<CheckBox>(R.id.checkbox)
        // The checkbox in activity_address_edit is hidden and the nickname field shown, because
        // checkFields requires a nickname here.
        checkbox.visibility = View.GONE

        // Mostrar o campo de nickname
        var layoutNickname = findViewById<TextInputLayout>(R.id.layout_nickname)
        layoutNickname.visibility = View.VISIBLE


        // Only "new" selects the add label. Any other value, including a missing extra, takes the
        // edit branch and reads the favorite's extras.
        if (type == "new"){
            findViewById<Button>(R.id.btnDefineAddress).text = resources.getString(R.string.add)
        }else{
            findViewById<Button>(R.id.btnDefineAddress).text = resources.getString(R.string.edit)

            //Datas that came from the activity
            idFavorite = intent.getStringExtra("id")

            addressModel.place = intent.getStringExtra("place")
            addressModel.number = intent.getStringExtra("number")
            addressModel.completeAddress = intent.getStringExtra("completeAddress")
            // Missing coordinates default to 0.0.
            addressModel.lat = intent.getDoubleExtra("lat", 0.0)
            addressModel.lng = intent.getDoubleExtra("lng", 0.0)
            //On update from the favorite list
            addressModel.nickname = intent.getStringExtra("nickname")
        }

            // Set outside the if, so both add and edit save through saveAddress.
            findViewById<Button>(R.id.btnDefineAddress).setOnClickListener {
                saveAddress()
            }


        //Open address dialog for complete form on click
        findViewById<TextInputLayout>(R.id.form_address_layout).setOnClickListener {
            openAddressModal()
        }

        //Open address dialog for complete form on input click
        findViewById<TextInputEditText>(R.id.form_address).setOnClickListener {
            openAddressModal()
        }

        //listen for key events
        findViewById<TextInputEditText>(R.id.form_nickname).setOnKeyListener { view, keyCode, event ->
            // If the event is a key-up event on the "enter" button
                if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    if (event.action == KeyEvent.ACTION_UP){
                        // Saving only on ACTION_UP keeps one Enter press from saving twice (once
                        // on down, once on up). Returning true consumes the event; key-down and
                        // other keys return false and pass on.
                        saveAddress()
                        true
                    }else{
                        false
                    }
                }else{
                    false
                }
            }

        setFields()
    }


    /**
     * Called to open activity that will ask for the initial address
     */
    private fun openAddressModal(){
        // The model's type ("favorite" here) is passed as the "type" extra. The picked address
        // comes back in onActivityResult under REQUEST_ADDRESS_CODE.
        var intent = Intent(this, AddressActivity::class.java)
        intent.putExtra("type", addressModel.type)
        startActivityForResult(intent, Constants.REQUEST_ADDRESS_CODE)
    }

    /**
     * Set fields from the model values
     */
    private fun setFields() {
        // The background block does no work, so this only runs the field updates on the UI thread.
        doAsync {

            uiThread {
                // The place goes into form_address. checkFields later tests this field's text, so
                // a place must be picked or supplied by the edit extras before saving.
                findViewById<TextInputEditText>(R.id.form_address).setText(addressModel.place)
                findViewById<TextInputEditText>(R.id.form_number).setText(addressModel.number)
                findViewById<TextInputEditText>(R.id.form_reference).setText(addressModel.reference)

                findViewById<TextInputEditText>(R.id.form_nickname).setText(addressModel.nickname)
            }
        }
    }

    /**
     * Stores the values in the model
     */
    private fun saveAddress(){
        // Only number, reference and nickname are read from the form. place is never typed; it
        // comes from the picker or the extras.
        addressModel.apply {
            number = findViewById<TextInputEditText>(R.id.form_number).text.toString()
            reference = findViewById<TextInputEditText>(R.id.form_reference).text.toString()

            nickname = findViewById<TextInputEditText>(R.id.form_nickname).text.toString()
        }
        //Set complete address string before send the response
        addressModel.completeAddress = addressModel.place + if (addressModel.number != "") {
            ", " + addressModel.number
        } else {
            ""
        }
        // completeAddress has just been rebuilt: place "Rua A" with number "12" gives "Rua A, 12",
        // and an empty number gives just "Rua A". It is updated even if the checks below reject
        // the save.
        checkFields()
    }

    /**
     * Check the object before save on database
     */
    private fun checkFields(){
        //Check the address value
        val inputAddress = findViewById<TextInputEditText>(R.id.form_address)

        // Validation stops at the first empty field and marks only that one with an error. Nothing
        // is sent until both fields pass.
        if(inputAddress.text.toString().isEmpty()){
            inputAddress.error = getString(R.string.field_required)
            return
        }

        val inputNickname = findViewById<TextInputEditText>(R.id.form_nickname)

        // Only emptiness is tested, so a nickname made of spaces passes.
        if(inputNickname.text.toString().isEmpty()){
            inputNickname.error = getString(R.string.field_required)
            return
        }


        addFavorite()
    }

    /**
     * Send request to API and store address on our database
     */
    private fun addFavorite(){

        // The login data supplies the user id and email sent with the request.
        val dataLogin = dataManager.getDataLogin()

        // The favorite travels in the origin fields of the request. The fixed 6 and the empty
        // phone, passenger, destination and payment values fill the rest of the shared request
        // shape.
        val values = mapOf(
            "cdPessoaUsuario" to dataLogin.id,
            "dsUsuario"       to dataLogin.email,
            "cdTipoOrigem"    to 6,
            "cdPessoaCorridaFavorito" to idFavorite,
            "nrLatitudeOrigem"     to addressModel.lat,
            "nrLongitudeOrigem"    to addressModel.lng,
            "dsLogradouroOrigem"   to addressModel.place,
            "dsNumeroOrigem"       to addressModel.number,
            "nrCepOrigem"          to addressModel.zipCode,
            "dsReferenciaOrigem"   to addressModel.reference,

            "dsApelido"            to addressModel.nickname,

            "cdPaisTelefone"          to "",
            "nrTelefone"              to "",
            "dsNomePassageiro"        to "",
            "dsLogradouroDestino"     to "",
            "cdFormaPagamento"        to "",
            "nrCepDestino"            to ""

        )

        //Body
        val body = GenericModel().salvarPessoaCorridaFavorito(values)
        // enqueue returns at once. Retrofit runs the callback later on the main thread, where it
        // can show toasts and finish the activity.
        val call = RetrofitGenerator.getBaseInterfaceApi().requestWS(body)
        call.enqueue(object : Callback<GenericResponseEnvelope> {

            override fun onFailure(call: Call<GenericResponseEnvelope>, t: Throwable?) {
                // A failure is only logged. The user sees no message and the screen stays open for
                // another try.
                Log.e("GET_FAVORITES", t!!.stackTrace.contentDeepToString())
            }

            override fun onResponse(call: Call<GenericResponseEnvelope>, response: Response<GenericResponseEnvelope>) {

                val body = response.body()
                // A null body, as with an error HTTP status, is ignored without feedback.
                if (body != null) {
                    val result = body.body.saveFavoriteResponse.saveFavoriteResult

                    // Status "0" shows the server's message and keeps the screen open. Any other
                    // status counts as success.
                    if(result.status == "0"){
                        Toast.makeText(this@AddFavoriteActivity, result.msg, Toast.LENGTH_SHORT).show()
                    }else{
                        Toast.makeText(this@AddFavoriteActivity, resources.getString(R.string.favorite_success), Toast.LENGTH_SHORT).show()

                        val intent = Intent()
                        // The caller receives RESULT_ADDRESS_CODE with an intent that has no
                        // extras.
                        setResult(Constants.RESULT_ADDRESS_CODE, intent)
                        finish()
                    }
                }
            }
        })
    }

    /**
     * Handles the back button of the action bar
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Leaves without saving.
            android.R.id.home -> {
                finish()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        Log.d("TAG_FAV", "$requestCode $resultCode")

        // The result is handled whenever the request code matches and data is present. resultCode
        // is only logged.
        if(requestCode == Constants.REQUEST_ADDRESS_CODE && intent != null){
            intent.apply {
                addressModel.completeAddress = getStringExtra("completeAddress")
                addressModel.lat = getDoubleExtra("latitude", 0.0)
                addressModel.lng = getDoubleExtra("longitude", 0.0)

                val completeAddress = addressModel.completeAddress as String

                // A picked address such as "Rua A, 12" (or "Rua A,12") becomes place "Rua A" and
                // number "12". Without a comma, the whole address is the place, with no number.
                if(completeAddress.indexOf(",") > -1){
                    // With more than one comma, only the first two pieces are used, e.g. "Rua A,
                    // 12, Centro" gives place "Rua A" and number "12".
                    val names = completeAddress.split(",").map { it.trim() }
                    addressModel.place = names.get(0)
                    addressModel.number = names.get(1)
                } else {
                    addressModel.place = completeAddress
                    addressModel.number = ""
                }

            }

            // setFields rewrites all four fields from the model, so the reference and nickname
            // boxes also take the model's values.
            setFields()
        }
    }
}
