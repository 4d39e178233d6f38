/*
 * Runs a map-based tour. It reads a tour JSON file from the app's data folder for the intent's
 * tourId, draws a tile overlay and one marker per point of interest (POI), and opens a POI's local
 * HTML pages in a WebView. A POI opens when its marker is tapped, or when a location update comes
 * within that POI's trigger distance. While the page is visible, rotation-vector readings are
 * passed into it through JavaScript calls. The fields latestpoi and inPoi are shared by showPoi,
 * close and onLocationChanged to stop the same POI from firing again. loadTour runs only from
 * onMapReady because it draws on mMap.
 */
package fr.daldedex.belleile;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, SensorEventListener, LocationListener {


    /**
     * Parsed tour.json, or null until loadTour succeeds. Its "pois" array is indexed by position,
     * and that index, as a string, serves as marker title and POI id.
     */
    private JSONObject tour;
    /**
     * Names the folder under the app's data directory that holds tour.json, icons and HTML pages.
     * It is also the SharedPreferences key set when a page reports "won".
     */
    private String tourId;

    private WebView webView;
    private WebView indoorView;
    /**
     * Index of the last POI shown, kept as a string. The start value "-1" matches no array index,
     * so any POI can fire first.
     */
    private String latestpoi = "-1";
    private Circle circle = null;
    private MediaPlayer mp;
    private WebView counter;
    private View toolbar;
    /**
     * Set in showPoi from the next POI's "date"; it picks which counter page is loaded.
     */
    private String date = "2019";
    private View closeBtn;
    private SensorManager sensorManager;
    private Sensor rotationVectorSensor;
    private WebView preview;
    private Boolean follow = false;
    /**
     * True while a POI page is open; onLocationChanged opens no other POI while it is set.
     */
    private Boolean inPoi = false;
    /**
     * URL whose navigation has been held back behind the mask fade. The next request for the same
     * URL is let through and the field is cleared.
     */
    private String whitelistURL = "";
    /**
     * Set when proximity opened the current POI; close and the close/won links clear it.
     */
    private Boolean autoTriggered = false;
    private View locateBtn;
    private LocationManager locationManager;

    private GoogleMap mMap;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        tourId = getIntent().getStringExtra("tourId");

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called later with the map, and the tour is loaded from there.
        mapFragment.getMapAsync(this);

        webView = findViewById(R.id.webView);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Starts from a blank page so the transparent WebView shows the map until a POI is loaded.
        webView.loadUrl("about:blank");

        toolbar = findViewById(R.id.toolbar);
        locateBtn = findViewById(R.id.locationBtn);

        closeBtn = findViewById(R.id.closeButton);

        sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        // The rotation vector is registered only on devices that report a gyroscope.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
            rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            sensorManager.registerListener(this, rotationVectorSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }


        // Location updates start here only if fine location is already granted; otherwise they
        // start after the permission prompt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                System.out.println("has GPS");
                // Both providers feed the same listener, at most every 500 ms and only after 1 m
                // of movement. Without permission at creation, onRequestPermissionsResult
                // requests them once it is granted.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 1, this);
            }
            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 1, this);
            }
        } else {

            // Both requests use code 0. onRequestPermissionsResult ignores the code and only
            // re-checks the fine-location grant.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    0);
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    0);

        }


        // Alert sound used by playAlert and released in onDestroy.
        mp = MediaPlayer.create(this,R.raw.tigiling2);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The null check registers the providers only once, even if permission results arrive more
        // than once.
        if (locationManager == null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 1, this);
            }
            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 1, this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops sensor and location callbacks before the activity goes away, so none arrive
        // against released views or the released player.
        sensorManager.unregisterListener(this);
        if (locationManager != null) locationManager.removeUpdates(this);
        if (mp != null) mp.release();
        super.onDestroy();
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Sets up the map and loads the tour.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Satellite imagery with rotation disabled keeps north up, and zoom is capped at 19.
        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        mMap.setOnMarkerClickListener(this);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.setMaxZoomPreference(19);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The blue location dot is shown, but the built-in button is hidden; locate centres
            // the map instead.
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
        }

        // loadTour adds the overlay and markers to mMap, so it must not run before this point.
        loadTour();
    }

    /**
     * Reads the whole tour.json as UTF-8 in 1024-character chunks into a StringWriter. If the file
     * is missing or unreadable, the text is empty or partial, JSONObject throws, and that is
     * caught below. tour then stays unparsed, and the map shows no overlay or markers.
     */
    public void loadTour () {
        FileInputStream inputStream = null;
        Writer writer = new StringWriter();
        try {
            inputStream = new FileInputStream("/data/data/" + getPackageName() + "/tours/"+ tourId +"/tour.json");
            Log.d("test", inputStream.toString());
            char[] buffer = new char[1024];

            Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String jsonString = writer.toString();

        try {
            tour = new JSONObject(jsonString);


            Log.d("url","map");

            // The tour needs top-level "lat" and "lng"; if either is missing, the overlay, camera
            // move and markers are all skipped.
            LatLng center = new LatLng(tour.getDouble("lat"),tour.getDouble("lng"));

            CustomMapTileProvider mProvider = new
                    CustomMapTileProvider(getResources().getAssets());

            // The provider gets the tour id before the overlay is added to the map.
            mProvider.tourId = tourId;



            mMap.addTileOverlay(new
                    TileOverlayOptions().tileProvider(mProvider));


            // Opens centred on the tour at zoom 17, below the cap of 19 set in onMapReady.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center,17));

            updatePois();


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The id is parsed as a decimal index into "pois". An index out of range gives a caught
     * JSONException and null. A non-numeric id throws NumberFormatException to the caller.
     */
    public JSONObject getPoi(String id)
    {
        try {
            return tour.getJSONArray("pois").getJSONObject(Integer.parseInt(id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Markers added by the last updatePois, kept so the next call can remove them from the map.
     */
    ArrayList<Marker> markers = new ArrayList<Marker>();

    /**
     * Rebuilds all markers: it removes the old ones and the circle, then adds one marker per POI
     * whose latitude is not zero.
     */
    public void updatePois() {

        for (int i=0; i<markers.size(); i++){
            markers.get(i).remove();
        }
       if (circle != null) {
           circle.remove();
       }
        markers.clear();

        JSONArray arr = null;
        try {
            arr = tour.getJSONArray("pois");

            for (int n = 0; n < arr.length(); n++) {
                JSONObject poi = arr.getJSONObject(n);

                // A POI at latitude 0 gets no marker but stays in the array, so later indices
                // still match marker titles.
                if (poi.getDouble("lat") != 0) {
                    Log.d("test", poi.toString());

                    String filename = poi.getString("icon") + ".png";

                    Log.d("filename",filename);

                    MarkerOptions m = new MarkerOptions()
                            .position(new LatLng(poi.getDouble("lat"), poi.getDouble("lng")))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker));
                    // The title holds the array index; onMarkerClick hands it to showPoi, which
                    // parses it back.
                    m.title(""+n);

                    BitmapDescriptor bitmap = BitmapDescriptorFactory.fromPath("/data/data/" + getPackageName() + "/tours/" + tourId + "/icons/" + filename);

                    BitmapDrawable d = (BitmapDrawable) Drawable.createFromPath("/data/data/" + getPackageName() + "/tours/" + tourId + "/icons/" + filename);

                    // An icon that is missing or cannot be decoded leaves the marker image.
                    if (d != null) {
                        m.icon(bitmap);

                        Bitmap b = d.getBitmap();
                        // Scales the icon to a 35 dp square. For example, density 2.0 gives 70×70
                        // px, and density 1.5 gives 52×52 because the cast truncates 52.5.
                        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, (int)(35 * getResources().getDisplayMetrics().density), (int)(35 * getResources().getDisplayMetrics().density), true);
                        bitmap = BitmapDescriptorFactory.fromBitmap(bitmapResized);

                        m.icon(bitmap);
                    }
                    // Centres the icon on the coordinate instead of using the default
                    // bottom-centre anchor.
                    m.anchor(0.5f, 0.5f);

                    Marker marker = mMap.addMarker(m);
                    markers.add(marker);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds a circle of radius d metres at point, filled red at alpha 77 of 255 (about 30%) with no
     * visible border.
     */
    private Circle drawCircle(LatLng point, int d){
        // Instantiating CircleOptions to draw a circle around the marker
        CircleOptions circleOptions = new CircleOptions();
        // Specifying the center of the circle
        circleOptions.center(point);
        // Radius of the circle
        circleOptions.radius(d);
        // Border color of the circle
        circleOptions.strokeColor(Color.TRANSPARENT);
        // Fill color of the circle
        circleOptions.fillColor(Color.argb(77,220,0,0));
        // Adding the circle to the GoogleMap
        circleOptions.zIndex(100);
        return mMap.addCircle(circleOptions);
    }

    /**
     * The sound and a 300 ms vibration signal that a POI opened by proximity. Errors from start
     * are caught, so the vibration still runs.
     */
    public void playAlert ()
    {
        try {
            mp.start();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(300);
    }

    /**
     * Opens POI id: enables JavaScript, autoplay without a tap and file access for the local
     * pages, then loads sequence-<id>-0.html. If a next POI exists, it loads a counter page for
     * that POI's date, or counter-mad.html when the date changes. For example, with 5 POIs, id "3"
     * reads POI 4, while id "4" fails 4 > 4 and leaves date unchanged.
     */
    public void showPoi(String id) {
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);

        WebViewClient c = new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, final String url) {

                // There are three cases. If the white mask is up, it fades over 1 s after a 1.5 s
                // delay. If the view is hidden, as after close, it fades in over 300 ms. Otherwise
                // this was a link inside the page, and the grey mask fades away to reveal it.
                View whiteMask = findViewById(R.id.whiteMask);

                if (whiteMask.getVisibility() == View.VISIBLE)
                    whiteMask.animate().alpha(0f).setDuration(1000).setStartDelay(1500).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            whiteMask.setVisibility(View.INVISIBLE);
                        }
                    });
                else
                {
                    if (view.getVisibility() == View.INVISIBLE)
                    {
                        view.setAlpha(0);
                        view.setVisibility(View.VISIBLE);
                        // Clearing the listener drops any listener left on the view's shared
                        // animator before the fade-in.
                        view.animate().alpha(1f).setDuration(300).setListener(null);

                    }
                    else {

                        final View mask = findViewById(R.id.mask);

                        mask.animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                mask.setVisibility(View.INVISIBLE);
                            }
                        });
                    }

                }

                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {

                // Links act as commands through their last path segment: "close", "won", "play"
                // and "email". Any other link is a normal page change.
                Uri uri = Uri.parse(url);
                Log.d("url",url);
                Log.d("uri", "" + uri.getLastPathSegment());

                final View whiteMask = findViewById(R.id.whiteMask);

                if ("close".equals(uri.getLastPathSegment()) || "won".equals(uri.getLastPathSegment()))
                {
                    if ("won".equals(uri.getLastPathSegment()))
                    {
                        // "won" stores true under the tour id in the "prefs" file before closing,
                        // like "close".
                        SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean(tourId, true);
                        editor.apply();
                    }

                    autoTriggered = false;
                    close(closeBtn);
                    return true;
                } else if ("play".equals(uri.getLastPathSegment())) {
                    Log.d("sending", "play");
                    // "play" is passed back into the page as a call to its play() function instead
                    // of navigating.
                    webView.loadUrl("javascript:play()");
                    return true;
                } else if ("email".equals(uri.getLastPathSegment())) {
                    // Opens a tour-specific email page in an external app via ACTION_VIEW.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tours.example/email/" + tourId + "/"));
                    startActivity(browserIntent);
                    return true;
                } else if (whiteMask.getVisibility() == View.VISIBLE) {
                    // While the white mask covers the screen, links load at once with no fade.
                    return false;
                } else if (webView.getVisibility() == View.VISIBLE)
                {
                    final View mask = findViewById(R.id.mask);
                    // Each link loads in two passes. For URL X, the first call stores X, fades the
                    // mask in over 300 ms, then calls loadUrl(X). That call re-enters here, finds
                    // X equal to whitelistURL, clears it and returns false so the WebView loads X.
                    if (url.equals(whitelistURL)) {
                        whitelistURL = "";
                        return false;
                    } else
                    {
                        whitelistURL = url;
                    }

                    mask.setVisibility(View.VISIBLE);
                    mask.setAlpha(0f);

                    mask.animate().alpha(1f).setDuration(300).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(url);
                        }
                    });
                    return true;
                } else {

                    // With the WebView hidden, loads go ahead without a mask.
                    return false;

                }
            }
        };



        webView.setWebViewClient(c);

        closeBtn.setVisibility(View.VISIBLE);

        inPoi = true;



        // Every POI starts at its step-0 page; later steps come from links handled above.
        webView.loadUrl("file:///data/data/" + getPackageName() + "/tours/"+ tourId +"/sequence-" + id + "-0.html");

        // Recorded so onLocationChanged skips this POI until another is shown.
        latestpoi = id;


        try {
            if (tour.getJSONArray("pois").length()-1 > Integer.parseInt(id))
            {
                JSONObject poi = getPoi(id);
                JSONObject nextPoi = getPoi("" +  (Integer.parseInt(id) + 1));

                date = nextPoi.getString("date");
                Log.d("date",date);

                if (counter != null) {
                    if (poi.getString("date").equals(nextPoi.getString("date")))
                        counter.loadUrl("file:///data/data/" + getPackageName() + "/tours/" + tourId+ "/counter-" +  date + ".html");
                    else
                        counter.loadUrl("file:///data/data/" + getPackageName() + "/tours/" + tourId+ "/counter-mad.html");
                }


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }




    }



    /**
     * Takes a View so it can act as a click handler; it recentres the map on the device.
     */
    public void locate(View view) {
        Log.d("test", "test");
        updateLocation();
    }

    /**
     * Fades the POI page out over 300 ms and hides it at the end. inPoi is cleared at once, so
     * proximity can open a different POI during the fade. latestpoi is kept, so the same one
     * cannot.
     */
    public void close(View view) {
        autoTriggered = false;
        webView.animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                webView.setVisibility(View.INVISIBLE);
            }
        });
        inPoi = false;

        closeBtn.setVisibility(View.INVISIBLE);
    }


    public void back(View view) {
        onBackPressed();
    }

        @Override
        public void onBackPressed() {
            // Closes the activity directly instead of going through the default back handling.
            finish();
        }

        /**
         * Moves the camera to the last GPS fix at zoom 18, using the network fix if GPS has none.
         */
        public void updateLocation() {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location == null)
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);


                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 18.0f));
            }
        }


    @Override
    public boolean onMarkerClick(Marker marker) {
        showPoi(marker.getTitle());
        // Returning true consumes the tap, so the map's default camera move and info window are
        // skipped.
        return true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The device rotation is sent as a quaternion. getQuaternionFromVector fills w,x,y,z, and
        // the page receives x,y,z,w and then the display rotation constant (0 to 3). Calls run at
        // the fastest sensor rate, but only while the POI page is visible.
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                float[] quaternion = new float[4];
                SensorManager.getQuaternionFromVector(quaternion, event.values);

                if (webView != null && webView.getVisibility() == View.VISIBLE) {
                    webView.loadUrl("javascript:quaternion2(" + quaternion[1] + "," + quaternion[2] + "," + quaternion[3] + "," + quaternion[0] + "," + getWindowManager().getDefaultDisplay().getRotation()
                            + ")");
                }
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        ImageButton locateButton = findViewById(R.id.locationBtn);
        // The locate button appears only once a first location fix arrives.
        locateButton.setVisibility(View.VISIBLE);

        try {
            // Checks every POI, including those without markers, against its "triggerdist" in
            // metres. A POI opens when the device is closer, it is not latestpoi, and no POI is
            // open. For example, with triggerdist 30, a fix 25 m away, latestpoi "1" and inPoi
            // false, POI 2 opens. Once one opens, inPoi blocks the rest of the loop.
            for (int i=0; i < tour.getJSONArray("pois").length(); i++) {
                JSONObject poi = tour.getJSONArray("pois").getJSONObject(i);
                Location poiLocation = new Location("test");
                poiLocation.setLatitude(poi.getDouble("lat"));
                poiLocation.setLongitude(poi.getDouble("lng"));
                Log.d("dist ",poi.getInt("triggerdist") + " vs " + poiLocation.distanceTo(location));
                if (poiLocation.distanceTo(location) < poi.getInt("triggerdist")) {
                    if (!(Integer.parseInt(latestpoi) == i) && !inPoi) {
                        showPoi("" + i );
                        playAlert();
                        autoTriggered = true;
                    }
                }
            }
        }
        catch (Exception e) {
            // Any error, including an update before the tour is parsed or a POI without
            // "triggerdist", ends the check for this update only.
            e.printStackTrace();
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

}
