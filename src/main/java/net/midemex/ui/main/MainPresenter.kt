/*
 * Runs the passenger's main map screen through three steps, selected by setupStepOne, setupStepTwo
 * and setupStepThree, each showing its own top and bottom frames and resetting map padding and
 * markers. In steps "1" and "2" the presenter draws nearby vehicles from getVehicles through
 * moveMarker and hides any that stop reporting; the category carousel picks the category whose
 * route and boarding time are drawn. In step "3", getStatusRide starts a loop: checkRideStatus
 * stores the ride in solicitationService, refreshes the top and bottom info, starts
 * driver-position polling at most once per minute, and reloadStatus schedules the next status
 * request 30 s later. Driver fixes arrive in moveDriverMarker, which animates the driver marker,
 * trims the drawn route as the driver advances, or asks setDriver for a new route. State is shared
 * through mActivity, its mapHelper and the app-level services, so getVehicles or getStatusRide
 * must run before the methods that read mActivity.
 */
package net.midemex.ui.main

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.PolyUtil
import com.pkmmte.view.CircularImageView
import com.squareup.picasso.Picasso

import java.sql.Timestamp
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.CategoryAdapter
import net.midemex.data.DataManager
import net.midemex.helpers.LatLngInterpolator
import net.midemex.helpers.MarkersHelper
import net.midemex.helpers.SnapHelperOneByOne
import net.midemex.model.AddressModel
import net.midemex.model.CarMarkerModel
import net.midemex.model.Category
import net.midemex.model.GenericModel
import net.midemex.model.InProgressModel
import net.midemex.model.ReturnModel
import net.midemex.network.RetrofitGenerator
import net.midemex.request.generic.RequestGenericEnvelope
import net.midemex.service.SolicitationService
import net.midemex.ui.base.BasePresenter
import net.midemex.util.Utils

import org.jetbrains.anko.doAsync

/**
 * Presenter for the main screen, holding the map markers and the Android handlers that repeat the
 * vehicle sweep, blinking, status polling and driver-poll reset.
 */
