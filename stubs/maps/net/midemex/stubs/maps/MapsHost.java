/*
 * Stand-in for the map renderer that Google Play services provides on a phone; not a renderer.
 * Robolectric shadows (listed in robolectric.properties) over the real play-services-maps classes:
 * GoogleMap, Marker, Polyline, Circle and UiSettings run their own code over a delegate that
 * remembers what it is told (setX(v) / getX() / isX()); the shadows cover what that cannot:
 * getMapAsync, camera, listeners, the markers, polylines and circles on the map, the two factories,
 * and an empty map view.
 */
package net.midemex.stubs.maps;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraMoveStartedListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.UnaryOperator;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

public final class MapsHost {
  private MapsHost() {}

  /** A delegate of interface {@code type} backed by {@code props}; anything else returns 0/false/null. */
  static Object bag(Class<?> type, Map<String, Object> props) {
    return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, m, a) -> {
      String n = m.getName(); Class<?> rt = m.getReturnType(); int argc = a == null ? 0 : a.length;
      if (m.getDeclaringClass() == Object.class)
        return n.equals("equals") ? self == a[0] : n.equals("hashCode") ? System.identityHashCode(self) : type.getSimpleName() + props;
      if (n.startsWith("set") && argc == 1) { props.put(n.substring(3), copy(a[0])); return rt == boolean.class ? true : null; }
      if (argc == 0 && (n.startsWith("get") || n.startsWith("is"))) {
        String k = n.substring(n.startsWith("is") ? 2 : 3);
        if (!props.containsKey(k) && rt.isInterface()) props.put(k, bag(rt, new HashMap<>())); // getUiSettings()
        if (props.containsKey(k)) return props.get(k);
      }
      // An unset getter reads 0 or false, so a fresh map's getMapType is 0 and its UiSettings
      // report scroll gestures off, where a device map starts normal with them on.
      return rt.isPrimitive() && rt != void.class ? Array.get(Array.newInstance(rt, 1), 0) : null;
    });
  }

  /** new T(delegate) through T's one-argument constructor (Robolectric adds a no-argument one). */
  static <T> T onBag(Class<T> cls, Map<String, Object> props) {
    try {
      for (Constructor<?> c : cls.getConstructors())
        if (c.getParameterCount() == 1) return cls.cast(c.newInstance(bag(c.getParameterTypes()[0], props)));
    } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    throw new IllegalStateException("no delegate constructor in " + cls);
  }

  /** getX()/isX() of a MarkerOptions/PolylineOptions/CircleOptions, as properties X. */
  static Map<String, Object> propsOf(Object options, String id) {
    Map<String, Object> p = new HashMap<>();
    p.put("Id", id);
    for (Method m : options.getClass().getDeclaredMethods()) {
      String n = m.getName();
      if (m.getParameterCount() == 0 && Modifier.isPublic(m.getModifiers()) && (n.startsWith("get") || n.startsWith("is")))
        try { p.put(n.substring(n.startsWith("is") ? 2 : 3), copy(m.invoke(options))); } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }
    return p;
  }

  static Object copy(Object v) { return v instanceof List ? new ArrayList<>((List<?>) v) : v; }

  @Implements(SupportMapFragment.class)
  public static class ShadowSupportMapFragment {
    private GoogleMap map;

    /** The map's drawing surface: an empty view (Play services would draw the tiles here). */
    @Implementation public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
      return new FrameLayout(inflater.getContext());
    }

    /** The map is ready on the main looper; once it has loaded, its camera settles where it is. */
    @Implementation protected void getMapAsync(OnMapReadyCallback callback) {
      // Works from any thread here; the library's getMapAsync requires the main thread.
      boolean loads = map == null;
      if (loads) map = new GoogleMap((IGoogleMapDelegate) bag(IGoogleMapDelegate.class, new HashMap<>()));
      GoogleMap m = map;
      Handler main = new Handler(Looper.getMainLooper());
      main.post(() -> callback.onMapReady(m));
      if (loads) main.post(Shadow.<ShadowGoogleMap>extract(m)::idle);
    }
  }

  @Implements(GoogleMap.class)
  public static class ShadowGoogleMap {
    public CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    public final List<Marker> markers = new ArrayList<>();
    public final List<Polyline> polylines = new ArrayList<>();
    public final List<Circle> circles = new ArrayList<>();
    /**
     * setOnCameraMoveListener and setOnCameraMoveCanceledListener are not shadowed, so their
     * listeners only land in the delegate bag and never run; a device calls them while the camera
     * moves.
     */
    public OnCameraMoveStartedListener onCameraMoveStarted;
    public GoogleMap.OnCameraIdleListener onCameraIdle;
    /**
     * Nothing here calls onMarkerClick: a test must, where on a device a tap on a marker does.
     */
    public GoogleMap.OnMarkerClickListener onMarkerClick;
    private final Handler main = new Handler(Looper.getMainLooper());
    private int ids;

    @Implementation protected CameraPosition getCameraPosition() { return camera; }
    @Implementation protected void moveCamera(CameraUpdate u) { move(u, 0, null, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION); }
    @Implementation protected void animateCamera(CameraUpdate u, int ms, GoogleMap.CancelableCallback cb) { move(u, ms, cb, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION); }

    /** What a user's drag would do: listeners see REASON_GESTURE. */
    public void gesture(CameraUpdate u) { move(u, 0, null, OnCameraMoveStartedListener.REASON_GESTURE); }

    /** The camera jumps at once; move-started runs on the main looper, finish and idle after {@code ms}. */
    private void move(CameraUpdate u, int ms, GoogleMap.CancelableCallback cb, int reason) {
      // getCameraPosition already reports the target during animateCamera, where a device reports
      // in-between positions until the animation ends.
      camera = Shadow.<ShadowCameraUpdate>extract(u).apply.apply(camera);
      main.post(() -> { if (onCameraMoveStarted != null) onCameraMoveStarted.onCameraMoveStarted(reason); });
      main.postDelayed(() -> {
        // No move here is ever cancelled: onCancel never runs, while on a device a new camera move
        // interrupting an animation cancels it.
        if (cb != null) cb.onFinish();
        idle();
      }, ms);
    }

    void idle() { if (onCameraIdle != null) onCameraIdle.onCameraIdle(); }

    @Implementation protected void setOnCameraMoveStartedListener(OnCameraMoveStartedListener l) { onCameraMoveStarted = l; }
    @Implementation protected void setOnCameraIdleListener(GoogleMap.OnCameraIdleListener l) { onCameraIdle = l; }
    @Implementation protected void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener l) { onMarkerClick = l; }

    @Implementation protected Marker addMarker(MarkerOptions o) {
      Map<String, Object> props = propsOf(o, "m" + ids++);
      Marker m = onBag(Marker.class, props);
      ShadowMarker s = Shadow.extract(m);
      s.props = props; s.map = this;
      markers.add(m);
      return m;
    }

    @Implementation protected Polyline addPolyline(PolylineOptions o) {
      Polyline p = onBag(Polyline.class, propsOf(o, "pl" + ids++));
      Shadow.<ShadowPolyline>extract(p).map = this;
      polylines.add(p);
      return p;
    }

    @Implementation protected Circle addCircle(CircleOptions o) {
      Circle c = onBag(Circle.class, propsOf(o, "c" + ids++));
      Shadow.<ShadowCircle>extract(c).map = this;
      circles.add(c);
      return c;
    }
  }

  @Implements(Marker.class)
  public static class ShadowMarker {
    @RealObject Marker real;
    public Map<String, Object> props; // Position, Title, Icon, Rotation, Alpha, Visible, ...
    ShadowGoogleMap map;

    @Implementation protected void remove() { map.markers.remove(real); }
    @Implementation public boolean equals(Object o) { return o == real; }
    @Implementation public int hashCode() { return System.identityHashCode(real); }
  }

  @Implements(Polyline.class)
  public static class ShadowPolyline {
    @RealObject Polyline real;
    ShadowGoogleMap map;

    @Implementation protected void remove() { map.polylines.remove(real); }
    @Implementation public boolean equals(Object o) { return o == real; }
    @Implementation public int hashCode() { return System.identityHashCode(real); }
  }

  @Implements(Circle.class)
  public static class ShadowCircle {
    @RealObject Circle real;
    ShadowGoogleMap map;

    @Implementation protected void remove() { map.circles.remove(real); }
    @Implementation public boolean equals(Object o) { return o == real; }
    @Implementation public int hashCode() { return System.identityHashCode(real); }
  }

  /** A CameraUpdate is a function from the current camera to the next one. */
  @Implements(CameraUpdate.class)
  public static class ShadowCameraUpdate {
    public UnaryOperator<CameraPosition> apply;
  }

  @Implements(CameraUpdateFactory.class)
  public static class ShadowCameraUpdateFactory {
    static CameraUpdate update(UnaryOperator<CameraPosition> f) {
      CameraUpdate u = Shadow.newInstanceOf(CameraUpdate.class);
      Shadow.<ShadowCameraUpdate>extract(u).apply = f;
      return u;
    }

    /**
     * Other factory methods, such as newLatLng or zoomTo, keep the library code, which throws
     * while the factory is uninitialized; on a device a loaded map initializes it.
     */
    @Implementation protected static CameraUpdate newLatLngZoom(LatLng t, float z) { return update(c -> new CameraPosition(t, z, c.tilt, c.bearing)); }
    // bounds: centre only, zoom unchanged (no viewport to fit into)
    @Implementation protected static CameraUpdate newLatLngBounds(LatLngBounds b, int padding) { return update(c -> new CameraPosition(b.getCenter(), c.zoom, c.tilt, c.bearing)); }
    @Implementation protected static CameraUpdate newLatLngBounds(LatLngBounds b, int w, int h, int padding) { return newLatLngBounds(b, padding); }
  }

  @Implements(BitmapDescriptorFactory.class)
  public static class ShadowBitmapDescriptorFactory {
    private static final Map<BitmapDescriptor, Bitmap> SOURCES = Collections.synchronizedMap(new WeakHashMap<>());

    /** The Bitmap that the app built the icon from. */
    public static Bitmap sourceOf(BitmapDescriptor d) { return SOURCES.get(d); }

    @Implementation protected static BitmapDescriptor fromBitmap(Bitmap b) {
      // No MapsInitializer needed here; on a device the descriptor factory must be initialized
      // first or this call throws.
      BitmapDescriptor d = new BitmapDescriptor(ObjectWrapper.wrap(b));
      SOURCES.put(d, b);
      return d;
    }
  }
}
