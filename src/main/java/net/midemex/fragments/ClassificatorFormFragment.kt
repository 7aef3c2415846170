/*
 * Builds one page of a dynamic form from the FormAuthorization list the service returns. It adds a
 * field row for each entry marked visible and detached placeholder widgets for the others, so
 * widget positions match form indexes. The first time a page is built, a Gson deep copy of the
 * list is stored in the service's arrayFormAut. Typed text and choices returned from
 * SearchAutActivity are written into that copy. After a choice, onActivityResult updates the row
 * and clears any dependent child field.
 */
package net.midemex.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson

import net.midemex.R
import net.midemex.model.FormAuthorization
import net.midemex.service.ClassificatorsFormService
import net.midemex.ui.searchAut.SearchAutActivity
import net.midemex.util.Constants

/**
 * Collaborators come through the constructor. currentPage selects this page's copy in arrayFormAut
 * and is also the page number sent to the search screen.
 */
class ClassificatorFormFragment(
    private val classificatorsFormService: ClassificatorsFormService,
    private val currentPage: Int,
    private val firstActivity: Activity
) : Fragment() {

    /** The activity hosting the retained fragment now, or the one it was built for before it is attached. */
    internal val activity: Activity get() = super.getActivity() ?: firstActivity

    /**
     * Entry i holds the widget for form entry i, or a placeholder when that entry is hidden, so
     * onActivityResult can address rows by form index.
     */
    var arrayTextFields = arrayListOf<TextInputEditText>()
    var arrayButtonFields = arrayListOf<Button>()

    val TAG = "TAG_AUT_FRAG"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Keeps this instance, with its constructor-held service, page and widget lists, across
        // configuration changes instead of creating a new one.
        setRetainInstance(true)

        val view = inflater.inflate(R.layout.fragment_classificator_form, container, false)
        // A view built again (a configuration change, a pager's page) gets new widgets at the
        // same indexes, and the page keeps its one form copy.
        arrayTextFields.clear()
        arrayButtonFields.clear()

        val layoutForm: LinearLayout = view.findViewById(R.id.layoutForm)

        // Rows are filled from this list, while edits go to the stored copy. The copy is added
        // only when arrayFormAut holds exactly currentPage entries, so pages must first be built
        // in order 0, 1, 2. A rebuilt page finds a larger size and keeps its earlier copy.
        val formAut: ArrayList<FormAuthorization> = classificatorsFormService.getFormAut()

        // cópia do array de FormAut
        if (classificatorsFormService.arrayFormAut.size == currentPage) classificatorsFormService.arrayFormAut.add(copy(formAut))

        // An stVisualizaNaEmissao of "1", "True" or "true" shows the row. Any other value, null
        // included, gets placeholders, so list positions still equal i.
        formAut.forEachIndexed { i, field ->

            if (field.stVisualizaNaEmissao == "1" || field.stVisualizaNaEmissao == "True" || field.stVisualizaNaEmissao == "true") {
                // The container is passed only for layout params; the row is attached to
                // layoutForm on the next line.
                val fieldView: View = inflater.inflate(R.layout.component_form_field, container, false)

                layoutForm.addView(fieldView)

                setField(fieldView, field, i)

            }else{
                arrayTextFields.add(TextInputEditText(activity))
                arrayButtonFields.add(Button(activity))
            }
        }

        return view
    }

    /**
     * Serializing each entry to JSON and parsing it back yields new objects, so edits to the page
     * copy don't change the list passed in.
     */
    fun copy(forms: ArrayList<FormAuthorization>): ArrayList<FormAuthorization>{
        var copyList = arrayListOf<FormAuthorization>()
        forms.forEach { field ->
            val strData = Gson().toJson(field , FormAuthorization::class.java)
            copyList.add(Gson().fromJson(strData, FormAuthorization::class.java))
        }

        return copyList
    }


    /**
     * Must run in index order, because it appends this row's input and button at the end of the
     * widget lists.
     */
    private fun setField(field: View, form: FormAuthorization, index: Int) {
        val inputField: TextInputEditText = field.findViewById(R.id.field_form)
        val textView: TextView = field.findViewById(R.id.field_label)
        val btnField: Button = field.findViewById(R.id.field_select_icon)

        textView.text = "${form.dsCampo} ${if(form.stObrigatorioCorrida == 1) " *" else ""}"

        // A stored selection shows as text. Otherwise the hint is the select prompt for list
        // fields or the field name.
        if (form.dsPessoaCampoLista != "") {
            inputField.setText(form.dsPessoaCampoLista)
            inputField.hint = form.dsCampo
        } else {
            inputField.hint = if (form.stListaSelecao == 1) activity.resources.getString(R.string.select) else form.dsCampo
        }

        // List fields take no typing: focus is off, and both the input and the arrow button open
        // the search screen for this index.
        if (form.stListaSelecao == 1) {
            inputField.isFocusable = false
            inputField.setTextIsSelectable(false)

            btnField.visibility = View.VISIBLE
            btnField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black_24dp, 0)

            // Commas and periods are dropped before parsing, so "-1.234,56" becomes -123456 and
            // shows red; zero or more shows blue.
            if (form.stSaldo == 1) {
                btnField.text = form.vlSaldo
                if(Integer.parseInt(form.vlSaldo!!.replace(",", "").replace(".", "")) < 0) {
                    btnField.setTextColor(ContextCompat.getColor(activity, R.color.red))
                } else {
                    btnField.setTextColor(ContextCompat.getColor(activity, R.color.blue))
                }
            }

            inputField.setOnClickListener {
                openModalSelection(index)
            }

            btnField.setOnClickListener {
                openModalSelection(index)
            }

        } else {
            // A field that can't be filled gets a block icon and no listener, so this screen never
            // changes its value.
            if(form.stPreencher == 0){
                inputField.isFocusable = false
                inputField.setTextIsSelectable(false)

                btnField.visibility = View.VISIBLE
                btnField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_block_black_24dp, 0)
            }else{
                btnField.visibility = View.GONE

                // Added after the initial setText, so a prefilled value isn't written back. Each
                // later edit stores the whole text in the page copy at this index.
                inputField.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(p0: Editable?) {
                        classificatorsFormService.setArrayFormFieldValue(currentPage, index, p0.toString())
                    }

                    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    }

                    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    }
                })
            }
        }

        field.tag = index

        arrayTextFields.add(inputField)
        arrayButtonFields.add(btnField)

    }

    /**
     * The index goes out with the request and comes back in the result, which tells
     * onActivityResult which entry was picked.
     */
    private fun openModalSelection(index: Int) {
        val intent = Intent(activity, SearchAutActivity::class.java)
        intent.putExtra("currentPage", currentPage)
        intent.putExtra("index", index)
        startActivityForResult(intent, Constants.REQUEST_SEARCH_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, dataIn: Intent?) {
        super.onActivityResult(requestCode, resultCode, dataIn)
        // A cancel or any other request leaves the form untouched.
        if (requestCode == Constants.REQUEST_SEARCH_CODE && resultCode == Constants.RESULT_SEARCH_CODE && dataIn != null) {
            val cdPessoaCampoLista = dataIn.getIntExtra("cdPessoaCampoLista", 0)
            val dsPessoaCampoLista = dataIn.getStringExtra("dsPessoaCampoLista")
            val stSaldo = dataIn.getIntExtra("stSaldo", 0)
            val vlSaldo = dataIn.getStringExtra("vlSaldo")
            // Falls back to 0 when the result lacks an index, which targets the first entry.
            val index = dataIn.getIntExtra("index", 0)

            // Updates only this page's copy; stSaldo is used just for display and isn't stored.
            classificatorsFormService.arrayFormAut[currentPage][index].cdPessoaCampoLista = cdPessoaCampoLista
            classificatorsFormService.arrayFormAut[currentPage][index].dsPessoaCampoLista = dsPessoaCampoLista
            classificatorsFormService.arrayFormAut[currentPage][index].vlSaldo = vlSaldo

            arrayTextFields[index].setText(dsPessoaCampoLista)

            if (stSaldo == 1) {
                arrayButtonFields[index].setText(vlSaldo)
                if(Integer.parseInt(vlSaldo!!.replace(",", "").replace(".", "")) < 0) {
                    arrayButtonFields[index].setTextColor(ContextCompat.getColor(activity, R.color.red))
                } else {
                    arrayButtonFields[index].setTextColor(ContextCompat.getColor(activity, R.color.blue))
                }
            }

            // A nonzero campoFilho is the index of another entry to reset, so entry 0 can never be
            // a child. For example, a choice at index 2 with campoFilho 3 clears entry 3's id and
            // text and shows the select hint again.
            val fieldChild = classificatorsFormService.arrayFormAut[currentPage][index].campoFilho //index
            if (fieldChild != 0) {
                classificatorsFormService.arrayFormAut[currentPage][fieldChild].cdPessoaCampoLista = 0
                classificatorsFormService.arrayFormAut[currentPage][fieldChild].dsPessoaCampoLista = ""

                arrayTextFields[fieldChild].setText("")

                arrayTextFields[fieldChild].hint = activity.resources.getString(R.string.select)
            }

        }
    }

    companion object {
        /**
         * Arguments go straight to the constructor rather than a Bundle, so they persist only
         * through instance retention.
         */
        fun newInstance(
            classificatorsFormService: ClassificatorsFormService,
            currentPage: Int,
            activity: Activity
        ) = ClassificatorFormFragment(classificatorsFormService, currentPage, activity)
    }
}
