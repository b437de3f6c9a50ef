/*
 * Stores one sync connection in SharedPreferences, with the password or refresh token, data key
 * and header kept in a single blob sealed by DeviceSecret. It builds the matching remote and runs
 * syncs through SyncEngine. A connect method must succeed before run or finish, because both open
 * that blob through secret(), which turns sync off when it can't. A sync is two steps: run()
 * returns a Run, then finish() or failed() records the result. Playlists of type "file" are taken
 * out before the merge and put back afterwards. The "sync" folder holds the merge base and a
 * sealed snapshot of the setup from before the merge.
 */
package uk.pelnono.tv;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the sync connection and its sealed credentials, and runs syncs against the chosen
 * remote.
 */
final class SyncService {
    /**
     * Preference keys. connected() treats SECRET's presence as the connection, and disconnect()
     * removes every key here except AUTO.
     */
    static final String URL = "sync_url", USER = "sync_user",
            SECRET = "sync_secret", AUTO = "sync_auto",
            KIND = "sync_kind", LAST = "sync_last", NOTE = "sync_note";

    private final SharedPreferences prefs;
    /**
     * The "sync" folder under the app's files directory, holding base.json and before-merge.json.
     * write() creates it on first use.
     */
    private final File dir;
    private final CloudAuth cloud;

    SyncService(SharedPreferences prefs, File filesDir, CloudAuth cloud) {
        this.prefs = prefs;
        dir = new File(filesDir, "sync");
        this.cloud = cloud;
    }

    /**
     * With no stored kind this returns "webdav", so host() and remote(Secret) both take the WebDAV
     * branch.
     */
    String kind() {
        return prefs.getString(KIND, "webdav");
    }

    /**
     * Only checks that the key exists, not that the blob can still be opened; secret() finds that
     * out and disconnects when it can't.
     */
    boolean connected() {
        return prefs.contains(SECRET);
    }

    boolean auto() {
        // Auto sync is on until setAuto(false) stores otherwise.
        return prefs.getBoolean(AUTO, true);
    }

    long last() {
        return prefs.getLong(LAST, 0);
    }

    String note() {
        return prefs.getString(NOTE, "");
    }

    /** Where the synced copy lives. */
    String host() {
        // Cloud kinds show the label CloudAuth gives for the kind; WebDAV shows the host of the
        // stored URL.
        if (!kind().equals("webdav")) {
            return CloudAuth.label(kind());
        }
        try {
            return new java.net.URL(prefs.getString(URL, "")).getHost();
        } catch (java.net.MalformedURLException e) {
            // A missing or malformed stored URL gives an empty host rather than an error.
            return "";
        }
    }

    String user() {
        return prefs.getString(USER, "");
    }

    /**
     * Connects to a WebDAV folder and stores the sealed credentials. Returns the recovery key.
     * Thrown messages are written for the user.
     */
    String connect(String url, String user, String password,
                   String passphrase, String existingKey) throws IOException {
        // The URL is checked before any network work, and its problem text is shown to the user as
        // the thrown message.
        String problem = WebDavRemote.problem(url);
        if (problem != null) {
            throw new IOException(problem);
        }
        // The trimmed URL goes to SyncEngine.connect, and the same trimmed form is what gets
        // stored below.
        SyncEngine.Connected connected = SyncEngine.connect(
                new WebDavRemote(url.trim(), user, password), passphrase, existingKey);
        try {
            // The sealed blob carries the password, the Base64 data key and the key header, which
            // is everything secret() needs later.
            JSONObject secret = new JSONObject()
                    .put("password", password)
                    .put("key", Base64.encodeToString(connected.keys.dataKey, Base64.NO_WRAP))
                    .put("header", connected.keys.header.toString());
            // commit() is synchronous, so a failed save is seen here. LAST and NOTE are cleared so
            // status from an earlier connection isn't shown.
            if (!prefs.edit()
                    .putString(KIND, "webdav")
                    .putString(URL, url.trim())
                    .putString(USER, user)
                    .putString(SECRET, DeviceSecret.seal(secret.toString()))
                    .remove(LAST).remove(NOTE)
                    .commit()) {
                throw new IOException("The TV couldn't save the sync connection. "
                        + "Free some space and try again.");
            }
        } catch (GeneralSecurityException | JSONException e) {
            // Sealing or JSON failures become one user message, and no preference is changed in
            // that case.
            throw new IOException("This TV couldn't keep the sync key safely, "
                    + "so sync wasn't turned on.");
        }
        // Drop the merge base of any earlier connection.
        new File(dir, "base.json").delete();
        return connected.recoveryKey;
    }

