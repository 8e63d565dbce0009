/*
 * Map fragment that shows one location as a still, non-interactive picture. setInitialLocation
 * supplies the point, title and subtitle, which onViewCreated uses to move the camera and add a
 * marker with a custom info window after every control and gesture is disabled. Once the view has
 * a non-zero size a snapshot loop starts: each pass asks the map for a bitmap, shows it in an
 * ImageView laid over the map, and schedules the next pass until the fragment is paused or the
 * activity finishes. Tapping that image asks whether to open the point in the Google Maps app,
 * which receives a geo: URI built from a reverse-geocoded address.
 */
package com.zenrino.vinny.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenrino.vinny.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ExtendedMap
  extends SupportMapFragment {

  /**
   * Point, marker title and marker snippet; onViewCreated reads them, so they must be set before
   * the view is created, and _location is read again when opening the maps app.
   */
  Location _location = null;
  String _title = null;
  String _style = null;

  /**
   * Counts scheduled snapshot passes and selects the delay: the tenth pass and later wait 3000 ms.
   */
  private int _captureCount = 0;
  /**
   * Gives only the very first pass the short 100 ms delay; it stays true after a pause, so resumed
   * loops use the longer delays.
   */
  private boolean _hasRunInitialScreenShot = false;
  /**
   * Set in onPause and cleared in onResume; makeSnapShot schedules nothing while it is true, which
   * ends the loop.
   */
  private boolean _pause = false;
  /**
   * Overlay showing the latest snapshot; created on the first non-empty bitmap and reused
   * afterwards.
   */
  ImageView _img = null;

  private GoogleMap.SnapshotReadyCallback onSnapReady = new GoogleMap.SnapshotReadyCallback() {
    @SuppressWarnings("deprecation")
    @Override
    public void onSnapshotReady(Bitmap bm) {
      // Empty bitmaps are ignored. The first valid one creates the overlay, which fills the
      // fragment view and covers the map so that its click listener receives taps; later bitmaps
      // only replace the image.
      if(bm.getWidth() > 0 && bm.getHeight() > 0) {
        if(_img == null) {
          _img = new ImageView(getActivity());
          _img.setImageBitmap(bm);
          _img.setBackgroundColor(getResources().getColor(android.R.color.transparent));
          ((ViewGroup)getView()).addView(_img, new ViewGroup.LayoutParams(
                  ViewGroup.LayoutParams.MATCH_PARENT,
                  ViewGroup.LayoutParams.MATCH_PARENT));

          _img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              promptToOpen();
            }
          });
        } else {
          _img.setImageBitmap(bm);
          _img.refreshDrawableState();
        }
      }
    }
  };

  /**
   * Clears backgrounds through the map's view tree, then adds a transparent full-size FrameLayout
   * as the top child; the snapshot overlay is later added above it.
   */
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {

    View v = super.onCreateView(inflater, container, savedInstanceState);

    setMapTransparent((ViewGroup)v);

    // Transparent overlay on top of the map
    FrameLayout frameLayout = new FrameLayout(getActivity());
    frameLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
    ((ViewGroup)v).addView(frameLayout, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    return v;
  }

  @Override
  public void onViewCreated (View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Every gesture and built-in control is turned off, so the map only displays and never moves
    // under the user's finger.
    UiSettings settings = getMap().getUiSettings();
    settings.setZoomControlsEnabled(false);
    settings.setZoomGesturesEnabled(false);
    settings.setAllGesturesEnabled(false);
    settings.setMyLocationButtonEnabled(false);
    settings.setRotateGesturesEnabled(false);
    settings.setScrollGesturesEnabled(false);
    settings.setTiltGesturesEnabled(false);

    if(_location != null) {
      // The camera and the marker both use the latitude raised by 0.005 degrees, about 0.55 km
      // north; for example 40.0 becomes 40.005, shown at zoom level 12.
      LatLng latLong = new LatLng(_location.getLatitude() + .005, _location.getLongitude());
      CameraUpdate center = CameraUpdateFactory.newLatLngZoom(latLong, 12);
      getMap().moveCamera(center);

      MarkerOptions marker = new MarkerOptions();
      marker.position(latLong);
      marker.title(_title);
      marker.snippet(_style);
      getMap().addMarker(marker);

      final View window = getActivity().getLayoutInflater().inflate(R.layout.map_marker_window, null);

      // getInfoWindow returns the same inflated view each time, filled with the marker's title and
      // snippet; because it never returns null, the map does not ask getInfoContents.
      getMap().setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

        @Override
        public View getInfoWindow(Marker marker) {
          String title = marker.getTitle();
          String snippet = marker.getSnippet();

          TextView titleView = (TextView)window.findViewById(R.id.marker_title);
          TextView snippetView = (TextView)window.findViewById(R.id.marker_snippet);

          titleView.setText(title);
          snippetView.setText(snippet);
          return window;
        }

        @Override
        public View getInfoContents(Marker marker) {
          return null;
        }
      });
    }

    getMap().setOnMapClickListener(new GoogleMap.OnMapClickListener() {
      @Override
      public void onMapClick(LatLng v) {
      }
    });

    // Snapshots need a measured view, so they start from the layout listener rather than here.
    attachMeasureListener(view);
  }

  /**
   * Called on every global layout; only the first layout with a non-zero width and height starts
   * the loop, and removing the listener then keeps it from starting twice.
   */
  private void onMeasureMap(ViewTreeObserver.OnGlobalLayoutListener listener) {
    if((getView() != null) &&
        (getView().getWidth() != 0) && (getView().getHeight() != 0)) {
      makeSnapShot();
      detachMeasureListener(listener);
    }
  }

  @SuppressWarnings("deprecation")
  private void detachMeasureListener(ViewTreeObserver.OnGlobalLayoutListener listener) {
    if (getView() != null) {
      // The removal method was renamed in Jelly Bean, so older versions call it by the old name.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        getView().getViewTreeObserver().removeGlobalOnLayoutListener(listener);
      } else {
        getView().getViewTreeObserver().removeOnGlobalLayoutListener(listener);
      }
    }
  }

  /**
   * The listener passes itself to onMeasureMap so that it can be removed; nothing is registered if
   * the observer is no longer alive.
   */
  private void attachMeasureListener(View v) {
    ViewTreeObserver tree = v.getViewTreeObserver();
    if(tree.isAlive()) {
      tree.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          onMeasureMap(this);
        }
      });
    }
  }

  /**
   * Schedules one pass on the view's message queue; each pass requests a snapshot and then calls
   * this method again, so the loop lasts until _pause is set, the view is gone, the activity is
   * finishing or the map is null.
   */
  private void makeSnapShot() {

    Runnable action = new Runnable() {
      @Override
      public void run() {
        if(
                (getActivity() != null) &&
                        (!getActivity().isFinishing())) {
          if(getMap() != null) {
            getMap().snapshot(onSnapReady);

            // Keep capturing until paused
            makeSnapShot();
          }
        }
      }
    };

    if((getView() != null) && !_pause) {
      // Delays by count: pass 1 waits 100 ms, passes 2 to 9 wait 1500 ms, and pass 10 onward waits
      // 3000 ms.
      _captureCount++;
      if(!_hasRunInitialScreenShot) {
        _hasRunInitialScreenShot = true;
        getView().postDelayed(action, 100);
      } else {
        if(_captureCount < 10)
          getView().postDelayed(action, 1500);
        else
          // Slow down after the first captures
          getView().postDelayed(action, 3000);
      }
    }
  }

  /**
   * Only sets the flag; a pass already posted still runs once and then stops at the check in
   * makeSnapShot.
   */
  @Override
  public void onPause() {
    super.onPause();
    _pause = true;
  }

  /**
   * Restarts the loop only if it ran before; a fragment whose view was never measured still waits
   * for the layout listener.
   */
  @Override
  public void onResume() {
    super.onResume();
    _pause = false;
    if(_captureCount > 0) {
      makeSnapShot();
    }
  }

  /**
   * Builds a geo URI and names the Maps app's activity explicitly, so the intent goes straight to
   * that app rather than to a chooser.
   */
  private void openMapIntent() {
    Double lat = _location.getLatitude();
    Double lng = _location.getLongitude();
    String latlng = lat + "," + lng;

    String url = getGeoUrl(lat, lng,latlng);
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

    intent.setClassName(
        "com.google.android.apps.maps",
        "com.google.android.maps.MapsActivity"
    );

    startActivity(intent);
  }

  /**
   * With no address the query keeps the coordinates, so 40.7 and -74.0 give
   * geo:40.7,-74.0?f=l&mrt=loc&q=40.7,-74.0; with an address, the query becomes a leading newline
   * followed by each address line and a newline.
   */
  private String getGeoUrl(Double lat, Double lon, String llLabel)
    {
      Geocoder geocoder;
      geocoder = new Geocoder(getActivity(), Locale.ENGLISH);

      List<Address> addresses;

      String geoHeader = "geo:"+llLabel+"?f=l&mrt=loc&q=";
      String ret = geoHeader+llLabel;

      try {
        // Asks for at most one address; on an I/O failure the coordinate form is returned
        // unchanged.
        addresses = geocoder.getFromLocation(lat, lon, 1);
        if(addresses != null && !addresses.isEmpty()) {
          Address returnedAddress = addresses.get(0);
          StringBuilder strReturnedAddress = new StringBuilder("\n");
          for(int i=0; i<=returnedAddress.getMaxAddressLineIndex(); i++)
          {
            strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
          }

          ret = geoHeader+strReturnedAddress.toString();
        }
      }
      catch (IOException e) {
        e.printStackTrace();
      } catch (NullPointerException e) {
        e.printStackTrace();
      }

      return ret;
    }

  /**
   * Recurses through every descendant, clearing each background, and gives each SurfaceView it
   * finds an RGB_888 pixel format.
   */
  private void setMapTransparent(ViewGroup group) {
    int childCount = group.getChildCount();
    for (int i = 0; i < childCount; i++) {
      View child = group.getChildAt(i);
      child.setBackgroundColor(Color.TRANSPARENT);
      if (child instanceof ViewGroup) {
        setMapTransparent((ViewGroup) child);
      } else if (child instanceof SurfaceView) {
        SurfaceView sv = ((SurfaceView) child);
        sv.setBackgroundColor(Color.TRANSPARENT);
        sv.getHolder().setFormat(PixelFormat.RGB_888);
      }
    }
  }

  /**
   * Only stores the values; it has no effect on a map whose view was already created.
   */
  public void setInitialLocation(Location value, String title, String style) {
    _location = value;
    _title = title;
    _style = style;
  }

  /**
   * OK gives haptic feedback, closes the dialog and opens the maps app; Cancel gives the same
   * feedback and only closes the dialog.
   */
  private void promptToOpen() {
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
      dialogBuilder.setTitle("Open in Google Maps");
      dialogBuilder.setMessage("You will be taken to the maps app.");

      dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog,int which) {
              getView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
              dialog.cancel();
              openMapIntent();
          }
      });

      dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog,int which) {
              getView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
              dialog.cancel();
          }
      });
    dialogBuilder.show();
  }
}
