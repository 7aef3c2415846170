/*
 * Runs the map screen through which a logged-in user picks a pickup point, sets request options
 * and then follows the requested ride. The screen moves through three steps, kept as the strings
 * "1", "2" and "3" in currentStep and switched only by setupStep. Services shared through the
 * application object hold the selected payment, category, preferences and addresses.
 * startRideRequest checks a chain of conditions and returns early to open a dialog or another
 * screen. Those dialogs, and the results that come back through onActivityResult, clear the verify
 * flags and call startRideRequest again, until setSolicitationData sends the request and
 * checkRequestReturn resets the per-request state. Broadcast receivers, the XMPP service binding
 * and the companion instance let push, chat, marker and connectivity events call back into the
 * activity.
 */
package net.midemex.ui.main

import android.Manifest
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.maps.android.SphericalUtil
import com.stanfy.gsonxml.GsonXmlBuilder
import com.stanfy.gsonxml.XmlParserCreator

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.activity_main.*

import org.jetbrains.anko.doAsync
import org.xmlpull.v1.XmlPullParserFactory

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.helpers.BadgeDrawerArrowDrawable
import net.midemex.helpers.ConnectivityReceiver
import net.midemex.helpers.MapHelper
import net.midemex.helpers.MenuHelper
import net.midemex.helpers.ProgressDialog
import net.midemex.model.AddressModel
import net.midemex.model.AutorizationsModel
import net.midemex.model.CarMarkerModel
import net.midemex.model.ChatModel
import net.midemex.model.EstimatedRate
import net.midemex.model.GenericModel
import net.midemex.model.PushMapper
import net.midemex.model.ReturnModel
import net.midemex.model.RidesModel
import net.midemex.model.SolicitationModel
import net.midemex.model.XmppMapper
import net.midemex.model.XmppMsgMapper
import net.midemex.receiver.LocationReceiver
import net.midemex.service.AttendanceService
import net.midemex.service.ConfigService
import net.midemex.service.ConnectXmpp
import net.midemex.service.LocalBinder
import net.midemex.service.SolicitationService
import net.midemex.service.UserService
import net.midemex.ui.address.AddressActivity
import net.midemex.ui.addressEdit.AddressEditActivity
import net.midemex.ui.authorization.AuthorizationActivity
import net.midemex.ui.cancel.CancelActivity
import net.midemex.ui.chat.ChatActivity
import net.midemex.ui.classificators.ClassificatorsActivity
import net.midemex.ui.completed.CompletedActivity
import net.midemex.ui.creditCard.CreditCardActivity
import net.midemex.ui.favorites.FavoritesActivity
import net.midemex.ui.login.LoginActivity
import net.midemex.ui.network.NetworkActivity
import net.midemex.ui.payment.PaymentActivity
import net.midemex.ui.perfil.PerfilActivity
import net.midemex.ui.preference.PreferenceActivity
import net.midemex.ui.rating.RatingActivity
import net.midemex.ui.rideDetails.RideDetailsActivity
import net.midemex.ui.running.RunningActivity
import net.midemex.ui.schedule.ScheduleActivity
import net.midemex.ui.scheduled.ScheduledActivity
import net.midemex.ui.shareSchedule.ShareScheduleActivity
import net.midemex.ui.waitingAttest.WaitingAttestActivity
import net.midemex.ui.waitingAuthorization.WaitingAuthorization
import net.midemex.ui.waitingFinalization.WaitingFinalizationActivity
import net.midemex.util.Constants
import net.midemex.util.Utils

/**
 * Implements the map-ready callback, the MVP view, drawer item selection and connectivity
 * listening, so this one activity receives presenter callbacks, map events, menu taps and network
 * changes alike.
 */
