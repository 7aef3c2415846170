/*
 * Lets the user pick a later date and time, or keep the current moment for an immediate request.
 * The picker listener records the choice and switches the label, restart button and main button
 * text between those two modes. The main button stores the choice on the application's attendance
 * service and finishes with a flag telling the caller whether a time was scheduled.
 */
package net.midemex.ui.schedule

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.android.synthetic.main.activity_schedule.*
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.util.Constants

class ScheduleActivity : AppCompatActivity(), ScheduleMvpView {

    private lateinit var mSchedulePresenter: SchedulePresenter<ScheduleMvpView>
    private lateinit var dataManager: DataManager
    /**
     * Fixed when the activity is built, so the picker minimum and the restart target don't advance
     * while the screen stays open.
     */
    private val currentDate = Date()
    private var selectedDate = Date()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_schedule)
        dataManager = (application as MvpApp).dataManager
        mSchedulePresenter = SchedulePresenter(dataManager)
        mSchedulePresenter.onAttach(this)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        datePicker.setStepMinutes(1)
        datePicker.minDate = currentDate
        // A date at or before the minimum means an immediate request, so the label and restart
        // button are hidden and the button reads request now. A later date shows the formatted
        // schedule text instead.
        datePicker.addOnDateChangedListener { displayed, date ->
            if (date <= datePicker.minDate) {
                textDate.visibility = View.INVISIBLE
                btnRestart.visibility = View.INVISIBLE
                btnSchedule.text = resources.getString(R.string.request_now)
            } else {
                textDate.visibility = View.VISIBLE
                btnRestart.visibility = View.VISIBLE
                btnSchedule.text = resources.getString(R.string.schedule)
                val of = resources.getString(R.string.of)
                // The localized connector text is embedded as a quoted literal between the day
                // number and the abbreviated month.
                val sdf = SimpleDateFormat("EEEE',' dd '$of' MMM HH:mm a")
                textDate.text = resources.getString(R.string.schedule_for) + " " + sdf.format(date)
            }
            selectedDate = date
        }

        btnRestart.setOnClickListener {
            datePicker.setDefaultDate(currentDate)
            textDate.visibility = View.INVISIBLE
            btnRestart.visibility = View.INVISIBLE
            btnSchedule.text = resources.getString(R.string.request_now)
        }

        btnSchedule.setOnClickListener {
            setSchedule()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }


    private fun setSchedule() {

        val attendanceService = (application as MvpApp).getAttendanceService()

        // Only a date strictly after the minimum counts as scheduled. Otherwise isSchedule is
        // cleared, but any earlier scheduledDate stays in place.
        if (selectedDate > datePicker.minDate) {
            attendanceService.isSchedule = true
            attendanceService.scheduledDate = selectedDate
        } else {
            attendanceService.isSchedule = false
        }

        val returnIntent = Intent()
        returnIntent.putExtra("schedule", attendanceService.isSchedule)
        // The intent carries only the boolean, so the caller reads the date itself from the
        // attendance service.
        setResult(Constants.RESULT_SCHEDULE_CODE, returnIntent)

        finish()
    }

}
