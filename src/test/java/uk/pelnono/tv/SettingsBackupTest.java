/*
 * Robolectric round trip through Settings › Backup. A saved m3u playlist, a file playlist and some
 * prefs are written through the create-document picker into an in-memory stream. Prefs are then
 * changed, and the same bytes are read back through the open-document picker. The restore asks for
 * confirmation first and names the playlists it leaves out because their files aren't on this TV.
 * Afterwards, backed-up values come back, values the backup doesn't carry keep their new state,
 * and whatever belonged to the left-out playlist is gone.
 */
package uk.pelnono.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/** Settings › Backup: a backup written to the chosen file, and restored from it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.TV)
public class SettingsBackupTest {

    @Test
    public void aBackupIsSavedToTheChosenFileAndRestoresWhatItCarries() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("standalone", 0);
        String kept = SettingsKit.playlist();
        // A file-type playlist pointing at content held elsewhere; the restore leaves it out, and
        // custom_stick below is a setting tied to it.
        new PlaylistStore(RuntimeEnvironment.getApplication()).save(new JSONObject().put("id", "stick")
                .put("type", "file").put("name", "Stick").put("path", "content://elsewhere/list.m3u"));
        prefs.edit().putString("audio_language", "fr").putString("custom_stick", "{}").apply();
        StandaloneActivity app = SettingsKit.open("Backup");

        SettingsKit.click(app.settingsPage, "Make a backup");
        // Making a backup only launches the picker; nothing is written until the picker's result
        // arrives.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(app).getNextStartedActivityForResult().intent.getAction());
        // The document the picker hands back, as its provider would write and read it.
        Uri document = Uri.parse("content://documents/backup.json");
        java.io.ByteArrayOutputStream written = new java.io.ByteArrayOutputStream();
        // Whatever the app writes to this URI is captured in the byte stream and read back later
        // for the restore.
        shadowOf(app.getContentResolver()).registerOutputStream(document, written);
        app.settingsResult(StandaloneActivity.SETTINGS_BACKUP, Activity.RESULT_OK, new Intent().setData(document));
        // The save ends with a toast, so the test waits for it before checking what was written.
        AppStart.settleUntil(5_000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The backup is saved.", ShadowToast.getTextOfLatestToast());
        // The two playlists are the one saved by SettingsKit.playlist and Stick.
        assertEquals(2, Backup.read(written.toString("UTF-8")).playlists().size());

        // Both values change after the backup: audio_language is in the backup, so the restore
        // sets it back, while tv_name is not, so it keeps "Den".
        prefs.edit().putString("audio_language", "de").putString("tv_name", "Den").apply();
        SettingsKit.click(app.settingsPage, "Restore a backup");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(app).getNextStartedActivityForResult().intent.getAction());
        shadowOf(app.getContentResolver()).registerInputStream(document,
                new java.io.ByteArrayInputStream(written.toByteArray()));
        app.settingsResult(StandaloneActivity.SETTINGS_RESTORE, Activity.RESULT_OK, new Intent().setData(document));
        // The restore asks before changing anything, and the dialog's message ends by naming the
        // left-out playlist.
        assertTrue(AppStart.settleUntil(5_000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().endsWith("Left out, as their files aren't on this TV: Stick."));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.settle(100);

        assertEquals("fr", prefs.getString("audio_language", ""));
        assertEquals("Den", prefs.getString("tv_name", ""));
        // custom_stick was in prefs when the backup was made, yet the restore removes it because
        // its playlist was left out.
        assertFalse(prefs.contains("custom_stick"));
        PlaylistStore now = new PlaylistStore(RuntimeEnvironment.getApplication());
        // Only the m3u playlist comes back.
        assertEquals(1, now.playlists().size());
        assertEquals(kept, now.playlists().get(0).optString("id"));
        app.store.setPin("1234");
        assertFalse(now.hasPin());
    }
}
