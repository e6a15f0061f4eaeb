/*
 * Loads a photo landscape, a jpg photo and a png mask, into a BaseTexture through
 * PhotoTextureLoadTask, once from a plain folder and once from a zip of the same files. Each load
 * must succeed at sample size 1 with a 40 by 20 pixel buffer in which the mask has changed the
 * photo's pixels. With the mask file deleted the load must fail, and the error signal must fire on
 * the main looper's thread, which the listener in load() records.
 */
package yo.lib.stage.landscape.photo;

import static org.junit.Assert.*;

import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.RsSystem;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.pixi.PixiRenderer;
import rs.lib.task.Task;
import rs.lib.u.BaseTexture;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.test.Loop;

@RunWith(RobolectricTestRunner.class)
public class PhotoTextureLoadTaskTest {
    private static final int PHOTO = 0xff3366cc;
    /**
     * Written by the error listener on the thread that signals the error; read once the task has
     * stopped.
     */
    private Thread errorThread;

    private static byte[] image(String format, int w, int h, int maskedRows) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // A negative maskedRows fills the whole image with the photo color; otherwise rows above
        // maskedRows are opaque black and the rest fully transparent, so image("png", 40, 20, 10)
        // makes rows 0..9 black and rows 10..19 transparent.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, maskedRows < 0 ? PHOTO : y < maskedRows ? 0xff000000 : 0);
        if (format.equals("jpg")) {
            // JPEG holds no alpha, so the ARGB image is drawn onto an RGB one before ImageIO
            // writes it.
            BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            rgb.getGraphics().drawImage(img, 0, 0, null);
            img = rgb;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    private Task load(File path, BaseTexture texture) throws Exception {
        LandscapeInfo info = new LandscapeInfo("file://" + path.getPath());
        // The manifest is read before the builder gets the info.
        info.readManifest();
        final Task task = new PhotoTextureLoadTask.Builder(texture, info).create();
        task.onErrorSignal.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                errorThread = Thread.currentThread();
            }
        });
        task.start();
        // Stops on either outcome, since a failed task is still checked for its error.
        Loop.until(() -> task.isFinished() || task.getError() != null);
        return task;
    }

    @Test
    public void readsPhotoAndMaskFromFolderAndZipIntoTheTexture() throws Exception {
        RsSystem.init(RuntimeEnvironment.getApplication());
        PixiRenderer renderer = new PixiRenderer(RsSystem.getInstance().mainThread);
        byte[][] files = {"{\"name\": \"Photo\"}".getBytes(), image("jpg", 40, 20, -1), image("png", 40, 20, 10)};
        String[] names = {"manifest.json", "photo.jpg", "mask.png"};
        File dir = Files.createTempDirectory("photo").toFile();
        File yla = new File(dir, "photo.yla");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(yla))) {
            for (int i = 0; i < 3; i++) {
                Files.write(new File(dir, names[i]).toPath(), files[i]);
                zip.putNextEntry(new ZipEntry(names[i]));
                zip.write(files[i]);
            }
        }
        // The folder and the zip hold the same three files, so both loads must give the same
        // texture.
        for (File path : new File[]{dir, yla}) {
            BaseTexture texture = new BaseTexture(renderer.getTextureManager());
            Task task = load(path, texture);
            assertTrue(task.isSuccess());
            assertEquals(1, texture.sampleSize);
            assertEquals(40, texture.getPixels().getWidth());
            int[] pixels = ((IntBuffer) texture.getPixels().getBuffer()).array();
            assertEquals(40 * 20, pixels.length);
            // Index 40 * 5 + 5 is row 5, column 5, inside the mask's black rows 0..9, so that
            // pixel must differ from the photo color.
            assertNotEquals("masked", PHOTO, pixels[40 * 5 + 5]);
        }

        new File(dir, "mask.png").delete();
        Task task = load(dir, new BaseTexture(renderer.getTextureManager()));
        assertNotNull(task.getError());
        assertEquals(Looper.getMainLooper().getThread(), errorThread);
    }
}
