/*
 * Robolectric tests that drive the Sync page of StandaloneActivity against a real WebDAV server
 * started fresh for each test. A second SyncService install with its own preferences and temp
 * folder syncs through the same server folder. The TV app keeps its settings in the "standalone"
 * preferences. The second install goes through syncSecond, which runs a sync, finishes it and
 * writes back what the merge gives. SyncKeystore.install() runs before anything seals credentials.
 * The tests cover the passphrase length rule, the recovery key's shape, two installs converging,
 * sync at start, a passphrase change and turning sync off.
 */
package uk.pelnono.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sync from the TV's Sync page against Apache's WebDAV, with a second install beside the app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.TV)
public class SyncTest {
    private SyncWebDav dav;
    /**
     * The app's own preferences file, read directly to see what a sync wrote.
     */
    private final SharedPreferences standalone = RuntimeEnvironment.getApplication().getSharedPreferences("standalone", 0);

    @Before
    public void up() throws Exception {
        // A fresh in-memory keystore per test, so no key made earlier can open this test's sync
        // file.
        SyncKeystore.install();
        // Folders "a" and "b" exist on the server, and each test syncs in its own folder.
        dav = new SyncWebDav("a", "b");
    }

    @After
    public void down() throws Exception {
        // Stops httpd and deletes its temp tree.
        dav.stop();
    }

    private static boolean toast(String text) {
        // Only the latest toast is compared, so an earlier toast with the same text does not
        // count.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /** A second install: its own settings and data folder, syncing through the same folder. */
    private static SyncService second(SharedPreferences prefs) throws IOException {
        // A new temp directory per call, so the second and third installs never share data files.
        return new SyncService(prefs, Files.createTempDirectory("second").toFile(), new CloudAuth(""));
    }

    /** The second install syncs once and takes what comes back, as the app does. */
    private static SyncService.Run syncSecond(SyncService install, SharedPreferences prefs) throws Exception {
        // One timestamp serves the backup, the run and finish.
        long now = System.currentTimeMillis();
        // The backup holds every preference of this install, with its other two parts empty.
        SyncService.Run run = install.run(Backup.create(prefs.getAll(), new HashMap<>(), new HashMap<>(), "", now), now);
        install.finish(run, now, "");
        // apply is null when there is nothing to take. Otherwise its settings are written back and
        // committed synchronously, so the next read sees them.
        if (run.apply != null) {
            SharedPreferences.Editor edit = prefs.edit();
            StandaloneActivity.settingsPutAll(edit, Backup.read(run.apply).settings);
            edit.commit();
        }
        return run;
    }

    @Test
    public void connectsAndTwoInstallsConverge() throws Exception {
        // Seeded before launch; the playlist "p1" that the second install later receives can only
        // come from the TV side.
        CompanionKit.seed();
        ActivityController<StandaloneActivity> controller = AppStart.launch();
        StandaloneActivity app = controller.get();
        SettingsPage page = SettingsKit.settings(app, "Sync");
        // No Dropbox app key is built in, so only WebDAV is offered.
        assertFalse(AppStart.texts(page).contains("Connect to Dropbox"));
        SettingsKit.click(page, "Connect to a WebDAV folder");
        // Answers in order: folder URL, user, password, passphrase and recovery key. "short" is
        // under eight characters, so it is refused.
        SettingsKit.answer(dav.root + "a", "tv", "secret", "short", "");
        assertTrue(AppStart.settleUntil(5000, () -> toast("Choose a passphrase of at least 8 characters.")));
        SettingsKit.click(page, "Connect to a WebDAV folder");
        SettingsKit.answer(dav.root + "a", "tv", "secret", "correct horse", "");
        // Up to ten seconds, since the first send goes to the real server.
        assertTrue(AppStart.settleUntil(10_000, () -> AppStart.texts(page).contains("Sent this TV's changes.")));
        String recovery = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message))
                .getText().toString().substring(0, 47);
        assertTrue(recovery, recovery.matches("([A-Z2-7]{5}-){7}[A-Z2-7]{5}"));
        // The account line names the server's host and the user.
        assertTrue(AppStart.texts(page).contains("127.0.0.1 as tv"));

