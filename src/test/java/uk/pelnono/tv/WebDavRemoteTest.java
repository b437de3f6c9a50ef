package uk.pelnono.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs against Debian's Apache httpd with mod_dav_fs (package apache2), started on a loopback
 * port with src/test/resources/webdav.conf and a temp folder of its own.
 */
public class WebDavRemoteTest {
    private static Path home;
    private static Process server;
    private static String root;

    @BeforeClass
    public static void startServer() throws Exception {
        home = Files.createTempDirectory("webdav");
        Files.createDirectories(home.resolve("www/sync"));
        Files.write(home.resolve("users"), ("tv:{SHA}" + Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-1").digest("secret".getBytes(StandardCharsets.UTF_8)))
                + "\n").getBytes(StandardCharsets.UTF_8));
        // Run as root, httpd's workers take the user nobody, which must read and write in here.
        try (Stream<Path> all = Files.walk(home)) {
            all.forEach(p -> {
                p.toFile().setReadable(true, false);
                p.toFile().setWritable(true, false);
                p.toFile().setExecutable(true, false);
            });
        }
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        ProcessBuilder httpd = new ProcessBuilder("/usr/sbin/apache2", "-f",
                Paths.get(WebDavRemoteTest.class.getResource("/webdav.conf").toURI()).toString(),
                "-DFOREGROUND").redirectErrorStream(true).redirectOutput(home.resolve("out.log").toFile());
        httpd.environment().put("DAV_HOME", home.toString());
        httpd.environment().put("DAV_PORT", String.valueOf(port));
        server = httpd.start();
        root = "http://127.0.0.1:" + port + "/";
        for (long until = System.currentTimeMillis() + 10_000; ; Thread.sleep(50)) {
            try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
                break;
            } catch (IOException notYet) {
                if (!server.isAlive() || System.currentTimeMillis() > until) {
                    throw new AssertionError("apache2 didn't start: "
                            + new String(Files.readAllBytes(home.resolve("out.log")), StandardCharsets.UTF_8));
                }
            }
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor(10, TimeUnit.SECONDS);
        }
        try (Stream<Path> all = Files.walk(home)) {
            all.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void createsOnceThenReplacesOnlyTheVersionItRead() throws IOException {
        WebDavRemote remote = new WebDavRemote(root + "sync", "tv", "secret");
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
            new WebDavRemote(root + "sync/", "tv", "wrong").get();
            fail();
        } catch (IOException e) {
            assertEquals("The WebDAV server refused the user name or password.", e.getMessage());
        }
        try {
            new WebDavRemote(root + "nowhere/", "tv", "secret").put(bytes("one"), null);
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
