package uk.pelnono.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.List;

import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.Test;

import stubs.ProviderServer;

public class XtreamTest {

    @Test
    public void logsInListsChannelsAndRefusesAWrongPassword() throws Exception {
        ProviderServer provider = ProviderServer.start(0);
        try {
            OkHttpClient http = new OkHttpClient();
            String server = Xtream.normaliseServer(provider.url() + "/player_api.php");
            Xtream.checkLogin(http, server, "demo", "secret");
            List<JSONObject> channels = Xtream.liveChannels(http, server, "demo", "secret", "p1");
            assertEquals(4, channels.size());
            assertEquals("xc", channels.get(0).getString("catchup"));
            assertEquals("7", channels.get(0).getString("catchup_days"));
            try {
                Xtream.checkLogin(http, server, "demo", "wrong");
                fail();
            } catch (IOException refused) {
                assertEquals(Xtream.REFUSED, refused.getMessage());
            }
        } finally {
            provider.stop();
        }
    }
}