class MainPresenter<V : MainMvpView>(dataManager: DataManager)
    : BasePresenter<V>(dataManager), MainMvpPresenter<V> {

    val TAG = "TAG_MAIN_PRESENTER"
    /**
     * Set by getVehicles and getStatusRide; moveMarker returns early until one of them has run,
     * while most other methods read it without that check.
     */
    lateinit var mActivity: MainActivity
    /**
     * Vehicle markers shown on the map, excluding driverMarker; the sweep in checkMarkersOff and
     * removeAllMarkers replace the list rather than clear it.
     */
    var arrayMarkers: ArrayList<CarMarkerModel> = ArrayList()
    /**
     * The assigned driver's marker in step "3"; set only in setDriverMarker and cleared in
     * removeDriver, and never stored in arrayMarkers.
     */
    var driverMarker: CarMarkerModel? = null
    /**
     * Replaced by setInitMarker; moveMarker (for status "279") and updateZoom read its position,
     * so it must be set before those run.
     */
    lateinit var initAddressMarker: Marker
    lateinit var destinationAddressMarker: Marker
    lateinit var categoryAdapter: CategoryAdapter

    /**
     * Starts at -1 so the first idle scroll always counts as a new selection.
     */
    var lastCategoryPos: Int = -1
    /**
     * Set once when the stale-marker sweep starts; nothing here resets it, so the sweep is started
     * at most once per presenter.
     */
    var isCheckingMarkers: Boolean = false
    var recyclerIsSet: Boolean = false

    val markersHelper = MarkersHelper()

    var handlerVehicles = Handler()
    /**
     * Posts the reset of mapHelper.updatingDriverPositions 60 s after each driver-position
     * request.
     */
    var handlerDriver = Handler()
    lateinit var solicitationService: SolicitationService
    /**
     * Kept so reloadStatus can cancel the pending poll before posting a new one, leaving at most
     * one pending on handlerStatusRide.
     */
    var runnableStatusRide: Runnable? = null
    var handlerStatusRide = Handler()

    /**
     * Lets callers check the lateinit pickup marker without triggering the exception Kotlin throws
     * on reading it unset.
     */
    fun isInitAddressMarkerInitialized(): Boolean = ::initAddressMarker.isInitialized

    /**
     * Sends the vehicle request asynchronously through Retrofit; the response is handled by
     * VehiclesCallback with the map and car bitmap passed here.
     */
    override fun getVehicles(activity: MainActivity, model: RequestGenericEnvelope,
                             gMaps: GoogleMap, car_marker: Bitmap) {
        mActivity = activity

        val call = RetrofitGenerator.getBaseInterfaceApi().requestWsTerminal(model)
        // Drops any callback still queued on handlerVehicles before the new request is enqueued.
        handlerVehicles.removeCallbacksAndMessages(null)
        call.enqueue(VehiclesCallback(this, gMaps, car_marker))
    }

    /**
     * Adds or updates one vehicle marker from a position report. Known ids are animated to the new
     * point and turned to face their direction of travel; new ids get a map marker, a blink loop
     * when their statusType is "279", and a camera fit. Every call ensures the stale-marker sweep
     * is running. In step "3" reports other than "279" are routed to the driver marker instead.
     */
    override fun moveMarker(gMaps: GoogleMap, marker: CarMarkerModel, car_marker: Bitmap) {
        if(!::mActivity.isInitialized){
            return
        }
        // In step "3" these reports are handled as driver positions; checkMarkersOff still runs so
        // stale vehicles keep being removed.
        if(mActivity.currentStep == "3" && marker.statusType != "279") {
            moveDriverMarker(marker, car_marker)
            checkMarkersOff()
            return
        }

        //parameters to show on map
        val position = LatLng(marker.lat ?: 0.0, marker.lng ?: 0.0)

        // Matches on id, so repeated reports for one vehicle reuse the same map marker.
        val model = inArray(marker.id)
        if (model != null) {
            // A move already in progress is not restarted; the marker is still rotated and its
            // time refreshed below.
            if (!model.isAnimating) {
                markersHelper.animateMarkerToGB(model, position, LatLngInterpolator.Spherical())
            }

            val markerLocation = model.marker.position
            // Heading is taken from where the marker is now to the reported point, so a report at
            // the same place gives a bearing between two equal points.
            val heading = markersHelper.bearingBetweenLocations(markerLocation, position)

            markersHelper.rotateMarker(model.marker, heading.toFloat())

            // Refreshing the time keeps this marker from being removed by the 20 s sweep.
            model.time = Calendar.getInstance().time

            // Uses the stored entry's statusType, which is the one from the first report for this
            // id.
            if (model.statusType != "279") {
                model.blinkInterval?.removeCallbacksAndMessages(null)
            }
        } else {
            if(mActivity.currentStep == "3" && marker.statusType != "279") {
                return
            }
            // A tv of "2" selects the motorcycle icon; any other value uses the car icon.
            val icon = if(marker.tv == "2") mActivity.icon_moto else mActivity.icon_car

            val markerOptions = MarkerOptions().position(position)
                    .icon(BitmapDescriptorFactory.fromBitmap(icon)).flat(true)
            // cs is parsed as the initial rotation in degrees, so it must be numeric here;
            // setDriverMarker, by contrast, guards against an empty cs.
            marker.marker = gMaps.addMarker(markerOptions.rotation(marker.cs.toFloat()))
            marker.time = Calendar.getInstance().time

            // For status "279" the marker fades every 300 ms until its statusType changes, at
            // which point the loop restores full opacity and stops re-posting itself.
            if (marker.statusType == "279") {
                val blinkInterval = Handler()
                blinkInterval.postDelayed(object : Runnable {
                    override fun run() {
                        markersHelper.fadingMarker(marker.marker, 50)

                        if (marker.statusType == "279") {
                            blinkInterval.postDelayed(this, 300)
                        } else {
                            marker.marker.alpha = 1.0f
                        }
                    }
                }, 300)
                marker.blinkInterval = blinkInterval
            } else {
                marker.blinkInterval = null
            }

            // The marker is added before the bounds are built, so the camera fit below includes
            // the new vehicle.
            this.arrayMarkers.add(marker)

            if(::mActivity.isInitialized) {
                if(marker.statusType == "279"){
                    // Fits the pickup marker and every listed vehicle with 20 px padding, then
                    // reports how many vehicles are listed using this marker's tv for the label.
                    val builder = LatLngBounds.Builder()
                    builder.include(initAddressMarker.position)
                    for (m in arrayMarkers) {
                        builder.include(m.marker.position)
                    }
                    val bounds = builder.build()
                    val cu = CameraUpdateFactory.newLatLngBounds(bounds, 20)
                    mActivity.mapHelper.mMap.animateCamera(cu, 400, null)
                    carsInContention(arrayMarkers.size, marker.tv)
                }
            }
        }
        checkMarkersOff()
    }

    /**
     * Starts, once, a loop that runs every 20 s and keeps only markers updated within the last 20
     * s, so a vehicle can stay visible up to about 40 s after its last report. Removed markers
     * also have their blink loop cancelled.
     */
    private fun checkMarkersOff() {
        if (!isCheckingMarkers) {
            isCheckingMarkers = true
            val updateHandler = Handler()
            updateHandler.postDelayed(object : Runnable {
                override fun run() {
                    val tempArray = ArrayList<CarMarkerModel>()

                    for (m in arrayMarkers) {
                        val currentDate = Calendar.getInstance().time
                        val diff = currentDate.time - m.time.time
                        // A marker with no update for more than 20 s is removed by a sweep that runs
                        // every 20 s.
                        val seconds = TimeUnit.MILLISECONDS.toSeconds(diff)
                        if(seconds > 20){
                            m.blinkInterval?.removeCallbacksAndMessages(null)
                            m.marker.remove()
                        } else {
                            tempArray.add(m)
                        }
                    }

                    // The kept markers form a new list, which replaces the old one after the loop,
                    // so the list is never modified while it is being iterated.
                    arrayMarkers = tempArray
                    updateHandler.postDelayed(this, 20000)
                }
            }, 20000)
        }
    }

    /**
     * Handles a position for the ride's driver in step "3"; reports from other vehicles are
     * ignored. The fix clears the offline warning, then either animates the existing marker along
     * the route or, when there is no marker yet or a route update is pending, hands over to
     * setDriver.
     */
    fun moveDriverMarker(marker: CarMarkerModel, car_marker: Bitmap){
        val mapHelper = mActivity.mapHelper
        if (mActivity.currentStep == "3"){
            val rideInfo = solicitationService.rideInfo

            // cp is compared as text with the driver id from the current ride info.
            if(marker.cp == rideInfo.cdPessoaMotorista.toString()) {
                mapHelper.noDriverPosition = false
                toggleWarning()

                //parameters to show on map
                val position = LatLng(marker.lat!!, marker.lng!!)
                // updateRoute is set by checkRideStatus, so the first fix after each status
                // response goes through setDriver.
                if (driverMarker != null && !mapHelper.updateRoute) {
                    if(mapHelper.lastRoute != null) {
                        // checkInRoute also trims passed segments; a fix more than 5 m from every
                        // segment sets newRoute, which makes setDriver fetch a fresh route later.
                        mapHelper.newRoute = !checkInRoute(position)
                    }
                    // This timestamp is what checkRideStatus compares against its 25 s offline
                    // limit.
                    mapHelper.lastDriverPosition = Timestamp(System.currentTimeMillis())
                    if (!driverMarker!!.isAnimating) {
                        markersHelper.animateMarkerToGB(driverMarker!!, position, LatLngInterpolator.Spherical())
                    }

                    val markerLocation = driverMarker!!.marker.position
                    val heading = markersHelper.bearingBetweenLocations(markerLocation, position)
                    markersHelper.rotateMarker(driverMarker!!.marker, heading.toFloat())
                } else if (!mapHelper.routeError) {
                    setDriver(position, marker)
                }
            }
        }
    }

    // Drops the route segments before the one the driver is on; returns whether the position lies on the route
    private fun checkInRoute(latLng: LatLng): Boolean {
        val mapHelper = mActivity.mapHelper
        val lastRoute = mapHelper.lastRoute!!

        // index ends one below the segment that contains the point, or -1 when the first segment
        // does, so -1 means nothing is trimmed.
        var index = -1
        var isOnRoute = false
        for ((i, r) in lastRoute.withIndex()) {
            isOnRoute = PolyUtil.isLocationOnPath(latLng, r, true, 5.0)

            if(isOnRoute) {
                break
            }
            index = i
        }

        if(isOnRoute && index > -1){
            // newRoute is a mutable copy of lastRoute; setRoutePath redraws it and stores it as
            // lastRoute.
            val newRoute = mapHelper.lastRoute!!.toMutableList()
            // Example: a point on segment 3 leaves index 2, so the loop removes three leading
            // segments (0, 1 and 2); a point on segment 1 leaves index 0 and the else branch
            // removes only segment 0.
            if(index > 0){
                for (i in 0..index) {
                    newRoute.removeAt(0)
                }
            }else{
                newRoute.removeAt(index)
            }
            mapHelper.setRoutePath(newRoute, false)
        }
        return isOnRoute
    }

    /**
     * Places the driver marker and requests a route from the driver's position in step "3". All
     * vehicle markers are cleared first, and the camera zoom is suppressed when this call only
     * refreshes the route for an existing marker.
     */
    fun setDriver(latLngFrom: LatLng, marker: CarMarkerModel) {
        val mapHelper = mActivity.mapHelper
        var zoom = true
        if (mActivity.currentStep != "3") {
            return
        }
        // In step "3" only the driver is shown, so vehicle markers from earlier steps are removed.
        removeAllMarkers()
        // Consumes the pending update flag so the next fix animates the marker instead of coming
        // back here.
        if (mapHelper.updateRoute) {
            mapHelper.updateRoute = false
            if (driverMarker != null) {
                zoom = false
            }
        }

        // the route leads to the pickup point, or to the destination once the passenger is on board
        val rideInfo = solicitationService.rideInfo
        var routeTarget = LatLng(rideInfo.nrLatitudeOrigem.toDouble(), rideInfo.nrLongitudeOrigem.toDouble())
        // For status 4 with no destination set there is no target, so only the marker is placed
        // and no route is requested.
        if (rideInfo.cdStatus == 4) {
            if (!mapHelper.destinationAddressModel.isSet) {
                setDriverMarker(latLngFrom, zoom, marker)
                return
            }
            routeTarget = LatLng(rideInfo.nrLatitudeDestino.toDouble(), rideInfo.nrLongitudeDestino.toDouble())
        }

        // A route is requested only when the driver left the last one or none exists yet;
        // otherwise this call changes nothing beyond clearing the markers and the flag.
        if (mapHelper.newRoute || mapHelper.lastRoute == null) {
            mapHelper.getRouteWS(latLngFrom, routeTarget, zoom)
            setDriverMarker(latLngFrom, zoom, marker)
        }
    }

    /**
     * Creates the driver marker on first use, stamping lastDriverPosition; afterwards it only
     * updates the rotation from cs, leaving the position to the animation in moveDriverMarker.
     */
    private fun setDriverMarker(latLngFrom: LatLng, zoom: Boolean, marker: CarMarkerModel) {
        if (driverMarker != null) {
            // An empty cs leaves the current rotation unchanged; when the marker is created, an
            // empty cs gives a rotation of 0.
            if (marker.cs != "") {
                driverMarker!!.marker.rotation = marker.cs.toFloat()
            }
        } else {
            val icon = if (marker.tv == "2") mActivity.icon_moto else mActivity.icon_car

            val markerOptions = MarkerOptions().position(latLngFrom)
                    .icon(BitmapDescriptorFactory.fromBitmap(icon)).flat(true)
                    .rotation(if (marker.cs != "") marker.cs.toFloat() else 0f)
            val newMarker = mActivity.mapHelper.mMap.addMarker(markerOptions)
            mActivity.mapHelper.lastDriverPosition = Timestamp(System.currentTimeMillis())
            marker.marker = newMarker
            driverMarker = marker
        }
    }

    /**
     * Linear search returning the first marker with this id, or null.
     */
    private fun inArray(item: String): CarMarkerModel? {
        return arrayMarkers.firstOrNull { it.id == item }
    }

    /**
     * Builds the horizontal category carousel, with one item snapped to the centre. The selection
     * changes only when scrolling stops on a different position, which then reapplies the category
     * to the attendance service and the map.
     */
    fun setupCategoryAdapter(activity: MainActivity, dataManager: DataManager) {
        recyclerIsSet = true
        val recyclerView = activity.findViewById<RecyclerView>(R.id.listCategory)

        val snapHelper = SnapHelperOneByOne()
        // The width is read when this is called, so the list needs to be laid out by then for
        // items to be sized to half its width.
        val width = recyclerView.width
        val quarterWidth = width / 4
        categoryAdapter = CategoryAdapter(dataManager, activity, width / 2, { _, position ->
            clickCategory(recyclerView, position)
        })
        recyclerView.adapter = categoryAdapter

        val layoutManager = LinearLayoutManager(activity.applicationContext, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.layoutManager = layoutManager
        snapHelper.attachToRecyclerView(recyclerView)

        // Quarter-width padding on both sides centres one half-width item; for a width of 1000 px,
        // items are 500 px wide with 255 px on the left and 245 px on the right.
        recyclerView.setPadding(quarterWidth + 5, 0, quarterWidth - 5, 0)

        recyclerView.addOnScrollListener((object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val centerView = snapHelper.findSnapView(layoutManager)
                    // Expects a snapped child to exist whenever scrolling stops.
                    val pos = layoutManager.getPosition(centerView!!)
                    // Ignores idle states that land on the already selected category, so a settle
                    // with no move does not reset the attendance service.
                    if (pos != lastCategoryPos) {
                        lastCategoryPos = pos
                        categoryAdapter.setSelectedItem(pos)
                        setCategorySelected(activity)
                    }
                }
            }
        }))
    }

    /**
     * Runs CategoriesTask in the background through Anko's doAsync, giving it a new empty
     * ObjectRef.
     */
    fun getCategories(model: RequestGenericEnvelope, activity: MainActivity, dataManager: DataManager) {
        doAsync(CategoriesTask(this, model, activity, Ref.ObjectRef(), dataManager))
    }


    /**
     * Applies the carousel's current category: resets the attendance service, stores the category,
     * rechecks payment and preferences, draws the category route and redraws the pickup marker.
     */
    fun setCategorySelected(activity: MainActivity) {
        val attendanceService = (activity.application as MvpApp).attendanceService
        attendanceService.reset(false)

        attendanceService.categorySelected = categoryAdapter.getSelectedCategory()
        activity.checkPayment()
        activity.checkPreferences()
        checkCategoryRoute(activity)
        checkBoardMinutes(activity)

        // The estimate text is read from the adapter 200 ms later rather than right away.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                activity.checkEstimativeText(categoryAdapter.isSetEstimative)
            }
        }, 200)
    }

    /**
     * Redrawing the pickup marker lets setAddressMarker show the category's boarding minutes when
     * in step "2".
     */
    private fun checkBoardMinutes(activity: MainActivity) {
        if ((activity.application as MvpApp).attendanceService.categorySelected != null) {
            setInitMarker(activity, activity.mapHelper.initAddressModel)
        }
    }

    /**
     * Draws the category's fixed route, if it has one, as a single path.
     */
    private fun checkCategoryRoute(activity: MainActivity) {
        val categorySelected = (activity.application as MvpApp).attendanceService.categorySelected

        if (categorySelected != null && categorySelected.DsTrajetoLatLng != "" &&
                categorySelected.DsTrajetoLatLng != null) {
            val routesList = ArrayList<List<LatLng>>()

            // Expects "lat,lng" pairs separated by ";", so "1.5,2.5;3.0,4.0" gives one path of two
            // points; a pair that does not parse throws.
            val splitRoute = categorySelected.DsTrajetoLatLng.split(";")
            val list = ArrayList<LatLng>()
            for (l in splitRoute) {
                val lSplit = l.split(",")
                val latLng = LatLng(lSplit[0].toDouble(), lSplit[1].toDouble())
                list.add(latLng)
            }
            routesList.add(list)
            activity.mapHelper.setRoutePath(routesList, true)
        }
    }

    /**
     * Scrolling to the tapped item lets the idle scroll listener make the selection.
     */
    fun clickCategory(recyclerView: RecyclerView, position: Int) {
        recyclerView.smoothScrollToPosition(position)
    }

    /**
     * Fills the address card and ends the loading state.
     */
    fun setAddress(addressObject: AddressModel, activity: MainActivity) {
        val txtAddressStreet = activity.findViewById<TextView>(R.id.txtAddressStreet)
        txtAddressStreet.text = addressObject.completeAddress
        val txtAddressInfo = activity.findViewById<TextView>(R.id.txtAddressInfo)
        txtAddressInfo.text = addressObject.completeInfo
        loading(false, activity)
    }

    /**
     * Swaps the address dot for a spinner while an address is loading, and back when it is not.
     */
    fun loading(loading: Boolean, activity: MainActivity) {
        val dotAddress = activity.findViewById<ImageView>(R.id.dotAddress)
        dotAddress.visibility = if (loading) View.GONE else View.VISIBLE
        val spinnerAddress = activity.findViewById<ProgressBar>(R.id.spinnerAddress)
        spinnerAddress.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /**
     * Returns the screen to step "1": clears the address markers, the route and the destination,
     * recentres on the pickup marker if one exists, hides the frames of the previous step and
     * shows the step-1 frames and centre pin.
     */
    fun setupStepOne(activity: MainActivity, updatemap: Boolean = true) {
        val mapHelper = activity.mapHelper
        mapHelper.zoomMarker = true
        if (updatemap && mapHelper.isMapInitialized()) {
            // Padding is applied only when updatemap is true and the map is ready.
            mapHelper.mMap.setPadding(25, 0, 25, 100)
            Log.d("TAG_PADDING_MAP", "1")
        }

        removeAddressMarkers()
        mapHelper.removeRoute()
        mapHelper.destinationAddressModel.isSet = false

        if(::initAddressMarker.isInitialized) {
            val cu = CameraUpdateFactory.newLatLngZoom(initAddressMarker.position, 16.5f)
            mapHelper.mMap.animateCamera(cu, 200, null)
        }

        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        toolbar.visibility = View.VISIBLE

        // Only the frames of lastStep are hidden; any other value leaves the step-2 and step-3
        // frames as they are.
        if (activity.lastStep == "2") {
            val frameTop2 = activity.findViewById<FrameLayout>(R.id.frameTop2)
            Utils.slideUpHide(frameTop2)
            val frameBottom2 = activity.findViewById<FrameLayout>(R.id.frameBottom2)
            Utils.slideDownHide(frameBottom2)
        } else if (activity.lastStep == "3") {
            val frameTop3 = activity.findViewById<FrameLayout>(R.id.frameTop3)
            Utils.slideUpHide(frameTop3)
            val frameBottom3 = activity.findViewById<CoordinatorLayout>(R.id.frameBottom3)
            Utils.slideDownHide(frameBottom3)
        }

        val frameTop1 = activity.findViewById<FrameLayout>(R.id.frameTop1)
        Utils.slideDown(frameTop1)
        val frameBottom1 = activity.findViewById<FrameLayout>(R.id.frameBottom1)
        Utils.slideUp(frameBottom1)
        val marker_center = activity.findViewById<FrameLayout>(R.id.frame_marker_center)
        marker_center.visibility = View.VISIBLE
    }

    /**
     * Moves to step "2" from the given pickup address. Does nothing until the map is ready;
     * otherwise it resets the ride and attendance state, places the pickup marker and swaps the
     * step-1 frames for the step-2 ones.
     */
    fun setupStepTwo(activity: MainActivity, addressObject: AddressModel) {
        val mapHelper = activity.mapHelper

        if(!mapHelper.isMapInitialized()){
            return
        }

        mapHelper.zoomMarker = true
        mapHelper.destinationAddressModel.isSet = false

        //reset solicitation
        (activity.application as MvpApp).solicitationService.reset()
        //end reset

        val cardDestination = activity.findViewById<CardView>(R.id.cardDestination)
        cardDestination.visibility = View.VISIBLE

        // Keeps the current camera target and only sets the zoom to 16.5.
        val cu = CameraUpdateFactory.newLatLngZoom(mapHelper.mMap.cameraPosition.target, 16.5f)
        mapHelper.mMap.animateCamera(cu, 400, null)

        val frameBottom2 = activity.findViewById<FrameLayout>(R.id.frameBottom2)
        // Padding is the frames' measured heights plus 12 px, read at this moment, so frames not
        // yet laid out give 12 px.
        val paddingBottom = frameBottom2.height + 12
        val frameTop2 = activity.findViewById<FrameLayout>(R.id.frameTop2)
        val paddingTop = frameTop2.height + 12
        mapHelper.mMap.setPadding(25, paddingTop, 25, paddingBottom)

        // The pickup marker is drawn before attendanceService.reset(true) runs.
        setInitMarker(activity, addressObject)

        val attendanceService = (activity.application as MvpApp).attendanceService
        attendanceService.reset(true)

        activity.checkSchedule(false)
        activity.checkPayment()
        activity.checkPreferences()

        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        toolbar.visibility = View.GONE

        val frameTop1 = activity.findViewById<FrameLayout>(R.id.frameTop1)
        Utils.slideUpHide(frameTop1)
        val frameBottom1 = activity.findViewById<FrameLayout>(R.id.frameBottom1)
        Utils.slideDownHide(frameBottom1)
        val marker_center = activity.findViewById<FrameLayout>(R.id.frame_marker_center)
        marker_center.visibility = View.GONE

        Utils.slideDown(frameTop2)
        Utils.slideUp(frameBottom2)
    }


    /**
     * Moves to step "3", the ride in progress, if the map is ready: shows the step-3 frames,
     * clears the vehicle and driver markers and resets the route and polling flags.
     */
    fun setupStepThree(activity: MainActivity) {
        val mapHelper = activity.mapHelper

        if(!mapHelper.isMapInitialized()){
            return
        }

        mapHelper.mMap.setPadding(25, 70, 25, 16)
        Log.d("TAG_PADDING_MAP", "3")

        mapHelper.noDriverPosition = false

        //reset solicitation
        (activity.application as MvpApp).solicitationService.reset()
        //end reset

        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        toolbar.visibility = View.GONE

        if (activity.lastStep == "2") {
            val frameTop2 = activity.findViewById<FrameLayout>(R.id.frameTop2)
            Utils.slideUpHide(frameTop2)
            val frameBottom2 = activity.findViewById<FrameLayout>(R.id.frameBottom2)
            Utils.slideDownHide(frameBottom2)
        } else if (activity.lastStep == "1") {
            val frameTop1 = activity.findViewById<FrameLayout>(R.id.frameTop1)
            Utils.slideUpHide(frameTop1)
            val frameBottom1 = activity.findViewById<FrameLayout>(R.id.frameBottom1)
            Utils.slideDownHide(frameBottom1)
        }

        val marker_center = activity.findViewById<FrameLayout>(R.id.frame_marker_center)
        marker_center.visibility = View.GONE

        val frameTop3 = activity.findViewById<FrameLayout>(R.id.frameTop3)
        Utils.slideDown(frameTop3)
        val frameBottom3 = activity.findViewById<CoordinatorLayout>(R.id.frameBottom3)
        Utils.slideUp(frameBottom3)

        // Clearing updatingDriverPositions lets the next status response start driver-position
        // polling again.
        mapHelper.zoomMarker = true
        mapHelper.updateRoute = false
        mapHelper.updatingDriverPositions = false
        removeAllMarkers()
        // With driverMarker null, the next driver fix creates a fresh marker through setDriver.
        removeDriver()
    }

    /**
     * Renders the address card view to a bitmap and adds it as a marker above all others, using
     * the address type as the marker title. Destination cards are coloured red and have no time;
     * pickup cards show the category's boarding minutes in step "2".
     */
    fun setAddressMarker(activity: MainActivity, addressObject: AddressModel): Marker {
        val attendanceService = (activity.application as MvpApp).attendanceService

        // Both coordinates must be non-null.
        val resultLocation = LatLng(addressObject.lat!!, addressObject.lng!!)
        val markerView = LayoutInflater.from(activity).inflate(R.layout.address_marker, null)

        val txt = markerView.findViewById<TextView>(R.id.address_text)
        txt.text = addressObject.completeAddress

        if(addressObject.type == "destiny"){
            val backgroundColor = markerView.findViewById<View>(R.id.address_background_color)
            backgroundColor.setBackgroundColor(activity.resources.getColor(R.color.quantum_googred600))
            val addressLayout = markerView.findViewById<LinearLayout>(R.id.address_time_layout)
            addressLayout.visibility = View.GONE
        } else if (attendanceService.categorySelected != null && activity.currentStep == "2") {
            val category = attendanceService.categorySelected!!

            if (category.NrEmbarqueMinuto != null) {
                val address_estimated_time = markerView.findViewById<TextView>(R.id.address_estimated_time)
                // The boarding minutes are shown as a whole number with the fraction dropped.
                address_estimated_time.text = attendanceService.categorySelected!!.NrEmbarqueMinuto.toInt().toString()
            }
        }

        // INVISIBLE hides the card but keeps its space, so the marker bitmap keeps the same size
        // and anchor.
        if (activity.currentStep == "3") {
            val address_card = markerView.findViewById<LinearLayout>(R.id.address_card)
            address_card.visibility = View.INVISIBLE
        }

        return activity.mapHelper.mMap.addMarker(MarkerOptions().zIndex(Float.MAX_VALUE)
                .position(resultLocation)
                .title(addressObject.type) //Using for identification
                .icon(BitmapDescriptorFactory.fromBitmap(markersHelper.createDrawableFromView(activity, markerView))))
    }

    /**
     * Removes the previous pickup marker before adding the new one, so only one stays on the map.
     */
    fun setInitMarker(activity: MainActivity, addressObject: AddressModel) {
        if(::initAddressMarker.isInitialized){
            initAddressMarker.remove()
        }
        initAddressMarker = setAddressMarker(activity, addressObject)
    }

    /**
     * Replaces the destination marker, hides the destination card and fits the camera to the
     * pickup and destination markers.
     */
    fun setDestinationMarker(activity: MainActivity, addressObject: AddressModel) {
        if(::destinationAddressMarker.isInitialized){
            destinationAddressMarker.remove()
        }
        destinationAddressMarker = setAddressMarker(activity, addressObject)
        val cardDestination = activity.findViewById<CardView>(R.id.cardDestination)
        cardDestination.visibility = View.GONE

        updateZoom(activity)
    }

    /**
     * Requires both address markers to have been set. The bounds are fitted with 20 px padding,
     * after which the map padding is set from the step-2 frame heights.
     */
    private fun updateZoom(activity: MainActivity) {
        val builder = LatLngBounds.Builder()
        builder.include(initAddressMarker.position)
        builder.include(destinationAddressMarker.position)
        val bounds = builder.build()
        val cu = CameraUpdateFactory.newLatLngBounds(bounds, 20)
        activity.mapHelper.mMap.animateCamera(cu, 400, null)

        val frameBottom2 = activity.findViewById<FrameLayout>(R.id.frameBottom2)
        // The card was just set GONE, but its height keeps the last laid-out value until the next
        // layout, so this subtracts its old height; for a 600 px frame and a 150 px card the
        // bottom padding is 450 px.
        val paddingBottom = frameBottom2.height - activity.findViewById<CardView>(R.id.cardDestination).height
        val frameTop2 = activity.findViewById<FrameLayout>(R.id.frameTop2)
        val paddingTop = frameTop2.height + 140

        activity.mapHelper.mMap.setPadding(25, paddingTop, 25, paddingBottom)

        Log.d("TAG_PADDING_MAP", "4 top: $paddingTop bottom: $paddingBottom")
    }

    /**
     * Only in step "3", stores the activity and ride service for later callbacks and requests the
     * ride status, which is answered in checkRideStatus.
     */
    fun getStatusRide(activity: MainActivity, idRide: String) {
        if (activity.currentStep != "3") {
            return
        }

        this.mActivity = activity
        solicitationService = (activity.application as MvpApp).solicitationService

        solicitationService.getRideStatus(idRide, this::checkRideStatus)
    }

    /**
     * Handles one status response. Failures show a toast and return before reloadStatus, so no
     * next poll is scheduled here. Rides no longer running return to step "1". Otherwise the
     * response updates the estimate, the ride markers, route flags, driver polling and offline
     * warning, schedules the next poll and redraws the info panels.
     */
    fun checkRideStatus(returned: ReturnModel){
        if(!returned.success) {
            Toast.makeText(mActivity, returned.message, Toast.LENGTH_SHORT).show()
            return
        }

        val mapHelper = mActivity.mapHelper
        // Expects at least one element, of type InProgressModel.
        val rideInfo = returned.dataList[0] as InProgressModel
        solicitationService.rideInfo = rideInfo
        Log.d(TAG, "Status " + rideInfo.cdStatus)

        // Status 5 or 0, or stEmAndamento 0, ends the in-progress view.
        if (rideInfo.cdStatus == 5 || rideInfo.cdStatus == 0 || rideInfo.stEmAndamento == 0) {
            Toast.makeText(mActivity, mActivity.resources.getString(R.string.ride_not_int_progress),
                    Toast.LENGTH_SHORT).show()
            mvpView!!.setupStep("1")
            return
        }

        mActivity.showCancelFab = rideInfo.cdStatus != 4
        if (rideInfo.cdStatus == 2){
            if (rideInfo.cdTipoCorridaInfoPrevisao == "M") {
                // Example: nrPrevisaoCooperado 10 and nrTempoPosPrevisao 4 give "6"; 3 and 5 give
                // -2, stored as "-1", which infoBottom shows as a general wait message. For status
                // 2 without "M", the previous estimate is kept.
                val estimatedTime = rideInfo.nrPrevisaoCooperado - rideInfo.nrTempoPosPrevisao

                solicitationService.estimatedTime =
                        if(estimatedTime > 0) estimatedTime.toString() else "-1"
            }
        }else{
            solicitationService.estimatedTime = ""
        }

        // updateRoute makes the next driver fix go through setDriver, which fits the route again.
        mapHelper.updateRoute = true
        mapHelper.routeError = false
        mapHelper.setMarkersRide(rideInfo)

        if (rideInfo.cdStatus == 3){
            // The route is cleared only on the first response with status 3; lastStatus is written
            // at the end of this method, after this comparison, so the order matters.
            if(solicitationService.lastStatus != 3){
                mapHelper.removeRoute()
            }
        }

        // Polling starts for every status except 1 and is skipped while a request from the last 60
        // s is still marked as running.
        if (rideInfo.cdStatus != 1 && !mapHelper.updatingDriverPositions) {
            mapHelper.updatingDriverPositions = true

            getDriverPosition(returned.extra) //param: idRide
        }

        // Before any driver fix has been recorded there is no timestamp, so the warning flag is
        // left as it is.
        mapHelper.lastDriverPosition?.let{
            val t = Timestamp(System.currentTimeMillis())
            val diff = t.time - it.time
            // No driver fix for more than 25 s raises the offline warning shown by toggleWarning.
            val seconds = TimeUnit.MILLISECONDS.toSeconds(diff)
            mapHelper.noDriverPosition = (seconds > 25)
        }

        // Scheduled before lastStatus is updated, so the comparison above still sees the previous
        // status.
        reloadStatus(returned.extra) //param: idRide
        solicitationService.lastStatus = rideInfo.cdStatus
        reloadInfoStepThree()
    }

    /**
     * Builds the driver-position request for this ride and runs DriverPositionTask in the
     * background; 60 s later the running flag is cleared so the next status response may poll
     * again.
     */
    internal fun getDriverPosition(idRide: String){
        val mapHelper = mActivity.mapHelper
        val rideInfo = solicitationService.rideInfo
        // The driver and branch ids come from the stored ride info; dataManager.jabberId must be
        // non-null.
        val map = mapOf(
                "dsJabberID" to dataManager.jabberId!!,
                "nrLatitude" to 0,
                "nrLongitude" to 0,
                "nrZoom" to "0",
                "cdCorrida" to idRide,
                "dsPoligono" to "",
                "cdPessoaMotorista" to rideInfo.cdPessoaMotorista,
                "cdFilialMotorista" to rideInfo.cdFilialMotorista,
                "cdTipoOrigem" to 6,
                "cdVersao" to "5.25",
                "cdFilial" to mActivity.configService.cdFilial
        )
        val data = GenericModel().reqMotoPosicao(map)

        doAsync{
            DriverPositionTask(this@MainPresenter, data, mapHelper, idRide)(this)
            // The reset is posted from the background block once the task returns.
            handlerDriver.postDelayed({
                mapHelper.updatingDriverPositions = false
            }, 1000 * 60)
        }
    }

    //------START STATUS RUNNABLE PROCESS------//
    private fun reloadStatus(idRide: String){
        // Cancels any pending poll first, so repeated responses never leave two polls queued.
        if(runnableStatusRide != null){
            handlerStatusRide.removeCallbacks(runnableStatusRide)
        }
        if (mActivity.currentStep != "3") {
            return
        }

        runnableStatusRide = ReloadStatusRunnable(this, idRide)
        // The next status request runs 30 s after this response.
        handlerStatusRide.postDelayed(runnableStatusRide, 30000)
    }
    //------END STATUS RUNNABLE PROCESS------//

    private fun reloadInfoStepThree() {
        // Chooses the status text for both panels: status 19 uses its own string, and an empty
        // description falls back to wait_a_moment.
        val rideInfo = solicitationService.rideInfo
        val status = rideInfo.cdStatus
        var statusDescription = rideInfo.dsStatus

        if(status == 19){
            statusDescription = mActivity.resources.getString(R.string.taxi_on_the_way)
        }
        if (statusDescription == "") {
            statusDescription = mActivity.resources.getString(R.string.wait_a_moment)
        }
        infoTop(rideInfo, statusDescription)
        infoBottom(rideInfo, statusDescription)
    }

    /*
    * TOP INFO
     */
    private fun infoTop(rideInfo: InProgressModel, statusDescription: String) {
        val layoutDriverInfo = mActivity.findViewById<LinearLayout>(R.id.layoutDriverInfo)

        val spinnerSearching = mActivity.findViewById<ProgressBar>(R.id.spinnerSearching)
        // Status 1 shows the searching spinner and a pulse at the pickup point; any other status
        // shows the driver details.
        if (rideInfo.cdStatus == 1) {
            spinnerSearching.visibility = View.VISIBLE
            layoutDriverInfo.visibility = View.GONE

            val position = LatLng(rideInfo.nrLatitudeOrigem.toDouble(), rideInfo.nrLongitudeOrigem.toDouble())
            pulseAnimation(position, mActivity)
        } else {
            spinnerSearching.visibility = View.GONE

            setDriverInfo(rideInfo, layoutDriverInfo)
        }

        val txtStatus = mActivity.findViewById<TextView>(R.id.textStatusTop)
        txtStatus.text = statusDescription
    }

    /**
     * Writes the vehicle count to the bottom text; for example, total 1 and type "2" give "1 "
     * followed by the motocycle string, then the in_dispute string, and total 3 of another type
     * gives "3 taxis" followed by the in_dispute string.
     */
    private fun carsInContention(total: Int, type: String){
        val motocycle = mActivity.resources.getString(R.string.motocycle)
        val msg = mActivity.resources.getString(R.string.in_dispute)
        val bottomText = mActivity.findViewById<TextView>(R.id.textStatusBottom)

        var str = "$total ${if(type == "2") motocycle else "taxi"}"
        str += if(total > 1) "s" else ""
        str += " $msg"
        bottomText.text = str
    }

    /**
     * Sets the bottom images and detail text for each status; statuses not listed keep
     * wait_a_moment and leave the images unchanged.
     */
    private fun infoBottom(rideInfo: InProgressModel, statusDescription: String){
        val bottomText = mActivity.findViewById<TextView>(R.id.textStatusBottom)
        val bottomTextDetails = mActivity.findViewById<TextView>(R.id.textStatusBottomDetails)
        var bottomMessage = mActivity.resources.getString(R.string.wait_a_moment)

        when (rideInfo.cdStatus) {
            19, 2 -> {
                bottomImages(R.drawable.car_marker, R.drawable.icon_marker_position)

                // An estimatedTime of "-1" means no positive estimate, an empty string means none
                // was given, and any other value is shown as minutes, worded by the "M" flag.
                bottomMessage = if (solicitationService.estimatedTime == "-1") {
                    mActivity.resources.getString(R.string.please_wait_taxi_coming)
                } else if (solicitationService.estimatedTime == "") {
                    mActivity.resources.getString(R.string.please_wait)
                } else {
                    if (rideInfo.cdTipoCorridaInfoPrevisao == "M") {
                        mActivity.resources.getString(R.string.time_estimated_by_driver, solicitationService.estimatedTime)
                    } else {
                        mActivity.resources.getString(R.string.time_estimated, solicitationService.estimatedTime)
                    }
                }
            }

            1 -> bottomImages(R.drawable.ic_search_black_24dp, R.drawable.car_marker)
            3 -> {
                bottomMessage = mActivity.resources.getString(R.string.awaiting_boarding)
                bottomImages(R.drawable.ic_directions_run_black_24dp, R.drawable.car_marker)
            }
            4 -> {
                bottomMessage = mActivity.resources.getString(R.string.towards_the_destination)
                bottomImages(R.drawable.car_marker, R.drawable.icon_marker_position)
            }
        }
        bottomText.text = statusDescription
        bottomTextDetails.text = bottomMessage
    }

    /**
     * Sets the two status icons in the bottom panel.
     */
    fun bottomImages(firstImage: Int, secondImage: Int) {
        val firstImageBottom = mActivity.findViewById<ImageView>(R.id.firstImageBottom)
        val secondImageBottom = mActivity.findViewById<ImageView>(R.id.secondImageBottom)
        firstImageBottom.setImageResource(firstImage)
        secondImageBottom.setImageResource(secondImage)
    }

    /**
     * Shows the driver's photo, name, phone and vehicle, then refreshes the offline warning.
     */
    fun setDriverInfo(rideInfo: InProgressModel, layoutDriverInfo: LinearLayout){
        layoutDriverInfo.visibility = View.VISIBLE

        val driverImage = mActivity.findViewById<CircularImageView>(net.midemex.coometas.R.id.driverImage)
        val driverName = mActivity.findViewById<TextView>(net.midemex.coometas.R.id.driverName)
        val driverPhone = mActivity.findViewById<TextView>(net.midemex.coometas.R.id.driverPhone)
        val driverCarInfo = mActivity.findViewById<TextView>(R.id.driverCarInfo)

        val image = rideInfo.dsMotoristaFotoURL
        val currentDriverId = rideInfo.cdPessoaMotorista
        // The view's tag holds the id of the driver whose photo was loaded, so later polls for the
        // same driver skip reloading the image.
        if (driverImage.tag !is Int || currentDriverId != (driverImage.tag as? Int)) {
            Picasso.get()
                    .load(image)
                    .placeholder(R.drawable.icon_profile2)
                    .resize(350, 350)
                    .centerInside()
                    .into(driverImage)
        }
        driverImage.tag = rideInfo.cdPessoaMotorista
        driverName.text = rideInfo.dsMotoristaNome
        driverPhone.text = rideInfo.nrTelefone
        driverCarInfo.text = "${rideInfo.dsVeiculoPlaca} - ${rideInfo.dsVeiculoMarca} ${rideInfo.dsVeiculoModelo}"
        toggleWarning()
    }

    /**
     * Shows the offline banner exactly when mapHelper.noDriverPosition is set.
     */
    private fun toggleWarning() {
        val frameDriverOffline = mActivity.findViewById<LinearLayout>(R.id.layoutDriverOffline)
        frameDriverOffline.visibility = if (mActivity.mapHelper.noDriverPosition) View.VISIBLE else View.GONE
    }

    /**
     * Removes whichever address markers exist; the fields keep their old references, so later
     * removals call remove again on the same markers.
     */
    fun removeAddressMarkers(){
        if(::initAddressMarker.isInitialized) {
            initAddressMarker.remove()
        }
        if(::destinationAddressMarker.isInitialized){
            destinationAddressMarker.remove()
        }
    }

    /**
     * Removes every vehicle marker and empties the list; driverMarker is not in the list and stays
     * on the map.
     */
    private fun removeAllMarkers(){
        for (m in arrayMarkers) {
            m.marker.remove()
        }
        arrayMarkers = ArrayList()
    }

    /**
     * Removes the driver marker and clears the field so a new marker is created on the next fix.
     */
    private fun removeDriver(){
        if(driverMarker != null){
            driverMarker!!.marker.remove()
            driverMarker = null
        }
    }

    private fun pulseAnimation(latLng: LatLng, activity: MainActivity){
        // One pulse at the pickup: a circle grows and fades over 2 s, then goes; the next status
        // poll pulses again.
        val color = ContextCompat.getColor(activity, R.color.colorPrimary)
        val circle = activity.mapHelper.mMap.addCircle(CircleOptions().center(latLng).radius(0.0)
                .strokeWidth(0f).fillColor(color))
        val pulse = ValueAnimator.ofFloat(0f, 1f).setDuration(2000)
        pulse.addUpdateListener {
            // Radius is in metres, so halfway through the pulse the circle is 75 m wide in radius
            // with an alpha of 80.
            circle.radius = 150.0 * it.animatedFraction
            circle.fillColor = ColorUtils.setAlphaComponent(color, (160 * (1 - it.animatedFraction)).toInt())
        }
        pulse.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) = circle.remove()
        })
        pulse.start()
    }
}
