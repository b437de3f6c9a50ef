/*
 * Drives Settings › Updates end to end against the local HTTPS server that serveWeb starts, with
 * the installed version set to 1.2.5. The test checks for updates and confirms which release notes
 * appear. It then skips version 1.3.0 and downloads the update. Last, it checks that the install
 * intent points at a cached file whose SHA-256 matches the release and which opens as a zip.
 */
package uk.pelnono.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.List;
import java.util.zip.ZipInputStream;


/**
 * Settings › Updates against the releases feed's stand-in (stubs.WebServices on 127.0.0.1:443),
 * reached as api.github.com and github.com through the JVM's hosts file and trust store. The
 * installer is handed the download through the manifest's FileProvider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.TV)
public class SettingsUpdatesTest {

    @Test
    public void aNewerReleaseIsListedSkippedDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        // Reuses the server if one is already listening on 443 and sets the JVM trust store
        // properties; the finally block undoes both.
        SportsGuideTest.serveWeb();
        try {
            SettingsKit.playlist();
            // With 1.2.5 installed, both 1.2.6 and 1.3.0 count as newer, so the page lists the
            // notes of each.
            SettingsKit.version("1.2.5");
            StandaloneActivity app = SettingsKit.open("Updates");
            SettingsKit.click(app.settingsPage, "Check now");
            // The check finishes later; settleUntil polls for up to 10 000 ms until
            // settingsRelease is set.
            assertTrue(AppStart.settleUntil(10_000, () -> app.settingsRelease != null));
            List<String> shown = AppStart.texts(app.settingsPage);
            assertTrue(shown.toString(), shown.contains("Version 1.3.0"));
            assertTrue(shown.contains("• Match details show line-ups and the table"));
            assertTrue(shown.contains("Version 1.2.6"));
            assertTrue(shown.contains("• Fixes the guide when a provider sends no end times"));
            // These two notes must not be listed; only their absence is asserted.
            assertFalse(shown.contains("• Synopses from more sources"));
            assertFalse(shown.contains("• Faster channel switching (beta)"));

            SettingsKit.click(app.settingsPage, "Skip this version");
            // The stored value keeps the tag's leading v; the empty default makes a missing key
            // fail the assertion.
            assertEquals("v1.3.0", app.prefs.getString("update_skipped", ""));
            SettingsKit.click(app.settingsPage, "Download and install");
            // peekNextStartedActivity only looks, so the same intent is still there for
            // getNextStartedActivity below.
            assertTrue(AppStart.settleUntil(10_000,
                    () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
            Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals(StandaloneActivity.SETTINGS_APK, install.getType());
            // The file is found by the last segment of the intent's content Uri, under the cache's
            // updates folder.
            File apk = new File(app.getCacheDir(), "updates/" + install.getData().getLastPathSegment());
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] bytes = java.nio.file.Files.readAllBytes(apk.toPath());
            // A signum of 1 keeps a digest whose first bit is set positive, and %064x pads with
            // zeros, so a digest starting 0x00 still gives 64 lowercase hex digits.
            assertEquals(app.settingsRelease.sha256, String.format("%064x", new java.math.BigInteger(1, sha.digest(bytes))));
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(apk))) {
                assertEquals("assets/release.txt", zip.getNextEntry().getName());
            }
        } finally {
            // This runs even when an assertion fails, so port 443 and the trust store properties
            // are freed for later tests in this JVM.
            SportsGuideTest.stopStandIn();
        }
    }
}
