/*
 * Turns what the phone sends into a stored playlist and picks the LAN address the TV is reached
 * on. playlistFrom checks the guide link, gives the playlist an id, then validates the fields for
 * the chosen type and adds the guide last. An M3U link goes through useLink, which keeps it as M3U
 * or turns it into an Xtream login. Bad input surfaces as IllegalArgumentException carrying a
 * message meant for the user. failure and success build the JSON replies.
 */
package uk.pelnono.tv;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Setup from the phone: builds a playlist from an Xtream Codes login, an M3U link or a
 * Stalker portal, and finds the address the TV can be reached on.
 */
final class PhoneSetup {

    static final String LINK = "(?i)^https?://\\S+$";

    private PhoneSetup() {
    }

    /**
     * The address the TV answers on. Prefers a site-local IPv4 on wlan or ethernet over
     * everything else; a VPN or the mobile data stack ranks last. Null means none was found.
     */
    static String localAddress() {
        String best = null;
        try {
            Enumeration<NetworkInterface> found = NetworkInterface.getNetworkInterfaces();
            if (found == null) return null;
            // Starts at MAX_VALUE so the first usable address always wins the first comparison.
            int bestScore = Integer.MAX_VALUE;
            for (NetworkInterface nic : Collections.list(found)) {
                try {
                    if (!nic.isUp() || nic.isLoopback()) continue;
                    String name = nic.getName() == null ? "" : nic.getName().toLowerCase(Locale.ROOT);
                    // Rank 0 for wlan, eth or en names, 2 for rmnet, p2p, tun or dummy, and 1 for
                    // anything else.
                    int interfaceRank = name.startsWith("wlan") || name.startsWith("eth") || name.startsWith("en") ? 0
                            : name.startsWith("rmnet") || name.startsWith("p2p") || name.startsWith("tun")
                            || name.startsWith("dummy") ? 2 : 1;
                    for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                        if (!(address instanceof Inet4Address)) continue;
                        if (address.isLoopbackAddress() || address.isLinkLocalAddress()
                                || address.isAnyLocalAddress()) continue;
                        int score = interfaceRank + (address.isSiteLocalAddress() ? 0 : 10);
                        // Strict less-than, so on a tie the address found first is kept.
                        if (score < bestScore) {
                            bestScore = score;
                            best = address.getHostAddress();
                        }
                    }
                } catch (SocketException | RuntimeException ignored) {
                    // One interface failing must not lose the rest.
                }
            }
            return best;
        } catch (SocketException | RuntimeException e) {
            // If enumeration itself fails partway, whatever was best so far is still returned,
            // possibly null.
            return best;
        }
    }

    /**
     * The reply carries ok=false, the message, and retry saying whether the phone may try again;
     * if a put throws, an empty object is returned instead.
     */
    static JSONObject failure(String message, boolean recoverable) {
        try {
            return new JSONObject().put("ok", false).put("error", message).put("retry", recoverable);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    static JSONObject success() {
        try {
            return new JSONObject().put("ok", true);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Fills in the playlist from a link; true when the link turned out to be an Xtream login.
     */
    static boolean useLink(JSONObject p, String link) throws JSONException {
        // A null result keeps the link as M3U; otherwise the array is read as server, username and
        // password.
        String[] login = Xtream.loginFromLink(link);
        if (login == null) {
            p.put("type", "m3u").put("url", link);
            return false;
        }
        // url is removed so an Xtream entry holds only its login fields.
        p.put("type", "xtream").put("server", login[0]).put("username", login[1])
                .put("password", login[2]).remove("url");
        LiveFormat.fromLink(p, link);
        return true;
    }

    /** Validates what the phone sent and builds the playlist, ready to store. */
    static JSONObject playlistFrom(JSONObject body) {
        String type = body.optString("type");
        String name = body.optString("name").trim();
        String epg = body.optString("guide").trim();
        // Checked before the id is made, so a bad guide link fails without calling newId.
        if (!epg.isEmpty() && !epg.matches(LINK)) {
            throw new IllegalArgumentException("The guide link should start with http:// or https://, "
                    + "or be left empty.");
        }
        JSONObject p = new JSONObject();
        try {
            p.put("id", PlaylistStore.newId());
            if (type.equals("xtream")) {
                // Emptiness is tested after normalising, so input that normalises to empty is
                // rejected too; the username is trimmed but the password is kept exactly as typed.
                String server = Xtream.normaliseServer(body.optString("server"));
                String username = body.optString("username").trim();
                String password = body.optString("password");
                if (server.isEmpty()) {
                    throw new IllegalArgumentException("Enter the server address from your provider.");
                }
                if (username.isEmpty()) {
                    throw new IllegalArgumentException("Enter your username.");
                }
                if (password.isEmpty()) {
                    throw new IllegalArgumentException("Enter your password.");
                }
                p.put("type", "xtream")
                        .put("name", name.isEmpty() ? "Xtream Codes" : name)
                        .put("server", server)
                        .put("username", username)
                        .put("password", password);
            } else if (type.equals("m3u")) {
                String url = body.optString("url").trim();
                if (url.isEmpty()) {
                    throw new IllegalArgumentException("Enter the playlist link.");
                }
                if (!url.matches(LINK)) {
                    throw new IllegalArgumentException("The playlist link should start with http:// or https://.");
                }
                // useLink has already set type and the link fields, so only the default name
                // depends on its answer.
                boolean xtream = useLink(p, url);
                p.put("name", name.isEmpty() ? (xtream ? "Xtream Codes" : "M3U playlist") : name);
            } else if (type.equals("stalker")) {
                String portal = Stalker.normalisePortal(body.optString("portal"));
                String mac = Stalker.normaliseMac(body.optString("mac"));
                if (portal.isEmpty()) {
                    throw new IllegalArgumentException("Enter the portal address from your provider.");
                }
                // A null from normaliseMac means the MAC was rejected.
                if (mac == null) {
                    throw new IllegalArgumentException("Enter a MAC address such as 00:1A:79:12:34:56.");
                }
                p.put("type", "stalker")
                        .put("name", name.isEmpty() ? "Stalker portal" : name)
                        .put("portal", portal)
                        .put("mac", mac);
            } else {
                throw new IllegalArgumentException("Choose Xtream Codes login, M3U link or Stalker portal.");
            }
            // epg_url is written only when a guide was given, whatever the type.
            if (!epg.isEmpty()) p.put("epg_url", epg);
            return p;
        } catch (JSONException e) {
            // JSON errors become the same exception type as the validation errors, so callers
            // handle a single exception type; the IllegalArgumentExceptions thrown above pass
            // through this catch untouched.
            throw new IllegalArgumentException("The details weren't sent properly.");
        }
    }
}
