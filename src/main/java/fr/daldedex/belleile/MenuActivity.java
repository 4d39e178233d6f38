/*
 * Runs the tour menu: a main WebView shows the bundled island page, and links clicked there open
 * in a second, detail WebView laid over it with a close button. Pages in the detail view send
 * commands through URLs whose first path segment names the action and whose last segment names the
 * tour. The activity answers by downloading and unzipping a tour archive under the app's tours
 * directory, deleting that directory, or starting the map screen for the tour. After page loads,
 * resumes, downloads and deletes, updateTourStates tells the pages which tours are on disk and
 * which are marked won in shared preferences. A close counter shared with the download threads
 * lets the close button cancel downloads in progress, and GPS fixes are received but only logged.
 */
package fr.daldedex.belleile;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Implements LocationListener so the activity itself receives the GPS updates it registers for in
 * onCreate.
 */
public class MenuActivity extends AppCompatActivity implements LocationListener {
    public WebView webView;
    /**
     * Looked up and set up on the first click that leaves the island page, and null until then,
     * which is why updateTourStates checks it before calling into it.
     */
    public WebView detailView;
    public ImageButton closeButton;
    private LocationManager locationManager;
    private MenuActivity mActivity;
    /**
     * Set when the detail page asks for fullscreen; close() reads it to decide between leaving
     * fullscreen and hiding the detail view.
     */
    public Boolean fullscreen = false;



    @Override
    public void onResume()
    {
        super.onResume();
        // Refreshes the downloaded and won marks whenever the activity returns to the foreground,
        // such as after the map screen opened by a start link is left.
        updateTourStates();

        Log.d("resume", "test");

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        mActivity = this;


        setContentView(R.layout.activity_menu);
        this.webView = findViewById(R.id.webView);
        // Kept hidden until the island page has loaded, when onPageFinished fades it in.
        this.webView.setVisibility(View.INVISIBLE);
        this.closeButton = findViewById(R.id.closeButton);
        // _this and mActivity both refer to this activity, for use inside the anonymous clients
        // and runnables.
        final MenuActivity _this = this;
        WebViewClient webViewClient = new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                Log.d("url", url);
                // Returning false lets the main view load its own island page; every other link is
                // handled here and returns true, so the main view stays on the island page.
                if ("island.html".equals(uri.getLastPathSegment())) {
                    return false;
                }
                else {
                    // An about link, matched on its last path segment, opens the external site in
                    // a browser app instead of the detail view.
                    if("about".equals(uri.getLastPathSegment()))
                    {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.studio.example"));
                        startActivity(browserIntent);
                        return true;
                    }
                    _this.closeButton.setVisibility(View.VISIBLE);

                    // The detail view starts invisible and is faded in by its client's
                    // onPageFinished; the transparent background lets the island page show through
                    // wherever the detail page draws nothing.
                    _this.detailView = findViewById(R.id.detailView);
                    _this.detailView.getSettings().setJavaScriptEnabled(true);
                    _this.detailView.setVisibility(View.INVISIBLE);

                    _this.detailView.loadUrl(url);
                    _this.detailView.setBackgroundColor(Color.TRANSPARENT);
                    _this.detailView.scrollTo(0, 0);
                    // A new client is built and installed on each such click; it treats URLs from
                    // the detail page as commands keyed on the first path segment, with the tour
                    // id as the last segment.
                    WebViewClient webViewClient = new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            Uri uri = Uri.parse(url);

                            Log.d("url", url);
                            List<String> uriSegments = uri.getPathSegments();
                            // The main view becomes fully transparent after a 200 ms delay on the
                            // UI thread, and the flag makes the next close() leave fullscreen
                            // instead of hiding the detail view.
                            if("fullscreen".equals(uri.getLastPathSegment()))
                            
                            {
                                Runnable myRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        _this.webView.setAlpha(0);
                                        }
                                };
                                Handler h = new Handler();
                                h.postDelayed(myRunnable, 200);
                                fullscreen = true;
                            }
                            else if (uriSegments.isEmpty()) {
                                // A URL with no path, such as a site root, is no action.
                                return false;
                            }
                            else if (uriSegments.get(0).equals("download")){
                                String toursUrl = System.getProperty("tours.url", "https://tours.example/build/");
                                Log.d("dl", toursUrl+uri.getLastPathSegment()+".zip");

                                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                                StrictMode.setThreadPolicy(policy);
                                // Tells the detail page the download began, then makes sure the
                                // tours directory exists before the worker thread writes into it.
                                _this.detailView.evaluateJavascript("startDownloading('" + uri.getLastPathSegment() + "')", null);
                                new File("/data/data/"+getPackageName()+"/tours").mkdirs();
                                mActivity.downloadZipFile(toursUrl + uri.getLastPathSegment() + ".zip",
                                        "/data/data/"+getPackageName()+"/tours/" + uri.getLastPathSegment() + ".zip",
                                        "/data/data/"+getPackageName()+"/tours/" + uri.getLastPathSegment(),
                                        uri.getLastPathSegment());
                            }
                            else if (uriSegments.get(0).equals("delete")){
                                // Removes the tour's unpacked directory and refreshes the marks so
                                // the page no longer shows it as downloaded.
                                File dirToDelete = new File("/data/data/"+getPackageName()+"/tours/" + uri.getLastPathSegment());
                                deleteRecursive(dirToDelete);
                                updateTourStates();

                            }
                            else if (uriSegments.get(0).equals("start")) {
                                // Opens the map screen for the tour, passing its id as the tourId
                                // extra, with a fade transition.
                                Intent intent = new Intent(mActivity, MapsActivity.class);
                                intent.putExtra("tourId", uri.getLastPathSegment());
                                startActivity(intent);
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                            }
                            else
                            {
                                // Any other path is left for the detail view to load as an
                                // ordinary page.
                                Log.d("uri", uri.getLastPathSegment());
                                return false;
                            }

