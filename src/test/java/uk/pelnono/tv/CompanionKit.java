package uk.pelnono.tv;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** What the companion and sync tests share: a saved playlist and a phone on loopback. */
final class CompanionKit {

    private CompanionKit() {
    }

    /** A saved playlist "p1" with three channels in two categories, so the app opens on its main screen. */
    static PlaylistStore seed() throws Exception {
        PlaylistStore store = new PlaylistStore(RuntimeEnvironment.getApplication());
        store.save(new JSONObject().put("id", "p1").put("type", "m3u").put("name", "Home")
                .put("url", "http://127.0.0.1:9/list.m3u"));
        List<JSONObject> channels = new ArrayList<>();
        for (String[] c : new String[][] {{"c1", "News One", "News"}, {"c2", "News Two", "News"}, {"c3", "Sport One", "Sport"}}) {
            channels.add(new JSONObject().put("id", c[0]).put("name", c[1]).put("group", c[2]));
        }
        store.saveChannels("p1", channels);
        return store;
    }

    /** A phone's browser: its cookie, and the page's X-Forge header on every POST. */
    static final class Phone {
        final OkHttpClient http = new OkHttpClient();
        final String base;
        String cookie = "";
        int status;

        Phone(StandaloneActivity app) {
            base = "http://127.0.0.1:" + app.companionPort;
        }

        /** Opens /pair/code as the QR's address; true when the TV paired it. */
        boolean pair(String code) throws IOException {
            try (Response r = http.newCall(new Request.Builder().url(base + "/pair/" + code)
                    .header("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X)").build()).execute()) {
                String set = r.header("Set-Cookie");
                if (set != null) cookie = set.substring(0, set.indexOf(';'));
                return r.code() == 200;
            }
        }

        String page() throws IOException {
            return text(new Request.Builder().url(base + "/"));
        }

        JSONObject get(String path) throws IOException, JSONException {
            return new JSONObject(text(new Request.Builder().url(base + "/api" + path)));
        }

        JSONObject post(String path, Object body) throws IOException, JSONException {
            return new JSONObject(text(new Request.Builder().url(base + "/api" + path).header("X-Forge", "1")
                    .post(RequestBody.create(body.toString(), MediaType.parse("application/json")))));
        }

        /** Posts and expects the TV to take it. */
        JSONObject ok(String path, Object body) throws IOException, JSONException {
            JSONObject answer = post(path, body);
            assertEquals(answer.toString(), true, answer.optBoolean("ok"));
            return answer;
        }

        private String text(Request.Builder request) throws IOException {
            try (Response r = http.newCall(request.header("Cookie", cookie).build()).execute()) {
                status = r.code();
                return r.body().string();
            }
        }
    }

    /** A phone paired with the app through a pairing code of its own. */
    static Phone paired(StandaloneActivity app) throws IOException {
        Phone phone = new Phone(app);
        if (!phone.pair(app.companion.newPairingCode())) throw new AssertionError("not paired");
        return phone;
    }
}
