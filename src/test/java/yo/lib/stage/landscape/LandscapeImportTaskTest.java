/*
 * Imports a zipped landscape file holding only a manifest and checks that it lands in
 * LandscapeInfoCollection as an editable local landscape, with its file on disk and a file-scheme
 * result uri. A plain text file with the same extension must fail with an error and no result uri,
 * and leave no copy beside the imported landscape. importFile starts a task and polls until it
 * finishes.
 */
package yo.lib.stage.landscape;

import static org.junit.Assert.*;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.RsSystem;
import yo.test.Loop;

@RunWith(RobolectricTestRunner.class)
public class LandscapeImportTaskTest {

    private static LandscapeImportTask importFile(File file) {
        final LandscapeImportTask task = new LandscapeImportTask(Uri.fromFile(file));
        task.start();
        Loop.until(task::isFinished);
        return task;
    }

    @Test
    public void importsALandscapeFileIntoTheLocalLandscapes() throws Exception {
        RsSystem.init(RuntimeEnvironment.getApplication());
        File dir = Files.createTempDirectory("import").toFile();
        File yla = new File(dir, "Lake.yla");
        // The smallest landscape this test imports: a zip with one manifest.json entry naming it
        // Lake.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(yla))) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write("{\"name\": \"Lake\"}".getBytes());
        }

        LandscapeImportTask task = importFile(yla);
        assertTrue(task.isSuccess());
        LandscapeInfo info = LandscapeInfoCollection.geti().get(task.getResultUri().toString());
        assertEquals("Lake", info.getManifest().getName());
        assertNotNull(info.getLocalInfo());
        assertTrue(info.isEditable());
        assertTrue(new File(info.getResolvedLocalPath()).isFile());
        assertEquals("file", task.getResultUri().getScheme());

        File notALandscape = new File(dir, "notes.yla");
        Files.write(notALandscape.toPath(), "text".getBytes());
        task = importFile(notALandscape);
        assertNotNull(task.getError());
        assertNull(task.getResultUri());
        // A failed import must leave no file in the folder that holds local landscapes.
        assertFalse(new File(new File(info.getResolvedLocalPath()).getParentFile(), "notes.yla").exists());
    }
}
