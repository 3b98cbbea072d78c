package com.zalmelix.studentportal;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * This shows a PDF from the "URL" extra. A copy in Downloads with the same file name is opened
 * directly; otherwise it is downloaded first. If that fails it falls back to an outside app, then
 * to a web viewer.
 */
public class PdfViewer extends AppCompatActivity {

    /**
     * sFileName comes from the URL and is also the local cache name. sSection decides where the Up
     * button goes.
     */
    public String sPdf, sSection, sFileName;
    public ProgressBox pbWorking;

    /**
     * This is a simple Background Task which downloads the PDF when it is not already saved
     * on the Phone.
     */
    public class DownloadTask extends AsyncTask<Void, Long, Boolean> {
        public File downloadFile;
        /**
         * This is built when the task is constructed, which happens on the main thread in
         * onCreate, so it is safe to create the dialog here.
         */
        public ProgressBox progressBox = ProgressBox.setup(PdfViewer.this);

        /**
         * This function is called first to get the ball rolling on loading the Document in the background.
         * It displays the progress box so the User knows what is going on.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBox.show();
            // This is the same path that onCreate and the Download button check, so a finished
            // download is reused on later opens.
            downloadFile = new File(Common.getDownloadsDir(), sFileName);
        }

        /**
         * Inside this function the PDF is downloaded in the background
         * and saved locally in the Downloads folder of the Phone
         *
         * @param aVoid
         * @return
         */
        @Override
        public Boolean doInBackground(Void... aVoid) {
            OkHttpClient okHttpClient = new OkHttpClient();

            Request request = new Request.Builder()
                    .url(sPdf)
                    .get()
                    .build();

            Call call = okHttpClient.newCall(request);
            try {
                Response response = call.execute();

                // Only 200 and 201 are taken as success; any other code returns false without
                // writing a file.
                if (response.code() == 200 || response.code() == 201) {
                    InputStream is = null;
                    byte[] buff = new byte[4 * 1024];
                    long lLength;
                    long lSize;
                    OutputStream outputStream = null;
                    try {
                        is = response.body().byteStream();
                        lSize = 0;
                        // contentLength() is -1 when the server sends no length, and then only a
                        // complete read (no exception) is checked.
                        lLength = response.body().contentLength();
                        outputStream = new FileOutputStream(downloadFile);

                        while (true) {
                            int iRead = is.read(buff);
                            if (iRead == -1) break;

                            lSize += iRead;
                            outputStream.write(buff, 0, iRead);
                            // Cancellation is checked after each chunk of up to 4096 bytes is
                            // written.
                            if (isCancelled()) return false;
                        }
                        outputStream.flush();
                        outputStream.close();

                        // A 10,240-byte body arrives as 4096 + 4096 + 2048 bytes. The result is
                        // true only if that sum equals the advertised length, or none was given.
                        return lLength == -1 || lSize == lLength;
                    } catch (IOException e) {
                        return false;
                    } finally {
                        if (outputStream != null) outputStream.close();
                        if (is != null) is.close();
                    }
                } else {
                    response.close();
                    return false;
                }
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * This function gets executed at the end when the 'doInBackground' finishes its work. Once this
         * happens we will check if we can find the PDF we downloaded, if YES then we execute the function
         * called 'openPdfViewer' which will load it in the internal reader and if there is no PDF
         * then something was wrong and we send the User to an appropriate application that might be on the
         * phone which can open the PDF( if the User has an APP which can do this).
         *
         * @param bSuccess
         */
        @Override
        public void onPostExecute(Boolean bSuccess) {
            super.onPostExecute(bSuccess);
            if (progressBox != null && progressBox.isShowing()) {
                progressBox.dismiss();
            }

            // A failed download leaves a partial file, so it is removed before the existence check.
            if (!bSuccess && downloadFile != null) downloadFile.delete();
            if (downloadFile != null && downloadFile.exists()) {
                openPdfViewer(downloadFile);
            } else {
                loadPhoneApp();
            }
        }
    }

    /**
     * This is a function which hides the internal PDF reader and sends the User to
     * one of the App Provided PDF readers that might be installed on the Phone,
     * falling back to the web viewer when there is none
     */
    public void loadPhoneApp() {
        PDFView pdfViewer = findViewById(R.id.pdfViewer);
        // The PDFView is hidden and the WebView shown first, so that the web fallback is on screen
        // if no outside app opens the link.
        pdfViewer.setVisibility(View.GONE);

        WebView wvPdfViewer = findViewById(R.id.wvPdfViewer);
        wvPdfViewer.setVisibility(View.VISIBLE);
        try {
            // If no installed app can handle the link, startActivity throws
            // ActivityNotFoundException and control passes to loadWebView. finish() is reached
            // only when an app was started.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sPdf)));
            finish();
        } catch (Exception ex) {
            loadWebView();
        }
    }

    public void loadWebView() {

        WebView wvPdfViewer = findViewById(R.id.wvPdfViewer);

        WebSettings webSettings = wvPdfViewer.getSettings();
        webSettings.setAllowContentAccess(true);
        // File access is turned on so the WebView can read file URLs.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Together with clearCache below, this makes every open fetch the document again instead
        // of using a stored copy.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setDomStorageEnabled(true);

        wvPdfViewer.clearCache(true);
        wvPdfViewer.clearHistory();
        wvPdfViewer.setVerticalScrollBarEnabled(true);
        wvPdfViewer.setHorizontalScrollBarEnabled(false);
        wvPdfViewer.setInitialScale(100);

        // The PDF address is passed, encoded, to the online viewer as its url query parameter.
        wvPdfViewer.loadUrl("https://drive.google.com/viewer?embedded=true&url=" + Uri.encode(sPdf));
        wvPdfViewer.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if(pbWorking != null && pbWorking.isShowing()){
                    pbWorking.dismiss();
                }
                // This removes the viewer page's element with role "toolbar". It relies on
                // JavaScript being enabled above.
                view.loadUrl("javascript:(function() { document.querySelector('[role=\"toolbar\"]').remove(); })()");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (pbWorking != null && pbWorking.isShowing()) {
                    pbWorking.dismiss();
                }
                Toast.makeText(getBaseContext(), "Failed to load the File, please re-try.", Toast.LENGTH_LONG).show();
                // On a load error the screen closes once the message has been shown.
                finish();
            }
        });
    }

    /**
     * In the default onCreate function of the class the buttons, images, lists, etc. on the
     * different sections are wired up (mapped) to the class variables
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_viewer);

        FirebaseCrashlytics objCrashlytics = FirebaseCrashlytics.getInstance();
        objCrashlytics.setCrashlyticsCollectionEnabled(true);
        objCrashlytics.setUserId(App.sAccountId);
        objCrashlytics.setCustomKey("Username", App.sUsername);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The title is optional; without it the toolbar keeps its default title.
        if (getIntent().hasExtra("Title")) {
            getSupportActionBar().setTitle(getIntent().getStringExtra("Title"));
        }

        sPdf = getIntent().getStringExtra("URL");
        sSection = getIntent().getStringExtra("Section");

        // The local path depends only on this name, so the existence check below reuses any
        // earlier file saved under it.
        sFileName = Common.getUrlFileName(sPdf);

        File pdfFile = new File(Common.getDownloadsDir(), sFileName);
        if (pdfFile.exists()) {
            openPdfViewer(pdfFile);
        } else {
            // The download runs off the main thread; onPostExecute then opens the result.
            new DownloadTask().execute();
        }
    }

    /**
     * This function will add the Download Button to the Action Bar for Downloading the current PDF
     * to the phone which is being view.
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.download, menu);
        return true;
    }

    /**
     * When the User clicks the Back Button on the toolbar it will call this onOptionsItemSelected function
     * and it handles the behaviour and what action it should execute.
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.iDownload) {
            // A copy cached by DownloadTask sits at this same path, so it counts as already
            // downloaded.
            File downloadedFile = new File(Common.getDownloadsDir(), sFileName);
            if (downloadedFile.exists()) {
                Toast.makeText(this, "This File is already Downloaded on the Phone", Toast.LENGTH_LONG).show();
            } else {
                Common.addToDownloads(getApplicationContext(), sPdf, sFileName);
            }
        } else if (id == android.R.id.home) {
            // Overview goes to Home tab 0, and any other name, Notices too, is passed on as
            // "Section". A null or empty section, or "Notifications", uses a normal back instead.
            if (sSection != null && !sSection.equalsIgnoreCase("") && !sSection.equalsIgnoreCase("Notifications")) {
                Intent i = new Intent(getApplicationContext(), Home.class);
                if (sSection.equalsIgnoreCase("Overview")) {
                    i.putExtra("Tab", 0);
                } else {
                    i.putExtra("Section", sSection);
                }
                startActivity(i);
            } else {
                super.onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This is a Broadcast Receiver which is looking out for when a download has completed on the
     * phone. When it finds this information it will call the
     * downloadCompleted function in the Common Class which will process the details of what was downloaded.
     */
    public BroadcastReceiver brFileDownloaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            //Getting the Download ID of the completed file
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            //Passing the ID of the downloaded file to the downloadCompleted function
            //which does the processing and tells the User that the Download is completed
            Common.downloadCompleted(PdfViewer.this, getApplicationContext(), downloadId);
        }
    };

    /**
     * This function makes sure that the BroadCast Receiver is removed from the Activity
     * when the Activity is in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, and
            // that is ignored here.
            unregisterReceiver(brFileDownloaded);
        } catch (Exception ex) {
        }
    }

    /**
     * This function is put into action when the Activity Class is brought back into
     * full focus from the background and it just makes sure that the BroadCast Receiver
     * is connected again
     */
    @Override
    public void onResume() {
        super.onResume();
        // Registration only lasts from onResume to onPause, so downloads that finish while this
        // screen is in the background are not reported here.
        registerReceiver(brFileDownloaded, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * This function will load up the PDF reader from the downloaded File.
     *
     * @param pdfFile
     */
    public void openPdfViewer(File pdfFile) {
        PDFView pdfViewer = findViewById(R.id.pdfViewer);
        Uri fileUri = Uri.fromFile(pdfFile);
        // The local file is opened through a file Uri. Any render error falls back to
        // loadPhoneApp.
        pdfViewer.fromUri(fileUri)
                .enableAnnotationRendering(true)
                .enableAntialiasing(true)
                .onError(new OnErrorListener() {
                    @Override
                    public void onError(Throwable t) {
                        Log.e("StudentPortal", " ::" + t.getMessage());
                        loadPhoneApp();
                    }
                }).load();
    }
}
