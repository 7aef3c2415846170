/*
 * Shows a password change form and sends the change through UserService. onCreateView inflates the
 * layout, binds the three password inputs and the intro text, and wires the update button to
 * checkFields. checkFields validates the input before updateData sends it. updateData shows a
 * progress dialog and hands a map of the three entries plus type to changePassword. Its callback
 * hides the dialog, shows the returned message and clears the inputs on success. The instance is
 * retained across configuration changes, so the constructor values survive while the views are
 * rebound in each onCreateView.
 */
package net.midemex.fragments

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputEditText

import net.midemex.R
import net.midemex.helpers.ProgressDialog
import net.midemex.model.PersonalDataModel
import net.midemex.service.UserService
import net.midemex.util.Utils

class PersonalPassFragment(private val firstActivity: Activity, private val userData: PersonalDataModel,  private val userService : UserService, private val type: String) : Fragment() {

    /** The activity hosting the retained fragment now, or the one it was built for before it is attached. */
    internal val activity: Activity get() = super.getActivity() ?: firstActivity

    /**
     * These are bound in onCreateView, and checkFields and updateData read them only after a
     * button click, so they are set by then.
     */
    lateinit var textPassword: TextView
    lateinit var formPassword: TextInputEditText
    lateinit var formNewPassword: TextInputEditText
    lateinit var formRepeatPassword: TextInputEditText
    private val TAG = "TAG_PERSONAL_FRAG"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_personal_password, container, false)

        textPassword = view.findViewById(R.id.text_password)
        formPassword = view.findViewById(R.id.form_password)
        formNewPassword = view.findViewById(R.id.form_new_password)
        formRepeatPassword = view.findViewById(R.id.form_repeat_password)
        val btnUpdate: Button = view.findViewById(R.id.btnUpdate)
        // For type "aut" the portal text is shown, and for any other type the aut text; a null or
        // empty text hides the view instead.
        if(this.type == "aut"){
            if(userData.dsTextoSenhaPortal != "" && userData.dsTextoSenhaPortal != null) {
                Utils.textViewHtml(textPassword, userData.dsTextoSenhaPortal)
            } else{
                textPassword.visibility = View.GONE
            }
        } else{
            if(userData.dsTextoSenhaAut!= "" && userData.dsTextoSenhaAut!= null) {
                Utils.textViewHtml(textPassword, userData.dsTextoSenhaAut)
            } else{
                textPassword.visibility = View.GONE
            }
        }


        btnUpdate.setOnClickListener { checkFields() }

        return view
    }

    private fun checkFields(){

        // Fields are checked in order, and only the first empty one gets an error; a field holding
        // only spaces has a nonzero length and passes.
        if(formPassword.text.toString().length == 0){
            formPassword.error = getString(R.string.field_required)
            return
        }
        if(formNewPassword.text.toString().length == 0){
            formNewPassword.error = getString(R.string.field_required)
            return
        }
        if (formRepeatPassword.text.toString().length == 0){
            formRepeatPassword.error = getString(R.string.field_required)
            return
        }
        val newPass = formNewPassword.text.toString()
        val repPass = formRepeatPassword.text.toString()
        // For example, new "abc" and repeat "abd" put an error on the repeat field, and nothing is
        // sent.
        if(newPass != repPass){
            formRepeatPassword.error = activity.resources.getString(R.string.password_not_match)
            return
        }
        updateData();
    }

    private fun updateData() {
        val dialog : Dialog = ProgressDialog.progressDialog(activity)
        dialog.show()
        val dt: MutableMap<String, String> = mutableMapOf(
            "newPassword" to formNewPassword.text.toString(),
            "repeatPassword" to formRepeatPassword.text.toString(),
            "password" to formPassword.text.toString(),
            "type" to type
        )
        // The callback result carries message and success; the inputs are cleared only on success,
        // so after a failure the user can correct them and resend.
        userService.changePassword(activity, dt) {
            dialog.hide()
            Toast.makeText(activity, it.message, Toast.LENGTH_SHORT).show()
            if(it.success){
                formNewPassword.setText("")
                formRepeatPassword.setText("")
                formPassword.setText("")
            }
        }
    }

}
