/*
 * Context page that shows one location with a marker on a MapView whose lifecycle it drives by
 * hand. onResume creates the view once from the page root, requests the map, then starts and
 * resumes it. onPause pauses and stops it. cancelJobs destroys the view and clears the field, so a
 * later onResume builds a new one. MapPageTemplate wraps the location in a page descriptor whose
 * factory builds this page.
 */
package com.elnerel.Xplorf.context;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.elnerel.Xplorf.R;
import com.selrevan.util.CommonUtilsKt;

public final class MapPage extends ContextPageBase2 {
    private final LatLng location;
    /**
     * Null until the first onResume and again after cancelJobs.
     */
    private MapView mapView;

    public static final class MapPageTemplate extends PageDescriptor {
        public MapPageTemplate(LatLng latLng) {
            super(R.layout.context_page_map, R.drawable.ctx_map_location, R.string.map, new MapPageTemplateFactory(latLng));
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(latLng, "loc");
        }
    }

    private MapPage(PageDescriptor.PageCreateParams pageCreateParams, LatLng latLng) {
        super(pageCreateParams);
        this.location = latLng;
    }

    public MapPage(PageDescriptor.PageCreateParams pageCreateParams, LatLng latLng, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this(pageCreateParams, latLng);
    }

    /**
     * Runs when the map requested in onResume becomes available; it places the marker, sets the
     * controls and positions the camera.
     */
    private final void onMapReady(GoogleMap map) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(this.location);
        map.addMarker(markerOptions);
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setCompassEnabled(true);
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setMapToolbarEnabled(false);
        // Centres on the location at zoom level 10 without animation.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(this.location, 10.0f));
    }

    @Override
    public void cancelJobs() {
        super.cancelJobs();
        MapView view = this.mapView;
        if (view != null) {
            view.onDestroy();
        }
        this.mapView = null;
    }

    @Override
    public void onResume() {
        if (this.mapView == null) {
            MapView view = (MapView) CommonUtilsKt.findView(getRoot(), R.id.map);
            // onCreate gets no saved state, so the marker and camera come only from onMapReady.
            view.onCreate(null);
            view.getMapAsync(new OnMapReadyCallback() {
                @Override
                public final void onMapReady(GoogleMap map) {
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(map, "it");
                    MapPage.this.onMapReady(map);
                }
            });
            this.mapView = view;
        }
        // onStart and onResume run on every resume, paired with onPause and onStop in onPause.
        MapView view2 = this.mapView;
        if (view2 != null) {
            view2.onStart();
        }
        MapView view3 = this.mapView;
        if (view3 != null) {
            view3.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MapView view = this.mapView;
        if (view != null) {
            view.onPause();
        }
        MapView view2 = this.mapView;
        if (view2 != null) {
            view2.onStop();
        }
    }
}
