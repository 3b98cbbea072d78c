package com.zalmelix.studentportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
    private final Context context = RuntimeEnvironment.getApplication();

    // Cache files: text round trip, a missing file, and the age the lists compare with App.CACHE_TIME.
    @Test
    public void cacheFilesKeepTextAndAge() {
        assertEquals("", Common.readFile(context, "notices.json"));
        assertEquals(0, Common.getModifiedTime(context, "notices.json"));
        assertTrue(Common.writeFile(context, "notices.json", "[{\"Title\":\"Café\"}]"));
        assertEquals("[{\"Title\":\"Café\"}]", Common.readFile(context, "notices.json"));
        assertTrue(Math.abs(System.currentTimeMillis() - Common.getModifiedTime(context, "notices.json")) < App.CACHE_TIME);
    }

    // Dates from the server shown as "dd MMM yyyy" / "dd MMM yyyy hh:mm a"; anything else unchanged.
    @Test
    public void formatsServerDates() {
        assertEquals("27 Jan 2022", Common.getFormattedDate("2022-01-27"));
        assertEquals("27 Jan 2022 02:05 PM", Common.getFormattedDate("2022-01-27 14:05:00"));
        assertEquals("27/01/2022", Common.getFormattedDate("27/01/2022"));
        assertEquals("2022-13-45", Common.getFormattedDate("2022-13-45"));
    }

    // Links: decoded text and the file name a download is saved under.
    @Test
    public void decodesLinksAndFileNames() {
        assertEquals("http://host/files/report card.pdf", Common.getDecodedUrl("http://host/files/report%20card.pdf"));
        assertEquals("", Common.getDecodedUrl(""));
        assertEquals("report card.pdf", Common.getUrlFileName("http://host/files/report%20card.pdf?v=2"));
    }

    // Profile photo: a large picture is scaled so its longer side is maxSide and turned upright by its EXIF, as a JPEG; a small one keeps its size.
    @Test
    public void resizesPictures() throws Exception {
        File out = new File(context.getFilesDir(), "small.jpg");
        assertTrue(Common.resizeImage(jpeg("big.jpg", 2000, 1500, ExifInterface.ORIENTATION_ROTATE_90), out, 800));
        assertSize(600, 800, out);
        assertTrue(Common.resizeImage(jpeg("little.jpg", 400, 300, ExifInterface.ORIENTATION_NORMAL), out, 800));
        assertSize(400, 300, out);
    }

    // Camera photo: EXIF orientation 90 is turned upright.
    @Test
    public void turnsCameraPictureUpright() throws Exception {
        File photo = jpeg("camera.jpg", 400, 300, ExifInterface.ORIENTATION_ROTATE_90);
        Common.resetPictureAngle(photo);
        assertSize(300, 400, photo);
    }

    // Photo upload: the file's bytes as unwrapped Base64 form data, "" for a file that cannot be read.
    @Test
    public void encodesFileData() throws Exception {
        File file = new File(context.getFilesDir(), "photo.jpg");
        byte[] bytes = new byte[300];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 7);
        Files.write(file.toPath(), bytes);
        assertEquals(java.util.Base64.getEncoder().encodeToString(bytes), Common.getFileData(file.getPath()));
        assertEquals("", Common.getFileData(new File(context.getFilesDir(), "none.jpg").getPath()));
    }

    private static void assertSize(int width, int height, File file) throws Exception {
        BufferedImage image = ImageIO.read(file);
        assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
    }

    private File jpeg(String name, int width, int height, int orientation) throws Exception {
        File file = new File(context.getFilesDir(), name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }
}
