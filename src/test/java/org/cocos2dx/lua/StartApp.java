/*
 * Drives AppActivity by hand from standard input. Each pass applies one command to the screen or
 * to the topmost dialog, lets the main looper run for two seconds, then prints the view tree,
 * numbering the clickable views. The numbers index the views list filled by the last print, so a
 * command always acts on what was last shown.
 */
package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Space;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: AppActivity under Robolectric, the Android host here (mvn -q test-compile, then java @target/start.args).
 * It prints what the screen shows, then reads one line at a time: a number taps that view, a number
 * and text types the text into that field, "back" presses the back key, a link such as exchange://1
 * is followed in the open page, an empty line looks again. End of input (Ctrl-D) stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Clickable views in print order: entry i is the view printed as [i]. The list is cleared and
     * refilled on every print.
     */
    private final List<View> views = new ArrayList<View>();
    private AppActivity activity;

    public static void main(String[] args) {
        // Runs the single test through JUnitCore so the Robolectric runner sets up the Android
        // environment; the exit code is 1 if it failed.
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Starts empty, so the first pass only prints the opening screen.
        String line = "";
        do {
            Dialog top = topDialog();
            // Splits into at most two parts, so typed text may contain spaces.
            String[] words = line.trim().split(" ", 2);
            // A number outside the list skips this branch and, with a dialog open, reaches the
            // last branch, where it is passed to the page as a link.
            if (words[0].matches("\\d+") && Integer.parseInt(words[0]) < views.size()) {
                View view = views.get(Integer.parseInt(words[0]));
                // Text is typed only into an EditText; any other view, or a number with no text,
                // gets a tap.
                if (words.length > 1 && view instanceof EditText) {
                    ((EditText) view).setText(words[1]);
                } else {
                    view.performClick();
                }
            } else if (words[0].equals("back")) {
                // Back goes to the topmost showing dialog, so a page can step back through its
                // history; the activity gets it only when no dialog shows.
                if (top != null) {
                    top.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                } else {
                    activity.onBackPressed();
                }
            } else if (!words[0].isEmpty() && top != null) {
                WebView web = find(top.getWindow().getDecorView());
                if (web != null) {
                    // The link is handed straight to the page's WebViewClient, the same path a
                    // tapped link takes, so the dialog's own link handling runs.
                    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, words[0]);
                }
            }
            // Idles the main looper every 20 ms for two seconds, so replies posted from worker
            // threads appear in this print.
            for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            print();
        } while (!activity.isFinishing() && (line = in.readLine()) != null);
    }

    /**
     * Of the dialogs still showing, the last one in shown order counts as the topmost.
     */
    private static Dialog topDialog() {
        Dialog top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                top = dialog;
            }
        }
        return top;
    }

    /**
     * Depth-first search that returns the first WebView found; a WebView is returned without
     * searching inside it.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView web = find(((ViewGroup) view).getChildAt(i));
            if (web != null) {
                return web;
            }
        }
        return null;
    }

    private void print() {
        views.clear();
        // Robolectric keeps the latest toast, so its text repeats on later screens until another
        // toast appears.
        System.out.println("== screen" + (ShadowToast.getTextOfLatestToast() == null ? "" : ", toast: " + ShadowToast.getTextOfLatestToast()));
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== " + dialog.getClass().getSimpleName());
                print(dialog.getWindow().getDecorView(), "  ");
            }
        }
        System.out.println("reward handed to the game: " + AppActivity.activeInfor);
    }

    /**
     * A WebView prints its loaded URL and a TextView prints its quoted text. Hidden views are
     * marked and never numbered, and the children of a hidden group are still visited.
     */
    private void print(View view, String indent) {
        String text = view instanceof WebView ? shadowOf((WebView) view).getLastLoadedUrl()
                : view instanceof TextView ? "\"" + ((TextView) view).getText() + "\"" : "";
        boolean shown = view.getVisibility() == View.VISIBLE;
        if (!shown) {
            text += " (hidden)";
        } else if (view.isClickable()) {
            text += " [" + views.size() + "]";
            views.add(view);
        }
        // Leaves and WebViews are printed without descending. A TextView prints when it has text
        // or is a shown, clickable view; any other leaf prints only when shown and not a Space.
        if (!(view instanceof ViewGroup) || view instanceof WebView) {
            if (view instanceof TextView ? ((TextView) view).length() > 0 || shown && view.isClickable() : shown && !(view instanceof Space)) {
                System.out.println(indent + view.getClass().getSimpleName() + " " + text);
            }
            return;
        }
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
