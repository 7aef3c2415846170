/*
 * Shows a filterable list of completed rides: two spinners pick a date range and a status, store
 * them on a CompletedPresenter, and every change calls getCompletedRides to relabel the filter
 * button and ask the presenter to reload. The presenter must be attached in onCreate before the
 * first fetch and before setSpinners wires the listeners that write its initialDate, finalDate and
 * status. A custom range comes from a dialog whose two fields are filled by date pickers in
 * dd/MM/yyyy. When the presenter calls closeRunning, the screen returns a ride id to its caller
 * and finishes.
 */
package net.midemex.ui.completed

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Calendar
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.util.Constants
import net.midemex.util.Utils

class CompletedActivity : AppCompatActivity(), CompletedMvpView {

    /**
     * Holds the filter state (initialDate, finalDate, status) read on each reload, so it is
     * created and attached in onCreate before any listener or fetch can touch it.
     */
    private lateinit var mCompletedPresenter: CompletedPresenter<CompletedMvpView>
    private lateinit var dataManager: DataManager

    /**
     * Label order here must match the position cases in the dates listener: 0 yesterday through 5
     * custom interval.
     */
    private lateinit var dates: Array<String>
    /**
     * Order must match the status listener cases: 0 select, 1 completed, 2 cancels.
     */
    private lateinit var status: Array<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_completed)

        // filtros
        dates = arrayOf(resources.getString(R.string.yesterday),
                        resources.getString(R.string.last_7_days),
                        resources.getString(R.string.last_30_days),
                        resources.getString(R.string.this_month),
                        resources.getString(R.string.last_month),
                        resources.getString(R.string.date_interval))

        status = arrayOf(resources.getString(R.string.select),
                        resources.getString(R.string.completed),
                        resources.getString(R.string.cancels))

        val recyclerView = findViewById<RecyclerView>(R.id.list_recyclerview)
        recyclerView.setPadding(28,28,28,28)

        // Requires the application class to be MvpApp; the cast fails otherwise.
        dataManager = (this.application as MvpApp).getDataManager()
        mCompletedPresenter = CompletedPresenter(dataManager)
        mCompletedPresenter.onAttach(this)

        // Only initialDate is set here; finalDate keeps whatever the presenter already holds until
        // a filter is chosen.
        mCompletedPresenter.initialDate = Utils.getDates(0, "01/MM/yyyy")

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        getCompletedRides()

        setSpinners()

        // The filter button has no menu of its own; it opens the date spinner's dropdown by
        // simulating a click on it.
        findViewById<Button>(R.id.btnFilters).setOnClickListener {
            findViewById<Spinner>(R.id.dateSpinner).performClick()
        }
    }

    private fun setSpinners() {
        val adapterDates = ArrayAdapter<String>(this@CompletedActivity, android.R.layout.simple_spinner_item, dates)
        val adapterStatus = ArrayAdapter<String>(this@CompletedActivity, android.R.layout.simple_spinner_item, status)

        adapterDates.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        adapterStatus.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        val spDate: Spinner = findViewById(R.id.dateSpinner)
        spDate.adapter = adapterDates
        val spStatus: Spinner = findViewById(R.id.statusSpinner)
        spStatus.adapter = adapterStatus

        // dates spinner
        spDate.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {}

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                when (position) {
                    0 -> {
                        mCompletedPresenter.initialDate = Utils.getDates(-1, "dd/MM/yyyy")
                        mCompletedPresenter.finalDate = Utils.getDates(-1, "dd/MM/yyyy")
                    }
                    1 -> {
                        mCompletedPresenter.initialDate = Utils.getDates(-7, "dd/MM/yyyy")
                        mCompletedPresenter.finalDate = Utils.getDates(0, "dd/MM/yyyy")
                    }
                    2 -> {
                        mCompletedPresenter.initialDate = Utils.getDates(-30, "dd/MM/yyyy")
                        mCompletedPresenter.finalDate = Utils.getDates(0, "dd/MM/yyyy")
                    }
                    3 -> {
                        mCompletedPresenter.initialDate = Utils.getDates(0, "01/MM/yyyy")
                        mCompletedPresenter.finalDate = Utils.getDates(0, "dd/MM/yyyy")
                    }
                    4 -> {
                        // The whole previous month, from its first day to its last
                        val lastMonth = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, -1) }
                        // In SimpleDateFormat the digits 01 are not pattern letters, so they stay
                        // literal and pin the day to the first.
                        mCompletedPresenter.initialDate = SimpleDateFormat("01/MM/yyyy").format(lastMonth.time)
                        // The last day is spliced into the pattern as literal digits: for a 30-day
                        // month the pattern becomes 30/MM/yyyy.
                        mCompletedPresenter.finalDate = SimpleDateFormat("${lastMonth.getActualMaximum(Calendar.DAY_OF_MONTH)}/MM/yyyy").format(lastMonth.time)
                    }
                    // The dialog returns at once, so the reload below runs with the previous
                    // range; choosing Filter in the dialog reloads again with the new one.
                    5 -> openDialogDates()
                }
                getCompletedRides()
            }
        }

        // status spinner
        spStatus.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {}

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                when (position) {
                    // These codes go to the presenter unchanged: empty for the select entry, 5 for
                    // completed, 0 for cancels.
                    0 -> mCompletedPresenter.status = ""
                    1 -> mCompletedPresenter.status = "5"
                    2 -> mCompletedPresenter.status = "0"
                }
                getCompletedRides()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Respond to the action bar's Up/Home button
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun openDialogDates() {
        val formViewSelectDate = layoutInflater.inflate(R.layout.form_select_interval, null)

        val txtInitial = formViewSelectDate.findViewById<EditText>(R.id.txtInitial)
        val txtFinal = formViewSelectDate.findViewById<EditText>(R.id.txtFinal)

        txtInitial.setOnClickListener(View.OnClickListener { clickDataPicker(txtInitial) })
        txtFinal.setOnClickListener(View.OnClickListener { clickDataPicker(txtFinal) })

        Utils.showViewDialog(this,
            resources.getString(R.string.select),
            resources.getString(R.string.select_date),
            null,
            formViewSelectDate,
            resources.getString(R.string.filter),
            resources.getString(R.string.cancel),
            {
                // Both fields are required; if either is blank a toast is shown and the current
                // range is left as it was.
                if (txtInitial.text.toString() == "" || txtFinal.text.toString() == "") {
                    Toast.makeText(this, resources.getString(R.string.all_required), Toast.LENGTH_SHORT).show()
                } else {
                    mCompletedPresenter.initialDate = txtInitial.text.toString()
                    mCompletedPresenter.finalDate = txtFinal.text.toString()

                    getCompletedRides()
                }
            },
            {

            }
        )

    }

    /**
     * Opens a picker preset to today and writes the chosen day into the field as dd/MM/yyyy, the
     * format the other ranges use; the month from the picker is zero-based, as Calendar.set
     * expects.
     */
    fun clickDataPicker(textView: EditText) {
        val mcurrentTime = Calendar.getInstance()
        val year = mcurrentTime.get(Calendar.YEAR)
        val month = mcurrentTime.get(Calendar.MONTH)
        val day = mcurrentTime.get(Calendar.DAY_OF_MONTH)
        var mDatePicker = DatePickerDialog(this, object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(datePicker: DatePicker, selectedyear: Int,
                                   selectedmonth: Int, selectedday: Int) {

                mcurrentTime.set(selectedyear, selectedmonth, selectedday)
                val dateFormatter = SimpleDateFormat("dd/MM/yyyy")
                textView.setText(dateFormatter.format(mcurrentTime.getTime()))
            }
        }, year, month, day)

        mDatePicker.show()
    }

    private fun getCompletedRides() {
        // The button label shows the active range as initial date, the localized until word, then
        // final date, so it updates before the reload starts.
        val interval = mCompletedPresenter.initialDate + ' ' +
                resources.getString(R.string.ultil_to) + ' ' +
                mCompletedPresenter.finalDate

        val btn: Button = findViewById(R.id.btnFilters)
        btn.text = interval
        mCompletedPresenter.getCompletedRides(this)
    }

    /**
     * Passes the ride id back to the caller as the string extra idRide with
     * RESULT_IN_PROGRESS_CODE, then closes this screen.
     */
    override fun closeRunning(msg: String, idRide: Int) {
        val returnIntent = Intent()
        returnIntent.putExtra("idRide", idRide.toString())
        setResult(Constants.RESULT_IN_PROGRESS_CODE, returnIntent)
        finish()
    }
}
