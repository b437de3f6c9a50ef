package uk.pelnono.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs against Apache's WebDAV, started by SyncWebDav with a folder sync/. */
public class WebDavRemoteTest {
    private static SyncWebDav dav;

    @BeforeClass
    public static void startServer() throws Exception {
        dav = new SyncWebDav("sync");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (dav != null) dav.stop();
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void createsOnceThenReplacesOnlyTheVersionItRead() throws IOException {
        WebDavRemote remote = new WebDavRemote(dav.root + "sync", "tv", "secret");
        assertNull(remote.get());
        assertTrue(remote.put(bytes("one"), null));
        // A second create finds the file there.
        assertFalse(remote.put(bytes("other"), null));
        SyncRemote.Fetched read = remote.get();
        assertArrayEquals(bytes("one"), read.body);
        assertNotNull(read.etag);
        assertTrue(remote.put(bytes("two"), read));
        // The version read is gone, so a put naming it loses.
        assertFalse(remote.put(bytes("three"), read));
        assertArrayEquals(bytes("two"), remote.get().body);
    }

    @Test
    public void wrongPasswordAndMissingFolderGetTheirOwnMessages() {
        try {
            new WebDavRemote(dav.root + "sync/", "tv", "wrong").get();
            fail();
        } catch (IOException e) {
            assertEquals("The WebDAV server refused the user name or password.", e.getMessage());
        }
        try {
            new WebDavRemote(dav.root + "nowhere/", "tv", "secret").put(bytes("one"), null);
            fail();
        } catch (IOException e) {
            assertEquals("The WebDAV folder wasn't found. Check its address.", e.getMessage());
        }
    }

    @Test
    public void problemRefusesBlankAndNonWebAddresses() {
        assertNotNull(WebDavRemote.problem(null));
        assertNotNull(WebDavRemote.problem("  "));
        assertNotNull(WebDavRemote.problem("ftp://nas.local/dav"));
        assertNotNull(WebDavRemote.problem("nas.local/dav"));
        assertNull(WebDavRemote.problem(" https://nas.local/dav/ "));
    }
}
