package uk.pelnono.tv;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Drives the Settings page the way the remote does: sections, rows and the prompts they open. */
final class SettingsKit {
    private SettingsKit() {}

    /** A saved playlist, so the app passes the welcome to the main screen; returns its id. */
    static String playlist() throws JSONException {
        String id = PlaylistStore.newId();
        new PlaylistStore(RuntimeEnvironment.getApplication()).save(new JSONObject().put("id", id)
                .put("type", "m3u").put("name", "Saved").put("url", "http://127.0.0.1:9/list.m3u"));
        return id;
    }

    /** The installed version, as the manifest gives it. */
    static void version(String name) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = name;
    }

    /** The app started, on Settings at one section. */
    static StandaloneActivity open(String section) {
        StandaloneActivity app = AppStart.launch().get();
        settings(app, section);
        return app;
    }

    /** Settings, opened from the navigation bar, on one of its sections. */
    static SettingsPage settings(StandaloneActivity app, String section) {
        app.open(StandaloneActivity.NAV_SETTINGS);
        click(app.settingsPage, section);
        return app.settingsPage;
    }

    /** OK on the row (or button) showing this text. */
    static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("no \"" + text + "\" in " + AppStart.texts(root));
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        AppStart.settle(50);
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types answers into the open prompt's fields, in order, and presses OK. */
    static void answer(String... values) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = new ArrayList<>();
        fields(dialog.getWindow().getDecorView(), fields);
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.settle(50);
    }

    private static void fields(View view, List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fields(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
