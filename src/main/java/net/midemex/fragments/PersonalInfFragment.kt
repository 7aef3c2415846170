/*
 * Shows and edits the signed-in user's profile: a name, a phone number with a country-code picker,
 * and a profile picture. onCreateView fills the form from the stored login record when the login
 * type is "anonimo", and from userData otherwise. It also starts a background country-list load
 * that sets the picker's default country, its preferred countries and a validity listener that
 * writes errorPhone. Saving goes through checkFields, which either stores the login record locally
 * or sends the fields through userService. An image taken or picked arrives in onActivityResult
 * and is uploaded by setImageBitmap, and each successful path sets RESULT_PERFIL_CODE on the host
 * activity and finishes it.
 */
package net.midemex.fragments

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputEditText
import com.hbb20.CountryCodePicker
import com.pkmmte.view.CircularImageView
import com.squareup.picasso.Picasso

import java.io.IOException

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.helpers.ProgressDialog
import net.midemex.model.CountryModel
import net.midemex.model.LoginModel
import net.midemex.model.PersonalDataModel
import net.midemex.service.UserService
import net.midemex.util.Constants
import net.midemex.util.Utils

import org.jetbrains.anko.doAsync

/**
 * Dependencies arrive through the constructor, so this fragment is created in code and not by the
 * framework's no-argument path.
 */
