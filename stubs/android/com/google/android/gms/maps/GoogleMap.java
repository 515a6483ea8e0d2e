package com.google.android.gms.maps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Google Play services GoogleMap (which can't be had here), keeping only the
 * members this app calls. There are no tiles: the map's view is a plain neutral panel on which each
 * marker's icon sits where the camera puts it (Web Mercator, 256 dp world at zoom 0). Tapping a
 * marker shows its info window (through the info-window adapter), tapping the window calls the
 * info-window listener, tapping elsewhere hides it; the my-location button calls its listener.
 * Camera moves happen at once.
 */
public final class GoogleMap {

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    /** The markers on the map, each with its icon. */
    private final Map<Marker, BitmapDescriptor> markers = new LinkedHashMap<Marker, BitmapDescriptor>();
    private final UiSettings uiSettings = new UiSettings(this);
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;

    /** The map's current view (null before the fragment makes one), its button and info window. */
    private MapView view;
    private ImageButton myLocationButton;
    private View infoWindow;
    private Marker infoWindowMarker;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options) {
            @Override
            public void remove() {
                removeMarker(this);
            }

            @Override
            public void showInfoWindow() {
                GoogleMap.this.showInfoWindow(this);
            }
        };
        markers.put(marker, options.getIcon());
        if (view != null) {
            addMarkerView(marker, options.getIcon());
        }
        return marker;
    }

    /** Moves the camera at once, then reports the move finished; the duration is not waited. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        if (update.bounds == null) {
            target = update.target;
            zoom = update.zoom;
        } else {
            LatLngBounds b = update.bounds;
            double west = x(b.southwest.longitude), east = x(b.northeast.longitude);
            double north = y(b.northeast.latitude), south = y(b.southwest.latitude);
            double worldSize = Math.min((update.width - 2 * update.padding) / (east - west),
                    (update.height - 2 * update.padding) / (south - north));
            target = new LatLng(latitude((north + south) / 2), (b.southwest.longitude + b.northeast.longitude) / 2);
            zoom = (float) (Math.log(worldSize / (256 * density())) / Math.log(2));
        }
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        if (view != null) {
            view.requestLayout();
        }
        // The move can't be cut short, so onCancel is never called here; the real map calls it
        // when a new move or a gesture interrupts the animation.
        if (callback != null) {
            callback.onFinish();
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /**
     * Only the button follows this here; the real map also draws the device's location and throws
     * SecurityException without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        updateMyLocationButton();
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClickListener = listener;
    }

    /** Makes a fresh view for the fragment, holding every marker kept so far. */
    View createView(Context context) {
        view = new MapView(context);
        view.setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInfoWindow();
            }
        });
        infoWindow = null;
        infoWindowMarker = null;
        myLocationButton = new ImageButton(context);
        myLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener's answer is ignored here; on the real map a false answer moves the
                // camera to the device's location.
                if (onMyLocationButtonClickListener != null) {
                    onMyLocationButtonClickListener.onMyLocationButtonClick();
                }
            }
        });
        view.addView(myLocationButton, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        updateMyLocationButton();
        for (Map.Entry<Marker, BitmapDescriptor> entry : markers.entrySet()) {
            addMarkerView(entry.getKey(), entry.getValue());
        }
        return view;
    }

    /** The button shows while both my-location and its button are enabled. */
    void updateMyLocationButton() {
        if (myLocationButton != null) {
            boolean shown = myLocationEnabled && uiSettings.myLocationButtonEnabled;
            myLocationButton.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    private void addMarkerView(final Marker marker, BitmapDescriptor descriptor) {
        ImageView icon = new ImageView(view.getContext());
        // With no icon the marker shows nothing here, while the real map draws its default marker.
        if (descriptor != null) {
            icon.setImageResource(descriptor.getResourceId());
        }
        icon.setTag(marker);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the info window opens here; by default the real map also moves the camera
                // to the tapped marker.
                showInfoWindow(marker);
            }
        });
        // Marker icons stay below the button and the info window.
        view.addView(icon, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void removeMarker(Marker marker) {
        markers.remove(marker);
        if (marker == infoWindowMarker) {
            hideInfoWindow();
        }
        if (view != null) {
            View icon = view.findViewWithTag(marker);
            if (icon != null) {
                view.removeView(icon);
            }
        }
    }

    /**
     * The adapter's whole window if it gives one, else its contents (or the title and snippet) in a
     * plain white window.
     */
    private void showInfoWindow(final Marker marker) {
        hideInfoWindow();
        if (view == null || !markers.containsKey(marker)) {
            return;
        }
        Context context = view.getContext();
        View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (window == null) {
            View contents = infoWindowAdapter != null ? infoWindowAdapter.getInfoContents(marker) : null;
            if (contents == null) {
                TextView text = new TextView(context);
                text.setTextColor(Color.BLACK);
                text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
                contents = text;
            }
            detach(contents);
            FrameLayout frame = new FrameLayout(context);
            frame.setBackgroundColor(Color.WHITE);
            int pad = (int) (8 * density());
            frame.setPadding(pad, pad, pad, pad);
            frame.addView(contents);
            window = frame;
        }
        detach(window);
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onInfoWindowClickListener != null) {
                    onInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        infoWindow = window;
        infoWindowMarker = marker;
        // The live view is shown, so views inside it take their own taps; the real map draws the
        // window as a still image whose only tap is the whole-window click.
        view.addView(window, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void hideInfoWindow() {
        if (infoWindow != null) {
            detach(infoWindow);
            infoWindow.setOnClickListener(null);
        }
        infoWindow = null;
        infoWindowMarker = null;
    }

    /** The app may hand back the same view each time, so it leaves its previous parent first. */
    private static void detach(View v) {
        if (v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
    }

    private static float density() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    /** Web Mercator x of a longitude, 0 to 1 from west to east. */
    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Web Mercator y of a latitude, 0 to 1 from north to south. */
    private static double y(double latitude) {
        double phi = Math.toRadians(latitude);
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / (2 * Math.PI);
    }

    private static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    /** Lays each marker's icon with its bottom centre on the marker, and the info window above it. */
    private class MapView extends FrameLayout {

        MapView(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            double worldSize = 256 * density() * Math.pow(2, zoom);
            double originX = x(target.longitude) * worldSize - (right - left) / 2.0;
            double originY = y(target.latitude) * worldSize - (bottom - top) / 2.0;
            int infoX = 0, infoY = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getTag() instanceof Marker) {
                    LatLng p = ((Marker) child.getTag()).getPosition();
                    int px = (int) Math.round(x(p.longitude) * worldSize - originX);
                    int py = (int) Math.round(y(p.latitude) * worldSize - originY);
                    int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
                    child.layout(px - w / 2, py - h, px - w / 2 + w, py);
                    if (child.getTag() == infoWindowMarker) {
                        infoX = px;
                        infoY = py - h;
                    }
                }
            }
            if (infoWindow != null) {
                int w = infoWindow.getMeasuredWidth(), h = infoWindow.getMeasuredHeight();
                infoWindow.layout(infoX - w / 2, infoY - h, infoX - w / 2 + w, infoY);
            }
        }
    }

    /** Told when a camera move ends or is cut short. */
    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    /** Gives a marker's info window, or only its contents; null from both keeps the default. */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    /** Returns true when it handled the click. */
    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }
}