class MainActivity : AppCompatActivity(), OnMapReadyCallback, MainMvpView, NavigationView.OnNavigationItemSelectedListener,
    ConnectivityReceiver.ConnectivityReceiverListener {

    /**
     * Holds a static reference to the most recently created activity so code without a Context can
     * call back into it; setInstance runs first in onCreate, and getInstance throws
     * UninitializedPropertyAccessException if no MainActivity has been created yet in this
     * process.
     */
    companion object {
        private lateinit var instance: MainActivity

        private fun setInstance(activity: MainActivity) {
            instance = activity
        }

        fun getInstance(): MainActivity  {
            return instance
        }
    }


    //region Declarations and setups
    private val TAG = "TAG_MAINACTIVITY"

    /* Dependencies */
    lateinit var mMainPresenter: MainPresenter<MainMvpView>
    lateinit var dataManager: DataManager
    lateinit var mapHelper: MapHelper
    lateinit var configService: ConfigService
    lateinit var userService: UserService
    lateinit var attendanceService: AttendanceService
    private lateinit var solicitationService: SolicitationService
    lateinit var locationReceiver: LocationReceiver

    private lateinit var toggle: ActionBarDrawerToggle

    private lateinit var dialogLoading: Dialog
    private lateinit var badgeDrawable: BadgeDrawerArrowDrawable
    lateinit var menuHelper: MenuHelper
    private var snackBar: Snackbar? = null

    /**
     * mService is assigned only in onServiceConnected, so it must not be read while mBounded is
     * false; mBounded also decides whether onDestroy unbinds.
     */
    private lateinit var mService: ConnectXmpp
    private var mBounded = false

    /**
     * Switches read by startRideRequest. getConfigurations overwrites the four required/ask flags
     * from server configs, and it runs only once while getConfigurations is still true.
     * referenceAsked records that the reference dialog was confirmed, and each entry into step two
     * clears it.
     */
    var requiredDestination = false
    var requiredReference = false
    var referenceAsked = false
    var getConfigurations = true
    var requiredNumber = true
    var askReference = true
    /**
     * Step labels are compared as string literals throughout; setupStep copies currentStep into
     * lastStep before changing it.
     */
    var currentStep: String = "1"
    var lastStep: String = "1"
    /**
     * isSolicitationRunning blocks a second requestRide call until checkRequestReturn clears it.
     * objectSolicitation collects the request sections. uniqueHash is regenerated on each entry
     * into step two and sent as dsHashIns, so every submit made during one visit to step two
     * carries the same value.
     */
    var isSolicitationRunning = false
    var objectSolicitation = SolicitationModel()
    var uniqueHash = ""

    /**
     * While a verify flag is true, startRideRequest runs its gate (fixed-price term, or
     * classificators and contract) or, for verifyDuplicity, sends stVerificadoDuplicidade as 0.
     * Dialogs and result handlers clear the flags so a gate is skipped on re-entry.
     * checkRequestReturn sets all three back to true and empties selectedContract.
     */
    var verifyFixedPrice = true
    var verifyClassificator = true
    var selectedContract = ""
    var verifyDuplicity = true

    //icons
    var icon_car: Bitmap? = null
    var icon_moto: Bitmap? = null

    /**
     * Created on the thread that builds the activity, the main thread, and used only to delay
     * drawer actions.
     */
    private val mHandler = Handler()

    /**
     * Read only when the floating menu button is pressed. showChatFab is taken from the
     * mostra_chat config in onCreate, and nothing in this class sets a fab hidden here back to
     * visible.
     */
    var showCancelFab = true
    var showChatFab = true

    private val mConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            mBounded = false
            Log.d("TAG_SERVICE", "onServiceDisconnected")
        }

        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // Only the outer LocalBinder type is checked at runtime; the ConnectXmpp type argument
            // is erased, so the warning is suppressed.
            @Suppress("UNCHECKED_CAST")
            mService = (binder as LocalBinder<ConnectXmpp>).service
            mBounded = true
            Log.d("TAG_SERVICE", "onServiceConnected")
        }
    }
    //endregion Declarations

    //region Activity Setup
    /** Registered at create and released at destroy */
    private val connectivityReceiver = ConnectivityReceiver()

    /**
     * Setup order matters: dependencies and the presenter come first, then the layout, because
     * views referenced through the synthetic imports exist only after setContentView. The map,
     * drawer, menu and listeners follow, and a push message carried by the intent is handled last,
     * once everything it touches is ready.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Published before anything else so callbacks arriving during setup can already reach the
        // activity through getInstance.
        setInstance(this)

        //connection receiver
        registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))

        /* dependencies */
        dataManager = (application as MvpApp).dataManager
        // The presenter must be attached before the setupStepOne call below and before any
        // listener that can call setupStep.
        mMainPresenter = MainPresenter(this.dataManager)
        mMainPresenter.onAttach(this)
        mapHelper = MapHelper(dataManager, this)
        configService = (application as MvpApp).configService
        userService = UserService(dataManager, configService)
        attendanceService = (application as MvpApp).attendanceService
        solicitationService = (application as MvpApp).solicitationService
        locationReceiver =  LocationReceiver()
        // Binding completes asynchronously: mService becomes usable only when onServiceConnected
        // fires, and BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(Intent(this, ConnectXmpp::class.java), mConnection, Context.BIND_AUTO_CREATE)

        setContentView(R.layout.activity_main)

        // Takes the pickup and destination models kept on the application object, so a pickup or
        // destination stored there before this activity was created is used again.
        mapHelper.initAddressModel = (application as MvpApp).initAddressModel
        mapHelper.destinationAddressModel = (application as MvpApp).destinationAddressModel

        dialogLoading = ProgressDialog.progressDialog(this)

        // loggedInMode is a nullable Boolean read with !!, here and in every other place in this
        // class; a null value throws.
        if (dataManager.loggedInMode!!) {
            userService.changeAuthorization(AutorizationsModel(), null, true)
        }

        // Called on the presenter directly rather than through setupStep, so currentStep and
        // lastStep keep their initial value "1" after creation.
        mMainPresenter.setupStepOne(this, false)
        // The step-two and step-three panels start hidden, slid out above and below the map, until
        // setupStep shows the one for the current step.
        Utils.slideUpHide(frameTop2)
        Utils.slideDownHide(frameBottom2)
        Utils.slideUpHide(frameTop3)
        Utils.slideDownHide(frameBottom3)

        // Width and height are in dp and converted to pixels for the screen density; the drawables
        // must exist under these names, because decodeResource cannot build a bitmap from a
        // missing identifier.
        icon_car = resizeMapIcons("car_marker",19f,31f)
        icon_moto = resizeMapIcons("moto_marker",20f,33f)

        mapHelper.setupMap()
        mapHelper.startLocation()

        // The badge drawable replaces the toggle's arrow so setMenuBadge can write counts into the
        // drawer icon; syncState aligns the icon with the drawer's current open or closed state.
        toggle = ActionBarDrawerToggle(this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        badgeDrawable = BadgeDrawerArrowDrawable(this)
        toggle.drawerArrowDrawable = badgeDrawable
        badgeDrawable.setText("0")
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        nav_view.setNavigationItemSelectedListener(this)

        menuHelper = MenuHelper(dataManager, this)
        menuHelper.checkMenuLayout()
        menuHelper.getLoggedMenu()


        // Kotlin's String.toBoolean is true only for "true" in any letter case, so a stored value
        // such as "1" or "yes" hides the chat fab; a missing config keeps the default true.
        val resultService = configService.getConfigWithName("mostra_chat")
        if (resultService != null) {
            showChatFab = resultService.toBoolean()
        }
        configService.checkIsOldAppVersion()

        /* Listeners */
        btnMainNext.setOnClickListener {
            // Step one's main button. A guest is sent to login. A logged-in user moves to step two
            // only when the pickup address is set; otherwise the address dialog opens, and
            // confirming it moves to step two itself.
            if (dataManager.loggedInMode!!) {
                if (mapHelper.initAddressModel.isSet) {
                    setupStep("2")
                } else {
                    dialogAddress()
                }
            } else {
                openLoginActivity()
            }
        }

        btnMyLocation.setOnClickListener {
            mapHelper.moveToCurrentLocation()
        }

        address_card_view.setOnClickListener {
            openAddressModal(mapHelper.initAddressModel)
        }

        btnPrevStep.setOnClickListener {
            setupStep("1")
        }

        btnPrevStep3.setOnClickListener {
            setupStep("1")
        }

        btnPayment.setOnClickListener {
            openPayments()
        }

        btnPreference.setOnClickListener {
            showPreferences()
        }

        btnSchedule.setOnClickListener {
            openSchedule()
        }

        bntDestination.setOnClickListener {
            openAddressModal(mapHelper.destinationAddressModel)
        }

        btnRequest.setOnClickListener {
            startRideRequest()
        }

        // The cancel and chat fabs are hidden just before the menu opens, so their flags take
        // effect on the next open even if they changed while the menu was closed.
        floatingActionMenu.setOnMenuButtonClickListener {
            if (!showCancelFab) {
                floatCancel.visibility = View.GONE
            }

            if (!showChatFab) {
                floatChat.visibility = View.GONE
            }
            floatingActionMenu.toggle(true)
        }

        floatInfo.setOnClickListener {
            floatingActionMenu.close(false)
            openInfo()
        }

        floatCancel.setOnClickListener {
            floatingActionMenu.close(false)
            checkCancel()
        }

        floatChat.setOnClickListener {
            floatingActionMenu.close(false)
            openChat()
        }

        floatCall.setOnClickListener {
            floatingActionMenu.close(false)
            openCall()
        }

        floatRating.setOnClickListener {
            floatingActionMenu.close(false)
            openRating(true)
        }

        buttonBubbleChat.setOnClickListener {
            buttonBubbleChat.visibility = View.GONE
            openChat()
        }

        imageDriverOffline.setOnClickListener {
            toggleDriverOffline()
        }

        buttonPersonalInf.setOnClickListener {
            openPersonalInf()
        }

        cardRideInfo.setOnClickListener {
            // The ride card is tappable on every step, but only step three, where a route is drawn
            // for a followed ride, zooms the map to it.
            if (currentStep == "3") {
               mapHelper.zoomRoute()
            }

        }

        // The profile and authorization blocks live in the drawer header at index 0, not in the
        // activity layout, so they are found through the header view.
        val navigationView = nav_view.getHeaderView(0)
        val profileLayout = navigationView.findViewById<LinearLayout>(R.id.bloc_info_perfil)
        val authLayout = navigationView.findViewById<LinearLayout>(R.id.bloc_auth)

        profileLayout.setOnClickListener {
            drawer_layout.closeDrawer(Gravity.START)
            openPersonalInf()
        }

        authLayout.setOnClickListener {
            drawer_layout.closeDrawer(Gravity.START)
            showAuthorizations()
        }

        // The extra is compared both to "" and to null so that either form of an absent message is
        // skipped; anything else is cast to PushMapper in receivedMessage.
        val message = intent.getSerializableExtra("messagePush")
        if (message != "" && message != null) {
            receivedMessage(message)
        }

        // Logged-in users also start CheckUserIsLoggedInTask in the background;
        // checkUserIsLoggedIn runs in both states and opens the XMPP connection.
        if (dataManager.loggedInMode!!) doAsync(CheckUserIsLoggedInTask(this, this))
        checkUserIsLoggedIn()
    }

    override fun onResume() {
        super.onResume()
        ConnectivityReceiver.setConnectivityReceiverListener(this)
        // One receiver listens for location, push, chat and jabber-id actions; it is registered on
        // every resume and removed in onPause, so these broadcasts reach the activity only while
        // it is in the foreground.
        registerReceiver(locationReceiver, IntentFilter(Constants.LOCATION_RECEIVER))
        registerReceiver(locationReceiver, IntentFilter(Constants.PUSH_MESSAGE_RECEIVER))
        registerReceiver(locationReceiver, IntentFilter(Constants.NEW_CHAT_MESSAGE_RECEIVER))
        registerReceiver(locationReceiver, IntentFilter(Constants.JABBER_ID_RECEIVER))
    }

    override fun onPause() {
        if (this::locationReceiver.isInitialized)
            unregisterReceiver(locationReceiver)
        super.onPause()
    }

    override fun onDestroy() {
        // Saves the last known position for the next start; without any location fix this is
        // skipped and the stored values stay as they were.
        if (mapHelper.isCurrentLocationInitialized) {
            dataManager.setLastLat(mapHelper.currentLocation.latitude)
            dataManager.setLastLng(mapHelper.currentLocation.longitude)
        }
        // Unbinds only when a connection was reported: mBounded is false before onServiceConnected
        // and after onServiceDisconnected.
        if (mBounded) unbindService(mConnection)
        unregisterReceiver(connectivityReceiver)
        mapHelper.stopLocation()
        super.onDestroy()
    }

    /**
     * Each branch needs both the request code and its matching result code; any other pair,
     * including a screen closed with a cancelled result, passes through without action.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == Constants.REQUEST_ADDRESS_CODE && resultCode == Constants.RESULT_ADDRESS_CODE) {
            //address list

            if (data != null) {
                // The address list returns its choice in the intent, and the map helper reads it
                // and places the matching pickup or destination.
                mapHelper.setAddressPosition(data)
            }
        } else if (requestCode == Constants.REQUEST_LOGIN_CODE && resultCode == Constants.RESULT_LOGIN_CODE) {
            menuHelper.checkMenuLayout()
            if (data != null) {
                val showAuthorizations = data.getBooleanExtra("showAuthorizations", false)
                if (showAuthorizations) {
                    showAuthorizations()
                }
            }
        } else if (requestCode == Constants.REQUEST_PREFERENCE_CODE && resultCode == Constants.RESULT_PREFERENCE_CODE) {
            //preferences list
            checkPreferences()
        } else if (requestCode == Constants.REQUEST_SCHEDULE_CODE && resultCode == Constants.RESULT_SCHEDULE_CODE) {
            //schedule list
            if (data != null) {
                // A missing extra counts as not scheduled, which puts the default schedule label
                // back.
                val schedule = data.getBooleanExtra("schedule", false)
                checkSchedule(schedule)
            }
        }  else if (requestCode == Constants.REQUEST_PAYMENT_CODE && resultCode == Constants.RESULT_PAYMENT_CODE) {
            //payment list
            checkPayment()
        } else if (requestCode == Constants.REQUEST_IN_PROGRESS_CODE && resultCode == Constants.RESULT_IN_PROGRESS_CODE) {
            // Picking a ride from the in-progress list switches to step three and starts following
            // that ride id.
            if (data != null) {
                val idRide = data.getStringExtra("idRide")
                followRide(idRide)
            }
        } else if (requestCode == Constants.REQUEST_RATING_CODE && resultCode == Constants.RESULT_RATING_CODE) {
            // Closing a ride by rating or by cancelling refreshes the menu and returns to step
            // one.
            menuHelper.checkMenuLayout()
            setupStep("1")
        } else if (requestCode == Constants.REQUEST_CANCEL_CODE && resultCode == Constants.RESULT_CANCEL_CODE) {
            menuHelper.checkMenuLayout()
            setupStep("1")
        } else if (requestCode == Constants.REQUEST_CLASSIFICATORS_CODE && resultCode == Constants.RESULT_CLASSIFICATORS_CODE) {
            // The classificators screen finishing is what resumes a ride request paused at the
            // classificator or contract gate.
            setClassificators()
        } else if (requestCode == Constants.REQUEST_PERFIL_CODE && resultCode == Constants.RESULT_PERFIL_CODE) {
            menuHelper.checkMenuLayout()
        }
    }

    override fun onBackPressed() {
        // Back first leaves steps two and three for step one, then closes an open drawer, and only
        // then leaves the activity.
        if (currentStep == "2" || currentStep == "3") {
            setupStep("1")
        } else if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        Log.d("onCreateOptionsMenu", "onCreateOptionsMenu")
        // The menu resource comes from the helper's menuChoose, so the action bar items follow
        // whatever state the helper holds when the menu is created or invalidated.
        menuInflater.inflate(menuHelper.menuChoose, menu)
        return true
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // runs the chosen menu action after the drawer has started closing
        val runnable = NavigationItemRunnable(this, item)
        // The runnable is posted before the drawer starts closing, so the 200 ms delay overlaps
        // the close animation; returning true marks the item as handled.
        mHandler.postDelayed(runnable, 200)

        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    /* Custom methods */
    private fun showNetworkMessage(isConnected: Boolean) {
        // The offline snackbar is made indefinite and kept in a field so a later reconnection can
        // dismiss it; reconnecting with no snackbar shown does nothing.
        if (!isConnected) {
            snackBar = Snackbar.make(main_layout, resources.getString(R.string.you_are_offline), Snackbar.LENGTH_LONG)
            snackBar?.duration = Snackbar.LENGTH_INDEFINITE
            snackBar?.view?.setBackgroundColor(ContextCompat.getColor(this, R.color.red))
            snackBar?.show()
        } else {
            snackBar?.dismiss()
        }
    }

    /**
     * Every call makes a fresh 15-character random password. Logged-in users connect with their
     * email on a background thread, and guests connect with an empty user name on the calling
     * thread.
     */
    private fun checkUserIsLoggedIn() {
        if (dataManager.loggedInMode!!) {
            val mainActivity = this
            doAsync {
                userService.connectXmpp(mainActivity, Utils.randomString(15), dataManager.dataLogin.email)
            }
        } else {
            //connect xmpp
            val pass = Utils.randomString(15)
            userService.connectXmpp(this, pass, "")
        }
    }

    /**
     * Nearby vehicles are requested only after the server accepts the jabber id, since getVehicle
     * reads dataManager.jabberId with !! and sends it.
     */
    fun registerJabberId(id: String) {
        //send jabberid to server
        userService.registerJabberId(id, {returned: ReturnModel ->
            if (returned.success) {
                getVehicle()
            }
        })
    }

    /**
     * Both success paths enable the authorizations menu only when the returned list is non-empty
     * and never clear it here; the "showAuthorizations" extra additionally opens the authorization
     * screen.
     */
    fun checkAuthorizations(returned: ReturnModel) {
        if (returned.success && returned.extra == "showAuthorizations") {
            if (returned.dataList.size > 0) {
                attendanceService.showAuthorizationsMenu = true
            }
            menuHelper.checkMenuLayout()
            showAuthorizations()
        } else if (returned.success) {
            if (returned.dataList.size > 0) {
                attendanceService.showAuthorizationsMenu = true
            }
            menuHelper.checkMenuLayout()
        }
    }

    /**
     * Counts above 99 are capped, so "150" shows "99+" and "7" shows "7"; a non-numeric count
     * throws NumberFormatException from parseInt.
     */
    fun setMenuBadge(count: String) {
        val dataBadge = if (Integer.parseInt(count) > 99) "99+" else count
        badgeDrawable.setText(dataBadge)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mapHelper.onMapReady(googleMap)
    }

    /**
     * The image tag holds the expanded state: "0" expands the notice to its long text and sets
     * "1"; any other tag, null included, collapses it and sets "0".
     */
    private fun toggleDriverOffline() {
        if (imageDriverOffline.tag == "0") {
            imageDriverOffline.setImageResource(R.drawable.ic_expand_less_black_24dp)
            imageDriverOffline.tag = "1"
            textDriverOffline.text = resources.getString(R.string.no_driver_sinal_text)
        } else {
            imageDriverOffline.setImageResource(R.drawable.ic_expand_more_black_24dp)
            imageDriverOffline.tag = "0"
            textDriverOffline.text = resources.getString(R.string.no_driver_sinal)
        }
    }
    //endregion Activity setup

    //region Menu Options
    fun sendSuggestion() {
        // The copy address comes from the email_sugestao_radio config; a missing or empty value
        // sends the mail without a cc field.
        var copyTo: String? = null
        val resultService = configService.getConfigWithName("email_sugestao_radio")
        if (resultService != null && resultService != "") {
            copyTo = resultService
        }
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        // The recipient and subject are URI-encoded; the cc value is appended as the config holds
        // it.
        var uriText = "mailto:" + Uri.encode("contact@mail.example") +
                "?subject=" + Uri.encode("Example Cooperative - ") + Uri.encode(resources.getString(R.string.suggestion))
        if (copyTo != null) {
            uriText += "&cc=$copyTo"
        }
        val uri = Uri.parse(uriText)
        emailIntent.data = uri
        startActivity(Intent.createChooser(emailIntent, resources.getString(R.string.choose_client)))
    }

    fun openShare() {
        // Each part stays empty when its config is missing or empty, and the shared text is always
        // link, space, text; with neither set the shared text is a single space.
        var textToShare: String? = ""
        var linkToShare: String? = ""

        var resultService = configService.getConfigWithName("texto_compartilhar")
        if (resultService != null && resultService != "") {
            textToShare = resultService
        }

        resultService = configService.getConfigWithName("link_compartilhar")
        if (resultService != null && resultService != "") {
            linkToShare = resultService
        }

        val i = Intent()
        i.action = Intent.ACTION_SEND
        i.type = "text/plain"
        i.putExtra(Intent.EXTRA_TEXT, "$linkToShare $textToShare")
        startActivity(Intent.createChooser(i, "Send to"))
    }

    /**
     * link_termos_de_uso supplies the terms page; when it is missing or empty the method returns
     * without opening anything.
     */
    fun showTerms() {
        var link: String? = ""
        val resultService = configService.getConfigWithName("link_termos_de_uso")
        if (resultService != null && resultService != "") {
            link = resultService
        }

        // With no terms link set there is nothing to open
        if (link == "") return
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        startActivity(browserIntent)
    }
    //endregion Menu

    //region OnClick buttons
    private fun checkCancel() {
        // The cancel screen opens only after the user confirms; the empty second lambda makes
        // declining a no-op.
        Utils.showConfirmDialog(
            this,
            resources.getString(R.string.cancel_ride),
            resources.getString(R.string.cancel_ride_ask),
            { openCancel() },
            {}
        )
    }

    fun openLoginActivity() {
        val loginIntent = Intent(this, LoginActivity::class.java)
        startActivityForResult(loginIntent, Constants.REQUEST_LOGIN_CODE)
    }

    /**
     * Only the address type is passed. The result comes back with REQUEST_ADDRESS_CODE, which the
     * edit screen below also uses, and lands in mapHelper.setAddressPosition.
     */
    fun openAddressModal(addressObject: AddressModel) {
        val addressIntent = Intent(this, AddressActivity::class.java)
        addressIntent.putExtra("type", addressObject.type)
        startActivityForResult(addressIntent, Constants.REQUEST_ADDRESS_CODE)
    }

    fun openAddressEditModal(addressObject: AddressModel) {
        val addressIntent = Intent(this, AddressEditActivity::class.java)
        addressIntent.putExtra("type", addressObject.type)
        startActivityForResult(addressIntent, Constants.REQUEST_ADDRESS_CODE)
    }

    private fun openPayments() {
        val paymentsIntent = Intent(this, PaymentActivity::class.java)
        startActivityForResult(paymentsIntent, Constants.REQUEST_PAYMENT_CODE)
    }

    private fun showPreferences() {
        val modalProperties = Intent(this, PreferenceActivity::class.java)
        startActivityForResult(modalProperties, Constants.REQUEST_PREFERENCE_CODE)
    }

    private fun openSchedule() {
        val scheduleIntent = Intent(this, ScheduleActivity::class.java)
        startActivityForResult(scheduleIntent, Constants.REQUEST_SCHEDULE_CODE)

    }

    /**
     * The current ride id is a string converted with toInt, which throws NumberFormatException if
     * it is not numeric. The details screen receives a RidesModel carrying only that id,
     * serialized by Gson, with rating disabled.
     */
    private fun openInfo() {
        val rideModel = RidesModel()
        rideModel.cdCorrida = solicitationService.currentIdRide.toInt()

        val infoIntent = Intent(this, RideDetailsActivity::class.java)
        infoIntent.putExtra("ride", Gson().toJson(rideModel))
        infoIntent.putExtra("canRating", false)
        startActivityForResult(infoIntent, Constants.REQUEST_INFO_CODE)
    }

    /**
     * The chat screen gets the ride id as an Int extra, converted the same way as in openInfo.
     */
    private fun openChat() {
        val idRide = solicitationService.currentIdRide.toInt()
        val chatIntent = Intent(this, ChatActivity::class.java)
        chatIntent.putExtra("idRide", idRide)
        startActivityForResult(chatIntent, 2)
    }

    private fun openPersonalInf() {
        val profileIntent = Intent(this, PerfilActivity::class.java)
        startActivityForResult(profileIntent, Constants.REQUEST_PERFIL_CODE)
    }

    private fun openCall() {
        // REQUEST_CALL_PHONE is the request code checked in onRequestPermissionsResult. The call
        // starts there once the permission is granted.
        if (Utils.isPermissionGranted(this, Manifest.permission.CALL_PHONE, Constants.REQUEST_CALL_PHONE)) {
            startCall()
        }
    }

    /**
     * The number comes from the ride info held by the solicitation service and is placed in a tel
     * URI for ACTION_CALL, which needs the CALL_PHONE permission checked in openCall.
     */
    private fun startCall() {
        val number = solicitationService.rideInfo.nrTelefone
        startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel: $number")))
    }

    private fun openCancel() {
        val idRide = solicitationService.currentIdRide.toInt()
        val intentCancel = Intent(this, CancelActivity::class.java)
        intentCancel.putExtra("idRide", idRide)
        startActivityForResult(intentCancel, Constants.REQUEST_CANCEL_CODE)
    }

    /**
     * With verify set on step three, a ride whose cdStatus is 1 shows the wait_driver message
     * instead of opening rating. Callers passing false, or any other step or status, go straight
     * to the rating screen.
     */
    fun openRating(verify: Boolean) {
        if (verify && currentStep == "3") {
            val cdStatus = solicitationService.rideInfo.cdStatus
            if (cdStatus == 1) {
                Utils.showBasicDialog(this, resources.getString(R.string.attention), resources.getString(R.string.wait_driver), {})
                return
            }
        }
        val idRide = solicitationService.currentIdRide.toInt()
        val ratingIntent = Intent(this, RatingActivity::class.java)
        ratingIntent.putExtra("idRide", idRide)
        startActivityForResult(ratingIntent, Constants.REQUEST_RATING_CODE)
    }

    fun showAuthorizations() {
        val authIntent = Intent(this, AuthorizationActivity::class.java)
        startActivityForResult(authIntent, 2)
    }

    fun showPaymentMethods() {
        val creditCardIntent = Intent(this, CreditCardActivity::class.java)
        creditCardIntent.putExtra("type", "menu")
        startActivityForResult(creditCardIntent, 2)
    }

    fun showRides() {
        val runIntent = Intent(this, RunningActivity::class.java)
        startActivityForResult(runIntent, Constants.REQUEST_IN_PROGRESS_CODE)
    }

    fun showAttest() {
        val attestIntent = Intent(this, WaitingAttestActivity::class.java)
        startActivity(attestIntent)
    }

    fun showPreAut() {
        val preAutIntent = Intent(this, WaitingAuthorization::class.java)
        startActivity(preAutIntent)
    }

    fun showNotFinalized() {
        val notFinalizedIntent = Intent(this, WaitingFinalizationActivity::class.java)
        startActivity(notFinalizedIntent)
    }

    /**
     * With compartilha_agendamento equal to "true" in any case, the share-schedule screen opens
     * instead of the plain list; both use REQUEST_SCHEDULED_CODE.
     */
    fun showScheduledRides() {
        var share = false
        val resultService = configService.getConfigWithName("compartilha_agendamento")
        if (resultService != null) {
            share = resultService.toBoolean()
        }
        val scheduledIntent = Intent(this, ScheduledActivity::class.java)
        if (share) {
            startActivityForResult(Intent(this, ShareScheduleActivity::class.java), Constants.REQUEST_SCHEDULED_CODE)
        } else {
            startActivityForResult(scheduledIntent, Constants.REQUEST_SCHEDULED_CODE)
        }
    }

    fun showCompletedRides() {
        val completedIntent = Intent(this, CompletedActivity::class.java)
        startActivityForResult(completedIntent, 12)
    }

    fun showFavorites() {
        val favoritesIntent = Intent(this, FavoritesActivity::class.java)
        startActivityForResult(favoritesIntent, 4)
    }

    fun showNetwork() {
        val networkIntent = Intent(this, NetworkActivity::class.java)
        startActivityForResult(networkIntent, 4)
    }
    //endregion OnClick buttons

    //region Methods
    fun setClassificators() {
        // Runs when the classificators screen returns. The form's authorizations are stored in the
        // solicitation service and a fresh SolicitationModel is built from them, before the
        // request resumes.
        val classificatorsFormService = (application as MvpApp).classificatorsFormService
        solicitationService.setAutorizations(classificatorsFormService.arrayFormAut)

        objectSolicitation = SolicitationModel()

        // Keys start at 1, so three authorizations are stored under keys 1, 2 and 3.
        if (solicitationService.arrayFormAut.size > 0) {
            var key = 0
            solicitationService.arrayFormAut.forEach {
                key++
                objectSolicitation.setAutorization(key, it)
            }
        }
        // Clearing the three flags lets startRideRequest pass the fixed-price and
        // classificator/contract gates and mark duplicity as checked. setSolicitationData keeps
        // this objectSolicitation because autorizationCount is non-zero once authorizations were
        // set.
        verifyClassificator = false
        verifyFixedPrice = false
        verifyDuplicity = false
        startRideRequest()
    }

    /**
     * The step changes before the chat messages and ride status are loaded, so the step-three UI
     * is in place when the presenter reports back.
     */
    fun followRide(idRide: String) {
        setupStep("3")
        solicitationService.loadChatMessages(idRide)
        mMainPresenter.getStatusRide(this, idRide)
    }

    /**
     * The payment button shows the selected method's description, or the default label when
     * nothing is selected.
     */
    fun checkPayment() {
        if (attendanceService.selectedPayment != null) {
            btnPaymentText.text = attendanceService.selectedPayment!!.dsFormaPagamento
        } else {
            btnPaymentText.text = resources.getString(R.string.payment)
        }
    }

    /**
     * The requested visibility is overridden to hidden when the selected category has
     * StPrecoFechado "1". With a category the preference button and request label are refreshed;
     * without one, the route estimate line is toggled only if an estimate was ever loaded.
     */
    fun checkEstimativeText(show: Boolean) {
        var s = show
        if (attendanceService.categorySelected != null && attendanceService.categorySelected!!.StPrecoFechado == "1") {
            s = false
        }

        // INVISIBLE keeps the estimate's space in the layout when a category and a destination are
        // both set; otherwise the view collapses with GONE.
        val estimativeGone = if (attendanceService.categorySelected != null) {
            if (mapHelper.destinationAddressModel.isSet) View.INVISIBLE else View.GONE
        } else {
            View.GONE
        }

        textEstimative.visibility = if (s) View.VISIBLE else estimativeGone

        if (attendanceService.categorySelected != null) {
            checkShowPreference()
            checkLabelButton()
        } else {
            if (attendanceService.isEstimatedValue) {
                textEstimativeRate.visibility = if (s) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * NrPreferencia is parsed as an integer, so "0" hides the preference button and "2" shows it;
     * a non-numeric value throws, and a null value leaves the button as it was.
     */
    private fun checkShowPreference() {
        if (attendanceService.categorySelected != null && attendanceService.categorySelected!!.NrPreferencia != null) {
            val preferenceAmount = attendanceService.categorySelected!!.NrPreferencia
            val preference = Integer.parseInt(preferenceAmount!!)
            btnPreference.visibility = if (preference < 1) View.GONE else View.VISIBLE
        }
    }

    /**
     * The label is never changed on step one. It becomes "request" plus the category name only
     * when botao_pedir_corrida is exactly "CATEGORIA"; the category is read with !!, which holds
     * because checkEstimativeText calls this only when a category is selected.
     */
    private fun checkLabelButton() {
        if (currentStep == "1") {
            return
        }

        val resultService = configService.getConfigWithName("botao_pedir_corrida")
        if (resultService != null && resultService == "CATEGORIA" && attendanceService.categorySelected!!.name != null) {
            val string = resources.getString(R.string.request) + ' ' + attendanceService.categorySelected!!.name
            btnRequest.text = string
        }
    }

    /**
     * Descriptions are joined with ", ", so two preferences "A" and "B" give "A, B"; an empty
     * selection puts the default label back.
     */
    fun checkPreferences() {
        val selectedPreferences = attendanceService.selectedPreferences
        if (selectedPreferences.size > 0) {
            var dataToShow = ""
            selectedPreferences.forEach {
                dataToShow += it.dsAtendimentoPreferencia
                if (it != selectedPreferences.last()) {
                    dataToShow += ", "
                }
            }
            btnPreferenceText.text = dataToShow
        } else {
            btnPreferenceText.text = resources.getString(R.string.preferences)
        }
    }

    /**
     * The label uses a two-digit year; the estimate is recomputed for the new time only when a
     * destination exists to price.
     */
    fun checkSchedule(schedule: Boolean) {
        if (schedule) {
            val sdf = SimpleDateFormat("dd/MM/yy HH:mm")
            btnScheduleText.text = sdf.format(attendanceService.scheduledDate)
            if (mapHelper.destinationAddressModel.isSet) {
                checkEstimativeType()
            }
        } else {
            btnScheduleText.text = resources.getString(R.string.schedule)
        }
    }

    /**
     * Runs on a background thread: configurations with categories rebuild the category list for
     * the current addresses and time, and all others request a single route estimate.
     */
    fun checkEstimativeType() {
        doAsync {
            if (attendanceService.hasCategories) {
                createCategoryLayout()
            } else {
                getRouteValue()
            }
        }
    }

    /**
     * Gets one estimate for the current pickup and destination. It stores the value and distance
     * on the attendance service, shows the value, and draws the returned route when there is one.
     */
    private fun getRouteValue() {
        attendanceService.getEstimatedRate(this, mapHelper, {returned: ReturnModel ->
            if (!returned.success) {
                Toast.makeText(this, returned.message, Toast.LENGTH_SHORT).show()
            } else {
                // A successful reply is expected to carry an EstimatedRate at index 0; a null
                // average value is reported as a rate error and nothing is stored.
                val objectJson = returned.dataList[0] as EstimatedRate

                if (objectJson.vlMedioFinal == null) {
                    Toast.makeText(this, resources.getString(R.string.error_rate), Toast.LENGTH_SHORT).show()
                    return@getEstimatedRate
                }

                attendanceService.isEstimatedValue = true

                val moneyLabel: String
                // Without a moeda_padrao config the label falls back to "R$". Because the string
                // is rendered as HTML, the value appears in bold with a trailing asterisk.
                var resultService: String? = configService.getConfigWithName("moeda_padrao")
                moneyLabel = if (resultService == null) {
                    "R$"
                } else {
                    resultService
                }
                val htmlString = resources.getString(R.string.estimated_value) + ": " +
                        moneyLabel + " <strong>" + objectJson.vlMedioFinal + "</strong>*"

                Utils.textViewHtml(textEstimativeRate, htmlString)

                attendanceService.estimatedValue = objectJson.vlMedioFinal
                attendanceService.estimatedDistance = objectJson.nrDistancia

                checkEstimativeText(true)

                // The route is a string of points joined by ";", each "latitude,longitude";
                // "1.5,2.5;3.0,4.0" gives two LatLng points drawn as one path. A point without a
                // comma or with a non-numeric part throws.
                if (objectJson.dsTrajetoLatLng != "" && objectJson.dsTrajetoLatLng != null) {
                    val arrayRoute = ArrayList<List<LatLng>>()
                    val route = objectJson.dsTrajetoLatLng
                    val points = route.split(";")

                    val latLngList = ArrayList<LatLng>()

                    points.forEach {
                        val latLng = it.split(",")
                        val latitude = latLng[0].toDouble()
                        val longitude = latLng[1].toDouble()

                        latLngList.add(LatLng(latitude, longitude))
                    }

                    arrayRoute.add(latLngList)

                    mapHelper.setRoutePath(arrayRoute, true)
                }
            }
        })
    }

    /**
     * Asks the presenter for vehicles around the pickup point. Nothing is sent until the pickup
     * has a latitude, and the jabber id must already be registered, since it is read with !!.
     */
    override fun getVehicle() {
        if (mapHelper.initAddressModel.lat == null) {
            return
        }
        val lat = mapHelper.initAddressModel.lat
        val lng = mapHelper.initAddressModel.lng

        val center = LatLng(lat!!, lng!!)

        // computeOffset takes meters. Going 1504.52 × √2 ≈ 2127.7 m along bearings 45 and 225
        // reaches the north-east and south-west corners of a square whose sides lie about 1504.52
        // m from the center on each side.
        val radiusSquare = 1504.52 * Math.sqrt(2.0)

        val northEast = SphericalUtil.computeOffset(center, radiusSquare, 45.0)
        val southWest = SphericalUtil.computeOffset(center, radiusSquare, 225.0)

        // The square is sent as "lat,lng;lat,lng", north-east corner first and south-west second.
        val coordinate1 = northEast.latitude.toString() + "," + northEast.longitude.toString()
        val coordinate2 = southWest.latitude.toString() + "," + southWest.longitude.toString()
        val polygon = "$coordinate1;$coordinate2"

        val jabberId = dataManager.jabberId!!
        var vehicleType = "1"
        
        // tipo_veiculo overrides the default vehicle type "1" whenever the config exists, even
        // when it is empty.
        val resultService = configService.getConfigWithName("tipo_veiculo")
        if (resultService != null) {
            vehicleType = resultService
        }

        val props = mapOf<String, Any?>(
            Pair("dsJabberID", jabberId),
            Pair("nrLatitude", lat),
            Pair("nrLongitude", lng),
            Pair("cdCorrida", ""),
            Pair("dsPoligono", polygon),
            Pair("cdTipoOrigem", 6),
            Pair("cdVersao", "5.25"),
            Pair("cdFilial", configService.cdFilial),
            Pair("cdApp", configService.cdApp),
            Pair("uiAPP", "00000000-0000-0000-0000-000000000000"),
            Pair("cdTipoVeiculo", vehicleType)
        )

        val envelope = GenericModel().reqMotoPosicao(props)

        // The presenter call runs off the main thread and draws onto mapHelper.mMap with the car
        // icon.
        doAsync {
            mMainPresenter.getVehicles(this@MainActivity, envelope, mapHelper.mMap, icon_car!!)
        }

    }

    /**
     * The drawable is looked up by name at runtime, decoded at full size and scaled to the dp size
     * converted to pixels, without filtering.
     */
    private fun resizeMapIcons(iconName: String, width: Float, height: Float): Bitmap {
        val imageBitmap = BitmapFactory.decodeResource(resources, resources.getIdentifier(iconName, "drawable", this.packageName))
        val resizedBitmap = Bitmap.createScaledBitmap(imageBitmap,
            Utils.convertDpToPixel(width, this),
            Utils.convertDpToPixel(height, this), false)
        return resizedBitmap
    }

    /**
     * Every push body must be a PushMapper; any other Serializable fails the cast with
     * ClassCastException.
     */
    fun receivedMessage(body: Serializable) {
        val pushMessage = body as PushMapper
        solicitationService.receivedPushMessage(pushMessage, this)
    }

    /**
     * The message is appended to the shared chat list and the bubble is shown; step one and a tap
     * on the bubble hide it again.
     */
    fun newChatMessage(message: ChatModel) {
        solicitationService.arrayChat.add(message)
        buttonBubbleChat.visibility = View.VISIBLE
    }

    /**
     * XMPP activity messages arrive as XML: they are parsed into XmppMsgMapper, given the raw body
     * through setCValues, wrapped in a PushMapper and sent down the same path as a push message.
     */
    fun activitiesXML(body: String) {
        val xmlCreator = XmlParserCreator { XmlPullParserFactory.newInstance().newPullParser() }
        val gsonXml = GsonXmlBuilder()
            .setXmlParserCreator(xmlCreator)
            .create()

        val data = gsonXml.fromXml(body, XmppMsgMapper::class.java)
        data.setCValues(body)

        val pushMessage = PushMapper(data)
        solicitationService.receivedPushMessage(pushMessage, this)
    }

    /**
     * An empty body returns at once. Otherwise the body must be a JSON array of XmppMapper; only
     * the first element is used, and an empty array throws on array[0].
     */
    fun updateMarker(body: String) {
        if (body.isEmpty()) {
            return
        }

        val gson = Gson()
        val array = gson.fromJson(body, Array<XmppMapper>::class.java)
        // The marker is updated only when fx or tv of the first element equals 1; a null st is
        // stored as an empty statusType.
        if (array[0].fx != 1 && array[0].tv != 1) {
            return
        }

        val data = CarMarkerModel(
            mapOf(
                Pair("lat", array[0].lt),
                Pair("lng", array[0].lg),
                Pair("cp", array[0].cp),
                Pair("cf", array[0].cf),
                Pair("cs", array[0].cs),
                Pair("fx", array[0].fx),
                Pair("tv", array[0].tv),
                Pair("statusType", array[0].st ?: "")
            )
        )

        // The presenter is checked because marker broadcasts can reach this method before onCreate
        // has assigned it.
        if (this::mMainPresenter.isInitialized) {
            mMainPresenter.moveMarker(mapHelper.mMap, data, icon_car!!)
        }
    }

    /**
     * Builds the category request from the logged-in user, both addresses and a reference time,
     * then hands it to the presenter, which reports back through the MVP view.
     */
    fun createCategoryLayout() {
        val dataLogin = dataManager.dataLogin

        /* Addressed data for categories */
        val destinationAddress = mapHelper.destinationAddressModel
        val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm")
        var currentDate = Date()
        // A scheduled request is priced at its scheduled time, and anything else at the current
        // time, formatted with a four-digit year.
        if (attendanceService.isSchedule) {
            currentDate = attendanceService.scheduledDate
        }

        val formattedTime = sdf.format(currentDate)

        val props = mapOf<String, Any?>(
            Pair("cdPessoaUsuario", dataLogin.id),
            Pair("cdPessoaCliente", dataLogin.pessoaCliente),
            Pair("cdPessoaAutorizado", dataLogin.pessoaAutorizado),
            Pair("cdTipoOrigem", 6),
            Pair("cdFilial", configService.cdFilial),
            Pair("nrLatOrigem", mapHelper.initAddressModel.lat),
            Pair("nrLngOrigem", mapHelper.initAddressModel.lng),
            Pair("nrLatDestino", if (destinationAddress.isSet) destinationAddress.lat else 0),
            Pair("nrLngDestino", if (destinationAddress.isSet) destinationAddress.lng else 0),
            Pair("nrVersao", "5.25"),
            Pair("dtReferencia", formattedTime)
        )

        val envelope = GenericModel().getAtendimentoCategoria(props)

        // Called from background threads in step two and in checkEstimativeType, so the presenter
        // gets the envelope off the main thread.
        mMainPresenter.getCategories(envelope, this, dataManager)
    }

    private fun getConfigurations() {
        // The flag is cleared first, so configs are read once per activity. A config that is
        // missing keeps the field's default: number required, reference asked, destination and
        // reference not required.
        getConfigurations = false
        val required = configService.getConfigWithName("numero_obrigatorio")
        if (required != null) {
            requiredNumber = required.toBoolean()
        }

        val destinationResult = configService.getConfigWithName("destino_obrigatorio")
        if (destinationResult != null) {
            requiredDestination = destinationResult.toBoolean()
        }

        val referenceResult = configService.getConfigWithName("pede_referencia")
        if (referenceResult != null) {
            askReference = referenceResult.toBoolean()
        }

        val requiredResult = configService.getConfigWithName("referencia_obrigatoria")
        if (requiredResult != null) {
            requiredReference = requiredResult.toBoolean()
        }
    }

    /**
     * Every early return hands control to a dialog or another screen that later calls this method
     * again, so the checks repeat from the top. Order: login, configs, name and phone, payment,
     * street number, destination, reference, fixed-price term, classificators, contract. Only when
     * all pass does setSolicitationData send the request.
     */
    private fun startRideRequest() {
        if (!dataManager.loggedInMode!!) {
            return openLoginActivity()
        }

        if (getConfigurations) {
            getConfigurations()
        }

        val dataLogin = dataManager.dataLogin
        // Name and phone must both be non-null and non-empty; a missing one opens the profile
        // screen instead of any request step.
        if (dataLogin.nome != "" && dataLogin.celular != ""
            && dataLogin.nome != null && dataLogin.celular != null) {

            /* check if user selected payment method */
            if (attendanceService.selectedPayment == null) {
                // Without a payment method the user is sent to payments; after that no later gate
                // needs to handle a null payment, which is why they read it with !!.
                Toast.makeText(this, resources.getString(R.string.select_payment), Toast.LENGTH_SHORT).show()
                return openPayments()
            }

            /* check if number is required and is setted */
            if (requiredNumber && (mapHelper.initAddressModel.number == "" || mapHelper.initAddressModel.number == null)) {
                // With numero_obrigatorio true or missing, a pickup with an empty or null number
                // opens the address edit screen.
                Toast.makeText(this, resources.getString(R.string.number_required), Toast.LENGTH_SHORT).show()
                return openAddressEditModal(mapHelper.initAddressModel)
            }

            /* check if destination is required and is setted */
            if ((requiredDestination
                        || (attendanceService.categorySelected != null && 1 == attendanceService.categorySelected!!.StObrigaDestino))
                && !mapHelper.destinationAddressModel.isSet
            ) {
                // A destination is required either globally or when the selected category has
                // StObrigaDestino 1; without a set destination the destination picker opens.
                Toast.makeText(this, resources.getString(R.string.enter_destination), Toast.LENGTH_SHORT).show()
                return openAddressModal(mapHelper.destinationAddressModel)
            }

            /* check if reference is required and is setted */
            if ((askReference || requiredReference) && !referenceAsked) {
                // Only an empty-string reference opens the dialog; a reference already filled in,
                // or null, skips it. After the dialog is confirmed, referenceAsked skips this gate
                // until step two is entered again.
                if (mapHelper.initAddressModel.reference == "") {
                    return dialogReference()
                }
            }

            /* check if category has fixed price and ask dialog */
            if (verifyFixedPrice && attendanceService.categorySelected != null) {
                // A non-empty DsPrecoFechadoTermo is shown for acceptance before every request
                // while verifyFixedPrice is true; a null term counts as empty.
                val fixedPriceTerm = attendanceService.categorySelected!!.DsPrecoFechadoTermo ?: ""
                if (fixedPriceTerm != "") {
                    dialogFixedPrice(fixedPriceTerm)
                    return
                }
            }

            /* check if payment method need classificators */
            if (verifyClassificator && attendanceService.selectedPayment!!.stClassificador == "1") {
                // Payment methods whose stClassificador is "1" go to the classificators screen
                // with contract "0"; its result resumes the request through setClassificators.
                return openClassificatorsPage("0")
            }

            /* check if payment method needs contract number dialog */
            if (verifyClassificator && attendanceService.selectedPayment!!.stContrato == 1) {
                // A contract payment whose stored contract number is "0" asks the user for one;
                // any other stored number goes straight to classificators with that number.
                val contractNumber = attendanceService.selectedPayment!!.nrContrato
                if (contractNumber == "0") {
                    return dialogContractNumber()
                } else {
                    return openClassificatorsPage(contractNumber)
                }
            }

            setSolicitationData()
        } else {
            return openPersonalInf()
        }
    }

    /**
     * Used when the pickup has no address. The keyboard is forced open for the address field, and
     * Enter on the number field only hides it. Confirming with an empty address shows a toast; a
     * filled one moves to step two.
     */
    private fun dialogAddress() {
        val inflater = layoutInflater
        val formItem = inflater!!.inflate(R.layout.form_address_not_found, null)

        val dialogAddress = formItem.findViewById(R.id.editTextAddress) as EditText
        val dialogNumber = formItem.findViewById(R.id.editTextNumber) as EditText

        dialogAddress.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1)
        // hide the keyboard when enter is pressed
        dialogNumber.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                imm.hideSoftInputFromWindow(formItem.windowToken, 0)
                true
            } else {
                false
            }
        }

        Utils.showViewDialog(
            this,
            resources.getString(R.string.address_not_found),
            resources.getString(R.string.address_not_found_text),
            R.drawable.ic_warning_black_24dp,
            formItem,
            resources.getString(R.string.change),
            resources.getString(R.string.cancel),
            {
                if (dialogAddress.text.toString() == "") {
                    Toast.makeText(this, resources.getString(R.string.all_required), Toast.LENGTH_SHORT).show()
                } else {
                    verifyAddressDialog(dialogAddress.text.toString(), dialogNumber.text.toString())
                }
                imm.hideSoftInputFromWindow(formItem.windowToken, 0)
            },
            { imm.hideSoftInputFromWindow(formItem.windowToken, 0) }
        )
    }

    /**
     * With address "Main St" and number "12" the complete address becomes "Main St, 12"; an empty
     * or null number leaves "Main St".
     */
    private fun verifyAddressDialog(address: String, number: String?) {
        val separator = if (number != null && number != "") ", $number" else ""
        val completeAddress = "$address$separator"
        mapHelper.initAddressModel.place = address
        mapHelper.initAddressModel.number = number
        mapHelper.initAddressModel.completeAddress = completeAddress
        setupStep("2")
    }

    /**
     * Shows the full pickup address and asks for a reference point. Confirming stores the text,
     * even if empty when references are optional, marks the reference as asked and resumes the
     * request. Cancelling leaves it unasked, so the next attempt asks again.
     */
    private fun dialogReference() {
        val inflater = layoutInflater
        val formItem = inflater!!.inflate(R.layout.form_reference, null)
        val completeAddress = mapHelper.initAddressModel.completeAddress

        val editText = formItem.findViewById(R.id.editText) as EditText
        editText.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1)
        // hide the keyboard when enter is pressed
        editText.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                imm.hideSoftInputFromWindow(formItem.windowToken, 0)
                true
            } else {
                false
            }
        }

        Utils.showViewDialog(
            this,
            resources.getString(R.string.confirm_address),
            "$completeAddress. \n" + resources.getString(R.string.add_reference),
            R.drawable.ic_warning_black_24dp,
            formItem,
            resources.getString(R.string.confirm),
            resources.getString(R.string.cancel),
            {
                if (requiredReference && editText.text.toString() == "") {
                    Toast.makeText(this, resources.getString(R.string.reference_required), Toast.LENGTH_SHORT).show()
                } else {
                    referenceAsked = true
                    mapHelper.initAddressModel.reference = editText.text.toString()
                    startRideRequest()
                }
                imm.hideSoftInputFromWindow(formItem.windowToken, 0)
            }, {
                referenceAsked = false
                imm.hideSoftInputFromWindow(formItem.windowToken, 0)
            })
    }

    /**
     * Renders the fixed-price term as HTML. Accepting skips this gate on the next pass and resets
     * duplicity checking; declining keeps the gate active.
     */
    private fun dialogFixedPrice(message: String) {
        val inflater = layoutInflater
        val formItem = inflater!!.inflate(R.layout.form_text, null)

        val textView = formItem.findViewById(R.id.textViewForm) as TextView

        Utils.textViewHtml(textView,message)

        Utils.showViewDialog(
            this,
            resources.getString(R.string.attention),
            "",
            R.drawable.ic_warning_black_24dp,
            formItem,
            resources.getString(R.string.confirm),
            resources.getString(R.string.cancel),
            {
                verifyFixedPrice = false
                verifyDuplicity = true
                startRideRequest()
            }, {
                verifyFixedPrice = true
            })
    }

    /**
     * Reuses the reference form layout for the contract number; confirming with text validates it
     * on the server through validContractNumber.
     */
    private fun dialogContractNumber() {
        val inflater = layoutInflater
        val formItem = inflater!!.inflate(R.layout.form_reference, null)

        val editText = formItem.findViewById(R.id.editText) as EditText
        editText.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1)

        Utils.showViewDialog(
            this,
            resources.getString(R.string.contract_number),
            resources.getString(R.string.enter_contract_number),
            R.drawable.ic_warning_black_24dp,
            formItem,
            resources.getString(R.string.submit),
            resources.getString(R.string.cancel),
            {
                if (requiredReference && editText.text.toString() == "") {
                    Toast.makeText(this, resources.getString(R.string.contract_number_required), Toast.LENGTH_SHORT).show()
                } else {
                    validContractNumber(editText.text.toString())
                }
                imm.hideSoftInputFromWindow(formItem.windowToken, 0)
            },
            { imm.hideSoftInputFromWindow(formItem.windowToken, 0) }
        )
    }

    /**
     * The loading dialog stays up until the server answers. selectedContract is cleared before the
     * result is read, so a failure leaves no contract behind.
     */
    private fun validContractNumber(contract: String) {
        dialogLoading.show()

        solicitationService.validContractNumber(this, contract, attendanceService.selectedPayment!!.cdFormaPagamento, {returned: ReturnModel ->
            dialogLoading.hide()

            selectedContract = ""
            if (!returned.success) {
                Toast.makeText(this, returned.message, Toast.LENGTH_SHORT).show()
            } else if (returned.data == "1") {
                openClassificatorsPage(contract)
            } else {
                selectedContract = contract
                verifyClassificator = false
                verifyDuplicity = false
                startRideRequest()
            }
        })
    }

    private fun openClassificatorsPage(contract: String) {
        selectedContract = contract
        val classificatorsIntent = Intent(this, ClassificatorsActivity::class.java)
        startActivityForResult(classificatorsIntent, Constants.REQUEST_CLASSIFICATORS_CODE)
    }

    /**
     * Fills the personal, address, preference and internal sections of objectSolicitation and
     * sends it, unless a request is already in flight.
     */
    private fun setSolicitationData() {
        /* In case of a rejected request solicitation instance still exists */
        /* I have to start it for sime autorizations to be kept */
        if (solicitationService.autorizationCount == 0) {
            objectSolicitation = SolicitationModel()
        }

        val dataLogin = dataManager.dataLogin
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        val manager = application.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        var phoneNumber = ""
        var simNumber = ""
        // Line and SIM numbers are read only when READ_PHONE_STATE is granted; otherwise, or when
        // the telephony manager returns null, they are sent as empty strings.
        val permission = ActivityCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE")
        if (permission == PackageManager.PERMISSION_GRANTED) {
            phoneNumber = if (manager.line1Number != null) {
                manager.line1Number
            } else {
                ""
            }

            simNumber = if (manager.simSerialNumber != null) {
                manager.simSerialNumber
            } else {
                ""
            }
        }

        /* Set Personal Data */
        val data = mapOf<String, Any?>(
            Pair("cdPessoaUsuario", dataLogin.id),
            Pair("cdPessoaCliente", dataLogin.pessoaCliente),
            Pair("dsUsuario", dataLogin.email),
            Pair("nrTelefone", dataLogin.celular),
            Pair("dsNomePassageiro", dataLogin.nome),
            Pair("nrTelefoneReal", phoneNumber),
            Pair("dsDadosTelefone", ""),
            Pair("nrIMEI", androidId),
            Pair("nrTelefoneSim", simNumber),
            Pair("cdTipoPlataforma", 2),
            Pair("dsJIDUsuario", dataManager.jabberId!!)
        )
        // jabberId is read with !!, so a request cannot be built before the XMPP id has been
        // registered.
        objectSolicitation.setPersonalData(data)

        val initAddress = mapHelper.initAddressModel
        val destinationAddress = mapHelper.destinationAddressModel

        /* Set Address Data */
        val dataAddress = mapOf<String, Any?>(
            Pair("dsLogradouroOrigem", initAddress.place),
            Pair("nrLatitudeOrigem", initAddress.lat),
            Pair("nrLongitudeOrigem", initAddress.lng),
            Pair("dsNumeroOrigem", initAddress.number),
            Pair("dsBairroOrigem", initAddress.neighborhood),
            Pair("nrCepOrigem", initAddress.zipCode),
            Pair("dsCidadeOrigem", initAddress.city),
            Pair("dsReferenciaOrigem", initAddress.reference),
            Pair("nrLatitudeReal", if (mapHelper.isCurrentLocationInitialized) mapHelper.currentLocation.latitude else ""),
            Pair("nrLongitudeReal", if (mapHelper.isCurrentLocationInitialized) mapHelper.currentLocation.longitude else ""),
            Pair("dsLogradouroDestino", if (destinationAddress.isSet) destinationAddress.completeAddress else ""),
            Pair("nrLatitudeDestino", if (destinationAddress.isSet) destinationAddress.lat else 0),
            Pair("nrLongitudeDestino", if (destinationAddress.isSet) destinationAddress.lng else 0),
            Pair("dsCidadeDestino", if (destinationAddress.isSet) destinationAddress.city else ""),
            Pair("dsBairroDestino", if (destinationAddress.isSet) destinationAddress.neighborhood else ""),
            Pair("dsSourceOrigem", initAddress.source),
            Pair("dsSourceDestino", if (destinationAddress.isSet) destinationAddress.source else "")
        )

        // Fields for an unset destination are sent as empty strings and zero coordinates; an
        // unknown current location sends empty strings for the real coordinates.
        objectSolicitation.setAddressData(dataAddress)

        val sdf = SimpleDateFormat("dd/MM/yyyy")
        val sdh = SimpleDateFormat("HH:mm")
        val autorizations = attendanceService.preferencesString
        var estimatedValue = attendanceService.estimatedValue
        var estimatedDistance = attendanceService.estimatedDistance

        // A selected category's own estimate and distance replace those from the route estimate in
        // getRouteValue.
        if (attendanceService.categorySelected != null) {
            estimatedValue = attendanceService.categorySelected!!.VlEstimado
            estimatedDistance = attendanceService.categorySelected!!.VlDistancia
        }

        val preferenceData = mapOf<String, Any?>(
            Pair("cdAtendimentoCategoria", attendanceService.cdCategorySelected),
            Pair("cdFormaPagamento", attendanceService.selectedPayment!!.cdFormaPagamento),
            Pair("stAgendamento", if (attendanceService.isSchedule) 1 else 0),
            Pair("dtAgenda", (if (attendanceService.isSchedule) sdf.format(attendanceService.scheduledDate) else "")),
            Pair("hrAgenda", (if (attendanceService.isSchedule) sdh.format(attendanceService.scheduledDate) else "")),
            Pair("stFavorito", initAddress.favorite),
            Pair("dsFavoritoApelido", initAddress.nickname),
            Pair("cdAtendimentoPreferencia", autorizations),
            Pair("vlEstimado", estimatedValue),
            Pair("vlDistancia", estimatedDistance),
            Pair("nrContrato", selectedContract),
            Pair("nrAutorizacao", solicitationService.autorizationCount)
        )

        objectSolicitation.setPreferenceData(preferenceData)

        // stVerificadoDuplicidade is 1 only after a path that cleared verifyDuplicity, such as
        // confirming a new ride over a running one.
        val internalData = mapOf<String, Any?>(
            Pair("dsHashIns", uniqueHash),
            Pair("stVerificadoDuplicidade", if (!verifyDuplicity) 1 else 0),
            Pair("nrVersaoApp", "5.25"),
            Pair("cdFilial", configService.cdFilial),
            Pair("cdApp", configService.cdApp)
        )

        objectSolicitation.setInternalData(internalData)

        // The running check comes after the data is built, so a repeated tap while a request is in
        // flight rebuilds objectSolicitation but sends nothing.
        if (isSolicitationRunning) {
            return
        }

        isSolicitationRunning = true

        dialogLoading.show()

        solicitationService.requestRide(objectSolicitation,  ::checkRequestReturn)
    }

    /**
     * Callback for requestRide. All per-request state is reset before the result is read, so each
     * new attempt starts with every gate active and a new SolicitationModel.
     */
    fun checkRequestReturn(returned: ReturnModel) {
        dialogLoading.dismiss()
        isSolicitationRunning = false
        verifyClassificator = true
        selectedContract = ""
        verifyFixedPrice = true
        verifyDuplicity = true
        objectSolicitation = SolicitationModel()

        if (!returned.success) {
            Toast.makeText(this, returned.message, Toast.LENGTH_SHORT).show()
        } else {
            // A successful reply carries a GenericModel at index 0. The address history is saved
            // in the background for any success, before the status is checked.
            val gen = returned.dataList[0] as GenericModel
            doAsync {
                userService.setAddressHistoric(mapHelper.initAddressModel, mapHelper.destinationAddressModel)
            }

            // Status "0" shows the server message, "2" offers the already-running ride, "32" shows
            // a dialog that returns to step one, and "3" ends silently; any other status is
            // treated as a registered ride.
            when (gen.status) {
                "0" -> {
                    Toast.makeText(this, gen.msg, Toast.LENGTH_SHORT).show()
                    return
                }
                "2" -> {
                    dialogRunningRide(gen.msg!!, gen.id!!)
                    return
                }
                "32" -> {
                    Utils.showBasicDialog(
                        this,
                        resources.getString(R.string.attention),
                        gen.msg!!,
                        { setupStep("1") }
                    )
                    return
                }
                "3" -> return
            }
            Toast.makeText(this, resources.getString(R.string.successfully_registered), Toast.LENGTH_SHORT).show()
            menuHelper.updateMenus()

            // A scheduled ride returns to step one after its dialog; an immediate ride starts
            // being followed at once with the id the server returned.
            if (attendanceService.isSchedule) {
                Utils.showBasicDialog(
                    this,
                    resources.getString(R.string.successfully_scheduled),
                    resources.getString(R.string.successfully_scheduled_text),
                    { setupStep("1") }
                )
            } else {
                Utils.showBasicDialog(
                    this,
                    resources.getString(R.string.successfully_registered),
                    resources.getString(R.string.successfully_registered_text),
                    {}
                )
                followRide(gen.id!!)
            }
        }
    }

    /**
     * Offers the ride already running: one button submits the new request anyway, skipping the
     * fixed-price term and marking duplicity as checked, while the other follows the existing ride
     * id.
     */
    fun dialogRunningRide(ride: String, id: String) {
        // The message must hold at least four "|"-separated fields: status, origin, destination
        // and date. "S|A||D" leaves out the destination line, and fewer than four fields throw
        // IndexOutOfBoundsException.
        val dataArray = ride.split("|")
        var message = resources.getString(R.string.already_have_ride) + ": \n"
        message += (resources.getString(R.string.initial) + ": " + dataArray[1] + "\n")

        if (dataArray[2] != "")
            message += (resources.getString(R.string.destination) + ": " + dataArray[2] + "\n")

        message += (resources.getString(R.string.date) + ": " + dataArray[3] + "\n")
        message += ("Status: " + dataArray[0] + "\n")

        message += (resources.getString(R.string.request_new_or_view) + "\n")

        Utils.showViewDialog(
            this,
            resources.getString(R.string.attention),
            message,
            R.drawable.ic_warning_black_24dp,
            null,
            resources.getString(R.string.request_new),
            resources.getString(R.string.to_current),
            {
                verifyFixedPrice = false
                verifyDuplicity = false
                startRideRequest()
            },
            { followRide(id) })
    }

    /**
     * Only the call request code is handled. An empty result, as when the permission request is
     * interrupted, or a denial returns without calling; a grant places the call.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == Constants.REQUEST_CALL_PHONE) {
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                return
            }
            startCall()
        }
    }

    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        showNetworkMessage(isConnected)
    }
    //endregion Methods

    //region Steps
    override fun setupStep(step: String) {
        // lastStep is written before currentStep changes. A string other than "1", "2" or "3"
        // still changes currentStep but runs no step setup.
        lastStep = currentStep
        currentStep = step

        when (currentStep) {
            "1" -> setupStepOne()
            "2" -> setupStepTwo()
            "3" -> setupStepThree()
        }
    }

    /**
     * Entering step one hides the chat bubble and the estimate before the presenter rebuilds the
     * step-one UI.
     */
    private fun setupStepOne() {
        buttonBubbleChat.visibility = View.GONE
        checkEstimativeText(false)
        /* Setup UI */
        mMainPresenter.setupStepOne(this)
    }

    /**
     * Entering step two clears the in-flight flag and the reference answer, so a reference can be
     * asked for again, and sets the request button to its default label.
     */
    private fun setupStepTwo() {
        isSolicitationRunning = false
        // A new 32-character token is made on every entry into step two, so retries within one
        // visit share a dsHashIns while a later visit sends a different one.
        uniqueHash = Utils.randomString(32)

        /* Setup UI */
        mMainPresenter.setupStepTwo(this, mapHelper.initAddressModel)

        btnRequest.text = resources.getString(R.string.request_taxi)
        referenceAsked = false

        // Categories are fetched on a background thread after the step-two UI is shown.
        doAsync {
            createCategoryLayout()
        }
    }

    /**
     * Step three's UI is built entirely by the presenter; followRide loads the chat and ride
     * status after switching here.
     */
    private fun setupStepThree() {
        mMainPresenter.setupStepThree(this)
    }
    //endregion Steps

    override fun errorResponse(msg: String) {

    }
}