class PersonalInfFragment(private val firstActivity: Activity,
                          @JvmField val userData: PersonalDataModel,
                          private val userService: UserService) : Fragment() {

    /** The activity hosting the retained fragment now, or the one it was built for before it is attached. */
    internal val activity: Activity get() = super.getActivity() ?: firstActivity

    private val TAG: String = "TAG_PERSONAL_FRAG"
    private lateinit var dddCCP: CountryCodePicker
    /**
     * Built at construction from firstActivity, because getActivity() is still null then;
     * onCreateView replaces it with the layout's view, so setImage and setImageBitmap only reach
     * the visible image after inflation.
     */
    var profileImage: CircularImageView = CircularImageView(activity)
    private lateinit var formName: TextInputEditText
    private lateinit var formCellphoneNumber: TextInputEditText
    /**
     * Written only by the validity listener registered in getCountryList, so it stays false until
     * that listener fires; checkFields therefore also asks dddCCP.isValidFullNumber directly.
     */
    var errorPhone = false



    companion object {
        fun newInstance(activity: Activity, userData: PersonalDataModel, userService: UserService): PersonalInfFragment
                = PersonalInfFragment(activity, userData, userService)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The instance is kept across configuration changes, so the constructor-supplied userData
        // and userService stay set after rotation, and activity reads the one shown now.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_personal_inf, container, false)
        profileImage = view.findViewById(R.id.profileImage)
        formName = view.findViewById(R.id.form_name)
        formCellphoneNumber = view.findViewById(R.id.form_cellphone_number)
        dddCCP = view.findViewById(R.id.dddCCP)
        dddCCP.registerCarrierNumberEditText(formCellphoneNumber) // Mostrar o Ddd do pai ou o pais selecionado.
        // The fallback applies only when the config has no entry; a present but empty value skips
        // the picker setup below and leaves the layout's own default.
        val language: String = (activity.application as MvpApp).configService.getConfigWithName("lingua_padrao") ?: "55"
        if (language != "") {
            // Setting the default alone does not change the current selection; the reset that
            // follows applies it.
            dddCCP.setDefaultCountryUsingNameCode(Utils.getCountryNameCode(language))
            dddCCP.resetToDefaultCountry()
        }

        // When the list arrives, its callback sets the default again from userData.cdPaisIdioma,
        // replacing the country chosen from config above.
        doAsync {
            getCountryList()
        }

        val btnSave:  Button = view.findViewById(R.id.btnUpdate)
        val frameImage: FrameLayout = view.findViewById(R.id.frameImage)
        val anonimousText:TextView = view.findViewById(R.id.anonimousText)
        // Read once and captured by the save listener, so checkFields and updateAnonimousData work
        // on this same instance.
        val userLogged: LoginModel = (activity.application as MvpApp).dataManager.getDataLogin()

        // The photo is loaded for every login type, even when the anonymous branch below hides its
        // frame.
        if (userData.dsURLFoto != null)
            setImage(userData.dsURLFoto)
        if(userLogged.tipoLogin == "anonimo"){
            frameImage.visibility = View.GONE
            anonimousText.visibility = View.VISIBLE
            formName.setText(userLogged.nome)
            formCellphoneNumber.setText(userLogged.celular)
        }else {
            formName.setText(userData.dsNome)
            formCellphoneNumber.setText(userData.nrTelefone)
        }

        btnSave.setOnClickListener {
            checkFields(userLogged)
        }
        profileImage.setOnClickListener {
            clickImageChange()
        }
        return view
    }

    /*
     *  Get a List of DDD countries.
     */
    private fun getCountryList(){
        // The callback joins every dsSigla with a trailing comma, so countries BR and PT give
        // "BR,PT,"; defaultLanguage is the last entry whose cdPais equals userData.cdPaisIdioma
        // and stays empty when none match.
        userService.getCountryList({returned ->
            if(returned.dataList.size > 0){
                var countriesSigla = ""
                var defaultLanguage = ""
                for(country in returned.dataList){
                    country as CountryModel
                    countriesSigla += country.dsSigla.plus(",")
                    if(userData.cdPaisIdioma == country.cdPais)
                        defaultLanguage = country.dsSigla
                }
                dddCCP.setDefaultCountryUsingNameCode(defaultLanguage) //Language when open the fragment country.
                dddCCP.setCountryPreference(countriesSigla) //Set country Preference by DDD.
                dddCCP.resetToDefaultCountry() //Update DDD country

                // The listener is attached only when the list is non-empty; with an empty list
                // errorPhone never changes from false.
                dddCCP.setPhoneNumberValidityChangeListener { isValidNumber ->
                    errorPhone = !isValidNumber // set the global variable and add later to form validation
                    // The error is shown only for non-empty text, so clearing the field raises no
                    // format error here; checkFields reports the empty field instead.
                    if (!isValidNumber && formCellphoneNumber.text.toString().isNotEmpty()) {
                        formCellphoneNumber.error = activity.resources.getString(R.string.incorrect_format)
                    }
                }
            }
        })
    }

    /**
     *  ---------------
     *  --- IMAGENS   |
     *  ---------------
     */

    private fun clickImageChange() {
        val title = activity.resources.getString(R.string.change_image)
        val description = activity.resources.getString(R.string.to_change_image)
        val txtBtnOne = activity.resources.getString(R.string.take_picture)
        val txtBtnTwo = activity.resources.getString(R.string.select_gallery)
        // The first button leads to takeAPicture and the second to selectPicture.
        Utils.showViewDialog(activity, title, description, null,
                null, txtBtnOne, txtBtnTwo,
                { takeAPicture() },
                {selectPicture()})
    }

    private fun takeAPicture() {
        // When either check returns false the method stops; a later grant for either request code
        // brings control back here through onRequestPermissionsResult.
        if (!Utils.isPermissionGranted(activity, Manifest.permission.CAMERA, Constants.REQUEST_CAMERA)) {
            return //make camera permission
        }
        if (!Utils.isPermissionGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, Constants.REQUEST_WRITE_EXTERNAL_STORAGE)) {
            return  //make write_external permission
        }
        startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), Constants.REQUEST_TAKE_A_PICTURE_CODE)
    }

    private fun selectPicture() {
        if (!Utils.isPermissionGranted(activity, Manifest.permission.CAMERA, Constants.REQUEST_CAMERA)) {
            return //make camera permission
        }
        if (!Utils.isPermissionGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, Constants.REQUEST_WRITE_EXTERNAL_STORAGE)) {
            return  //make write_external permission
        }
        // The result comes back to onActivityResult under REQUEST_OPEN_ALBUM_CODE.
        val selectPictureIntent = Intent(Intent.ACTION_GET_CONTENT)
        selectPictureIntent.type = "image/*"
        startActivityForResult(selectPictureIntent, Constants.REQUEST_OPEN_ALBUM_CODE)
    }

    private fun setImage(path: String){
        // Fits the image inside a 350 by 350 box with its aspect ratio kept, and shows the
        // placeholder while it loads.
        Picasso.get()
                .load(path)
                .placeholder(R.drawable.icon_profile2)
                .resize(350, 350)
                .centerInside()
                .into(profileImage)
    }

    /**
     *  ---------------------------
     *  --- Update User Profile   |
     *  ---------------------------
     */

    private fun checkFields(user: LoginModel) {
        //If the fields are empties or wrong is not possible to save
        if (formName.text.toString().isEmpty()) { formName.error = getString(R.string.field_required); return }
        if (formCellphoneNumber.text.toString().isEmpty()) { formCellphoneNumber.error = getString(R.string.field_required); return }
        // The checks run in order (name, then phone, then format), and each one stops at its first
        // failure, so only one field error shows at a time.
        if (errorPhone || !dddCCP.isValidFullNumber) {
            formCellphoneNumber.error = activity.resources.getString(R.string.incorrect_format)
            return // Return if format is phone is incorrect
        }
        // Anonymous logins are saved on the device only; every other login type goes to the
        // server.
        if(user.tipoLogin == "anonimo")
            updateAnonimousData(user)
        else
            updateData()
    }

    private fun updateAnonimousData(user: LoginModel){
        //Update anonimous cellphone settings
        val dataManager: DataManager = (activity.application as MvpApp).dataManager
        // These writes change the LoginModel captured in onCreateView before setDataLogin persists
        // it, and since no request is made the activity finishes at once.
        user.pais = dddCCP.getSelectedCountryCode()
        user.celular = formCellphoneNumber.text.toString()
        user.nome = formName.text.toString()
        dataManager.setDataLogin(user) //Update user's data
        Toast.makeText(activity, activity.resources.getString(R.string.profile_updated), Toast.LENGTH_SHORT).show()
        val intent = Intent()
        activity.setResult(Constants.RESULT_PERFIL_CODE, intent)
        activity.finish()
    }

    private fun updateData(){
        // The dialog is hidden in the callback whatever the outcome; on failure the screen stays
        // open with the returned message so the user can try again.
        val dialog: Dialog = ProgressDialog.progressDialog(activity)
        dialog.show()
        // The number is sent as typed, and the picker's country code goes separately under
        // "country".
        val params: Map<String, String> = mapOf(
                "name" to formName.text.toString(),
                "phonenumber" to formCellphoneNumber.text.toString(),
                "country" to dddCCP.selectedCountryCode
        )
        userService.savePerfilData(activity, params, { returned ->
            dialog.hide()
            Toast.makeText(activity, returned.message, Toast.LENGTH_SHORT).show()
            if (returned.success) {
                val intent = Intent()
                activity.setResult(Constants.RESULT_PERFIL_CODE, intent)
                activity.finish()
            }
        })
    }

    /**
     *  ----------------------------
     *  --- Changing User Image   |
     *  ----------------------------
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A grant for either code resumes takeAPicture, which checks both permissions again and so
        // may request the second one before the camera opens; only the first grant result is read.
        when (requestCode) {
            Constants.REQUEST_CAMERA, Constants.REQUEST_WRITE_EXTERNAL_STORAGE ->
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takeAPicture()
                }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Without EXTRA_OUTPUT the camera returns a small thumbnail bitmap in the "data" extra,
        // which is what the next branch reads.
        if (data == null || resultCode == Activity.RESULT_CANCELED)
            return
        if (requestCode == Constants.REQUEST_TAKE_A_PICTURE_CODE) {
            val photo = data.extras!!.get("data") as Bitmap
            setImageBitmap(photo)
        } else if (requestCode == Constants.REQUEST_OPEN_ALBUM_CODE) {
            val uri = data.data!!
            try {
                // Decodes the chosen content URI into a full bitmap; on IOException the trace is
                // printed and nothing is shown or uploaded.
                val bitmap: Bitmap = MediaStore.Images.Media.getBitmap(activity.contentResolver, uri)
                setImageBitmap(bitmap)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
    //send picture to server and close the screen on success
    private fun setImageBitmap(photo: Bitmap) {
        // The bitmap is shown before the upload starts and stays on screen even if the server
        // rejects it.
        profileImage.setImageBitmap(photo)
        val base64Img = Utils.bitmapToBase64(photo)
        val dialog = ProgressDialog.progressDialog(activity)
        dialog.show()
        // The image travels as a Base64 string, and as in updateData the dialog closes and the
        // message is shown whether or not the call succeeds.
        userService.changeImageProfile(activity, base64Img, { returned ->
            dialog.hide()
            Toast.makeText(activity, returned.message, Toast.LENGTH_SHORT).show()
            if (returned.success) {
                val intent = Intent()
                activity.setResult(Constants.RESULT_PERFIL_CODE, intent)
                activity.finish()
            }
        })
    }
}
