/*
 * Robolectric tests for the three viewer activities, PictureViewer, PdfViewer and VideoPlayer.
 * Each test builds an intent pointing at a file on the local school server, which is restarted
 * before every test, then runs the main looper until the activity's background work shows its
 * result. The picture tests check the shown drawable, the requests recorded by the DownloadManager
 * shadow and how the viewer handles the completion broadcast. The zoom test feeds multi-touch
 * events to TouchImageView and reads the image matrix back. The PDF tests check the copy saved in
 * Downloads and the hand-off to another app, and the video tests register a shadow AVC decoder so
 * ExoPlayer can play under Robolectric.
 */
package com.zalmelix.studentportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.firebase.FirebaseApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ViewersTest {

    @Before
    public void setUp() {
        // A fresh server per test gives each test unchanged files; it must start before viewer()
        // is called, since viewer() reads server.url().
        TestSupport.startServer();
        // The viewers open after Splash or App has started Firebase (Robolectric runs no init provider)
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
    }

    /**
     * Puts the full URL of a served file into the named extra, e.g. photo1.png becomes
     * server.url() + "files/photo1.png"; the plain concatenation needs url() to end with a slash.
     */
    private static Intent viewer(Class<?> type, String extra, String file) {
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra(extra, TestSupport.server.url() + "files/" + file);
    }

    /**
     * Depth-first search of a view tree for a TextView whose text equals the string exactly, so
     * messages drawn inside the window's own views can be asserted.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        // The instanceof test sits in the loop condition, so a view that is not a ViewGroup skips
        // the loop and returns false.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * Sends the broadcast DownloadManager sends when a download ends, carrying the id to look up,
     * then drains the main looper so the viewer's receiver has run before the caller asserts.
     */
    private static void completeDownload(PictureViewer viewer, long id) {
        viewer.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock forward 50 ms on each poll so the player's delayed work runs,
     * not only posted tasks, while waitFor keeps the overall time limit.
     */
    private static void play(BooleanSupplier done) {
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return done.getAsBoolean();
        });
    }

    /**
     * Builds an event from x,y pairs, one pointer per pair with ids 0, 1, … in order;
     * touch(ACTION_MOVE, 10, 20, 30, 40) gives pointer 0 at (10,20) and pointer 1 at (30,40). An
     * odd trailing value is dropped by the integer division.
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; meta state, button state, device id, edge flags,
        // source and flags are 0, and precision is 1 on both axes.
        return MotionEvent.obtain(now, now, action, count, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    // PictureViewer shows the picture, downloads it into Downloads and reports the finished download.
    @Test
    public void pictureViewerShowsAndDownloadsPicture() throws Exception {
        PictureViewer viewer = (PictureViewer) TestSupport.open(viewer(PictureViewer.class, "Picture", "photo1.png").putExtra("Title", "Relay race"));
        TouchImageView image = viewer.findViewById(R.id.ivPicture);
        // The picture loads in the background and is shown as a TransitionDrawable whose second
        // layer holds the bitmap, so that class appearing means the load finished.
        TestSupport.waitFor(() -> image.getDrawable() instanceof TransitionDrawable);
        assertTrue(((TransitionDrawable) image.getDrawable()).getDrawable(1) instanceof BitmapDrawable);
        assertEquals("Relay race", viewer.getSupportActionBar().getTitle());
        assertFalse(viewer.pbWorking.isShowing());

        // The shadow DownloadManager records requests instead of fetching, so the request's URI
        // and destination can be read back.
        viewer.findViewById(R.id.iDownload).performClick();
        DownloadManager dm = (DownloadManager) viewer.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals(Uri.parse(TestSupport.server.url() + "files/photo1.png"), shadowOf(request).getUri());
        assertEquals(Uri.fromFile(new File(Common.getDownloadsDir(), "photo1.png")), shadowOf(request).getDestination());
        // The first request enqueued on the shadow gets id 0; its status is set before the
        // broadcast so the viewer's query sees success.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        completeDownload(viewer, 0);
        assertTrue(shows(viewer.getWindow().getDecorView(), "Download completed: photo1.png"));
    }

    // Download rules: a picture already in Downloads is not fetched again; failed and cancelled downloads are reported.
    @Test
    public void downloadAlreadySavedFailedOrCancelled() throws Exception {
        PictureViewer viewer = (PictureViewer) TestSupport.open(viewer(PictureViewer.class, "Picture", "photo2.png"));
        DownloadManager dm = (DownloadManager) viewer.getSystemService(Context.DOWNLOAD_SERVICE);
        viewer.findViewById(R.id.iDownload).performClick();
        shadowOf(shadowOf(dm).getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
        completeDownload(viewer, 0);
        assertTrue(shows(viewer.getWindow().getDecorView(), "Download failed: photo2.png"));
        // Id 7 matches no enqueued request, so the viewer's query finds nothing, and it reports
        // that as cancelled.
        completeDownload(viewer, 7);
        assertTrue(shows(viewer.getWindow().getDecorView(), "Download cancelled"));

        File saved = new File(Common.getDownloadsDir(), "photo2.png");
        saved.getParentFile().mkdirs();
        // An empty file of the same name is enough to count as already downloaded: a toast is
        // shown and nothing is enqueued, so the count stays at the one failed request.
        assertTrue(saved.createNewFile());
        viewer.findViewById(R.id.iDownload).performClick();
        assertEquals("This Picture is already Downloaded on the Phone", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(dm).getRequestCount());
    }

    // TouchImageView: the picture starts fitted; a pinch zooms it at most 5 times and a drag keeps it over the view.
    @Test
    public void pictureZoomsAndDragsWithinLimits() throws Exception {
        PictureViewer viewer = (PictureViewer) TestSupport.open(viewer(PictureViewer.class, "Picture", "photo3.png"));
        TouchImageView image = viewer.findViewById(R.id.ivPicture);
        TestSupport.waitFor(() -> image.getDrawable() instanceof TransitionDrawable);
        // The drawable's bounds mapped through the image matrix give the picture's rectangle on
        // screen; fitted means full view width, centred vertically.
        RectF fitted = new RectF(image.getDrawable().getBounds());
        image.getImageMatrix().mapRect(fitted);
        assertEquals(image.getWidth(), fitted.width(), 0.5f);
        assertEquals(image.getHeight() / 2f, fitted.centerY(), 0.5f);

        float cx = image.getWidth() / 2f, cy = image.getHeight() / 2f;
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, cx - 10, cy));
        // The second pointer goes down with pointer index 1 in the action bits, 20 px from the
        // first, around the centre.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 10, cy, cx + 10, cy));
        // Each step spreads the fingers 100 px further each way, ending 4020 px apart from an
        // initial 20, a ratio of 201, far past MAX_ZOOM, so the scale must be clamped.
        for (int step = 1; step <= 20; step++) {
            image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, cx - 10 - 100 * step, cy, cx + 10 + 100 * step, cy));
        }
        // Lifting pointer 1 leaves pointer 0 at cx - 2010; the single-pointer moves then drag it
        // 100 px right and down per step, 1000 px each way in total.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 2010, cy, cx + 2010, cy));
        for (int step = 1; step <= 10; step++) {
            image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, cx - 2010 + 100 * step, cy + 100 * step));
        }
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, cx - 1010, cy + 1000));
        RectF zoomed = new RectF(image.getDrawable().getBounds());
        image.getImageMatrix().mapRect(zoomed);
        // Width exactly MAX_ZOOM times the fitted width shows the clamp held; the right and down
        // drag would bare the top-left, so left and top must stop at 0.
        assertEquals(TouchImageView.MAX_ZOOM * fitted.width(), zoomed.width(), 0.5f);
        assertEquals(0f, zoomed.left, 0.5f);
        assertEquals(0f, zoomed.top, 0.5f);
    }

    // PdfViewer downloads the PDF into Downloads and shows it in PDFView.
    @Test
    public void pdfViewerDownloadsAndShowsPdf() throws Exception {
        PdfViewer viewer = (PdfViewer) TestSupport.open(viewer(PdfViewer.class, "URL", "circular.pdf").putExtra("Title", "Circular"));
        PDFView pdf = viewer.findViewById(R.id.pdfViewer);
        TestSupport.waitFor(() -> pdf.getPageCount() > 0);
        assertEquals(View.VISIBLE, pdf.getVisibility());
        assertEquals("Circular", viewer.getSupportActionBar().getTitle());
        // The source path is relative to the test's working directory; equal lengths show the
        // whole PDF was saved, and no started activity shows there was no hand-off.
        assertEquals(new File("stubs/server/files/circular.pdf").length(), new File(Common.getDownloadsDir(), "circular.pdf").length());
        assertNull(shadowOf(viewer).getNextStartedActivity());
    }

    // PdfViewer opens a copy already in Downloads without the server, and hands a PDF it cannot download to another app.
    @Test
    public void pdfViewerUsesSavedCopyOrHandsOff() throws Exception {
        File saved = new File(Common.getDownloadsDir(), "old-circular.pdf");
        saved.getParentFile().mkdirs();
        Files.copy(new File("stubs/server/files/circular.pdf").toPath(), saved.toPath());
        // The copy is put in Downloads before the viewer opens, so its pages must show and the
        // activity must stay open.
        PdfViewer cached = (PdfViewer) TestSupport.open(viewer(PdfViewer.class, "URL", "old-circular.pdf"));
        PDFView pdf = cached.findViewById(R.id.pdfViewer);
        TestSupport.waitFor(() -> pdf.getPageCount() > 0);
        assertFalse(cached.isFinishing());

        Intent missing = viewer(PdfViewer.class, "URL", "missing.pdf");
        PdfViewer viewer = (PdfViewer) TestSupport.open(missing);
        // A file the server does not have makes the viewer finish and start ACTION_VIEW on the
        // same URL, saving nothing in Downloads.
        TestSupport.waitFor(viewer::isFinishing);
        Intent handedOff = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, handedOff.getAction());
        assertEquals(Uri.parse(missing.getStringExtra("URL")), handedOff.getData());
        assertFalse(new File(Common.getDownloadsDir(), "missing.pdf").exists());

        // A download cut off midway is handed off too, and leaves no partial copy to reopen later.
        try (ServerSocket cut = new ServerSocket(0)) {
            // The thread reads request lines up to the blank line that ends the headers, then
            // promises 100000 bytes but sends only a short PDF header before the socket closes,
            // cutting the body off.
            new Thread(() -> {
                try (Socket socket = cut.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    while (!request.readLine().isEmpty()) { }
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n%PDF-1.4\n".getBytes());
                } catch (IOException ignored) { }
            }).start();
            // The URL is built by hand because this server listens on its own port, not the school
            // server's.
            PdfViewer broken = (PdfViewer) TestSupport.open(new Intent(RuntimeEnvironment.getApplication(), PdfViewer.class)
                    .putExtra("URL", "http://127.0.0.1:" + cut.getLocalPort() + "/files/cut.pdf"));
            TestSupport.waitFor(broken::isFinishing);
            assertEquals(Intent.ACTION_VIEW, shadowOf(broken).getNextStartedActivity().getAction());
            assertFalse(new File(Common.getDownloadsDir(), "cut.pdf").exists());
        }
    }

    // VideoPlayer streams an album's video from the server, plays it to the end and closes.
    @Test
    public void videoPlayerPlaysAlbumVideo() throws Exception {
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel62;
        // ExoPlayer chooses decoders from the MediaCodec list, so an AVC entry at High profile,
        // level 6.2, with flexible YUV output is registered for it to pick.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        // The shadow decoder copies each input buffer to the output unchanged, with 100000-byte
        // buffers on both sides.
        ShadowMediaCodec.addDecoder("test.avc", new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in)));
        // ExoPlayer caches decoder lookups in static state, so the cache is cleared for the new
        // codec to be found.
        MediaCodecUtil.clearDecoderInfoCache();

        Intent intent = viewer(VideoPlayer.class, "Video", "clip.mp4").putExtra("Picture", TestSupport.server.url() + "files/video-thumb.png");
        VideoPlayer video = (VideoPlayer) TestSupport.open(intent);
        play(() -> video.player.getPlaybackState() == Player.STATE_READY);
        // 1000 ms and width 64 are properties of clip.mp4 as served; the activity finishing at the
        // end of playback is the wait condition.
        assertEquals(1000, video.player.getDuration());
        assertEquals(64, video.player.getVideoFormat().width);
        play(video::isFinishing);
        assertEquals(Player.STATE_ENDED, video.player.getPlaybackState());
        assertNull(video.player.getPlayerError());
        // Skipped plus rendered output buffers total 10, so every decoded frame left the decoder.
        assertEquals(10, video.player.getVideoDecoderCounters().skippedOutputBufferCount + video.player.getVideoDecoderCounters().renderedOutputBufferCount);
    }

    // VideoPlayer hands a YouTube link to another app and closes.
    @Test
    public void youTubeVideoGoesToAnotherApp() {
        String link = "https://www.youtube.com/watch?v=Xa1Bc2De3Fg";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayer.class).putExtra("Video", link);
        // Only create() runs, so the hand-off and finish must both happen in onCreate.
        VideoPlayer video = Robolectric.buildActivity(VideoPlayer.class, intent).create().get();
        Intent started = shadowOf(video).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(link), started.getData());
        assertTrue(video.isFinishing());
    }

    // VideoPlayer tells the user when the video cannot be played, and closes on OK.
    @Test
    public void missingVideoShowsErrorAndCloses() throws Exception {
        VideoPlayer video = (VideoPlayer) TestSupport.open(viewer(VideoPlayer.class, "Video", "missing.mp4"));
        // The server has no missing.mp4, so the player ends with an error and the activity shows
        // its dialog.
        play(() -> video.player.getPlayerError() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Video Play Error", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work is posted, so the looper runs before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(video.isFinishing());
    }
}
