/*
 * Lets the user complete one address, with place, number, reference and an optional favorite
 * nickname, and returns it to the caller as an activity result. On creation it takes the init or
 * destination AddressModel from the application, chosen by the "type" extra, fills the form from
 * it and wires the listeners. Tapping the address field opens AddressActivity for a result.
 * onActivityResult splits the returned text into place and number and refills the form.
 * saveAddress copies the form into the model, then returns completeAddress, coordinates and type
 * through setResult before finishing.
 */
package net.midemex.ui.addressEdit

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_address_edit.*
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.model.AddressModel
import net.midemex.ui.address.AddressActivity
import net.midemex.util.Constants

class AddressEditActivity : AppCompatActivity(), AddressEditMvpView {


    private lateinit var dataManager: DataManager
    private lateinit var mAddressEditPresenter: AddressEditPresenter<AddressEditMvpView>
    private lateinit var addressModel : AddressModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_edit)

        dataManager = (application as MvpApp).getDataManager()

        mAddressEditPresenter = AddressEditPresenter(dataManager)
        mAddressEditPresenter.onAttach(this)

        // Any other value, including a missing extra (null), selects the destination model.
        if (intent.getStringExtra("type") == "init") {
            addressModel = (application as MvpApp).getInitAddressModel()
        }
        else {
            addressModel = (application as MvpApp).getDestinationAddressModel()
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // favorite is kept as the string "1" or "0", and the nickname field is shown only while
        // the box is checked.
        checkbox.setOnClickListener {
            if (checkbox.isChecked) {
                layout_nickname.visibility = View.VISIBLE
                addressModel.favorite = "1"
            }
            else {
                layout_nickname.visibility = View.GONE
                addressModel.favorite = "0"
            }
        }

        btnDefineAddress.setOnClickListener {
            saveAddress()
        }

        // The layout and the field itself both open the picker, so a tap on either reaches
        // AddressActivity.
        form_address_layout.setOnClickListener {
            openAddressModal()
        }

        form_address.setOnClickListener {
            openAddressModal()
        }

        setFields()

    }

    private fun openAddressModal() {
        val intent = Intent(this, AddressActivity::class.java)
        intent.putExtra("type", addressModel.type)
        startActivityForResult(intent, Constants.REQUEST_ADDRESS_CODE)
    }

    /**
     * This only ever checks the box, never unchecks it, and it fills the nickname only when
     * favorite is "1".
     */
    private fun setFields() {

        form_address.setText(addressModel.place)
        form_number.setText(addressModel.number)
        form_reference.setText(addressModel.reference)

        if (addressModel.favorite == "1") {
            checkbox.isChecked = true
            layout_nickname.visibility = View.VISIBLE
            form_nickname.setText(addressModel.nickname)

        }
    }

    private fun saveAddress() {
        addressModel.number = form_number.text.toString()
        addressModel.reference = form_reference.text.toString()

        // When unchecked, favorite and nickname are left as the model or the checkbox listener
        // last set them.
        if (checkbox.isChecked) {
            addressModel.favorite = "1"
            addressModel.nickname = form_nickname.text.toString()
        }

        // For example, place "Main St" with number "12" gives "Main St, 12", and an empty number
        // gives just "Main St".
        addressModel.completeAddress = addressModel.place + (if (addressModel.number != "") ", " + addressModel.number else "")

        val intent = Intent()
        intent.putExtra("completeAddress", addressModel.completeAddress)
        intent.putExtra("latitude", addressModel.lat)
        intent.putExtra("longitude", addressModel.lng)
        intent.putExtra("type", addressModel.type)
        // The result code is Constants.RESULT_ADDRESS_CODE instead of RESULT_OK.
        setResult(Constants.RESULT_ADDRESS_CODE, intent)

        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            // The up arrow finishes without calling setResult, so the caller receives no address
            // extras.
            android.R.id.home -> {
                finish()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the picker's own request and result codes, with data present, change the model. Any
        // other result leaves the form as it was.
        if ((requestCode == Constants.REQUEST_ADDRESS_CODE) && (resultCode == Constants.RESULT_ADDRESS_CODE) && data != null) {

            addressModel.completeAddress = data.getStringExtra("completeAddress")
            // Missing coordinates default to 0.0.
            addressModel.lat = data.getDoubleExtra("latitude", 0.0)
            addressModel.lng = data.getDoubleExtra("longitude", 0.0)

            // Only the first two comma-separated parts are kept: "Main St, 12, City" gives place
            // "Main St" and number "12". Without a comma, the whole address is the place.
            if (addressModel.completeAddress.indexOf(",") > -1) {
                var parts = addressModel.completeAddress.split(",").map { it.trim() }
                // A trailing comma, as in "Main St,", gives the parts ["Main St", ""], so number
                // becomes empty.
                if (parts.size > 1) {
                    addressModel.place = parts[0]
                    addressModel.number = parts[1]
                }
            } else {
                addressModel.place = addressModel.completeAddress
                addressModel.number = ""
            }

            // Refilling the form shows the new place and number. Reference and nickname keep their
            // values from the model.
            setFields()
        }
    }
}
