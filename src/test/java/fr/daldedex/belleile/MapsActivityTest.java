/*
 * Drives MapsActivity under Robolectric with a tour written into the app's tours folder before
 * each test, then checks what the activity does through the mocked map, the WebView shadow and the
 * sensor and location shadows. startTour builds and sets up the activity and hands it the map, so
 * each test starts from a shown tour. walk and tap feed location fixes and marker clicks the way
 * the platform and the map would. The static mocks opened in startTour are closed in closeMocks,
 * as Mockito refuses a second mockStatic of a class still mocked on the thread.
 */
package fr.daldedex.belleile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

/**
 * Play services, which builds the map on a device, is not here: a Mockito GoogleMap is handed to
 * onMapReady, and the factories that need Play services are mocked.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {
    /**
     * Tour id passed in the intent; it also names the folder under ToursFolder.TOURS where the
     * activity finds tour.json, the icons and the sequence pages.
     */
    private static final String ID = "test-tour";
    private static final File TOUR = new File(ToursFolder.TOURS, ID);
    // POI 0 lies at latitude 0 and gets no marker; POIs 1 and 2 are 556 m apart and open within 30 m.
    private static final String TOUR_JSON = "{lat:47.35,lng:-3.15,pois:["
            + "{lat:0,lng:0,icon:'a',date:'1900',triggerdist:10},"
            + "{lat:47.35,lng:-3.15,icon:'a',date:'1900',triggerdist:30},"
            + "{lat:47.355,lng:-3.15,icon:'a',date:'1901',triggerdist:30}]}";

    /**
     * The rule's before runs ahead of startTour and its after runs after closeMocks, so the folder
     * that startTour writes is gone once each test ends.
     */
    @Rule public ToursFolder tours = new ToursFolder();

    /**
     * Unstubbed static methods return null, so newLatLngZoom hands the map a null camera update,
     * which the mocked map accepts.
     */
    private MockedStatic<BitmapDescriptorFactory> descriptors;
    private MockedStatic<CameraUpdateFactory> cameras;
    /**
     * Deep stubs make calls such as addMarker and addTileOverlay return further mocks instead of
     * null, so the activity can keep using what they return.
     */
    private final GoogleMap map = mock(GoogleMap.class, RETURNS_DEEP_STUBS);
    private final BitmapDescriptor icon = mock(BitmapDescriptor.class);
    private ActivityController<MapsActivity> controller;
    private MapsActivity maps;
    private WebView webView;
    private View closeButton;

    @Before
    public void startTour() throws Exception {
        new File(TOUR, "icons").mkdirs();
        // The app's own marker.png becomes icon a, giving the tour a real PNG file at icons/a.png.
        Files.copy(Paths.get("src/main/res/drawable/marker.png"), new File(TOUR, "icons/a.png").toPath());
        Files.writeString(new File(TOUR, "tour.json").toPath(), TOUR_JSON);
        descriptors = mockStatic(BitmapDescriptorFactory.class);
        descriptors.when(() -> BitmapDescriptorFactory.fromBitmap(any())).thenReturn(icon);
        cameras = mockStatic(CameraUpdateFactory.class);
        // Granted before the activity is built, so it is already held when setup runs;
        // grantingPermissionStartsLocationUpdates revokes it to test the other path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Robolectric's SensorManager lists no sensors until they are added; both are in place
        // before setup, and rotationReachesShownPoiOnly sends its events through the
        // rotation-vector one.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapsActivity.class).putExtra("tourId", ID);
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MapsActivity.class, intent).setup();
        maps = controller.get();
        // The map fragment never delivers a map here, so the mock is handed in directly; tap
        // relies on this being the only call.
        maps.onMapReady(map);
        webView = maps.findViewById(R.id.webView);
        closeButton = maps.findViewById(R.id.closeButton);
    }

    @After
    public void closeMocks() {
        descriptors.close();
        cameras.close();
    }

    @Test
    public void mapReadyShowsTour() {
        assertTrue(maps.getSupportFragmentManager().findFragmentById(R.id.map) instanceof SupportMapFragment);
        verify(map).setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        // Both calls were made by startTour's onMapReady; the captured provider is cast back to
        // read the tour id it was given.
        ArgumentCaptor<TileOverlayOptions> overlay = ArgumentCaptor.forClass(TileOverlayOptions.class);
        verify(map).addTileOverlay(overlay.capture());
        assertEquals(ID, ((CustomMapTileProvider) overlay.getValue().getTileProvider()).tourId);
        // The camera opens on the tour's own lat and lng from tour.json at zoom 17.
        cameras.verify(() -> CameraUpdateFactory.newLatLngZoom(new LatLng(47.35, -3.15), 17));

        ArgumentCaptor<MarkerOptions> markers = ArgumentCaptor.forClass(MarkerOptions.class);
        // Three POIs give two markers: the first is POI 1, titled by its index "1", the second
        // sits at POI 2's coordinates.
        verify(map, times(2)).addMarker(markers.capture());
        List<MarkerOptions> options = markers.getAllValues();
        assertEquals("1", options.get(0).getTitle());
        assertEquals(new LatLng(47.355, -3.15), options.get(1).getPosition());
        // icon is what the stubbed fromBitmap returns; fromPath, left unstubbed, yields null, and
        // the test expects it to be called with the icon's file path twice, once per marker.
        assertSame(icon, options.get(1).getIcon());
        descriptors.verify(() -> BitmapDescriptorFactory.fromPath(TOUR + "/icons/a.png"), times(2));

        // a missing icon leaves the app's marker, a missing tour.json no tour
        BitmapDescriptor marker = mock(BitmapDescriptor.class);
        // With icons/a.png gone, the markers carry whatever fromResource returns for the app's
        // marker drawable.
        descriptors.when(() -> BitmapDescriptorFactory.fromResource(R.drawable.marker)).thenReturn(marker);
        new File(TOUR, "icons/a.png").delete();
        maps.onMapReady(map);
        // Counts add up across both onMapReady calls, two markers each, and getValue gives the
        // last one captured.
        verify(map, times(4)).addMarker(markers.capture());
        assertSame(marker, markers.getValue().getIcon());
        new File(TOUR, "tour.json").delete();
        // No assertion follows: with tour.json gone, onMapReady only has to return without
        // throwing.
        maps.onMapReady(map);
    }

    @Test
    public void tilesComeFromAssets() throws Exception {
        // Uses the real asset tree: tile x 64387, y 45915 at zoom 17 has a PNG under tour1, while
        // y 45916 has none.
        CustomMapTileProvider tiles = new CustomMapTileProvider(maps.getAssets());
        tiles.tourId = "tour1";
        Tile tile = tiles.getTile(64387, 45915, 17);
        // 256 comes from TILE_SIZE, not from the PNG.
        assertEquals(256, tile.width);
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/tiles/tour1/17/64387/45915.png")), tile.data);
        // AssetManager throws for a missing asset, which getTile turns into the shared NO_TILE
        // instance, hence assertSame.
        assertSame(TileProvider.NO_TILE, tiles.getTile(64387, 45916, 17));
    }

    @Test
    public void tappingMarkerShowsPoi() {
        // The marker title is the POI index, and the page loaded is that POI's
        // sequence-<index>-0.html from the tour folder.
        tap("2");
        assertEquals("file://" + TOUR + "/sequence-2-0.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, closeButton.getVisibility());
    }

    @Test
    public void walkingIntoPoiOpensItOnceWithAlert() {
        // Standing on POI 1, 0 m from it and inside its 30 m trigger, opens its page and vibrates
        // for 300 ms.
        walk(LocationManager.GPS_PROVIDER, 47.35, -3.15);
        assertEquals("file://" + TOUR + "/sequence-1-0.html", shadowOf(webView).getLastLoadedUrl());
        Vibrator vibrator = (Vibrator) maps.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(300, shadowOf(vibrator).getMilliseconds());

        // POI 2 is in range now, but POI 1 is still shown, so the page stays on POI 1.
        walk(LocationManager.GPS_PROVIDER, 47.355, -3.15);
        assertEquals("file://" + TOUR + "/sequence-1-0.html", shadowOf(webView).getLastLoadedUrl());

        closeButton.performClick();
        // Idling 400 ms lets the close finish before both views are checked invisible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals(View.INVISIBLE, closeButton.getVisibility());

        // Back at POI 1 nothing shows, as it has been opened once already; POI 2, not yet opened,
        // opens next.
        walk(LocationManager.GPS_PROVIDER, 47.35, -3.15);
        assertEquals(View.INVISIBLE, closeButton.getVisibility());
        walk(LocationManager.GPS_PROVIDER, 47.355, -3.15);
        assertEquals("file://" + TOUR + "/sequence-2-0.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, closeButton.getVisibility());
    }

    @Test
    public void poiPageLinks() {
        tap("1");
        // Each call below feeds a URL straight to the page's WebViewClient; false leaves the load
        // to the WebView, true means the activity handled it.
        WebViewClient page = shadowOf(webView).getWebViewClient();
        String base = "file://" + TOUR + "/";
        assertFalse(page.shouldOverrideUrlLoading(webView, "https://www.tours.example"));

        // Links are matched as names under the tour folder: play runs the page's play() script.
        assertTrue(page.shouldOverrideUrlLoading(webView, base + "play"));
        assertEquals("javascript:play()", shadowOf(webView).getLastLoadedUrl());
        // email starts an activity whose data URL ends in the tour id.
        assertTrue(page.shouldOverrideUrlLoading(webView, base + "email"));
        assertEquals("https://www.tours.example/email/" + ID + "/", shadowOf(maps).getNextStartedActivity().getDataString());

        // close hides the page without writing the tour into the prefs; won, after POI 1 is
        // reopened, hides it too and stores true under the tour id.
        assertTrue(page.shouldOverrideUrlLoading(webView, base + "close"));
        assertEquals(View.INVISIBLE, closeButton.getVisibility());
        assertFalse(maps.getSharedPreferences("prefs", Context.MODE_PRIVATE).contains(ID));

        tap("1");
        assertTrue(page.shouldOverrideUrlLoading(webView, base + "won"));
        assertEquals(View.INVISIBLE, closeButton.getVisibility());
        assertTrue(maps.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean(ID, false));
    }

    @Test
    public void locateMovesToLastFix() {
        View locate = maps.findViewById(R.id.locationBtn);
        // The locate button stays hidden until a fix arrives, and a network fix is enough to show
        // it.
        assertEquals(View.INVISIBLE, locate.getVisibility());

        walk(LocationManager.NETWORK_PROVIDER, 47.1, -3.1);
        assertEquals(View.VISIBLE, locate.getVisibility());
        locate.performClick();
        // Locate zooms to 18 on the last fix, and the later GPS fix replaces the earlier network
        // one.
        cameras.verify(() -> CameraUpdateFactory.newLatLngZoom(new LatLng(47.1, -3.1), 18f));

        walk(LocationManager.GPS_PROVIDER, 47.2, -3.2);
        locate.performClick();
        cameras.verify(() -> CameraUpdateFactory.newLatLngZoom(new LatLng(47.2, -3.2), 18f));
    }

    @Test
    public void grantingPermissionStartsLocationUpdates() {
        // A second activity is built without the permission, reusing maps's intent and so the same
        // tour; granting it afterwards and reporting the grant through onRequestPermissionsResult
        // must register that activity for GPS updates.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapsActivity asking = Robolectric.buildActivity(MapsActivity.class, maps.getIntent()).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        asking.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});

        LocationManager locations = (LocationManager) maps.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(asking));
    }

    /**
     * Clicks the toolbar's second child as the back control; after destroy the activity must be
     * registered with neither the sensor nor the location service.
     */
    @Test
    public void backFinishesAndReleases() {
        ((ViewGroup) maps.findViewById(R.id.toolbar)).getChildAt(1).performClick();
        assertTrue(maps.isFinishing());

        controller.destroy();
        SensorManager sensors = (SensorManager) maps.getSystemService(Context.SENSOR_SERVICE);
        assertFalse(shadowOf(sensors).hasListener(maps));
        LocationManager locations = (LocationManager) maps.getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(maps));
    }

    @Test
    public void rotationReachesShownPoiOnly() {
        // The rotation vector reaches the shown page as quaternion2 with the four event values in
        // order.
        tap("1");
        SensorManager sensors = (SensorManager) maps.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[] {0.1f, 0.2f, 0.3f, 0.9f}).build());
        assertEquals("javascript:quaternion2(0.1,0.2,0.3,0.9,0)", shadowOf(webView).getLastLoadedUrl());

        // After the close, a new event leaves the last URL on the earlier quaternion, so events no
        // longer reach the page.
        closeButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[] {0.5f, 0.5f, 0.5f, 0.5f}).build());
        assertEquals("javascript:quaternion2(0.1,0.2,0.3,0.9,0)", shadowOf(webView).getLastLoadedUrl());
    }

    /** Taps a marker as the map does, through the listener that the activity set. */
    private void tap(String title) {
        // verify with no count expects exactly one setOnMarkerClickListener call, so tap works
        // only while onMapReady has run once.
        ArgumentCaptor<GoogleMap.OnMarkerClickListener> listener = ArgumentCaptor.forClass(GoogleMap.OnMarkerClickListener.class);
        verify(map).setOnMarkerClickListener(listener.capture());
        Marker marker = mock(Marker.class);
        when(marker.getTitle()).thenReturn(title);
        // The listener must return true, consuming the click.
        assertTrue(listener.getValue().onMarkerClick(marker));
    }

    private void walk(String provider, double lat, double lng) {
        // Advancing the clock a second first gives each fix a later elapsed-realtime stamp than
        // the one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locations = (LocationManager) maps.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(location);
        // Runs what the location callback posted to the main looper before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
