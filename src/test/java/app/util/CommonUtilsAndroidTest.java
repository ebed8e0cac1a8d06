/*
 * Runs the Android-bound CommonUtils helpers under Robolectric: a Parcelable.Creator built from a
 * ParcelReader, resource lookup by name with its fallbacks for missing names, the storage
 * directory, session file naming and old-directory cleanup, and the .tconfig round trip with its
 * failure path. setUp hands the application to SettingsManager before every test. The tests share
 * the storage directory, so each deletes or overwrites what it reads.
 */
package app.util;

import static org.junit.Assert.*;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.norratia.android.Norratia;
import com.norratia.android.SettingsManager;
import com.norratia.android.server.model.data.TestConfigInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The parts of CommonUtils that use Android: parcels, resources by name, directories, .tconfig. */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilsAndroidTest {
    /**
     * One day in milliseconds, for the directory ages below.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Before
    public void setUp() {
        SettingsManager.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void newCreatorReadsThroughARealParcel() {
        // The reader receives a class loader as an argument; the assertion below shows the creator
        // passes null.
        Parcelable.Creator<String> creator = CommonUtils.newCreator(new ParcelReader<String>() {
            public String createFromParcel(Parcel source, ClassLoader classLoader) {
                return source.readString() + "/" + source.readInt() + "/" + classLoader;
            }

            public String[] newArray(int size) {
                return new String[size];
            }
        });
        Parcel parcel = Parcel.obtain();
        parcel.writeString("clip");
        parcel.writeInt(42);
        // Rewinds so the creator reads from the first value.
        parcel.setDataPosition(0);
        assertEquals("clip/42/null", creator.createFromParcel(parcel));   // no class loader is passed on
        assertEquals(3, creator.newArray(3).length);
        parcel.recycle();
    }

    @Test
    public void resourcesAreFoundByName() {
        assertNotEquals(0, CommonUtils.getResourceId("string", "norratiaLike"));
        assertEquals("Like", CommonUtils.getStringResource("norratiaLike"));
        assertEquals(2, CommonUtils.getIntegerResource("norratiaVideoFeedColumns"));
        assertEquals(0xFFBBBBBB, CommonUtils.getColorResource("norratiaVideoCellPlaceholder"));
        assertEquals(96, CommonUtils.getDimensionResource("norratiaRefreshMaxOverscroll"));  // 96dp at mdpi
        assertNotNull(CommonUtils.getDrawableResource("norratia_button_background"));
        // The count given second picks the plural form; the last argument is only formatted.
        assertEquals("7 follower", CommonUtils.getPluralString("norratiaFollowers", 1, 7));
        assertEquals("7 followers", CommonUtils.getPluralString("norratiaFollowers", 7, 7));

        String missing = "norratiaNoSuchName";
        // Missing names give fallbacks, not exceptions: 0 for ids, integers, colors and
        // dimensions, an empty string for strings and plurals, null for drawables.
        assertEquals(Arrays.asList(0, "", 0, 0, 0, null, ""), Arrays.asList(CommonUtils.getResourceId("string", missing),
                CommonUtils.getStringResource(missing), CommonUtils.getIntegerResource(missing),
                CommonUtils.getColorResource(missing), CommonUtils.getDimensionResource(missing),
                CommonUtils.getDrawableResource(missing), CommonUtils.getPluralString(missing, 1, 1)));
    }

    @Test
    public void directoriesAreMadeNamedAndCleaned() throws IOException {
        String storage = CommonUtils.getStorageDirectory();
        // The hidden .Norratia directory under external storage, created by the call.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.Norratia", storage);
        assertTrue(new File(storage).isDirectory());
        SettingsManager.setDeveloperKey("example-key");
        // The session file is named developer key, a dash, then the package name.
        assertEquals(storage + "/example-key-com.norratia.android", CommonUtils.getSessionFilePath());
        String longKey = new String(new char[120]).replace('\0', 'k');   // names over 127 are cut to 126
        SettingsManager.setDeveloperKey(longKey);
        // Example: 120 'k's plus "-com.norratia.android" (21 characters) makes 141, over the
        // limit, so the first 126 are kept.
        assertEquals(storage + "/" + (longKey + "-com.norratia.android").substring(0, 126), CommonUtils.getSessionFilePath());
        SettingsManager.setDeveloperKey(null);
        // A null key still gives a file in the storage directory; its exact name is not asserted.
        assertTrue(CommonUtils.getSessionFilePath().startsWith(storage + "/"));
        // Restores the key for the rest of the test.
        SettingsManager.setDeveloperKey("example-key");

        // Only subdirectories older than two days go, with their contents.
        File old = new File(storage, "old");
        File fresh = new File(storage, "fresh");
        File oldFile = new File(storage, "old.mp4");
        // mkdirs on old/nested also creates old.
        assertTrue(new File(old, "nested").mkdirs() && fresh.mkdirs() && oldFile.createNewFile());
        assertTrue(new File(old, "nested/clip.mp4").createNewFile());
        long now = System.currentTimeMillis();
        // Ages are set after all files are created, so creating them cannot refresh the times.
        assertTrue(old.setLastModified(now - 3 * DAY) && fresh.setLastModified(now - DAY) && oldFile.setLastModified(now - 3 * DAY));
        CommonUtils.cleanOldDirectories(new File(storage));
        assertFalse(old.exists());
        // fresh, one day old, stays, and old.mp4 stays despite its three days because only
        // directories are removed.
        assertTrue(fresh.isDirectory() && oldFile.isFile());
    }

    @Test
    public void testConfigIsWrittenAndReadBack() {
        // Starts from no file: every counter reads 0 and stackTrace null.
        new File(CommonUtils.getStorageDirectory(), ".tconfig").delete();
        TestConfigInfo info = CommonUtils.readTestConfig();
        assertEquals(0, info.initStarted + info.initCompleted + info.recordingStarted + info.recordingCompleted);
        assertNull(info.stackTrace);

        info.initStarted = 3;
        info.initCompleted = 2;
        info.recordingStarted = 5;
        info.recordingCompleted = 4;
        info.compatibilityMode = true;
        info.stackTrace = "java.lang.IllegalStateException\n\tat Game.run";
        CommonUtils.writeTestConfig(info);
        TestConfigInfo read = CommonUtils.readTestConfig();
        // Every field survives the round trip, including the boolean and a stack trace with a
        // newline and a tab.
        assertEquals(Arrays.asList(3, 2, 5, 4, true, info.stackTrace), Arrays.asList(read.initStarted,
                read.initCompleted, read.recordingStarted, read.recordingCompleted, read.compatibilityMode, read.stackTrace));
    }

    @Test
    @Config(instrumentedPackages = "com.norratia.android.sandbox.tconfig") // fatalError: a sandbox of its own
    public void unreadableTestConfigReadsAsAnUnfinishedInit() throws IOException {
        FileWriter writer = new FileWriter(new File(CommonUtils.getStorageDirectory(), ".tconfig"));
        // Truncated JSON, so parsing fails.
        writer.write("{\"initStarted\": [");
        writer.close();
        TestConfigInfo info = CommonUtils.readTestConfig();
        // A failed read yields a config that records an init started but not completed, and sets
        // Norratia's fatal error flag.
        assertEquals(1, info.initStarted);
        assertEquals(0, info.initCompleted);
        assertTrue(Norratia.fatalError());
    }
}
