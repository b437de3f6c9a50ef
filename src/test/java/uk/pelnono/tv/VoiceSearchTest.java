/*
 * Tests VoiceSearch under Robolectric by recording every listener callback as a string in heard
 * and comparing the whole sequence. ready grants the microphone and registers a recognition
 * service. After that, listen starts a session, and the shadow SpeechRecognizer can feed it
 * partial results, final results or errors. Without a service, listen ends at once with the
 * unavailable status. Without the permission, it requests RECORD_AUDIO and then waits for
 * permissionResult.
 */
package uk.pelnono.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class VoiceSearchTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    /**
     * Each callback becomes one entry: partial and done carry their text, and status is prefixed
     * busy or idle by its flag, so an empty message prints as "idle ".
     */
    private final VoiceSearch.Listener listener = new VoiceSearch.Listener() {
        @Override public void partial(String text) { heard.add("partial " + text); }
        @Override public void done(String text) { heard.add("done " + text); }
        @Override public void status(String message, boolean idle) { heard.add((idle ? "idle " : "busy ") + message); }
    };

    /** Grants the microphone and installs a recognition service. */
    private void ready() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Any component will do, as long as it answers the RecognitionService interface; without
        // it, listen reports voice_unavailable, as the second test shows.
        ComponentName service = new ComponentName("org.example.speech", "org.example.speech.Service");
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(context.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    private static Bundle said(String text) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(Collections.singletonList(text)));
        return results;
    }

    private static ShadowSpeechRecognizer session() {
        // Gives the shadow of the recognizer created most recently.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void speechFillsTheSearch() throws Exception {
        ready();
        VoiceSearch voice = new VoiceSearch(context);
        voice.listen(listener);
        assertTrue(voice.listening());
        session().triggerOnPartialResults(said("match of"));
        session().triggerOnResults(said("match of the day"));
        // Runs the work queued on the main looper, so posted callbacks have reached heard before
        // it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("busy " + context.getString(R.string.voice_listening),
                "partial match of", "done match of the day", "idle "), heard);
        assertFalse(voice.listening());
    }

    @Test
    public void sessionsEndWithTheReason() throws Exception {
        VoiceSearch voice = new VoiceSearch(context);
        shadowOf((Application) context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The permission is granted but no service exists yet, so the first listen ends as
        // unavailable. After ready, the second listen starts and ends on ERROR_NETWORK with the
        // network message. The third listen is ended by stop with an empty idle status.
        voice.listen(listener);
        ready();
        voice.listen(listener);
        session().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        voice.listen(listener);
        voice.stop();
        shadowOf(Looper.getMainLooper()).idle();
        String listening = "busy " + context.getString(R.string.voice_listening);
        assertEquals(Arrays.asList("idle " + context.getString(R.string.voice_unavailable),
                listening, "idle " + context.getString(R.string.voice_network),
                listening, "idle "), heard);
        assertFalse(voice.listening());
    }

    @Test
    public void withoutTheMicrophoneItAsksAndReportsARefusal() {
        // Built with a real Activity, whose shadow records the permission request.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VoiceSearch voice = new VoiceSearch(activity);
        voice.listen(listener);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A refusal reports only voice_denied, with no busy status first, because listening never
        // began.
        voice.permissionResult(false);
        assertEquals(Collections.singletonList("idle " + context.getString(R.string.voice_denied)), heard);
        assertFalse(voice.listening());
    }
}
