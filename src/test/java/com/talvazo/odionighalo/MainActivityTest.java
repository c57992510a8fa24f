/*
 * Tests MainActivity end to end by sending the commands its bar and tab pages would send. Covered
 * are the launch state, navigation and search, history moves and the back key, reloads, opening,
 * showing and closing tabs, the URL bar's text, and refusing commands from web pages. Results are
 * read from the URLs of the tab WebViews and from the last script the activity evaluated in each
 * bar. go pairs a navigateto with the engine's load finish on whichever tab is shown.
 */
package com.talvazo.odionighalo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.util.Base64;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivityTest extends AppTest {

    private void go(String url) {
        command(urlBar(), "navigateto " + url);
        // Finishing the load on the shown tab lets go work after tabs have been opened, switched
        // or closed.
        finishLoad(tab(activeTab()));
    }

    private int activeTab() {
        // Scans ids 1 through 19 and returns the first shown tab; 0 means none was found, since
        // the scan never tries it.
        for (int id = 1; id < 20; id++) {
            if (tab(id) != null && tab(id).isShown()) {
                return id;
            }
        }
        return 0;
    }

    @Test
    public void launchLoadsTheBarsAndTheLandingPageInTheFirstTab() {
        assertEquals("file:///android_asset/url-bar/url-bar.html", urlBar().getUrl());
        assertEquals("file:///android_asset/navigation-bar/navigation-bar.html", navigationBar().getUrl());
        // The layout's own webview_content stays gone; the landing page is shown in tab 1.
        assertEquals(View.GONE, activity.findViewById(R.id.webview_content).getVisibility());
        assertEquals(LANDING_PAGE, tab(1).getUrl());
        assertTrue(tab(1).isShown());
        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.READ_EXTERNAL_STORAGE));
    }

    @Test
    public void navigateToLoadsTheAddressAndTheFinishedLoadReachesTheBars() {
        go("https://example.org/");

        assertEquals("https://example.org/", tab(1).getUrl());
        // setUrl gets the text for the bar and the full address; for a plain web page both are the
        // URL.
        assertEquals("setUrl('https://example.org/', 'https://example.org/');", lastScript(urlBar()));
        // After two finished loads the tab can go back, so the back button is switched on with 1.
        assertEquals("toggleBackButton(1);", lastScript(navigationBar()));
    }

    @Test
    public void searchShowsTheWordsAndACseResultPageGetsLinksForThem() {
        // The command's last word is the search text, which the bar shows in place of the address.
        command(urlBar(), "navigatetowithsearch https://www.google.com/search?q=big%20cats big%20cats");
        finishLoad(tab(1));
        assertEquals("setUrl('big%20cats', 'https://www.google.com/search?q=big%20cats');", lastScript(urlBar()));

        command(urlBar(), "navigatetowithsearch https://cse.google.com/cse?q=lynx lynx");
        finishLoad(tab(1));
        assertEquals("setUrl('lynx', 'https://cse.google.com/cse?q=lynx');", lastScript(urlBar()));
        // On a cse.google.com result page, the script run in the tab includes a maps link for the
        // same words.
        assertTrue(lastScript(tab(1)).contains("https://www.google.com/maps?q=lynx&"));
    }

    @Test
    public void backwardForwardAndTheBackKeyMoveInTheHistory() {
        go("https://example.org/");
        go("https://example.com/");

        command(navigationBar(), "backward");
        assertEquals("https://example.org/", tab(1).getUrl());
        command(navigationBar(), "forward");
        assertEquals("https://example.com/", tab(1).getUrl());
        activity.onBackPressed();
        activity.onBackPressed();
        // Two back keys lead from example.com through example.org to the landing page.
        assertEquals(LANDING_PAGE, tab(1).getUrl());
        // No history left: nothing happens.
        command(navigationBar(), "backward");
        activity.onBackPressed();
        assertEquals(LANDING_PAGE, tab(1).getUrl());
    }

    @Test
    public void refreshAndTheMenusReloadReloadTheActiveTab() {
        command(urlBar(), "refresh");
        Dialog menu = tapMenu(R.id.bottom_sheet_reload);

        // Two reloads in all: one from the refresh command and one from the menu item.
        assertEquals(2, shadowOf(tab(1)).getReloadInvocations());
        // The dismissed menu keeps its views, so the item labels can still be read.
        assertEquals("Bookmarks", ((android.widget.TextView) menu.findViewById(R.id.bottom_sheet_bookmarks)).getText().toString());
    }

    @Test
    public void newTabsOpenShownAndTheirCountReachesTheNavigationBar() {
        command(urlBar(), "newtabwithurl https://example.org/");
        assertEquals("https://example.org/", tab(2).getUrl());
        // The new count, 2, reaches the navigation bar as soon as the tab opens, before any load
        // finishes.
        assertEquals("setTabCount(2)", lastScript(navigationBar()));
        // New tabs never allow mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, tab(2).getSettings().getMixedContentMode());

        tapMenu(R.id.bottom_sheet_new_tab);
        assertEquals(LANDING_PAGE, tab(3).getUrl());

        command(navigationBar(), "showtabs");
        command(tab(TABS_OVERVIEW), "newwindow");
        // newwindow from the overview hides the overview and opens tab 4 in front; tab 1 is hidden
        // and the count goes to 4.
        assertEquals(View.GONE, tab(TABS_OVERVIEW).getVisibility());
        assertEquals(4, activeTab());
        assertEquals("setTabCount(4)", lastScript(navigationBar()));
        assertFalse(tab(1).isShown());
    }

    @Test
    public void showTabsStoresASnapshotOfEachTabAndOpensTheOverview() throws Exception {
        command(urlBar(), "newtabwithurl https://example.org/");
        command(navigationBar(), "showtabs");

        // The overview URL carries a Base64-encoded root directory and the tab ids, each followed
        // by a dash; DOTALL lets .* run across line breaks.
        Matcher query = Pattern.compile("open-tabs\\.html\\?root=([^&]*)&ids=(.*)", Pattern.DOTALL).matcher(tab(TABS_OVERVIEW).getUrl());
        assertTrue(query.find());
        assertEquals("1-2-", query.group(2));
        // Decoding the root gives a directory directly inside the cache's open-tabs-snapshots
        // folder.
        File root = new File(new String(Base64.decode(query.group(1), Base64.DEFAULT)));
        assertEquals(new File(activity.getCacheDir(), "open-tabs-snapshots"), root.getParentFile());
        for (String id : new String[] {"1", "2"}) {
            byte[] jpeg = Files.readAllBytes(new File(root, id + ".jpg").toPath());
            // Each snapshot must start with the JPEG start-of-image marker FF D8.
            assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
        }

        command(tab(TABS_OVERVIEW), "showtab 1");
        assertEquals(1, activeTab());
        assertEquals(View.GONE, tab(TABS_OVERVIEW).getVisibility());
    }

    /** Closes a tab in the overview, then leaves it with Done. */
    private void closeTab(int id) {
        command(navigationBar(), "showtabs");
        command(tab(TABS_OVERVIEW), "closetab " + id);
        // The closed tab's view is gone at once, before the overview is left.
        assertNull(tab(id));
        command(tab(TABS_OVERVIEW), "closewindows");
    }

    @Test
    public void closingTheActiveTabMakesTheNeighbourThatTheCodePicksActive() {
        for (String site : new String[] {"org", "com", "net", "edu"}) {
            // Tabs 2 to 5 each open shown, so tab 5 ends up active.
            command(urlBar(), "newtabwithurl https://example." + site + "/");
        }

        closeTab(1); // a tab in the background: the active one stays
        assertEquals(5, activeTab());
        assertFalse(tab(2).isShown());
        closeTab(5); // the last: the one before it
        assertEquals(4, activeTab());
        command(navigationBar(), "showtabs");
        command(tab(TABS_OVERVIEW), "showtab 3");
        closeTab(3); // a middle tab: the one before it
        assertEquals(2, activeTab());
        closeTab(2); // the first: the one after it
        assertEquals(4, activeTab());
        closeTab(4); // the only tab: a new tab on the landing page
        // The replacement gets id 6, not a reused id: ids keep counting up after tabs close.
        assertEquals(LANDING_PAGE, tab(6).getUrl());
        assertEquals("setTabCount(1)", lastScript(navigationBar()));
        go("https://example.org/");
        assertEquals("https://example.org/", tab(6).getUrl());
    }

    @Test
    public void theUrlBarShowsTheAddressOfWebPagesOnly() {
        go("https://example.org/");
        go(LANDING_PAGE);
        // For the landing page the text keeps the last web address, example.org, while the second
        // argument is the landing page's own URL.
        assertEquals("setUrl('https://example.org/', 'file:///android_asset/landing-page/landing-page.html');", lastScript(urlBar()));

        command(urlBar(), "newtabwithurl https://www.google.com/search?q=x");
        finishLoad(tab(2));
        // A tab opened straight on a search address has no search words, so the bar's text is
        // empty.
        assertEquals("setUrl('', 'https://www.google.com/search?q=x');", lastScript(urlBar()));
    }

    @Test
    public void theBackKeyClosesTheOverviewThenTheBookmarksThenGoesBack() {
        go("https://example.org/");
        tapMenu(R.id.bottom_sheet_bookmarks);
        command(navigationBar(), "showtabs");

        activity.onBackPressed();
        // Each back key closes one layer: the overview is hidden first, then the bookmarks page is
        // removed, and only then does the tab go back in its history.
        assertEquals(View.GONE, tab(TABS_OVERVIEW).getVisibility());
        assertTrue(tab(BOOKMARKS).isShown());
        activity.onBackPressed();
        assertNull(tab(BOOKMARKS));
        assertEquals("https://example.org/", tab(1).getUrl());
        activity.onBackPressed();
        assertEquals(LANDING_PAGE, tab(1).getUrl());
    }

    @Test
    public void aTabShowingAWebPageCannotCommandTheApp() {
        command(tab(1), "newtabwithurl https://example.org/");
        // Tab 1 shows the landing page, whose commands are obeyed, so tab 2 opens.
        assertEquals(2, activeTab());

        command(tab(2), "newtabwithurl https://example.com/");
        command(tab(2), "nosuchcommand");
        // Tab 2 shows a web page, so neither its real nor its unknown command changes anything and
        // no tab 3 appears.
        assertNull(tab(3));
    }
}
