package com.allerio.android;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Remakes the packaged database (README): the app's own full download of the packaged data
 * version (v1) from the event server stand-in, on a fresh install and signed out, copied to
 * src/main/assets/databases/allerio.db. Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class PackagedDatabase {

    @Test
    public void make() throws Exception {
        new AppHost().loadEvent();
        // VACUUM rewrites the file without free pages, so the asset is only as large as the v1
        // data needs.
        AlleRioApplication.getDB().getWritableDatabase().execSQL("VACUUM");
        // The copy reads the file on disk, so the database is closed first so that every write is
        // in the file.
        AlleRioApplication.getDB().close();
        // This is the path the app's own database helper wrote to inside the app's data directory.
        File made = new File(AppHost.app().getApplicationInfo().dataDir, "databases/allerio.db");
        Files.copy(made.toPath(), Paths.get("src/main/assets/databases/allerio.db"), StandardCopyOption.REPLACE_EXISTING);
        System.out.println("saved src/main/assets/databases/allerio.db");
    }
}
