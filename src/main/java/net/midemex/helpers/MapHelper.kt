/*
 * Connects a Google Map on the main activity to device location, address lookup, address markers
 * and route drawing. Once the activity passes the map to onMapReady, the map is stored, the camera
 * goes to the cached position, and setUpMap registers location updates plus camera and marker
 * listeners. While the activity is at step "1", each camera stop writes the map centre into
 * initAddressModel and asks a web service for its address, which goes to the presenter.
 * setAddressPosition, setMarkersRide, getRoute and getRouteWS then place markers and routes, and
 * setRoutePath keeps the drawn polylines so removeRoute can clear them. The updateAddress and
 * newAddress fields pass a chosen address text from setAddressPosition to the next geocode result.
 */
package net.midemex.helpers

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Criteria
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.PolyUtil
import com.pkmmte.view.CircularImageView
import java.io.StringReader
import java.sql.Timestamp
import java.util.Locale
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.model.AddressModel
import net.midemex.model.GeocodeModel
import net.midemex.model.GenericModel
import net.midemex.model.GetGPDModel
import net.midemex.model.InProgressModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.ConfigService
import net.midemex.ui.main.MainActivity
import net.midemex.util.Utils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import org.simpleframework.xml.core.Persister
import retrofit2.Call
import retrofit2.Callback

/**
 * Holds the state that the map, location and network callbacks share. Every map call needs mMap,
 * so callers that may run early check isMapInitialized first.
 */
class MapHelper(private val dataManager: DataManager, internal val mActivity : MainActivity) {

    /**
     * Assigned only in onMapReady. setRoutePath, zoomRoute and moveToCurrentLocation use it
     * without a check, so they must run after the map is ready.
     */
    lateinit var mMap : GoogleMap


    /**
     * Set when the cached position has already placed the camera, so the first location fix
     * animates the camera instead of jumping.
     */
    var alreadyPosition = false
    /**
     * Set after the first fix in step "1" has centred the camera. Later fixes then only update
     * currentLocation, so the user can pan freely.
     */
    var locationPassed = false
    var noDriverPosition = false
    var updatingDriverPositions = false

    /**
     * Null until startLocation or setUpMap assigns it; stopLocation does nothing while it is null.
     */
    private var locationManager: LocationManager? = null
    /**
     * Replaced by every fix in locationListener. Callers outside must check
     * isCurrentLocationInitialized before reading it.
     */
    lateinit var currentLocation: Location

    var lastDriverPosition: Timestamp? = null

    /**
     * Both address models are lateinit and must be assigned before the camera idle listener, the
     * location listener or setAddressPosition uses them; otherwise Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var initAddressModel: AddressModel
    lateinit var destinationAddressModel: AddressModel
    /**
     * When false, the next geocode result keeps newAddress as completeAddress and does not
     * overwrite source with "M". Both geocode callbacks set it back to true, so it lasts for one
     * result.
     */
    internal var updateAddress = true

    /**
     * Text to keep for the start address while updateAddress is false.
     */
    internal var newAddress = ""

    /**
     * Read at construction, so mActivity.application must already be an MvpApp when this class is
     * created.
     */
    private var configService = (mActivity.application as MvpApp).configService

    val isCurrentLocationInitialized: Boolean get() {
        return ::currentLocation.isInitialized
    }

    fun isMapInitialized(): Boolean {
        return ::mMap.isInitialized
    }

    /**
     * getMapAsync hands the map to mActivity, not to this class; onMapReady here stores it once it
     * is called with that map.
     */
    fun setupMap() {
        // The cast throws if the R.id.map fragment is missing or is not a SupportMapFragment.
        val mapFragment = mActivity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(mActivity)
    }

