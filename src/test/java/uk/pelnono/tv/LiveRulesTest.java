/*
 * Unit tests for the rules under the live guide, all built from hand-made inputs around a fixed
 * NOW: XMLTV parsing and channel binding, guide time offsets, catch-up addresses and archive
 * windows, and the Reminders list. guide() writes a small XMLTV document in memory, so each case
 * sets ids, names and programme counts itself.
 */
package uk.pelnono.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the live guide rests on: guide matching and time offsets, catch-up addresses, reminders. */
public class LiveRulesTest {

    /**
     * Fixed epoch seconds, so results do not depend on the clock.
     */
    static final long NOW = 1_700_000_000L;

    /**
     * XMLTV's time form in UTC with an explicit +0000; Locale.ROOT keeps the digits plain.
     */
    static String at(long seconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(seconds * 1000)) + " +0000";
    }

    /**
     * Each row is id, display name and programme count. Channels are written first, then each
     * channel's programmes, 1800 seconds apiece from NOW, titled id plus index.
     */
    static String guide(String[][] channels) {
        StringBuilder xml = new StringBuilder("<tv>");
        for (String[] c : channels) {
            xml.append("<channel id=\"").append(c[0]).append("\"><display-name>").append(c[1])
                    .append("</display-name></channel>");
        }
        for (String[] c : channels) {
            for (int i = 0; i < Integer.parseInt(c[2]); i++) {
                xml.append("<programme channel=\"").append(c[0]).append("\" start=\"").append(at(NOW + i * 1800))
                        .append("\" stop=\"").append(at(NOW + i * 1800 + 1800)).append("\"><title>")
                        .append(c[0]).append(i).append("</title></programme>");
            }
        }
        return xml.append("</tv>").toString();
    }

    static JSONObject channel(String id, String name, String tvg) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("tvg_id", tvg);
    }

    @Test
    public void guideChannelsBindByIdThenUniqueNameThenTheLooseKeyWithMostProgrammes() throws Exception {
        String xml = guide(new String[][] {
                {"alpha.id", "Zeta", "1"}, {"z", "Alpha", "3"},
                {"b1", "Beta", "1"}, {"b2", "BETA HD", "3"},
                {"g1", "UK: Gamma", "1"}, {"g2", "Gamma", "2"}});
        // a binds by tvg_id although another channel is named Alpha. b has no tvg_id and matches
        // Beta exactly rather than BETA HD. Gamma HD has no exact name, so the loose key picks g2,
        // with 2 programmes, over g1, with 1.
        List<JSONObject> channels = Arrays.asList(channel("a", "Alpha", "alpha.id"),
                channel("b", "Beta", ""), channel("c", "Gamma HD", ""));
        Xmltv.Guide parsed = Xmltv.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
                channels, NOW);
        assertEquals("alpha.id", parsed.bindings.get("a"));
        assertEquals("b1", parsed.bindings.get("b"));
        assertEquals("g2", parsed.bindings.get("c"));
        assertEquals("Alpha", parsed.channelNames.get("z"));
        // A chosen guide id is matched as the channel's tvg-id.
        JSONObject choice = new JSONObject();
        // The choice overrides the loose match that gave g2.
        GuideChannels.choose(choice, "c", "g1");
        Xmltv.Guide chosen = Xmltv.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
                GuideChannels.forMatching(channels, GuideChannels.chosen(choice)), NOW);
        assertEquals("g1", chosen.bindings.get("c"));
        // find returns up to 5 ids for the name, z before alpha.id.
        assertEquals(Arrays.asList("z", "alpha.id"), GuideChannels.find(parsed.channelNames, "Alpha", 5));
    }

    @Test
    public void offsetsSnapToQuarterHoursWithinTwelveHoursAndShiftCopies() throws Exception {
        // Offsets snap to the nearest quarter hour: 22 is 7 from 15 and 8 from 30.
        assertEquals(15, Xmltv.clampOffset(22));
        assertEquals(-15, Xmltv.clampOffset(-22));
        // Beyond twelve hours the offset is held at 720 minutes either way.
        assertEquals(720, Xmltv.clampOffset(5000));
        assertEquals(-720, Xmltv.clampOffset(-5000));
        // From minus 720 to 720 in steps of 15 gives 96 steps plus one, 97 choices.
        assertEquals(97, Xmltv.offsetChoices().size());
        assertEquals("\u22121 h 15 min", Xmltv.offsetLabel(-75));
        JSONArray programmes = new JSONArray().put(new JSONObject().put("title", "T")
                .put("start_timestamp", 100).put("stop_timestamp", 200));
        // A zero shift returns the very same array; other shifts return moved copies.
        assertSame(programmes, Xmltv.shift(programmes, 0));
        JSONObject moved = Xmltv.shift(programmes, -900).getJSONObject(0);
        // The timestamp 100 moved by minus 900 seconds gives minus 800, while the original keeps
        // 100.
        assertEquals(-800, moved.getLong("start_timestamp"));
        assertEquals(100, programmes.getJSONObject(0).getLong("start_timestamp"));
    }

    @Test
    public void catchupAddressesForEachStyle() throws Exception {
        // A programme starting at 1000 and lasting 3600 seconds, with now at 90000.
        long start = 1000, now = 90_000;
        // {utc} gives 1000, and {duration:60} gives 3600 / 60 = 60.
        assertEquals("http://h/arch/1000/60", Catchup.url(new JSONObject().put("catchup", "default")
                .put("catchup_source", "http://h/arch/{utc}/{duration:60}"), null, start, 3600, now, null, false));
        // A source starting with a query is added to the stream URL; ${end} is 1000 + 3600 = 4600.
        assertEquals("http://h/1.m3u8?from=1000&to=4600", Catchup.url(new JSONObject().put("url", "http://h/1.m3u8")
                .put("catchup_source", "?from={utc}&to=${end}"), null, start, 3600, now, null, false));
        // Shift adds utc and lutc, which is now, after the existing query with &.
        assertEquals("http://h/s.ts?a=1&utc=1000&lutc=90000", Catchup.url(new JSONObject().put("catchup", "shift")
                .put("url", "http://h/s.ts?a=1"), null, start, 3600, now, null, false));
        // fs replaces the last path part with the absolute start and .ts.
        assertEquals("http://h/ch/timeshift_abs-1000.ts", Catchup.url(new JSONObject().put("catchup", "fs")
                .put("url", "http://h/ch/mpegts"), null, start, 3600, now, null, false));
        // flussonic uses the relative time now minus start, 89000, keeping .m3u8 from index.m3u8.
        assertEquals("http://h/ch/timeshift_rel-89000.m3u8", Catchup.url(new JSONObject().put("catchup", "flussonic")
                .put("url", "http://h/ch/index.m3u8"), null, start, 3600, now, null, false));
        JSONObject account = new JSONObject().put("type", "xtream").put("server", "http://h")
                .put("username", "u s").put("password", "p");
        JSONObject xc = new JSONObject().put("catchup", "xc").put("stream_id", "7").put("catchup_days", "3");
        // 3601 seconds round up to 61 minutes. Start 1000 is 00:16 UTC, 01:16 in GMT+1. The space
        // in the user name is encoded, and the true flag gives .m3u8.
        assertEquals("http://h/timeshift/u%20s/p/61/1970-01-01:01-16/7.m3u8", Catchup.url(xc, account,
                Catchup.requestStart(xc, start), 3601, now, TimeZone.getTimeZone("GMT+1"), true));
        // Without an account, user, password and stream 9 come from the live URL; 30 seconds still
        // count as 1 minute, and false gives .ts.
        assertEquals("http://h/timeshift/u/p/1/1970-01-01:00-16/9.ts", Catchup.url(new JSONObject()
                .put("catchup", "xc").put("url", "http://h/live/u/p/9.m3u"), null, start, 30, now, null, false));
        // A zero duration yields no address.
        assertNull(Catchup.url(xc, account, start, 0, now, null, false));
    }

    @Test
    public void theArchiveWindowRunsFromTheDaysBackToAMinuteBeforeNow() throws Exception {
        JSONObject xc = new JSONObject().put("catchup", "xc").put("catchup_days", "2.9");
        // Archive days of 2.9 are cut to 2.
        assertEquals(2, Catchup.days(xc));
        // A start is covered from exactly 2 days back up to 60 seconds before now.
        assertTrue(Catchup.covers(xc, NOW - 60, NOW));
        assertFalse(Catchup.covers(xc, NOW - 59, NOW));
        assertTrue(Catchup.covers(xc, NOW - 2 * 86400, NOW));
        assertFalse(Catchup.covers(xc, NOW - 2 * 86400 - 1, NOW));
        assertEquals(0, Catchup.days(new JSONObject().put("catchup", "xc")));
        // xc without days has none, while shift has 7.
        assertEquals(7, Catchup.days(new JSONObject().put("catchup", "shift")));
        // A start after the limit comes back as 60 seconds before now; NOW minus 7200 is raised to
        // the second argument, NOW minus 3600.
        assertEquals(NOW - 60, Catchup.clamp(NOW + 500, NOW - 3600, NOW - 86400, NOW));
        assertEquals(NOW - 3600, Catchup.clamp(NOW - 7200, NOW - 3600, NOW - 86400, NOW));
    }

    @Test
    public void remindersFallDueOnceByTheirLeadAndEndedOnesArePruned() {
        // Neither entry survives reading, so the list starts empty.
        Reminders reminders = new Reminders("[{\"channel\":\"c\",\"start\":0},\"x\"]");
        assertTrue(reminders.all().isEmpty());
        // A programme that has already ended is refused, and so is the same channel and start
        // twice.
        assertFalse(reminders.add("c", "C", "Over", NOW - 600, NOW - 1, NOW));
        assertTrue(reminders.add("c", "C", "Soon", NOW + 300, NOW + 900, NOW));
        assertTrue(reminders.add("d", "D", "Later", NOW + 1200, NOW + 1800, NOW, 1200));
        assertFalse(reminders.add("c", "C", "Soon", NOW + 300, NOW + 900, NOW));
        // Soon falls due at NOW+300−600 = NOW−300. Later carries its own lead of 1200, so it falls
        // due at NOW; the earlier one wins.
        assertEquals(NOW - 300, reminders.nextDue(600));
        // With a lead of 60, Soon is not due until NOW+240, so only Later is listed.
        assertEquals(Arrays.asList("Later"), titles(reminders.due(NOW, 60)));
        assertEquals(Arrays.asList("Soon", "Later"), titles(reminders.due(NOW, 300)));
        reminders.find("d", NOW + 1200).shown = true;
        Reminders kept = new Reminders(reminders.json());
        // The shown flag survives the JSON round trip, and a shown reminder is no longer due.
        assertEquals(Arrays.asList("Soon"), titles(kept.due(NOW + 300, 0)));
        assertEquals(NOW + 300, kept.nextDue(0));
        // At its stop time Soon is over and not due.
        assertTrue(kept.due(NOW + 900, 0).isEmpty());
        assertFalse(kept.prune(NOW + 899));
        // Pruning keeps Soon until its stop, NOW+900, then drops it.
        assertTrue(kept.prune(NOW + 900));
        assertEquals(Arrays.asList("Later"), titles(kept.all()));
        // After MAX more adds the list holds MAX, Later is gone, and Last is refused.
        for (int i = 0; i < Reminders.MAX; i++) kept.add("e" + i, "E", "E", NOW + 100 + i, NOW + 5000, NOW);
        assertEquals(Reminders.MAX, kept.all().size());
        assertFalse(kept.has("d", NOW + 1200));
        assertFalse(kept.add("f", "F", "Last", NOW + 9000, NOW + 9900, NOW));
    }

    static List<String> titles(List<Reminders.Reminder> list) {
        String[] out = new String[list.size()];
        for (int i = 0; i < out.length; i++) out[i] = list.get(i).title;
        return Arrays.asList(out);
    }
}
