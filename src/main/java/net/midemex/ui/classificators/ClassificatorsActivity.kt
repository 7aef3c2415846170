/*
 * Shows a tabbed pager of classificator form pages and lets the user add pages (only when the
 * launching intent allows it), remove the last page, step between pages and confirm. On create it
 * wires a presenter and a form service to the application's DataManager, fetches the forms through
 * that service and, on success, adds the first page. The one service instance is passed to every
 * page and also stored on the application object. Removing a page drops the last adapter page
 * together with the last entry of the service's arrayFormAut. Confirming scans every entry of
 * arrayFormAut for unfilled required fields before returning a result and finishing.
 */
package net.midemex.ui.classificators

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.tabs.TabLayout

import kotlinx.android.synthetic.main.activity_classificators.*

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.ClassificatorsTabsAdapter
import net.midemex.data.DataManager
import net.midemex.fragments.ClassificatorFormFragment
import net.midemex.service.ClassificatorsFormService
import net.midemex.util.Constants

class ClassificatorsActivity : AppCompatActivity(), ClassificatorsMvpView {

    private lateinit var mClassificatorsPresenter: ClassificatorsPresenter<ClassificatorsMvpView>
    private lateinit var fragmentAdapter: ClassificatorsTabsAdapter
    val TAG = "TAG_AUT_ACT"
    /**
     * Taken from the "canAdd" intent extra (true when absent) and used only to decide whether the
     * add menu is inflated.
     */
    var canAdd : Boolean = true
    private lateinit var dataManager: DataManager
    private lateinit var classificatorsFormService: ClassificatorsFormService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_classificators)

        this.dataManager = (application as MvpApp).getDataManager()
        this.mClassificatorsPresenter = ClassificatorsPresenter<ClassificatorsMvpView>(this.dataManager)
        this.mClassificatorsPresenter.onAttach(this)


        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        this.canAdd = intent.getBooleanExtra("canAdd", true)

        this.fragmentAdapter = ClassificatorsTabsAdapter(supportFragmentManager, this)
        viewpager_classificators.adapter = this.fragmentAdapter
        tabs_classificators.setupWithViewPager(viewpager_classificators)
        this.classificatorsFormService = ClassificatorsFormService(this.dataManager, "")
        getInitialForm()
        // Button visibility is recalculated only when the selected tab changes, so before any
        // selection the buttons keep their layout state.
        tabs_classificators.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                checkButtonsVisibility(tab.position)
            }
            override fun onTabReselected(tab: TabLayout.Tab?) {}
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
        })
        buttonNext.setOnClickListener {
            // getTabAt returns null for an index outside the tab range, so Next on the last tab
            // and Prev on the first tab do nothing.
            tabs_classificators.getTabAt(tabs_classificators.selectedTabPosition+1)?.select()
        }
        buttonPrev.setOnClickListener {
            tabs_classificators.getTabAt(tabs_classificators.selectedTabPosition-1)?.select()
        }
        btnRemoveTab.setOnClickListener {
            removeForm()
        }

        btnCallCab.setOnClickListener{
            checkRequiredFields()
        }
    }

    /**
     * For example, with 3 pages at position 2, Prev and Remove are shown and Next is hidden
     * because 2 < 2 is false. At position 0 Remove is GONE, so the first page can never be removed
     * through the button.
     */
    private fun checkButtonsVisibility(position: Int) {
        buttonPrev.visibility = if (position > 0) View.VISIBLE else View.INVISIBLE
        buttonNext.visibility = if (position < fragmentAdapter.count - 1) View.VISIBLE else View.INVISIBLE
        btnRemoveTab.visibility = if(position == 0) View.GONE else View.VISIBLE
    }

    private fun getInitialForm(){
        // The service is registered on the application whatever the outcome, but page 0 is added
        // only when the fetch succeeds.
        this.classificatorsFormService.getForms(this) { returned ->
            (application as MvpApp).setClassificatorsFormService(this.classificatorsFormService)
            if(returned.success) {
                fragmentAdapter.add(
                        ClassificatorFormFragment.newInstance(this.classificatorsFormService, 0, this)
                )
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId){
            android.R.id.home -> {
                this.finish()
                true
            }
            R.id.menu_add -> {
                addForm()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Each new page gets the current count as its index, so page indices run 0..n-1 in adding
     * order.
     */
    private fun addForm(){

        fragmentAdapter.add(
                ClassificatorFormFragment.newInstance(this.classificatorsFormService,
                        fragmentAdapter.count,
                        this)
        )
        val idx = fragmentAdapter.count - 1
        // Keep every form page in memory
        viewpager_classificators.offscreenPageLimit =  fragmentAdapter.count - 1
        tabs_classificators.getTabAt(idx)?.select()
    }

    private fun removeForm(){

        val count = fragmentAdapter.count

        val position  = tabs_classificators.selectedTabPosition

        // Only the last page may be removed. For example, at position 1 of 3 pages a toast quoting
        // the count 3 is shown and nothing changes.
        if (position<count - 1){
            Toast.makeText(this, resources.getString(R.string.remove_aut_first,count.toString()), Toast.LENGTH_SHORT).show()
            return
        }

        // The previous tab is selected before the adapter shrinks, so the selection never points
        // at the page being removed.
        tabs_classificators.getTabAt(position - 1)?.select()
        fragmentAdapter.remove()
        this.classificatorsFormService.arrayFormAut.removeAt(this.classificatorsFormService.arrayFormAut.size - 1)
    }



    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (this.canAdd){
            menuInflater.inflate(R.menu.add_button,menu)
        }
        // Returns true even when nothing was inflated, so the options menu is still shown.
        return true
    }

    private fun checkRequiredFields() {

        for (autorizacoes in this.classificatorsFormService.arrayFormAut){
            for (autorizacao in autorizacoes){
                // A field counts as empty when its value is null, blank or the literal text
                // "null". The first required field that is empty stops the check with a toast
                // naming its dsCampo.
                if (autorizacao.stObrigatorioCorrida==1 && (autorizacao.dsPessoaCampoLista=="" || autorizacao.dsPessoaCampoLista=="null" || autorizacao.dsPessoaCampoLista==null)){
                    Toast.makeText(
                            this,
                            this.resources.getString(R.string.field_any_required,autorizacao.dsCampo),
                            Toast.LENGTH_SHORT
                    ).show()
                    return
                }
            }
        }
        setClassificatorFields()

    }

    private fun setClassificatorFields(){
        var intent = Intent()
        // The intent carries no extras, so the caller can only tell that confirmation happened,
        // from the result code.
        this.setResult(Constants.RESULT_CLASSIFICATORS_CODE,intent)
        finish()

    }
}
