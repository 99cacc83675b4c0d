/*
 * Follows the app's downloads. A first start through LaunchActivity must install the legal texts
 * and list the package for "911". HttpUtils.downloadAndVerify with a checksum the body does not
 * match must throw DownloadException, keep the target folder as it was and leave no copy in the
 * temporary folder. ZipUtils.unzip must unpack an archive that has no central directory. Finally,
 * a package zip that arrives while the download receiver is unregistered must be unpacked, its
 * movie fetched and its version set on the next start.
 */
package de.garvatia.gtk.data;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import de.garvatia.gtk.AppTestCase;
import de.garvatia.gtk.LaunchActivity;
import de.garvatia.gtk.MCPActivity;
import de.garvatia.gtk.util.DownloadException;
import de.garvatia.gtk.util.HttpUtils;
import de.garvatia.gtk.util.StorageManager;
import de.garvatia.gtk.util.ZipUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Catalogue, legal texts, package zip, unzip and movie, as the app fetches them from the stand-in server. */
public class DownloadChainTest extends AppTestCase {

    private static void firstStart() throws Exception {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        // Waits up to 10000 ms until LaunchActivity has started another activity, then takes that
        // activity as the main screen.
        settleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null, 10000);
        startNext(MCPActivity.class);
    }

    @Test
    public void firstStartInstallsTheVerifiedLegalTextsThatListThePackage() throws Exception {
        firstStart();
        assertTrue(new File(StorageManager.getInstance().getSubDir("disclaimer"), "legal_911-2019.html").isFile());
        assertEquals(TEST_PACKAGE, app().getContentManager().getPackagesForModel("911").get(0).name);
    }

    @Test
    public void legalZipWithAnotherChecksumLeavesTheOldTextsInPlace() throws Exception {
        File dir = new File(app().getFilesDir(), "legal");
        dir.mkdirs();
        new File(dir, "legal_old.html").createNewFile();
        try {
            // The checksum given does not match the archive, so the call must fail with
            // DownloadException before anything is unpacked.
            HttpUtils.downloadAndVerify("http://cn-content.example/p/legal/legal_cn.zip", "0123", dir.getPath());
            fail();
        } catch (DownloadException expected) {
        }
        // Only the earlier file remains: nothing from the rejected zip was written, and the old
        // text was not removed.
        assertArrayEquals(new String[] {"legal_old.html"}, dir.list());
    }

    /** The body is one no other checked download fetches, so only this call's copy could match. */
    @Test
    public void checkedDownloadLeavesNoCopyInTheTemporaryFolder() throws Exception {
        // The start time is set back one second so that a copy written during the call still
        // counts if its lastModified is rounded down.
        long start = System.currentTimeMillis() - 1000;
        String url = "http://cn-content.example/p/faq/faq_cn.json";
        try {
            HttpUtils.downloadAndVerify(url, "0123", new File(app().getFilesDir(), "legal").getPath());
            fail();
        } catch (DownloadException expected) {
        }
        // The body is fetched again for comparison. A temporary file with the "gtk" prefix,
        // written since start and matching the body in length and bytes, would be this call's
        // leftover.
        byte[] body = HttpUtils.fetchText(url).getBytes(StandardCharsets.UTF_8);
        for (File f : new File(System.getProperty("java.io.tmpdir")).listFiles((d, name) -> name.startsWith("gtk")))
            assertFalse(f.lastModified() >= start && f.length() == body.length && Arrays.equals(body, Files.readAllBytes(f.toPath())));
    }

    /** An archive cut off before its central directory is read entry by entry, folders included. */
    @Test
    public void cutArchiveUnpacksItsFolderAndTheFileInIt() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // The directory entry "dm/" has no data; unzip must still create the folder rather than
        // fail on it.
        zip.putNextEntry(new ZipEntry("dm/"));
        zip.putNextEntry(new ZipEntry("dm/page.html"));
        zip.write("page".getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        File cut = new File(app().getFilesDir(), "cut.zip");
        // The ZipOutputStream is never finished or closed, so the written bytes hold only the
        // local entries and no central directory.
        Files.write(cut.toPath(), bytes.toByteArray());

        File dir = new File(app().getFilesDir(), "cut");
        ZipUtils.unzip(cut, dir);
        assertEquals("page", new String(Files.readAllBytes(new File(dir, "dm/page.html").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void restartUnpacksAContentZipThatArrivedWhileTheAppWasGone() throws Exception {
        firstStart();
        DownloadPackage car = app().getContentManager().getPackageByName(TEST_PACKAGE);
        // the app is gone when the download service finishes
        app().unregisterReceiver(DownloadHelper.downloadReceiver);
        car.enqueueDownload(car.getAllowedNetwork(), DownloadHelper.DownloadType.ContentPackage, -1);
        settle(500);
        assertTrue(new File(StorageManager.getInstance().getSubDir(TEST_PACKAGE), TEST_PACKAGE + ".zip").isFile());
        restartApp();

        Robolectric.buildActivity(LaunchActivity.class).setup();
        DownloadPackage restored = app().getContentManager().getPackageByName(TEST_PACKAGE);
        // On the relaunch, the package taken from the content manager must report completion
        // within 20000 ms.
        settleUntil(restored::isCompleted, 20000);

        assertTrue(restored.isCompleted());
        assertTrue(new File(restored.androidPathContent, "manifest.json").isFile());
        // Completing the package removes its zip after unpacking manifest.json into
        // androidPathContent, and the movie is present as well.
        assertFalse(restored.getZipFile().exists());
        assertTrue(restored.movieExists());
        assertEquals(1, restored.version);
    }
}