        // A second install joins with the recovery key, takes the playlist and adds a setting.
        SharedPreferences other = RuntimeEnvironment.getApplication().getSharedPreferences("second", 0);
        // A setting only the second install has, to be carried to the TV.
        other.edit().putBoolean("guide_grid", true).commit();
        SyncService install = second(other);
        // An empty passphrase with the recovery key joins, and connect gives null.
        assertNull(install.connect(dav.root + "a", "tv", "secret", "", recovery));
        // The first sync of the second install has the TV's data to take.
        assertNotNull(syncSecond(install, other).apply);
        assertTrue(other.getString("playlists", "").contains("\"p1\""));

        // Sync now brings the setting here, and the app starts again with it.
        SettingsKit.click(page, "Sync now");
        // After taking remote changes, the activity is recreated, so the controller holds a new
        // instance.
        assertTrue(AppStart.settleUntil(10_000, () -> controller.get() != app));
        assertTrue(standalone.getBoolean("guide_grid", false));
        assertEquals(other.getString("playlists", ""), standalone.getString("playlists", ""));
        // Started again, the app syncs on its own and finds nothing new.
        assertTrue(AppStart.settleUntil(10_000, () -> standalone.getString(SyncService.NOTE, "").equals("Up to date.")));
        // Both now hold the same: nothing more to take.
        assertNull(syncSecond(install, other).apply);
    }

    @Test
    public void syncsAtStartChangesThePassphraseAndTurnsOff() throws Exception {
        CompanionKit.seed();
        ActivityController<StandaloneActivity> first = AppStart.launch();
        StandaloneActivity app = first.get();
        SettingsKit.click(SettingsKit.settings(app, "Sync"), "Connect to a WebDAV folder");
        SettingsKit.answer(dav.root + "b", "tv", "secret", "first passphrase", "");
        // last() turns positive once the first sync has finished.
        assertTrue(AppStart.settleUntil(10_000, () -> app.sync.last() > 0));
        SharedPreferences other = RuntimeEnvironment.getApplication().getSharedPreferences("second", 0);
        other.edit().putBoolean("tidy_names", true).commit();
        SyncService install = second(other);
        // Joins with the passphrase this time, and no recovery key.
        install.connect(dav.root + "b", "tv", "secret", "first passphrase", null);
        syncSecond(install, other);

        // Automatic sync: the next start brings the change in.
        first.pause().stop().destroy();
        ActivityController<StandaloneActivity> again = AppStart.launch();
        assertTrue(AppStart.settleUntil(10_000, () -> standalone.getBoolean("tidy_names", false)));
        // A short further settle before the Sync page is opened.
        AppStart.settle(200);
        StandaloneActivity now = again.get();
        SettingsPage page = SettingsKit.settings(now, "Sync");
        SettingsKit.click(page, "Sync automatically");
        // The click turns automatic sync off.
        assertFalse(now.sync.auto());

        SettingsKit.click(page, "Change passphrase");
        SettingsKit.answer("second passphrase");
        assertTrue(AppStart.settleUntil(10_000, () -> toast("The sync passphrase is changed. The recovery key still works.")));
        // A third install with fresh preferences only ever sees the sync file's new header.
        SyncService third = second(RuntimeEnvironment.getApplication().getSharedPreferences("third", 0));
        try {
            third.connect(dav.root + "b", "tv", "secret", "first passphrase", null);
            fail();
        } catch (IOException refused) {
            assertEquals("That passphrase doesn't open the sync file.", refused.getMessage());
        }
        // The new passphrase opens the same file.
        third.connect(dav.root + "b", "tv", "secret", "second passphrase", null);
        // This TV keeps syncing with the key it holds.
        SettingsKit.click(page, "Sync now");
        assertTrue(AppStart.settleUntil(10_000, () -> toast("Up to date.")));

        SettingsKit.click(page, "Turn off sync");
        // Turning off disconnects, and the page offers to connect again.
        assertTrue(AppStart.settleUntil(5000, () -> !now.sync.connected()));
        assertTrue(AppStart.texts(page).contains("Connect to a WebDAV folder"));
    }
}