    /**
     * Uses the network provider with no minimum time and a 5 m minimum distance. A
     * SecurityException from a missing permission is logged and not rethrown.
     */
    fun startLocation() {
        locationManager = mActivity.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        try {
            locationManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 5f, locationListener)

        } catch (e: SecurityException) {
            Log.d("myTag", e.message.toString())
        }
    }

    /** Ends the location updates that the map asked for, when its screen goes */
    fun stopLocation() {
        locationManager?.removeUpdates(locationListener)
    }


    /**
     * Must run before any other map method, because it is the only place mMap is set.
     */
    fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap.uiSettings.isMyLocationButtonEnabled = false
        mMap.uiSettings.isRotateGesturesEnabled = false
        // Padding is in pixels: 25 left and right, 100 at the bottom, so map controls and centring
        // leave that margin free.
        mMap.setPadding(25, 0, 25, 100)

        var cacheLat: Double? = dataManager.getLastLat()
        var cacheLng: Double? = dataManager.getLastLng()
        // A zero coordinate counts as no cached position. For example, a cached lat of 0.0 skips
        // the camera move even with a valid lng.
        if (cacheLat != null && cacheLng != null && cacheLat != 0.0 && cacheLng != 0.0) {
            alreadyPosition = true
            val first = LatLng(cacheLat, cacheLng)
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(first, 16.5f))
        }

        setUpMap()
    }


    /**
     * Requires both fine and coarse permission before showing the blue location dot. The listeners
     * below are registered whether or not permission was granted.
     */
    private fun setUpMap() {
        if (ContextCompat.checkSelfPermission(mActivity,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(mActivity,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            locationManager = mActivity.getSystemService(Context.LOCATION_SERVICE) as LocationManager?

            mMap.isMyLocationEnabled = true

            try {
                // Getting Current Location
                val criteria = Criteria()
                // getBestProvider with empty Criteria and enabledOnly false may name a disabled
                // provider. The last known fix is used only as a gate here.
                val provider = locationManager?.getBestProvider(criteria, false)
                val location = locationManager?.getLastKnownLocation(provider)

                if(location != null) {
                    // Updates are registered only when a last known fix exists, and always through
                    // the network provider, whatever provider was chosen above.
                    locationManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 5f, locationListener)

                }

            } catch (e: SecurityException) {
                Log.d("myTag", e.message.toString())
            }
        } else {
            val permissions = arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.READ_PHONE_STATE)
            // Request code 0; the result is delivered to mActivity, not to this class.
            ActivityCompat.requestPermissions(mActivity, permissions, 0)
        }

        // In step "1" the centre pin switches to its moving look as soon as the camera starts to
        // move.
        mMap.setOnCameraMoveStartedListener {
            if (mActivity.currentStep == "1") {
                changeCenterMarker(true)
            }
        }

        // Runs after every camera stop, including stops caused by animateCamera in this class, so
        // those moves also trigger an address lookup.
        mMap.setOnCameraIdleListener {
            if (mActivity.currentStep == "1") {
                changeCenterMarker(false)

                val cameraPosition = mMap.cameraPosition
                val target = cameraPosition.target

                // The camera centre becomes the start point. For example, panning to (-23.5,
                // -46.6) sets initAddressModel to those values before the lookup.
                initAddressModel.lat = target.latitude
                initAddressModel.lng = target.longitude

                getAddressOnIdle(initAddressModel)
                mActivity.getVehicle()

            }
        }

        // Markers titled "init" open the edit modal and markers titled "destiny" open the address
        // modal; other titles do nothing. Returning true consumes the click, so the map does not
        // run its default centring or info window.
        mMap.setOnMarkerClickListener {
            if(it.title == "init"){
                mActivity.openAddressEditModal(initAddressModel)
            }else if(it.title == "destiny"){
                mActivity.openAddressModal(destinationAddressModel)
            }
            it.hideInfoWindow()
            true
        }



    }

    private fun changeCenterMarker(moving: Boolean){
        // The margin is 3.9 dp while moving and 6.4 dp at rest, so the pin image sits 2.5 dp
        // higher while the camera moves.
        var marginTopDp = if (moving) { 3.9f } else { 6.4f }

        val pixel: Int = Utils.convertDpToPixel(marginTopDp, mActivity)
        val imageId  = if (moving) { R.drawable.center_marker_off } else { R.drawable.center_marker }

        // Nothing runs in the background here; uiThread posts the view changes to the main thread,
        // so this method is safe to call from map callbacks.
        doAsync {
            uiThread {
                val circleImageParams: FrameLayout.LayoutParams = mActivity.findViewById<CircularImageView>(R.id.center_marker_image).layoutParams as FrameLayout.LayoutParams
                circleImageParams.setMargins(0,pixel,0,0)
                mActivity.findViewById<CircularImageView>(R.id.center_marker_image).layoutParams = circleImageParams
                mActivity.findViewById<ImageView>(R.id.center_marker).setImageResource(imageId)
            }

        }
    }

    private fun getAddressOnIdle(addressObject: AddressModel){
        getLocationByWs(addressObject)
    }

    /**
     * Device Geocoder variant of the address lookup. It uses the same updateAddress and newAddress
     * handling as getLocationByWs.
     */
    private fun getLocationByGeo(addressObject: AddressModel){
        // Throws NullPointerException if the model has no coordinates yet.
        val lat = addressObject.lat!!
        val lng = addressObject.lng!!
        var location = Location("")
        location.latitude = lat
        location.longitude = lng

        doAsync {
            var addressText = listOf<String>()
            val geocoder: Geocoder
            val addresses: List<Address>

            geocoder = Geocoder(mActivity, Locale.getDefault())

            // getFromLocation blocks, which is why it runs inside doAsync. It asks for at most one
            // result.
            addresses = geocoder.getFromLocation(lat, lng, 1)

            if(addresses != null && !addresses.isEmpty()){
                val address = addresses[0]
                if(updateAddress){
                    addressObject.source = "M"
                }
                // Fills the model from the first result; when updateAddress is true, source is "M"
                // at this point.
                addressObject.setAddress(address, addressObject.source)
                if(!updateAddress){
                    addressObject.completeAddress = newAddress
                }
                updateAddress = true
                uiThread {
                    mActivity.mMainPresenter.setAddress(addressObject, mActivity)
                }
            }
            else{
                // With no result, the model and updateAddress are left unchanged, so a pending
                // newAddress still applies to the next lookup.
                Log.w("Current loction address", "No AddressModel returned!")
            }

        }

    }

    /**
     * Reverse geocoding through the app's web service. The coordinates are sent in the request,
     * and the XML answer is parsed into a GeocodeModel that fills addressObject.
     */
    private fun getLocationByWs(addressObject: AddressModel){
        val loginModel = dataManager.getDataLogin()

        // When the login has no pessoaCliente, 0 is sent instead.
        val map = mapOf(
            "cdFilial" to configService.getCdFilial(),
            "stComAcento" to 1,
            "nrLatitude" to addressObject.lat,
            "nrLongitude" to addressObject.lng,
            "cdTipoOrigem" to 6,
            "cdApp" to configService.getCdApp(),
            "cdPessoaCliente" to (loginModel.pessoaCliente ?: 0)
        )

        val requestBody = GenericModel().getGeocode(map)

        // Only the failure path below turns the loading indicator off.
        mActivity.mMainPresenter.loading(true, mActivity)

        doAsync {
            // enqueue already runs the call off the main thread; the results come back through
            // this Callback.
            RetrofitGenerator.getRepoInterfaceApi().requestWsRepositorio(requestBody).enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                    Log.e("getLocationByWs",t!!.message.toString())
                    mActivity.mMainPresenter.loading(false, mActivity)
                }
                override fun onResponse(call: Call<GenericResponseEnvelope>?, response: retrofit2.Response<GenericResponseEnvelope>?) {
                    val getGeocodeResponse = response!!.body()

                    if (getGeocodeResponse != null) {
                        // The result is an XML string. A non-strict SimpleXML read ignores
                        // elements that GeocodeModel does not map.
                        val getGeocodeResult = getGeocodeResponse.body.getGeocodeResponse.getGeocodeResult

                        val serializer = Persister()
                        val reader = StringReader(getGeocodeResult)

                        val geocodeModel = serializer.read(GeocodeModel::class.java, reader, false)

                        // Same rule as getLocationByGeo. A chosen text in newAddress replaces the
                        // geocoded completeAddress once, then updateAddress returns to true.
                        if(updateAddress){
                            addressObject.source = "M"
                        }
                        addressObject.setAddress(geocodeModel, addressObject.source)

                        if(!updateAddress){
                            addressObject.completeAddress = newAddress
                        }

                        updateAddress = true

                        uiThread {
                            mActivity.mMainPresenter.setAddress(addressObject, mActivity)
                        }
                    }
                }
            })
        }
    }

    /**
     * Does nothing until a first fix has arrived; otherwise it animates over 400 ms to that fix at
     * zoom 16.5.
     */
    fun moveToCurrentLocation() {
        if (::currentLocation.isInitialized) {
            val lat = currentLocation.latitude
            val lng = currentLocation.longitude

            val coordinate = LatLng(lat, lng)
            val yourLocation = CameraUpdateFactory.newLatLngZoom(coordinate, 16.5f)
            mMap.animateCamera(yourLocation, 400, null)
        }
    }


    /**
     * Receives the updates registered in startLocation and setUpMap.
     */
    private val locationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {

            Log.d("TAG_LOCATION",location.latitude.toString())
            Log.d("TAG_LOCATION",location.longitude.toString())

            // Stored before the step check, so moveToCurrentLocation works in every step.
            currentLocation = location

            if (mActivity.currentStep == "1") {
                // Only the first fix in step "1" moves the camera. Fixes that arrive before the
                // map is ready are skipped but do not set locationPassed, so a later fix can still
                // centre the camera.
                if(locationPassed){
                    return
                }

                if (!isMapInitialized()) {
                    return
                }

                initAddressModel.setLatLng(location)

                val coordinate = LatLng(location.latitude, location.longitude)
                val yourLocation = CameraUpdateFactory.newLatLngZoom(coordinate, 16.5f)

                // Animates when the cached position already showed a map area, and jumps when the
                // camera is still at its default.
                if (alreadyPosition) {
                    mMap.animateCamera(yourLocation, 400, null)
                } else {
                    mMap.moveCamera(yourLocation)
                }

                locationPassed = true
            }
        }

        // The provider callbacks only log.
        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
            Log.d("error", "1")
        }

        override fun onProviderEnabled(provider: String) {
            Log.d("error","2")
        }

        override fun onProviderDisabled(provider: String) {
            Log.d("error","3")
        }
    }

    /**
     * Reads an address chosen on another screen. A missing latitude or longitude becomes 0.0, and
     * a type other than "init" is treated as the destination.
     */
    fun setAddressPosition(data: Intent){

        if (!isMapInitialized()) {
            return
        }

        val completeAddress = data.getStringExtra("completeAddress")
        val latitude  = data.getDoubleExtra("latitude", 0.0)
        val longitude = data.getDoubleExtra("longitude", 0.0)
        val type = data.getStringExtra("type")
        val source = data.getStringExtra("source")

        if(type == "init") {
            // The camera move below triggers the idle listener in step "1". That lookup will keep
            // this text instead of the geocoded one.
            updateAddress = false
            newAddress = completeAddress ?: ""

            val newCenter = LatLng(latitude, longitude)
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(newCenter,16.5f), 400, null)

            // Set now; the pending geocode keeps it because updateAddress is false.
            initAddressModel.source = source

            // Step "2" also resets updateAddress here, because no idle lookup will consume it.
            if (mActivity.currentStep == "2") {
                // The idle listener stores the address in step "1" only, so here it is stored now
                initAddressModel.lat = latitude
                initAddressModel.lng = longitude
                initAddressModel.completeAddress = newAddress
                updateAddress = true
                mActivity.mMainPresenter.setInitMarker(mActivity, initAddressModel)
            }

        }else{

            // A destination always moves the flow to step "2" before its marker is placed.
            if (mActivity.currentStep != "2")
            {
                mActivity.setupStep("2")
            }

            // The Location only carries the coordinates into setLatLng.
            val destinyObject = Location("")
            destinyObject.latitude = latitude
            destinyObject.longitude = longitude

            destinationAddressModel.setLatLng(destinyObject)
            destinationAddressModel.completeAddress = completeAddress

            destinationAddressModel.isSet = true
            destinationAddressModel.source = source

            mActivity.mMainPresenter.setDestinationMarker(mActivity, destinationAddressModel)

            // Runs after the destination marker has been placed.
            mActivity.checkEstimativeType()

        }
    }

    /**
     * Clears both address markers and their isSet flags. Then it places only the destination when
     * cdStatus is 4, and only the origin for any other status.
     */
    fun setMarkersRide(rideInfo: InProgressModel) {
        val mainPresenter = mActivity.mMainPresenter

        mainPresenter.removeAddressMarkers()

            destinationAddressModel.isSet = false
            initAddressModel.isSet = false


            if (rideInfo.cdStatus == 4) {
                val lastStatus = mainPresenter.solicitationService.lastStatus
                // The route is removed only when the status changes to 4, judged by the
                // presenter's lastStatus.
                if(lastStatus != 4){
                    removeRoute()
                }
                if (rideInfo.nrLatitudeDestino != "0.000000" && rideInfo.nrLongitudeDestino != "0.000000") {
                    destinationAddressModel.lat = rideInfo.nrLatitudeDestino.toDouble()
                    destinationAddressModel.lng = rideInfo.nrLongitudeDestino.toDouble()
                    destinationAddressModel.isSet = true

                    mainPresenter.destinationAddressMarker = mainPresenter.setAddressMarker(mActivity, destinationAddressModel)
                }

            }else {
                initAddressModel.lat = rideInfo.nrLatitudeOrigem.toDouble()
                initAddressModel.lng = rideInfo.nrLongitudeOrigem.toDouble()
                initAddressModel.isSet = true

                mainPresenter.initAddressMarker = mainPresenter.setAddressMarker(mActivity, initAddressModel)

            }


        //Zoom marker
        if(zoomMarker) {
            // zoomMarker stays true outside step "3". The first call in step "3" still zooms, then
            // clears it, so later calls skip the zoom.
            if (mActivity.currentStep == "3") {
                zoomMarker = false
            }

            // Status 4 with a destination fits the bounds to the destination. Status 4 without one
            // sets no point, so pass stays false and the camera does not move. Any other status
            // goes to the else-if branch and zooms to the origin.
            if (initAddressModel.isSet != true || destinationAddressModel.isSet == true) {

                val builder = LatLngBounds.Builder()

                var pass = false

                if (initAddressModel.isSet  == true) {
                    builder.include(mainPresenter.initAddressMarker.position)
                    pass = true
                }
                if (destinationAddressModel.isSet  == true) {
                    builder.include(mainPresenter.destinationAddressMarker.position)
                    pass = true
                }


                if(pass) {
                    val bounds = builder.build()
                    // 20 px padding around the bounds; a single marker gives a zero-size box.
                    val cu: CameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 20)
                    mMap.animateCamera(cu, 400, null)
                }


            } else if (initAddressModel.isSet == true) {
                val cameraPosition = LatLng(initAddressModel.lat!!, initAddressModel.lng!!)
                val yourLocation = CameraUpdateFactory.newLatLngZoom(cameraPosition, 16.5f)

                mMap.animateCamera(yourLocation, 400, null)
            }
        }
    }

    /**
     * Fetches a route from the Google Directions API. The key comes from the "api_key_google"
     * config when present, otherwise the default in key.
     */
    fun getRoute(from: LatLng, to: LatLng, zoom: Boolean) {
        var routes = mutableListOf<List<LatLng>>()
        var key: String = "YOUR_GOOGLE_API_KEY"

        val key_config = configService.getConfigWithName("api_key_google")
        if(key_config != null){
            key = key_config
        }

        var url: String = "https://maps.googleapis.com/maps/api/directions/json?origin=${from.latitude},${from.longitude}&destination=${to.latitude},${to.longitude}&key="+key
        val request: StringRequest = object : StringRequest(com.android.volley.Request.Method.GET,url,
            Response.Listener { response ->
                val responseObject = JSONObject(response)
                val routesArray = responseObject.getJSONArray("routes")
                if(routesArray != null && routesArray.length() > 0){
                    // Only the first route's first leg is used. Each step's encoded polyline is
                    // decoded into its own list, so routes holds one list per step.
                    val steps = routesArray.getJSONObject(0).getJSONArray("legs").getJSONObject(0).getJSONArray("steps")
                    var polylines: List<LatLng> = listOf()
                    for(i in 0 until steps.length()){
                        val points = steps.getJSONObject(i).getJSONObject("polyline").getString("points")
                        Log.d("TAG_ROUTE",points)
                        Log.d("TAG_ROUTE",PolyUtil.decode(points).toString())
                        polylines = PolyUtil.decode(points)
                        routes.add(polylines)
                    }
                    setRoutePath(routes,zoom)
                }
            },
            Response.ErrorListener {e -> routeError = true ; Log.e("TAG_ROUTE",e.localizedMessage+" "+e.message)}) {
            }

        // A new Volley queue is created for each call.
        val requestQueue =  Volley.newRequestQueue(mActivity)
        requestQueue.add(request)
    }



    /**
     * Route from the app's web service. dsLatLng holds "lat,lng" pairs separated by ";", for
     * example "1.5,2.5;1.6,2.6" gives two points in a single polyline.
     */
    fun getRouteWS(from: LatLng, to: LatLng, zoom: Boolean) {
        val loginModel = dataManager.getDataLogin()

        val map = mapOf(
            "opt" to "getRoutes",
            "cdTipoOrigem" to 6,
            "nrLatitudeOrigem" to from.latitude,
            "nrLongitudeOrigem" to from.longitude,
            "nrLatitudeDestino" to to.latitude,
            "nrLongitudeDestino" to to.longitude,
            "cdFilial" to configService.getCdFilial(),
            "cdPessoaCliente" to (loginModel.pessoaCliente ?: 0)
        )

        val requestBody = GenericModel().getGPD(map)
        doAsync {
            RetrofitGenerator.getRepoInterfaceApi().requestWsRepositorio(requestBody).enqueue(object : Callback<GenericResponseEnvelope> {
                override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                    Log.e("TAG_ROUTE",t!!.message.toString())
                }
                override fun onResponse(call: Call<GenericResponseEnvelope>?, response: retrofit2.Response<GenericResponseEnvelope>?) {
                    val getGPDResponse = response!!.body()

                    if (getGPDResponse != null) {
                        val getGPDResult = getGPDResponse.body.getGPDResponse.getGPDResult

                        val serializer = Persister()
                        val reader = StringReader(getGPDResult)

                        val gpdModel = serializer.read(GetGPDModel::class.java, reader, false)

                        var routes = mutableListOf<List<LatLng>>()

                        // Any status other than "1" ends without drawing, and the current route is
                        // left in place.
                        if(gpdModel.status == "1"){

                            val points = gpdModel.dsLatLng

                            val coords = points.split(";")

                            var polyline: MutableList<LatLng> = mutableListOf()

                            for(i in coords.indices){
                                // Each segment must hold two numbers separated by a comma, or the
                                // split or the parse throws.
                                val latlng = coords[i].split(",")

                                val lat = latlng[0].toDouble()
                                val lng = latlng[1].toDouble()

                                polyline.add(LatLng(lat,lng))
                            }

                            routes.add(polyline)

                            setRoutePath(routes,zoom)

                        }else{
                            return
                        }

                    }
                }
            })
        }

    }

    /**
     * Replaces the drawn route with one 8 px polyline per list. With zoom, the camera fits all
     * points, padded by 15% of the screen width, for example 162 px on a 1080 px wide screen.
     * LatLngBounds.Builder.build throws when nothing was included, so zoom needs at least one
     * point.
     */
    fun setRoutePath(path: List<List<LatLng>>,zoom: Boolean){
        val builder = LatLngBounds.Builder()

        removeRoute()

        for(i in path.indices){
            lastPolyline.add(
                mMap.addPolyline(
                    PolylineOptions().width(8f).addAll(path[i]).color(ContextCompat.getColor(mActivity, R.color.routeColor))))
            if(zoom) {
                for (j in path[i]) {
                    builder.include(j)
                }
            }
        }

        // Recorded so that removeRoute knows there is a route to clear.
        lastRoute = path

        if(zoom) {
            val bounds = builder.build()
            val widthPixels = mActivity.resources.displayMetrics.widthPixels
            val heightPixels = mActivity.resources.displayMetrics.heightPixels

            val cu: CameraUpdate = CameraUpdateFactory.newLatLngBounds(
                bounds,
                widthPixels,
                heightPixels,
                (widthPixels * 0.15).toInt()
            )
            mMap.animateCamera(cu, 400, null)
        }
    }

    /**
     * Fits the camera to the set address markers and the driver marker. It returns early when the
     * start marker was never created. If no marker is included, build throws.
     */
    fun zoomRoute() {
        val mainPresenter = mActivity.mMainPresenter

        if (!mainPresenter.isInitAddressMarkerInitialized()) {
            return
        }

        val builder = LatLngBounds.Builder()

        if(initAddressModel.isSet ==  true) {
            builder.include(mainPresenter.initAddressMarker.position)
        }
        if(destinationAddressModel.isSet ==  true) {
            builder.include(mainPresenter.destinationAddressMarker.position)
        }
        if (mainPresenter.driverMarker != null){
            builder.include(mainPresenter.driverMarker!!.marker.position)
        }

        val bounds = builder.build()

        val widthPixels = mActivity.resources.displayMetrics.widthPixels
        val heightPixels = mActivity.resources.displayMetrics.heightPixels

        val cu: CameraUpdate = CameraUpdateFactory.newLatLngBounds(
            bounds,
            widthPixels,
            heightPixels,
            (widthPixels * 0.15).toInt())
        mMap.animateCamera(cu, 400, null)

    }



    /**
     * Non-null only while a route drawn by setRoutePath is on the map.
     */
    var lastRoute: List<List<LatLng>>? = null
    var newRoute = true
    /**
     * Controls the one-time marker zoom in setMarkersRide.
     */
    var zoomMarker = true

    /**
     * The polylines currently on the map; removeRoute takes them off.
     */
    var lastPolyline: ArrayList<Polyline> = arrayListOf()

    /**
     * Set by getRoute when its request fails.
     */
    var routeError = false
    var updateRoute = false


    /**
     * Acts only when lastRoute is set. It removes each polyline from the map, empties the list and
     * clears lastRoute, so calling it twice is harmless.
     */
    fun removeRoute(){
        if(lastRoute != null){
            for(i in lastPolyline){
                i.remove()
            }
            lastPolyline = arrayListOf()
            lastRoute = null
        }
    }

}
