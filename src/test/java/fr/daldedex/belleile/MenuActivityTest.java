/*
 * Runs MenuActivity under Robolectric and checks how its two WebViews, the island page in webView
 * and the tour page in detailView, react to links fed to their WebViewClients. Downloads go over
 * real HTTP to local servers whose address each test puts in the tours.url property. A download
 * runs apart from the test thread and posts back to the UI, so await idles the looper until the
 * expected script shows in ScriptLog. ToursFolder clears what downloads write into the tours
 * folder, and TemporaryFolder holds the source folders that TourServer zips.
 */
package fr.daldedex.belleile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.TourServer;

/**
 * ScriptLog replaces Robolectric's WebView shadow for every WebView in these tests, which
 * scripts() depends on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MenuActivityTest.ScriptLog.class)
public class MenuActivityTest {
    private static final String ID = "test-tour";
    private static final File TOUR = new File(ToursFolder.TOURS, ID);

    @Rule public ToursFolder tours = new ToursFolder();
    /**
     * Holds the tour folders that TourServer zips; JUnit deletes it after each test.
     */
    @Rule public TemporaryFolder tourRoot = new TemporaryFolder();

    /**
     * Every server a test starts, so stopServers can stop them all.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    private ActivityController<MenuActivity> controller;
    private MenuActivity menu;

    /** Keeps every script that the app evaluates in a WebView, where Robolectric keeps the last. */
    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        /**
         * Copy-on-write: each contains() walks a snapshot, unaffected by scripts added meanwhile.
         */
        final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // super keeps Robolectric's own last-script record in step.
            super.evaluateJavascript(script, callback);
        }
    }

    @After
    public void stopServers() {
        // stop(0) closes without waiting for exchanges still open.
        for (HttpServer s : servers) s.stop(0);
        // Cleared so no later test downloads from a server this test stopped.
        System.clearProperty("tours.url");
    }

    /** Starts the app as the launcher does: `mvn -B test -Dtest=MenuActivityTest#startsFromLauncher`. */
    @Test
    public void startsFromLauncher() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher class comes from the manifest's launch intent; the cast below fails if it
        // is not MenuActivity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        menu = (MenuActivity) Robolectric.buildActivity(launcher, launch).setup().get();

        assertEquals("file:///android_asset/island/island.html", shadowOf(menu.webView).getLastLoadedUrl());
        // The permission is not granted in this test, so setup asks for fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(menu).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void requestsGpsUpdatesWhenAllowed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();

        LocationManager locations = (LocationManager) menu.getSystemService(Context.LOCATION_SERVICE);
        // With the permission granted before start, the menu registers itself for updates and asks
        // for nothing.
        assertTrue(shadowOf(locations).getRequestLocationUpdateListeners().contains(menu));
        assertNull(shadowOf(menu).getLastRequestedPermission());
    }

    @Test
    public void islandLinksOpenInDetailView() {
        start();
        // Loading the island page itself is left to the WebView, and no detail view opens.
        assertFalse(click(menu.webView, "file:///android_asset/island/island.html"));
        assertEquals(View.INVISIBLE, menu.closeButton.getVisibility());

        openDetail();
        // A tour page link opens in the detail view and shows the close button.
        assertEquals("file:///android_asset/island/tour1.html", shadowOf(menu.detailView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, menu.closeButton.getVisibility());

        // about goes to an outside site through an ACTION_VIEW intent.
        assertTrue(click(menu.webView, "file:///android_asset/island/about"));
        Intent browser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.studio.example", browser.getDataString());

        // a link with no path, such as a site root
        assertTrue(click(menu.webView, "https://www.studio.example"));
        assertFalse(click(menu.detailView, "https://www.studio.example"));
    }

    @Test
    public void downloadsTourFromServer() throws Exception {
        // Source folders: test-tour with icons/a.png and tour.json, and test-tour2 with only
        // tour.json; TourServer zips each on request.
        File source = tourRoot.newFolder(ID, "icons");
        Files.writeString(new File(source, "a.png").toPath(), "icon");
        Files.writeString(new File(source.getParentFile(), "tour.json").toPath(), "{\"pois\":[]}");
        Files.writeString(tourRoot.newFolder(ID + "2").toPath().resolve("tour.json"), "{}");
        // Port 0 lets the system pick a free port, which use() reads back.
        use(TourServer.start(tourRoot.getRoot(), 0));
        start();
        openDetail();

        // a second tour is downloaded while the first one still is
        assertTrue(click(menu.detailView, "file:///download/" + ID));
        assertTrue(click(menu.detailView, "file:///download/" + ID + "2"));
        // Each download ends with setDownloaded for its own id, so both have to finish.
        await("setDownloaded('" + ID + "')");
        await("setDownloaded('" + ID + "2')");

        List<String> scripts = scripts(menu.detailView);
        assertTrue(scripts.contains("startDownloading('" + ID + "')"));
        // startDownloading and updateProgress(100) show the page was told the download began and
        // reached its end.
        assertTrue(scripts.contains("updateProgress(100)"));
        // The zip's contents land under TOURS/<id>, sub-folders included.
        assertEquals("{\"pois\":[]}", Files.readString(new File(TOUR, "tour.json").toPath()));
        assertEquals("icon", Files.readString(new File(TOUR, "icons/a.png").toPath()));
        assertEquals("{}", Files.readString(new File(ToursFolder.TOURS, ID + "2/tour.json").toPath()));
    }

    @Test
    public void failedDownloadsLeaveNoTourFolder() throws Exception {
        start();
        openDetail();

        // the server does not have the tour
        use(TourServer.start(tourRoot.getRoot(), 0));
        // The empty root answers 404; resetDownloaded still arrives, with no tour folder left
        // behind.
        download();
        assertFalse(TOUR.exists());

        // no server there
        servers.get(0).stop(0);
        // tours.url still points at the stopped server's port, so the connection fails.
        download();
        assertFalse(TOUR.exists());

        // an entry that leaves the tour folder
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("../x"));
            zip.write(1);
        }
        // A latch already at zero lets serve send the whole body without pausing.
        serve(bytes.toByteArray(), new CountDownLatch(0));
        download();
        assertFalse(TOUR.exists());
        // Neither the tour folder nor x, the sibling the entry points at, is written.
        assertFalse(new File(ToursFolder.TOURS, "x").exists());
    }

    @Test
    public void closeStopsWritingTheDownload() throws Exception {
        CountDownLatch rest = new CountDownLatch(1);
        // 20000 zero bytes: serve sends 10000, then holds the rest until the latch opens.
        serve(new byte[20000], rest);
        start();
        openDetail();
        File zip = new File(ToursFolder.TOURS, ID + ".zip");

        click(menu.detailView, "file:///download/" + ID);
        // Polls up to 500 times 20 ms, about ten seconds, until the first half is on disk in
        // TOURS/<id>.zip.
        for (int i = 0; i < 500 && zip.length() < 10000; i++) Thread.sleep(20);
        // Close is pressed while the server holds back the second half; releasing it afterwards
        // lets the server finish writing.
        menu.closeButton.performClick();
        rest.countDown();
        await("resetDownloaded()");

        // The file keeps the 10000 bytes received before close and none of the rest, and nothing
        // is unzipped.
        assertEquals(10000, zip.length());
        assertFalse(TOUR.exists());
    }

    @Test
    public void deleteRemovesTour() {
        // A non-empty tour folder, so the delete has to remove a sub-folder too.
        new File(TOUR, "icons").mkdirs();
        start();
        openDetail();

        assertTrue(click(menu.detailView, "file:///delete/" + ID));
        assertFalse(TOUR.exists());
        // The page is told to show the tour as not downloaded.
        assertTrue(scripts(menu.detailView).contains("resetDownloaded()"));
    }

    @Test
    public void startOpensTourMap() {
        start();
        openDetail();

        // start opens the map for the id in the link, passed as the tourId extra.
        assertTrue(click(menu.detailView, "file:///start/" + ID));
        Intent map = shadowOf(menu).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(ID, map.getStringExtra("tourId"));
    }

    @Test
    public void closeLeavesFullscreenFirst() {
        start();
        openDetail();
        // Robolectric loads no page, so onPageFinished is called by hand; the detail view only
        // shows after it.
        shadowOf(menu.detailView).getWebViewClient().onPageFinished(menu.detailView, "file:///android_asset/island/tour1.html");
        assertEquals(View.VISIBLE, menu.detailView.getVisibility());

        assertTrue(click(menu.detailView, "file:///android_asset/island/fullscreen"));
        // 250 ms lets the island view fade to alpha 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(0f, menu.webView.getAlpha(), 0);

        // The first close leaves fullscreen: the page gets closeFullscreen(), the island view is
        // back at alpha 1 with no idling, and the detail view stays.
        menu.closeButton.performClick();
        assertTrue(scripts(menu.detailView).contains("closeFullscreen()"));
        assertEquals(1f, menu.webView.getAlpha(), 0);
        assertEquals(View.VISIBLE, menu.detailView.getVisibility());

        // The second close hides the detail view and the button.
        menu.closeButton.performClick();
        assertEquals(View.INVISIBLE, menu.detailView.getVisibility());
        assertEquals(View.INVISIBLE, menu.closeButton.getVisibility());
    }

    @Test
    public void resumeMarksDownloadedAndWonTours() {
        TOUR.mkdirs();
        // commit() writes synchronously, so the won flag is stored before the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean(ID, true).commit();
        start();
        openDetail();

        // Pause then resume has the activity mark the won tour on the island page and the
        // downloaded one, whose folder exists, on the detail page.
        controller.pause().resume();
        assertTrue(scripts(menu.webView).contains("markWon('" + ID + "')"));
        assertTrue(scripts(menu.detailView).contains("setDownloaded('" + ID + "')"));
    }

    private void start() {
        // No intent: built as the launcher would, with whatever permission state the test set.
        controller = Robolectric.buildActivity(MenuActivity.class).setup();
        menu = controller.get();
    }

    private void openDetail() {
        assertTrue(click(menu.webView, "file:///android_asset/island/tour1.html"));
    }

    private static boolean click(WebView view, String url) {
        // Calls the view's WebViewClient as a link click would; true means the app handled the
        // URL, false leaves it to the WebView.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    private static List<String> scripts(WebView view) {
        // The cast holds because @Config installs ScriptLog as the WebView shadow.
        return ((ScriptLog) Shadow.extract(view)).scripts;
    }

    private void download() throws InterruptedException {
        // Cleared first so a resetDownloaded from an earlier download cannot satisfy the wait.
        scripts(menu.detailView).clear();
        assertTrue(click(menu.detailView, "file:///download/" + ID));
        await("resetDownloaded()");
    }

    /** Runs what the download posts to the UI thread until the detail page gets the script. */
    private void await(String script) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds; each round idles the main looper to run
        // what the download has posted.
        for (int i = 0; i < 500 && !scripts(menu.detailView).contains(script); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(scripts(menu.detailView).contains(script));
    }

    /** Serves body for any tour: the first half, then the rest once resume opens. */
    private void serve(byte[] body, CountDownLatch resume) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/build/", exchange -> {
            // The length header names the whole body, so the client expects all of it.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            // The first half is body.length / 2, 10000 of 20000; for an odd length such as 5 it is
            // 2, and the second write sends the other 3.
            out.write(body, 0, body.length / 2);
            // flush pushes the first half out before the handler blocks.
            out.flush();
            try {
                // Waits at most ten seconds, so a latch that never opens cannot hold the server
                // thread for good.
                resume.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the rest is still written.
                Thread.currentThread().interrupt();
            }
            out.write(body, body.length / 2, body.length - body.length / 2);
            exchange.close();
        });
        s.start();
        use(s);
    }

    /** Points the app's downloads at server, which the test stops after. */
    private void use(HttpServer server) {
        servers.add(server);
        // Downloads read this property, and each call repoints it, so the latest server wins.
        System.setProperty("tours.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/build/");
    }
}
