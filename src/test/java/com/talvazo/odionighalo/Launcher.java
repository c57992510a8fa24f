/*
 * main hands the command-line steps to a JUnit run through a system property, joined by newlines,
 * because runClasses takes only classes. run launches the activity named by the package's launch
 * intent, then carries out each step and prints the state. Printing goes through show, which idles
 * the looper, fakes the end of any pending load with finishLoad, and idles again. It then lists
 * the tabs, the bars' last scripts, the page in front, a showing dialog and any snackbars.
 * finishedLoads is the only state kept across steps.
 */
package com.talvazo.odionighalo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start command: Robolectric is the host that Android would be. It starts the launcher
 * activity, does the WebView engine's part of finishing each load, carries out the steps given
 * on the command line and prints what a user would see after each. A step is a command for the
 * page in front (`navigateto https://example.org/`), `tab COMMAND` for the page in the shown tab,
 * `tap TEXT` for the button, menu item or snackbar action showing TEXT, or `back` for the back key.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Per tab, the URL and the back, forward and reload counts seen at the last finished load; a
     * change in either means there is a new load to finish.
     */
    private final Map<WebView, String[]> finishedLoads = new HashMap<>();
    private MainActivity activity;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("launcher.steps", String.join("\n", args));
        Result result = JUnitCore.runClasses(Launcher.class);
        // Failures print with their stack trace, and the exit code is 0 only when the whole run
        // succeeded.
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity class is resolved from the launch intent, as a launcher would, and the cast
        // requires it to be MainActivity.
        activity = (MainActivity) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        show("launched");
        for (String step : System.getProperty("launcher.steps").split("\n")) {
            // Blank steps are skipped, and each step is trimmed so carryOut and the printed
            // heading see the same text.
            if (!step.isBlank()) {
                carryOut(step.trim());
                show(step.trim());
            }
        }
    }

    private void carryOut(String step) {
        if (step.equals("back")) {
            activity.onBackPressed();
        }
        else if (step.startsWith("tap ")) {
            // substring(4) drops the "tap " prefix; find matches the rest ignoring case.
            View view = find(step.substring(4));
            if (view != null) {
                view.performClick();
            }
            else {
                // A missing target is only reported; the run goes on with the next step.
                System.out.println("nothing shows " + step.substring(4));
            }
        }
        else if (step.startsWith("tab ")) {
            // With no shown tab, or a page without the interface, command does nothing.
            command(shownTab(), step.substring(4));
        }
        else {
            WebView front = front();
            // A plain step goes to the bookmarks or tabs page when one is in front, otherwise to
            // the URL bar.
            command(front == null ? activity.findViewById(R.id.webview_top_url_bar) : front, step);
        }
    }

    private void command(WebView page, String command) {
        // A null page, or one without an "android" interface, is skipped silently, so a step aimed
        // at nothing leaves the state unchanged.
        Object android = page == null ? null : shadowOf(page).getJavascriptInterface("android");
        if (android != null) {
            ((MainActivity.WebAppInterface) android).Command(command);
        }
    }

    // What the engine does when the shown tab finishes a load, a reload or a move in its history.
    private void finishLoad() {
        WebView tab = shownTab();
        if (tab == null) {
            return;
        }
        ShadowWebView engine = shadowOf(tab);
        // The counts go from "0 0 0" to "1 0 0" after one goBack, and a reload raises only the
        // third.
        String moves = engine.getGoBackInvocations() + " " + engine.getGoForwardInvocations() + " " + engine.getReloadInvocations();
        String[] previous = finishedLoads.put(tab, new String[] {tab.getUrl(), moves});
        // put returns the previous pair and Arrays.equals compares contents, so a tab whose URL
        // and counts are unchanged since the last show is not finished a second time.
        if (!Arrays.equals(previous, finishedLoads.get(tab))) {
            // A load that is no move in the history or reload is a new entry in it.
            if (previous == null || previous[1].equals(moves)) {
                engine.pushEntryToHistory(tab.getUrl());
            }
            // Progress 100 is sent for moves and reloads too, so the bars get their update for
            // every finished load.
            engine.getWebChromeClient().onProgressChanged(tab, 100);
        }
    }

    private void show(String step) {
        // Idling first lets the step's posted work, such as opening a tab, happen; idling after
        // finishLoad lets the app react to the finished load before anything is printed.
        ShadowLooper.idleMainLooper();
        finishLoad();
        ShadowLooper.idleMainLooper();
        System.out.println("== " + step);
        for (WebView tab : tabs()) {
            System.out.println("tab " + tab.getId() + ": " + tab.getUrl() + (tab.isShown() ? " (shown)" : ""));
        }
        for (WebView bar : new WebView[] {activity.findViewById(R.id.webview_top_url_bar), activity.findViewById(R.id.webview_bottom_navigation)}) {
            // The greedy pattern strips everything up to the last slash, so a bar prints as its
            // file name, for example url-bar.html.
            System.out.println(bar.getUrl().replaceAll(".*/", "") + ", last script: " + shadowOf(bar).getLastEvaluatedJavascript());
        }
        WebView front = front();
        if (front != null) {
            // Any front page other than the bookmarks page is labelled the tabs page.
            System.out.println((front.getId() == AppTest.BOOKMARKS ? "bookmarks page: " : "tabs page: ") + front.getUrl());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dismissed dialog, so only one still showing is printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + texts(dialog.getWindow().getDecorView(), new ArrayList<>()));
        }
        for (View view : views(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (view instanceof Snackbar.SnackbarLayout) {
                System.out.println("snackbar: " + texts(view, new ArrayList<>()));
            }
        }
    }

    private List<WebView> tabs() {
        List<WebView> tabs = new ArrayList<>();
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            // The bookmarks and tabs pages share the content parent with the tabs, so they are
            // left out by their fixed ids.
            if (child instanceof WebView && child.getId() != AppTest.BOOKMARKS && child.getId() != AppTest.TABS_OVERVIEW) {
                tabs.add((WebView) child);
            }
        }
        return tabs;
    }

    private WebView shownTab() {
        for (WebView tab : tabs()) {
            // isShown also requires every ancestor to be visible; the first tab in child order
            // that passes is taken.
            if (tab.isShown()) {
                return tab;
            }
        }
        return null;
    }

    // The bookmarks or tabs page when one is shown in front of the tabs.
    private WebView front() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Walks from the topmost child down and stops before index 0, so the first child is never
        // examined; the first shown WebView decides, and a tab there means nothing is in front.
        for (int i = content.getChildCount() - 1; i > 0; i--) {
            View child = content.getChildAt(i);
            if (child instanceof WebView && child.isShown()) {
                return tabs().contains(child) ? null : (WebView) child;
            }
        }
        return null;
    }

    private View find(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<View> views = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) {
            // A showing dialog's views are gathered first, so its items win over views behind it
            // that show the same text.
            views(dialog.getWindow().getDecorView(), views);
        }
        for (View view : views(activity.getWindow().getDecorView(), views)) {
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equalsIgnoreCase(text)) {
                return view;
            }
        }
        return null;
    }

    private static List<View> views(View view, List<View> views) {
        views.add(view);
        // A WebView is listed, but its own children are not walked.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), views);
            }
        }
        return views;
    }

    private static List<String> texts(View root, List<String> texts) {
        for (View view : views(root, new ArrayList<>())) {
            // Empty texts are skipped, so blank labels do not appear in the printed lists.
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }
}
