package yo.host.ui.landscape;

import android.content.Context;
import androidx.annotation.WorkerThread;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;

import rs.lib.Logger;
import rs.lib.util.FileUtil;
import yo.lib.AppSession;
import yo.lib.skyeraser.core.LandscapeStorage;

public class LandscapeMigrationHelper {
    private Map<String, String> migratedFiles = new HashMap<>();

    @WorkerThread
    public boolean migrate(Context context) {
        Logger.log("LandscapeMigrationHelper", "migrate");
        // Cleared first so that every early return leaves an empty map.
        migratedFiles.clear();
        File sourceDir = new File(AppSession.getStorageLandscapeDir("YoWindow"));
        if (!sourceDir.exists()) {
            Logger.log("LandscapeMigrationHelper", "migrate: source dir does NOT exists");
            // A missing source dir means nothing to move, which counts as success.
            return true;
        }
        boolean success = true;

        File[] sourceFiles = sourceDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith("yla");
            }
        });

        // listFiles gives null on an I/O error, which is reported as failure; an empty array
        // counts as success.
        if (sourceFiles == null) {
            Logger.log("LandscapeMigrationHelper", "migrate: problem listing files");
            return false;
        }
        Logger.log("LandscapeMigrationHelper", "migrate: source files count %d", sourceFiles.length);
        if (sourceFiles.length == 0) {
            return true;
        }

        File targetDir = new File(AppSession.getStorageLandscapeDir("YoWindowWeather"));
        targetDir.mkdirs();

        LandscapeStorage eraser = new LandscapeStorage(context);
        // This local map shadows the field, which is only replaced once the loop ends.
        Map<String, String> migratedFiles = new HashMap<>();

        for (int i=0; i<sourceFiles.length; i++) {
            File sourceFile = sourceFiles[i];
            // The target name is the source name with ".yla" removed, so "a.yla" becomes "a",
            // passed to storage with kind 1.
            File targetFile = eraser.getFile(sourceFile.getName().replace(".yla", ""), 1);
            boolean copied = false;
            try {
                FileUtil.copy(sourceFile, targetFile);
                copied = true;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.log("LandscapeMigrationHelper", "migrate: error " + e);
                // One failed copy makes the whole run return false, but the loop still goes on
                // with the remaining files.
                success = false;
            }
            Logger.log("LandscapeMigrationHelper", "migrate: %s - copied=%b", sourceFile.getName(), copied);
            if (copied) {
                // The delete result is not checked, and the pair is recorded either way.
                sourceFile.delete();
                migratedFiles.put("file://" + sourceFile.getAbsolutePath(), "file://" + targetFile.getAbsolutePath());
            }
        }

        this.migratedFiles = migratedFiles;
        return success;
    }

    public boolean hasSourceFiles() {
        File sourceDir = new File(AppSession.getStorageLandscapeDir("YoWindow"));
        if (!sourceDir.exists()) return false;

        String[] sourceFiles = sourceDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith("yla");
            }
        });

        if (sourceFiles == null) {
            return false;
        }

        return sourceFiles.length > 0;
    }

    public Map<String, String> getMigratedFiles() {
        return migratedFiles;
    }
}