                            return true;
                        }
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            // Shown at zero alpha, then faded in over 300 ms after a 150 ms delay;
                            // the marks are refreshed so the newly loaded page receives the
                            // current downloaded state.
                            view.setVisibility(View.VISIBLE);
                            view.setAlpha(0);

                            view.animate().alpha(1)
                                    .setDuration(300)
                                    .setStartDelay(150)
                                    .setListener(null);



                            updateTourStates();
                            super.onPageFinished(view, url);
                        }
                    };

                    _this.detailView.setWebViewClient(webViewClient);
                    return true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Fades the island page in over one second, then refreshes the marks so it
                // receives the won tours.
                view.setVisibility(View.VISIBLE);
                view.setAlpha(0);
                view.animate().alpha(1)
                        .setDuration(1000)
                        .setListener(null);

                super.onPageFinished(view, url);


                updateTourStates();

            }
        };
        webView.setWebViewClient(webViewClient);

        // JavaScript is enabled before the load so the island page can run its scripts and receive
        // the markWon calls.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/island/island.html");


        //Geoloc
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED){
            // GPS updates are requested at most every 500 ms and 1 m of movement, only when fine
            // location is already granted and a GPS provider exists; without the permission, both
            // location permissions are requested with request code 0.
            this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                System.out.println("has GPS");

                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        500,
                        1, this);
            } else {

                System.out.println("has no GPS");
            }
        } else {
            // Permission is not granted

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    0);
        }
    }
    /**
     * Deletes depth first, children before their directory, because a directory can only be
     * deleted once it is empty; a plain file goes straight to delete.
     */
    public void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }


    @Override
    protected void onDestroy() {
        // Stops the updates registered in onCreate; the manager is null when permission was
        // missing at creation, so there is nothing to remove then.
        if (locationManager != null) locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }



    /**
     * In fullscreen, only fullscreen is left and the detail view stays open. Either way
     * the close is counted, which stops running downloads from writing.
     */
    public void close(View view){
        if(this.fullscreen){
            this.detailView.evaluateJavascript("closeFullscreen()", null);
            this.fullscreen = false;
            this.webView.setAlpha(1);
        }
        else {
            // Outside fullscreen the detail view and its button are only hidden, so the detail
            // view keeps its page until the next detail link loads another.
            this.detailView.setVisibility(View.INVISIBLE);
            this.closeButton.setVisibility(View.INVISIBLE);
        }
        this.closes++;
    }
    // Counted by close(); a download whose count moved since it began is cancelled, so a close
    // stops the downloads running then and none started after it.
    private volatile int closes = 0;

    public void downloadZipFile(final String sourcePath, final String destinationPath, final String unzipDirPath, final String tourId)
    {
        // The count is taken on the calling thread before the worker starts; the worker compares
        // it with the live count on each chunk, so any close after this point cancels this
        // download.
        final int closesAtStart = closes;
        Runnable runnable = new Runnable()
        {
            public void run()
            {

                HttpURLConnection urlConnection = null;
                InputStream inputStream = null;
                OutputStream outputStream = null;
                long total = 0;

                try {
                    URL url = new URL(sourcePath);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.connect();

                    if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.d("downloadZipFile", "Server ResponseCode=" + urlConnection.getResponseCode() +
                                " ResponseMessage=" + urlConnection.getResponseMessage());
                    }

                    inputStream = urlConnection.getInputStream();
                    // Used only to turn the bytes written so far into a percentage.
                    int contentLength = urlConnection.getContentLength();

                    File file = new File(destinationPath);
                    file.createNewFile();
                    outputStream = new FileOutputStream(destinationPath);

                    byte[] data = new byte[4096];
                    int count;
                    Random random = new Random();
                    // close() cancels the write, not the read.
                    // Interrupting only sets the thread's flag, so the loop keeps draining the
                    // stream until read returns -1.
                    while ((count = inputStream.read(data)) != -1 ) {
                        // once cancelled, the rest of the stream is read but not written
                        if(closes != closesAtStart) {
                            Thread.currentThread().interrupt();
                            continue;
                        }
                        outputStream.write(data, 0, count);
                        total += count;
                        // Example: after 2048 of 8192 bytes, percents is 2048 * 100 / 8192 = 25.
                        final int percents = (int) (total * 100.0F / contentLength);
                        // report progress only now and then to limit UI calls
                        if((random.nextInt(10) == 0 || percents == 100) ) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    detailView.evaluateJavascript("updateProgress("+ percents+ ")", null);
                                }
                            });

                        }
                    }

                    try {
                        outputStream.close();
                        if(inputStream!=null) inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (urlConnection != null)
                        urlConnection.disconnect();

                    // Unzip runs on this worker thread. The UI refresh is posted back because
                    // WebView calls must happen on the UI thread.
                    // A cancelled download, whose loop interrupted this thread, is not unzipped.
                    if (!Thread.currentThread().isInterrupted()) unzip(destinationPath, unzipDirPath);



                    // Runs whether or not the archive was unzipped, so the page again reflects
                    // what is on disk.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateTourStates();

                        }
                    });

                }catch (Exception e) {
                    e.printStackTrace();
                    // A failure anywhere in the download or unzip still refreshes the marks, so
                    // the page again reflects what is on disk.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateTourStates();

                        }
                    });
                } finally {
                    // Covers the paths where an exception skipped the closes in the try block.
                    try {
                        if (outputStream != null)
                            outputStream.close();
                        if (inputStream != null)
                            inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (urlConnection != null)
                        urlConnection.disconnect();
                }


            }
        };
        // Each download gets its own thread and its own close-count snapshot, so several downloads
        // can run at once.
        new Thread(runnable).start();

    }
    /**
     * Example: for destDirectory tours/t1, entries go into tours/t1_ and that is renamed to
     * tours/t1 only after every entry was written; on any exception the temporary tours/t1_ is
     * deleted and this call does not create tours/t1.
     */
    public void unzip(String zipFilePath, String destDirectory) {
        // extract into a temporary directory, then rename it into place
        dirChecker(destDirectory+"_/");
        try {
            FileInputStream fileInputStream = new FileInputStream(zipFilePath);
            ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));
            ZipEntry zipEntry = null;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                // Each entry is resolved against the temporary directory, and one that would land
                // outside it throws, ending extraction through the catch below.
                File entryFile = resolveZipEntry(destDirectory+"_/", zipEntry.getName());
                if (zipEntry.isDirectory()) {
                    dirChecker(entryFile.getPath());
                } else {
                    FileOutputStream fout = new FileOutputStream(entryFile);
                    BufferedOutputStream bufout = new BufferedOutputStream(fout);
                    byte[] buffer = new byte[1024];
                    int read = 0;
                    // read returns -1 at the end of the current entry, which ends the copy for
                    // that file.
                    while ((read = zipInputStream.read(buffer, 0, 1024)) >= 0) {
                        bufout.write(buffer, 0, read);
                    }

                    // Closing the entry moves the stream on so getNextEntry can read the next
                    // header.
                    zipInputStream.closeEntry();
                    bufout.flush();

                    fout.close();
                }

            }

            zipInputStream.close();
            File dirDown = new File(destDirectory+"_/");
            File dirFinal = new File(destDirectory);
            System.out.println(dirDown);
            System.out.println(dirFinal);

            dirDown.renameTo(dirFinal);
        } catch (Exception e) {
            System.out.println(e);
            deleteRecursive(new File(destDirectory+"_/"));
        }
    }
    /**
     * Compares canonical paths, so dot-dot segments and symbolic links are resolved first.
     * Example: with base tours/t1_, an entry named ../x resolves to tours/x, which neither equals
     * the base nor starts with tours/t1_/, so it is rejected. Appending the separator to the base
     * keeps a sibling such as tours/t1_b from passing the prefix test.
     */
    private File resolveZipEntry(String baseDir, String entryName) throws IOException {
        File base = new File(baseDir);
        File target = new File(base, entryName);
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry outside target directory: " + entryName);
        }
        return target;
    }
    /**
     * Creates the directory and any missing parents when the path is not already a directory.
     */
    private void dirChecker(String dir) {
        File f = new File(dir);
        if(dir.length()>=0 && !f.isDirectory()) {
            f.mkdirs();
        }
    }


    /**
     * Clears every downloaded mark in the detail page, then marks each subdirectory of tours as
     * downloaded under its name. When the prefs file holds true under that same name, the tour is
     * also marked won on the island page, whether or not the detail view exists yet.
     */
    private void updateTourStates(){
        System.out.println("Tours");
        if(this.detailView != null) this.detailView.evaluateJavascript("resetDownloaded()", null);
        File tours = new File("/data/data/"+this.getPackageName()+"/tours/");
        if(tours.isDirectory()){
            for(File file : tours.listFiles()){
                if(file.isDirectory()) {
                    String tourName = file.getName();
                    if(this.detailView != null) this.detailView.evaluateJavascript("setDownloaded('" + tourName + "')", null);
                    String PREFS_NAME = "prefs";
                    SharedPreferences sp = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                    if (sp.getBoolean(tourName, false)){
                        Log.d("shared", "markWon('" + tourName + "')");

                        this.webView.evaluateJavascript("markWon('" + tourName + "')", null);
                    }

                }
            }
        }

    }


    @Override
    public void onLocationChanged(Location location) {
        Log.d("tag", "distance : "+location.getLongitude()+", "+location.getLatitude());

    }

    /**
     * The remaining listener callbacks are kept empty, so status and provider changes have no
     * effect.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

}
