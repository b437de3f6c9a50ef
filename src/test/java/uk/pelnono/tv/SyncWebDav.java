/*
 * Runs a real apache2 in the foreground on a free loopback port as a WebDAV server for the sync
 * tests. The constructor builds a temp home holding www/<folder> for each folder named and a users
 * file. It starts httpd with the test config and passes the home and port through the environment.
 * It then blocks until the port accepts a connection. root gives the base URL, and stop() ends the
 * process and deletes the home.
 */
package uk.pelnono.tv;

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

/**
 * Debian's Apache httpd with mod_dav_fs (package apache2) on a loopback port, started with
 * src/test/resources/webdav.conf and a temp folder of its own, with user "tv", password "secret"
 * and the folders named.
 */
final class SyncWebDav {
    private final Path home;
    private final Process server;
    final String root;

    SyncWebDav(String... folders) throws Exception {
        home = Files.createTempDirectory("webdav");
        for (String folder : folders) Files.createDirectories(home.resolve("www/" + folder));
        // One line in the htpasswd {SHA} form: "tv", then the Base64 SHA-1 digest of "secret".
        Files.write(home.resolve("users"), ("tv:{SHA}" + Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-1").digest("secret".getBytes(StandardCharsets.UTF_8)))
                + "\n").getBytes(StandardCharsets.UTF_8));
        // Run as root, httpd's workers take the user nobody, which must read and write in here.
        try (Stream<Path> all = Files.walk(home)) {
            // Read, write and execute are granted to everyone on each path.
            all.forEach(p -> {
                p.toFile().setReadable(true, false);
                p.toFile().setWritable(true, false);
                p.toFile().setExecutable(true, false);
            });
        }
        int port;
        // Binding port 0 picks a free port, and the socket is closed again so httpd can bind it.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        // The config is read from test resources on the classpath, which must be a file on disk
        // for toURI to give a path. Output and errors go to out.log.
        ProcessBuilder httpd = new ProcessBuilder("/usr/sbin/apache2", "-f",
                Paths.get(SyncWebDav.class.getResource("/webdav.conf").toURI()).toString(),
                "-DFOREGROUND").redirectErrorStream(true).redirectOutput(home.resolve("out.log").toFile());
        httpd.environment().put("DAV_HOME", home.toString());
        httpd.environment().put("DAV_PORT", String.valueOf(port));
        server = httpd.start();
        // Ends in "/", so a folder name appends directly, as in root + "a".
        root = "http://127.0.0.1:" + port + "/";
        // Retries every 50 ms for up to ten seconds and stops at the first accepted connection. It
        // fails at once if httpd exits, with its log in the error.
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

    void stop() throws Exception {
        // Waits up to ten seconds for httpd to exit before its files are removed.
        server.destroy();
        server.waitFor(10, TimeUnit.SECONDS);
        try (Stream<Path> all = Files.walk(home)) {
            // Reverse order visits children before their folders, since File.delete can't remove a
            // folder that still has entries.
            all.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }
}
