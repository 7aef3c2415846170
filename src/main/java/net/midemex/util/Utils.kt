/*
 * Bundles stateless helpers that an Android app calls from screens: input checks, view slide
 * animations, loading/list/empty toggles, alert dialogs, date and string formatting, permission
 * requests and resource lookups. All of them live in one singleton object and keep no state
 * between calls. The loading, loaded and noData pairs expect a layout holding a status text, a
 * list layout and a progress bar, and show exactly one of them. The dialog helpers all build an
 * AlertDialog the same way and skip showing it when the owning activity is finishing.
 */
package net.midemex.util

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.text.Html
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar

import java.io.ByteArrayOutputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.regex.Pattern

import kotlin.random.Random

import net.midemex.R

import org.json.JSONException
import org.json.JSONObject

object Utils {

    /**
     * The whole string must match the pattern, so surrounding spaces or text make it fail.
     */
    fun isEmailValid(email: String): Boolean {
        var isValid = false

        val emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"
        val pattern = Pattern.compile(emailPattern)
        val matcher = pattern.matcher(email)
        if (matcher.matches()) {
            isValid = true
        }
        return isValid
    }

    /**
     * Starts the view one full height below its laid-out spot and moves it back up over 500 ms.
     * The animation only shifts drawing, not layout.
     */
    fun slideUp(view: View) {
        view.visibility = View.VISIBLE
        view.bringToFront()

        // The arguments are from-X, to-X, from-Y and to-Y deltas. From-Y equals the view height,
        // so a view that has not been measured yet (height 0) does not move visibly.
        val animate = TranslateAnimation(
            0f,
            0f,
            view.height.toFloat(),
            0f
        ) // toYDelta

        animate.duration = 500
        view.startAnimation(animate)
    }

    // slide the view in from above its position down into place
    fun slideDown(view: View) {

        view.visibility = View.VISIBLE
        view.bringToFront()
        // A negative from-Y delta of one view height makes it start just above its place.
        val animate = TranslateAnimation(0f, 0f, (0 - view.height).toFloat(), 0f)
        animate.duration = 500
        view.startAnimation(animate)

    }