    String connectCloud(String kind, String refresh, String passphrase,
                        String existingKey) throws IOException {
        // Same steps as connect() but for a cloud kind: it stores the refresh token instead of a
        // password, removes URL and USER, and skips the URL check.
        SyncEngine.Connected connected = SyncEngine.connect(remote(kind, refresh),
                passphrase, existingKey);
        try {
            JSONObject secret = new JSONObject()
                    .put("refresh", refresh)
                    .put("key", Base64.encodeToString(connected.keys.dataKey, Base64.NO_WRAP))
                    .put("header", connected.keys.header.toString());
            if (!prefs.edit()
                    .putString(KIND, kind).remove(URL).remove(USER)
                    .putString(SECRET, DeviceSecret.seal(secret.toString()))
                    .remove(LAST).remove(NOTE).commit()) {
                throw new IOException("The TV couldn't save the sync connection. "
                        + "Free some space and try again.");
            }
        } catch (GeneralSecurityException | JSONException e) {
            throw new IOException("This TV couldn't keep the sync key safely, "
                    + "so sync wasn't turned on.");
        }
        // The old merge base is deleted only after the new connection was saved, so a failed save
        // above leaves it in place.
        new File(dir, "base.json").delete();
        return connected.recoveryKey;
    }

    private SyncRemote remote(String kind, String refresh) {
        // Every non-WebDAV kind gets the same remote class, built from the tokens the cloud helper
        // returns for the kind and refresh token.
        return new DropboxRemote(cloud.tokens(kind, refresh));
    }

    private SyncRemote remote(Secret credential) {
        // The stored kind picks the remote; WebDAV takes its URL and user from preferences and its
        // password from the opened secret.
        if (kind().equals("webdav")) {
            return new WebDavRemote(prefs.getString(URL, ""), prefs.getString(USER, ""),
                    credential.password);
        }
        return remote(kind(), credential.refresh);
    }

