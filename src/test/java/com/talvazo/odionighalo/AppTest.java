/*
 * Base for the Robolectric tests of the app. Before each test it builds MainActivity through its
 * whole start-up lifecycle. It then does the engine's part of finishing tab 1's first load, so
 * every test starts from a landing page that already has a history entry. Subclasses find the
 * bars, tabs and pages as WebViews by view id. They drive the app as a page would, through the
 * JavaScript interface registered as "android". Each helper ends by idling the main looper, so
 * work the activity posts has run before the next assertion.
 */
package com.talvazo.odionighalo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** MainActivity as the launcher starts it, and the parts of the host that a job needs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String LANDING_PAGE = "file:///android_asset/landing-page/landing-page.html";
    /**
     * View ids of the bookmarks page and the tabs overview, as tab(id) finds them alongside the
     * numbered tabs.
     */
    static final int BOOKMARKS = 9996;
    static final int TABS_OVERVIEW = 9997;

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        finishLoad(tab(1));
    }

    WebView tab(int id) {
        return activity.findViewById(id);
    }

    WebView urlBar() {
        return activity.findViewById(R.id.webview_top_url_bar);
    }

    WebView navigationBar() {
        return activity.findViewById(R.id.webview_bottom_navigation);
    }

    static String lastScript(WebView page) {
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    /** The page calls android.Command(command). */
    static void command(WebView page, String command) {
        ((MainActivity.WebAppInterface) shadowOf(page).getJavascriptInterface("android")).Command(command);
        idle();
    }

    /** The engine's part: the tab's page has loaded. */
    static void finishLoad(WebView tab) {
        // The pushed entry gives the tab a history to go back in; progress 100 is how the engine
        // reports the end of the load to the app's client.
        shadowOf(tab).pushEntryToHistory(tab.getUrl());
        shadowOf(tab).getWebChromeClient().onProgressChanged(tab, 100);
        idle();
    }

    /** Opens the menu and taps an item. */
    Dialog tapMenu(int item) {
        command(navigationBar(), "showmenu");
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        menu.findViewById(item).performClick();
        // The tap must have dismissed the menu; the dialog is still returned so a test can read
        // its item views afterwards.
        idle();
        assertFalse(menu.isShowing());
        return menu;
    }

    static void idle() {
        // Runs everything queued on the main looper, including work posted while handling a
        // command or callback.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