    /**
     * Moves the view down by its own height over 300 ms and only then hides it. The view stays
     * visible and laid out while it slides.
     */
    fun slideDownHide(view: View) {
        val animate = TranslateAnimation(
            0f, 0f, 0f, view.height.toFloat() // toYDelta
        )
        animate.duration = 300
        view.startAnimation(animate)

        // Visibility becomes GONE in the end callback, so the view vanishes after the slide rather
        // than before it.
        animate.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(p0: Animation?) {

            }

            override fun onAnimationEnd(p0: Animation?) {
                view.visibility = View.GONE
            }

            override fun onAnimationRepeat(p0: Animation?) {

            }

        })
    }

    fun slideUpHide(view: View) {
        val animate = TranslateAnimation(
            0f, 0f, 0f, (0 - view.height).toFloat() // toYDelta
        )
        animate.duration = 300
        view.startAnimation(animate)

        animate.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(p0: Animation?) {

            }

            override fun onAnimationEnd(p0: Animation?) {
                view.visibility = View.GONE
            }

            override fun onAnimationRepeat(p0: Animation?) {

            }

        })
    }

    /**
     * Switches an activity screen to the loading state: the progress bar is shown, and the status
     * text and list are hidden.
     */
    fun loading(mActivity: Activity) {
        // Only the status text is checked. If it exists, the list layout and progress bar are
        // assumed to exist too.
        if (mActivity.findViewById<TextView>(R.id.textStatus) == null) {
            return
        }
        mActivity.findViewById<TextView>(R.id.textStatus).visibility = View.GONE
        mActivity.findViewById<LinearLayout>(R.id.list_layout).visibility = View.GONE
        mActivity.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
    }

    fun loaded(mActivity: Activity) {
        if (mActivity.findViewById<TextView>(R.id.textStatus) == null) {
            return
        }
        mActivity.findViewById<TextView>(R.id.textStatus).visibility = View.GONE
        mActivity.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
        mActivity.findViewById<LinearLayout>(R.id.list_layout).visibility = View.VISIBLE
    }

    /**
     * Shows the status text as the empty state and hides the spinner and the list. Unlike the
     * other two, this one guards on the progress bar.
     */
    fun noData(mActivity: Activity) {
        if (mActivity.findViewById<ProgressBar>(R.id.progress_bar) == null) {
            return
        }
        mActivity.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
        mActivity.findViewById<LinearLayout>(R.id.list_layout).visibility = View.GONE
        mActivity.findViewById<TextView>(R.id.textStatus).visibility = View.VISIBLE
    }

    /**
     * Same three-state toggling as the Activity overloads, but searches below the given view, for
     * use with an inflated layout.
     */
    fun loading(view: View) {
        if (view.findViewById<TextView>(R.id.textStatus) == null) {
            return
        }
        view.findViewById<TextView>(R.id.textStatus).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.list_layout).visibility = View.GONE
        view.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
    }

    fun loaded(view: View) {
        if (view.findViewById<TextView>(R.id.textStatus) == null) {
            return
        }
        view.findViewById<TextView>(R.id.textStatus).visibility = View.GONE
        view.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.list_layout).visibility = View.VISIBLE
    }

    fun noData(view: View) {
        if (view.findViewById<ProgressBar>(R.id.progress_bar) == null) {
            return
        }
        view.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.list_layout).visibility = View.GONE
        view.findViewById<TextView>(R.id.textStatus).visibility = View.VISIBLE
    }

    /**
     * Returns a color resource id, not a resolved color, so callers must resolve it through the
     * context. Any status other than the three listed, including different case, gives the
     * default.
     */
    fun getStatusColor(status: String): Int {
        var color = R.color.statusDefault

        if (status == "danger")
            color = R.color.statusDanger
        else if (status == "info")
            color = R.color.statusInfo
        else if (status == "warning")
            color = R.color.statusWarning

        return color
    }

    /**
     * Scales by the density bucket relative to 160 dpi and truncates toward zero. For example, 16
     * dp at 480 dpi is 16 × 3 = 48 px.
     */
    fun convertDpToPixel(dp: Float, activity: Activity): Int {
        val resources = activity.resources
        val metrics = resources.displayMetrics
        return (dp * (metrics.densityDpi / 160f)).toInt()
    }

    /**
     * Builds an alert with an optional icon and custom view. An empty text leaves out the message,
     * and both buttons always appear and just run their callbacks.
     */
    fun showViewDialog(
        context: Context,
        title: String,
        text: String,
        icon: Int?,
        view: View?,
        buttonPositive: String,
        buttonNegative: String,
        callbackPositive: () -> Unit,
        callbackNegative: () -> Unit
    ) {

        // Returns without showing anything when the activity is finishing, since there is no
        // window left to attach the dialog to. No callback runs in that case.
        if (context is Activity) {
            if (context.isFinishing)
                return
        }

        val alertBuilder = AlertDialog.Builder(context)
        alertBuilder.setTitle(title)

        if (text != "")
            alertBuilder.setMessage(text)

        if (icon != null)
            alertBuilder.setIcon(icon)

        if (view != null)
            alertBuilder.setView(view)

        alertBuilder.setPositiveButton(buttonPositive)
        { _, _ ->
            callbackPositive()
        }

        alertBuilder.setNegativeButton(buttonNegative)
        { _, _ ->
            callbackNegative()
        }

        val alert = alertBuilder.create()
        alert.show()
    }

    /**
     * Single-button dialog whose button label is the literal "Ok". The callback runs only when
     * that button is pressed.
     */
    fun showBasicDialog(
        context: Context,
        title: String,
        text: String,
        callback: () -> Unit
    ) {
        if (context is Activity) {
            if (context.isFinishing)
                return
        }

        val alertBuilder = AlertDialog.Builder(context)
        alertBuilder.setTitle(title)
        alertBuilder.setMessage(text)
        alertBuilder.setPositiveButton("Ok") { _, _ ->
            callback()
        }

        val alert = alertBuilder.create()
        alert.show()
    }

    /**
     * Yes/no dialog whose button labels come from string resources, so they follow the app's
     * localization.
     */
    fun showConfirmDialog(
        context: Context,
        title: String,
        text: String,
        callbackPositive: () -> Unit,
        callbackNegative: () -> Unit
    ) {
        if (context is Activity) {
            if (context.isFinishing)
                return
        }

        val alertBuilder = AlertDialog.Builder(context)
        alertBuilder.setTitle(title)
        alertBuilder.setMessage(text)
        alertBuilder.setPositiveButton(context.resources.getString(R.string.yes)) { _, _ ->
            callbackPositive()
        }
        alertBuilder.setNegativeButton(context.resources.getString(R.string.no)) { _, _ ->
            callbackNegative()
        }
        val alert = alertBuilder.create()
        alert.show()
    }

    /**
     * Each character is drawn independently from the 62-character pool using Kotlin's default
     * Random. A length of 0 or less gives an empty range and so an empty string.
     */
    fun randomString(length: Int): String {
        val charPool = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"

        return (1..length)
            .map { charPool.random(Random) }
            .joinToString("")
    }

    /**
     * Assumes the context is an Activity; any other context type makes the cast throw
     * ClassCastException. Returns the width in pixels of the default display.
     */
    fun getScreenWidth(context: Context): Int {
        val displayMetrics = DisplayMetrics()
        val windowmanager = (context as Activity).windowManager
        windowmanager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.widthPixels
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" string in the default time zone and re-renders it as "HH:mm".
     * Input that does not fit the pattern is returned unchanged.
     */
    fun formatDate(date: String): String {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        try {
            return formatDate(format.parse(date))
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return date
    }

    /**
     * Renders with the given pattern, defaulting to hour and minute, in the default locale and
     * time zone.
     */
    private fun formatDate(date: Date, format: String = "HH:mm"): String {
        val simpleDateFormat = SimpleDateFormat(format)
        return try {
            simpleDateFormat.format(date)
        } catch (e: ParseException) {
            e.printStackTrace()
            ""
        }

    }

    /**
     * Shifts today by the given number of days, which may be negative. Calendar carries the change
     * across month and year ends before formatting.
     */
    fun getDates(days: Int, format: String): String {
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, days)

        return formatDate(cal.time, format)
    }

    /**
     * Drops the last count characters. For example, "hello" with 2 gives "hel", while "ab" with 2
     * is returned whole because its length is not greater than count.
     */
    fun removeCharacteres(string: String, count: Int): String {
        if (string.length > count)
            return string.substring(0, string.length - count)
        return string
    }

    /**
     * Returns true at once if granted. Otherwise it starts the system permission request and
     * returns false, so the outcome arrives later in the activity's permission result callback
     * under requestCode.
     */
    fun isPermissionGranted(
        activity: Activity,
        permission: String,
        requestCode: Int
    ): Boolean {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                return true
            } else {
                ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
                return false
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true
        }
    }

    /**
     * Despite the name, parses the input as JSON text and returns its re-serialized form.
     */
    fun parseXmlToJsonObject(xml: String): String {
        var jsonObject: JSONObject? = null
        try {
            jsonObject = JSONObject(xml)
        } catch (ex: JSONException) {
            Log.e("JSON exception", ex.message!!)
            ex.printStackTrace()
        }

        return jsonObject.toString()
    }

    /**
     * PNG is lossless, so the quality value of 100 has no effect on the bytes produced.
     */
    fun bitmapToBase64(bitmap: Bitmap): String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream.toByteArray()

        // DEFAULT flags insert line breaks into the Base64 output.
        return Base64.encodeToString(byteArray, Base64.DEFAULT)
    }

    /**
     * COMPACT mode is used from API 24 on; older devices fall back to the single-argument call.
     */
    fun textViewHtml(textView: TextView, html: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.text = Html.fromHtml(
                html,
                Html.FROM_HTML_MODE_COMPACT
            )
        } else {
            textView.text = Html.fromHtml(html)
        }
    }

    /**
     * Maps the four listed code strings to two-letter country codes. Null or any other value
     * yields "BR".
     */
    fun getCountryNameCode(code: String?): String{
        var countryCode = "BR"
        if(code != null){
            when (code){
                "1" -> countryCode = "US"
                "52" -> countryCode = "MX"
                "351" -> countryCode = "PT"
                "34" -> countryCode = "ES"
            }
        }
        return countryCode
    }

    fun showSnack(view: View, text: String){
        Snackbar.make(view, text, Snackbar.LENGTH_LONG).setAction("Ok", null).show()
    }

    /**
     * Looks up a drawable by its resource name in this app's package. Android returns 0 when no
     * drawable with that name exists.
     */
    fun getImageIdentifier(c: Context, imageName: String): Int{
        return c.resources.getIdentifier(imageName, "drawable", c.packageName)
    }
}