    /** Revokes the cloud grant at its provider, best-effort. */
    void revoke() {
        try {
            // Only cloud kinds with a non-empty refresh token are revoked. secretQuiet() is used
            // so that a blob that won't open doesn't trigger disconnect().
            if (!kind().equals("webdav")) {
                Secret credential = secretQuiet();
                if (credential != null && !credential.refresh.isEmpty()) {
                    cloud.revoke(kind(), credential.refresh);
                }
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Unlike secret(), this never throws or disconnects; it returns null on any failure and reads
     * only the refresh token.
     */
    private Secret secretQuiet() {
        try {
            JSONObject json = new JSONObject(DeviceSecret.open(prefs.getString(SECRET, "")));
            Secret credential = new Secret();
            credential.refresh = json.optString("refresh");
            return credential;
        } catch (GeneralSecurityException | JSONException | RuntimeException e) {
            return null;
        }
    }

    /** A pending run, kept until {@link #finish}. */
    static final class Run {
        /**
         * The engine's outcome, whose base finish() writes to disk.
         */
        final SyncEngine.Outcome outcome;
        /** What this device actually takes, or {@code null} when nothing changes here. */
        final String apply;
        /** The local setup this run folded in, kept to snapshot before overwriting it. */
        final String local;

        Run(SyncEngine.Outcome outcome, String apply, String local) {
            this.outcome = outcome;
            this.apply = apply;
            this.local = local;
        }
    }

    /** Pulls the family's copy and folds in this device's. Returns what to apply. */
    Run run(String local, long now) throws IOException {
        // May disconnect and throw if the sealed blob no longer opens.
        Secret secret = secret();
        // Device-only playlists (type "file") are taken out before the merge and put back
        // into what this device applies afterwards.
        Backup.Contents contents = contents(local);
        Set<String> device = deviceOnly(contents);
        // The remote only sees the setup without device-only playlists; with none, the original
        // text goes through unchanged.
        String offered = device.isEmpty() ? local : without(contents, device, local);
        // read() gives null when base.json is absent or too large, which the engine gets as its
        // base.
        SyncEngine.Outcome outcome = SyncEngine.sync(remote(secret), offered,
                read("base.json"), secret.keys, now);
        // A null apply stays null. Otherwise the device-only playlists are merged back in, while
        // local keeps the untouched original for the snapshot.
        return new Run(outcome, outcome.apply == null ? null
                : device.isEmpty() ? outcome.apply : withDevice(outcome.apply, contents, device),
                local);
    }

    private static Backup.Contents contents(String backup) throws IOException {
        try {
            // Backup.read reports bad input as IllegalArgumentException; it becomes the
            // user-facing IOException.
            return Backup.read(backup);
        } catch (IllegalArgumentException e) {
            throw new IOException("This TV couldn't read its own setup to sync it.");
        }
    }

    private static Set<String> deviceOnly(Backup.Contents contents) {
        Set<String> ids = new HashSet<>();
        for (JSONObject item : contents.playlists()) {
            if ("file".equals(item.optString("type"))) {
                ids.add(item.optString("id"));
            }
        }
        return ids;
    }

    private static String without(Backup.Contents contents, Set<String> ids, String backup)
            throws IOException {
        try {
            Backup.Contents out = contents.without(ids);
            JSONObject old = new JSONObject(backup);
            // The stripped backup keeps the original app name and creation time.
            return Backup.create(out.settings, out.viewing, out.files,
                    old.optString("app"), old.optLong("created"));
        } catch (JSONException e) {
            throw new IOException("This TV couldn't read its own setup to sync it.");
        }
    }

    /** Puts this device's own playlists and settings back into a merged backup. */
    private static String withDevice(String remote, Backup.Contents contents, Set<String> ids)
            throws IOException {
        try {
            // Here remote is the merged backup text, parsed the same way as local.
            Backup.Contents out = contents(remote);
            // Settings that only exist alongside the device-only playlists come back from the
            // local copy.
            Map<String, Object> settings = new LinkedHashMap<>(out.settings);
            // Settings that contents.without(ids) drops are local-only. For example, a setting
            // present locally but missing after removal is copied back from the local copy,
            // overwriting any merged value.
            Set<String> shared = contents.without(ids).settings.keySet();
            for (Map.Entry<String, Object> entry : contents.settings.entrySet()) {
                if (!shared.contains(entry.getKey())) {
                    settings.put(entry.getKey(), entry.getValue());
                }
            }
            // Merged playlists come first, then this device's file playlists in local order. The
            // result replaces the "playlists" setting as a JSON string.
            JSONArray merged = new JSONArray();
            for (JSONObject item : out.playlists()) {
                merged.put(item);
            }
            for (JSONObject item : contents.playlists()) {
                if (ids.contains(item.optString("id"))) {
                    merged.put(item);
                }
            }
            settings.put("playlists", merged.toString());
            // App name and creation time come from the merged backup, not the local one.
            JSONObject old = new JSONObject(remote);
            return Backup.create(settings, out.viewing, out.files,
                    old.optString("app"), old.optLong("created"));
        } catch (JSONException e) {
            throw new IOException("This TV couldn't read its own setup to sync it.");
        }
    }

    /** Records a finished run: the pre-merge snapshot, the new base and the status. */
    void finish(Run run, long now, String note) throws IOException {
        Secret secret = secret();
        // The snapshot is written only when this run changes the device, sealed with the sync key
        // and header.
        if (run.apply != null) {
            // Keep the local setup, sealed, before it gets overwritten.
            write("before-merge.json",
                    SyncCrypto.seal(secret.keys.header, secret.keys.dataKey, run.local));
        }
        // The base is stored even when nothing applies here, so the next run merges against this
        // result.
        write("base.json", run.outcome.base);
        // apply() saves asynchronously, unlike the commit() used when connecting.
        prefs.edit().putLong(LAST, now).putString(NOTE, note).apply();
    }

    /** Records why a sync failed. */
    void failed(String note) {
        prefs.edit().putString(NOTE, note).apply();
    }

    void setAuto(boolean on) {
        prefs.edit().putBoolean(AUTO, on).apply();
    }

    /** Forgets the connection locally; the remote folder is untouched. */
    void disconnect() {
        // AUTO survives, so the auto-sync choice carries over to a later connection; the delete
        // results are ignored.
        prefs.edit().remove(URL).remove(USER).remove(KIND).remove(SECRET)
                .remove(LAST).remove(NOTE).apply();
        new File(dir, "base.json").delete();
        new File(dir, "before-merge.json").delete();
    }

    private Secret secret() throws IOException {
        try {
            // The key and header fields are required, so a missing one throws; password and
            // refresh default to "".
            JSONObject json = new JSONObject(DeviceSecret.open(prefs.getString(SECRET, "")));
            Secret secret = new Secret();
            secret.password = json.optString("password");
            secret.refresh = json.optString("refresh");
            secret.keys = new SyncEngine.Keys(
                    Base64.decode(json.getString("key"), Base64.NO_WRAP),
                    new JSONObject(json.getString("header")));
            return secret;
        } catch (GeneralSecurityException | JSONException | RuntimeException e) {
            // Any failure to open or parse the blob wipes the connection and both state files
            // before the user message is thrown.
            disconnect();
            throw new IOException("This TV can no longer open its sync key, so sync was "
                    + "turned off. Set it up again with your passphrase.");
        }
    }

    /**
     * Holds the opened secret; password is used for WebDAV and refresh for cloud kinds, and the
     * unused one stays "".
     */
    private static final class Secret {
        SyncEngine.Keys keys;
        String password = "";
        String refresh = "";
    }

    private byte[] read(String name) {
        File file = new File(dir, name);
        // Files over 16 MiB are ignored.
        if (!file.isFile() || file.length() > 16777216L) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            // read() may return fewer bytes than asked, so it loops. A return of 0 or -1 before
            // the buffer is full gives null instead of partial data.
            for (int done = 0; done < data.length; ) {
                int n = in.read(data, done, data.length - done);
                if (n <= 0) {
                    return null;
                }
                done += n;
            }
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes atomically through a synced temp file and a rename. */
    private void write(String name, byte[] data) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("The TV couldn't save the sync state.");
        }
        File tmp = new File(dir, name + ".tmp");
        File target = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
            // The data is flushed to disk before the rename, so the target name is never given to
            // a file whose bytes aren't stored yet.
            out.getFD().sync();
        }
        // A failed rename leaves the old target untouched and the .tmp file behind.
        if (!tmp.renameTo(target)) {
            throw new IOException("The TV couldn't save the sync state.");
        }
    }
}
