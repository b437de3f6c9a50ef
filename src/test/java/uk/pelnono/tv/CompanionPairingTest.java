/*
 * Checks a pairing code's lifetime and the lock that wrong guesses set, against a Companion on a
 * free loopback port whose host answers every API call with success and whose persist keeps the
 * device list in a one-element array. Each test gets codes from newPairingCode and opens
 * /pair/<code> with a plain client, reading only the status: 200 when the TV paired it, 404 for
 * any refusal. start() runs before each test and stop() after, so every test has its own server
 * and begins with the empty device list "[]".
 */
package uk.pelnono.tv;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules a pairing code follows: it expires, it closes, and guessing locks pairing. */
public class CompanionPairingTest {
    private final OkHttpClient http = new OkHttpClient();
    private Companion companion;
    private int port;

    @Before
    public void start() throws IOException {
        // An array, so the anonymous Persist can write back what the companion saves; it starts as
        // an empty JSON list, so no device is known yet.
        String[] devices = {"[]"};
        companion = new Companion(new Companion.Host() {
            @Override public String page() {
                return "";
            }

            @Override public JSONObject api(String method, String path, JSONObject body) {
                return Companion.success();
            }

            @Override public void paired(String device) {
            }
        }, new Companion.Persist() {
            @Override public String load() {
                return devices[0];
            }

            @Override public void save(String json) {
                devices[0] = json;
            }
        });
        // Port 0 lets the system pick a free port; start returns the one it bound, which pair()
        // then uses.
        port = companion.start(0);
    }

    @After
    public void stop() {
        companion.stop();
    }

    /**
     * Returns only the status code and closes the response each time.
     */
    private int pair(String code) throws IOException {
        try (Response r = http.newCall(new Request.Builder().url("http://127.0.0.1:" + port + "/pair/" + code).build()).execute()) {
            return r.code();
        }
    }

    @Test
    public void aCodeExpiresAndClosesWithThePairingScreen() throws Exception {
        // A 100 ms lifetime followed by a 200 ms sleep, so the code has run out before it is
        // tried.
        companion.pairingMs = 100;
        String expired = companion.newPairingCode();
        Thread.sleep(200);
        assertEquals(404, pair(expired));
        // Back to a minute, so the later codes cannot expire mid-test and only closePairing
        // refuses the second one.
        companion.pairingMs = 60_000;
        String closed = companion.newPairingCode();
        companion.closePairing();
        assertEquals(404, pair(closed));
        String code = companion.newPairingCode();
        assertEquals(200, pair(code));
        // Of the three codes only the last paired, so the list holds one device.
        assertEquals(1, companion.devices().size());
    }

    @Test
    public void theTwentiethWrongTryLocksOutEvenTheRightCode() throws Exception {
        String code = companion.newPairingCode();
        // Nineteen wrong tries stay under the lock, so the real code still pairs.
        for (int i = 0; i < 19; i++) assertEquals(404, pair("wrong" + i));
        assertEquals(200, pair(code));
        // A success doesn't wipe the count: one more wrong try is the twentieth.
        assertEquals(404, pair("wrong19"));
        // Once locked, even a fresh code is refused, and the one earlier pairing stays the only
        // device.
        assertEquals(404, pair(code));
        assertEquals(404, pair(companion.newPairingCode()));
        assertEquals(1, companion.devices().size());
    }
}
