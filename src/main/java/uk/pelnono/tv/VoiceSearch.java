package uk.pelnono.tv;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.List;

/**
 * Speech input for the search screen, through the device's speech recognition service. One
 * session at a time; it ends with done() or a status line saying why not.
 */
final class VoiceSearch {
    interface Listener {
        /** Interim text while the user speaks. */
        void partial(String text);

        /** The recognised text; the session is over. */
        void done(String text);

        /** A status line; an empty one hands the line back. Idle means no session runs. */
        void status(String message, boolean idle);
    }

    /**
     * Request code of the microphone permission request; the activity passes the answer to
     * UnifiedSearch.voicePermission.
     */
    static final int PERMISSION_REQUEST = 0x766f;

    private final Context context;
    private SpeechRecognizer recognizer;
    private Listener listener;
    /** Waits for the permission answer. */
    private Listener waiting;

    VoiceSearch(Context context) {
        this.context = context;
    }

    static boolean available(Context context) {
        return SpeechRecognizer.isRecognitionAvailable(context);
    }

    boolean listening() {
        return recognizer != null;
    }

    /** Starts a session, asking for the microphone first when the app may not use it yet. */
    void listen(Listener listener) {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            start(listener);
        } else if (context instanceof Activity) {
            waiting = listener;
            ((Activity) context).requestPermissions(
                    new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST);
        } else {
            listener.status(context.getString(R.string.voice_denied), true);
        }
    }

    /** The answer to the microphone request that listen() made. */
    void permissionResult(boolean granted) {
        Listener asked = waiting;
        waiting = null;
        if (asked == null) return;
        if (granted) start(asked);
        else asked.status(context.getString(R.string.voice_denied), true);
    }

    /** Ends the session without a result. */
    void stop() {
        waiting = null;
        if (recognizer == null) return;
        end();
        listener.status("", true);
    }

    private void start(Listener listener) {
        if (!available(context)) {
            listener.status(context.getString(R.string.voice_unavailable), true);
            return;
        }
        SpeechRecognizer session = SpeechRecognizer.createSpeechRecognizer(context);
        recognizer = session;
        this.listener = listener;
        session.setRecognitionListener(new RecognitionListener() {
            @Override public void onPartialResults(Bundle results) {
                String text = text(results);
                if (recognizer == session && !text.isEmpty()) listener.partial(text);
            }

            @Override public void onResults(Bundle results) {
                if (recognizer != session) return;
                end();
                String text = text(results);
                if (text.isEmpty()) {
                    listener.status(context.getString(R.string.voice_no_match), true);
                } else {
                    listener.done(text);
                    listener.status("", true);
                }
            }

            @Override public void onError(int error) {
                if (recognizer != session) return;
                end();
                listener.status(context.getString(message(error)), true);
            }

            @Override public void onReadyForSpeech(Bundle params) {}
            @Override public void onBeginningOfSpeech() {}
            @Override public void onRmsChanged(float rms) {}
            @Override public void onBufferReceived(byte[] buffer) {}
            @Override public void onEndOfSpeech() {}
            @Override public void onEvent(int type, Bundle params) {}
        });
        listener.status(context.getString(R.string.voice_listening), false);
        session.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1));
    }

    private void end() {
        recognizer.destroy();
        recognizer = null;
    }

    /** The best guess, or "" when there is none. */
    private static String text(Bundle results) {
        List<String> guesses = results == null ? null
                : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return guesses == null || guesses.isEmpty() || guesses.get(0) == null ? "" : guesses.get(0).trim();
    }

    private static int message(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
            case SpeechRecognizer.ERROR_SERVER:
                return R.string.voice_network;
            case SpeechRecognizer.ERROR_NO_MATCH:
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return R.string.voice_no_match;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return R.string.voice_denied;
            default:
                return R.string.voice_failed;
        }
    }
}
