/*
 * Runs a tabbed web browser whose controls are themselves HTML pages: a URL bar WebView at the top
 * and a navigation bar WebView at the bottom, both loaded from app assets. Each tab is a separate
 * WebView laid over the content area and identified by a generated view id. Pages call back
 * through a JavaScript bridge whose Command method turns whitespace-separated text into tab,
 * navigation, bookmark and menu actions on the UI thread. The activity keeps activeTabId, the tabs
 * list and a per-tab display-text map in step, and pushes state back into the bar pages by
 * evaluating calls such as setUrl and setTabCount. Bookmarks and the open-tabs overview are
 * full-screen WebViews with fixed ids, created on first use and later raised, hidden or removed.
 */
package com.talvazo.odionighalo;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Views are looked up by id through findViewById rather than held in fields, so a tab's BrowserTab
 * id and its WebView id must always be the same number.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Global name under which each WebAppInterface is exposed to page script in every WebView this
     * class sets up.
     */
    private static final String JAVASCRIPT_INTERFACE_NAME = "android";
    private static final String NAVIGATION_BAR_URL = "file:///android_asset/navigation-bar/navigation-bar.html";
    private static final String URL_BAR_URL = "file:///android_asset/url-bar/url-bar.html";
    private static final String TAB_CREATE_URL = "file:///android_asset/landing-page/landing-page.html";
    private static final String BOOKMARKS_URL = "file:///android_asset/bookmarks/bookmarks.html";
    /**
     * Filled by showTabs: root is the Base64 of the snapshot directory path and ids is a
     * dash-terminated list of tab ids, for example "1-3-" for tabs 1 and 3.
     */
    private static final String OPEN_TABS_URL_TEMPLATE = "file:///android_asset/open-tabs/open-tabs.html?root=%s&ids=%s";
    /**
     * Subdirectory of the public Pictures directory where camera captures from the file chooser
     * are written.
     */
    private static final String CAMERA_STORAGE_DIRECTORY = "IncitoCamera";

    private WebView topUrlBarWebView;
    private WebView contentWebView;
    private WebView bottomNavigationWebView;

    /**
     * Fixed ids for the bookmarks and open-tabs overlays. Tab ids count up from 1 and are never
     * reused, so these stay distinct from tab ids only while fewer than 9996 tabs have been
     * created in the activity's life.
     */
    private static final int BOOKMARKS_WEB_VIEW_ID = 9996;
    private static final int OPEN_TABS_WEB_VIEW_ID = 9997;
    /**
     * Request code used when showFileChooser starts the camera-or-gallery chooser;
     * REQUEST_SELECT_FILE starts nothing in this class, but onActivityResult still answers it
     * through FileChooserParams.parseResult.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;
    public static final int REQUEST_SELECT_FILE = 100;

    /**
     * The single-Uri callback is read only by the pre-Lollipop branch of onActivityResult;
     * uploadMessage holds the pending array callback from showFileChooser and is set back to null
     * once answered.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> uploadMessage;

    /**
     * Id of the visible tab's WebView; tabIdCounter only grows, so a closed tab's id never
     * returns.
     */
    private int activeTabId;
    private int tabIdCounter = 0;
    private List<BrowserTab> tabs = new ArrayList<BrowserTab>();
    /**
     * Text the URL bar shows for each tab: the last non-search page URL, or the search words from
     * a navigatetowithsearch command. createNewTab seeds it with "" and closeTab removes the
     * entry.
     */
    private Map<Integer, String> tabIdToDisplayUrlMap = new HashMap<Integer, String>();
    /**
     * File URI the camera is told to write to; it becomes the chooser result when the result
     * intent comes back null.
     */
    private Uri capturedImageUri = null;
    /**
     * First search word of the last navigatetowithsearch command, injected into result-page links
     * by modifyGoogleCseResultPage; plain navigation and new tabs reset it to "".
     */
    private String searchWhat = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cookies are switched on for the process before any WebView in this activity loads a
        // page.
        CookieManager.getInstance().setAcceptCookie(true);

        setContentView(R.layout.activity_main);
        // The top and bottom WebViews take the place of the action bar as the browser's controls.
        getSupportActionBar().hide();

        // These three must run before createNewTab, which calls clearUrl on the top bar, copies
        // contentWebView's layout params and calls setTabCount on the bottom bar.
        setupUrlBar();
        setupContentView();
        setupBottomNavigation();

        createNewTab(TAB_CREATE_URL);

        requestPermissions();
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    private void setupUrlBar() {
        topUrlBarWebView = findViewById(R.id.webview_top_url_bar);
        // This bridge has no host view, so Command skips the asset-URL check for calls from the
        // URL bar page.
        topUrlBarWebView.addJavascriptInterface(new WebAppInterface(this), JAVASCRIPT_INTERFACE_NAME);
        topUrlBarWebView.loadUrl(URL_BAR_URL);

        WebSettings webSettings = topUrlBarWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
    }

    private void setupContentView() {
        contentWebView = findViewById(R.id.webview_content);
        contentWebView.addJavascriptInterface(new WebAppInterface(this), JAVASCRIPT_INTERFACE_NAME);
        contentWebView.setWebChromeClient(new WebChromeClient());
        contentWebView.setWebViewClient(new WebViewClient());
        // Never shown: this view stays GONE and serves as the layout template each tab copies and
        // as the snackbar anchor.
        contentWebView.setVisibility(View.GONE);

        WebSettings webSettings = contentWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
    }

    private void setupBottomNavigation() {
        bottomNavigationWebView = findViewById(R.id.webview_bottom_navigation);
        // Like the URL bar, this bridge is built without a host view, so the navigation bar's
        // commands are not checked against an asset URL.
        bottomNavigationWebView.addJavascriptInterface(new WebAppInterface(this), JAVASCRIPT_INTERFACE_NAME);
        bottomNavigationWebView.loadUrl(NAVIGATION_BAR_URL);

        WebSettings webSettings = bottomNavigationWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
    }

    /**
     * Each permission is asked for only when not yet granted; both requests share request code 1
     * and the answer is not read here.
     */
    private void requestPermissions() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
    }

    /**
     * Back closes the topmost overlay first. The open-tabs overlay is only hidden so showTabs can
     * reuse it, while the bookmarks overlay is removed so the next showBookmarks builds a fresh
     * one; with neither showing, the active tab goes back in its history.
     */
    @Override
    public void onBackPressed()  {
        View openTabsView = findViewById(OPEN_TABS_WEB_VIEW_ID);
        View bookmarksView = findViewById(BOOKMARKS_WEB_VIEW_ID);
        if (openTabsView != null && openTabsView.getVisibility() == View.VISIBLE) {
            openTabsView.setVisibility(View.GONE);
        }
        else if (bookmarksView != null && bookmarksView.getVisibility() == View.VISIBLE) {
            ViewGroup parent = (ViewGroup) bookmarksView.getParent();
            parent.removeView(bookmarksView);
        }
        else {
            goBack();
        }
    }

    /**
     * Returns null when no view carries activeTabId; loadUrl dereferences the result directly, so
     * it must only run while an active tab is attached.
     */
    private WebView getActiveWebView() {
        return findViewById(activeTabId);
    }

    public void loadUrl(String url) {
        getActiveWebView().loadUrl(url);
    }

    /**
     * Does nothing at the start of a tab's history or when no tab is active; goForward mirrors
     * this at the end of the history.
     */
    private void goBack() {
        WebView webView = getActiveWebView();
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        }
    }

    private void goForward() {
        WebView webView = getActiveWebView();
        if (webView != null && webView.canGoForward()) {
            webView.goForward();
        }
    }

    /**
     * Pre-increment makes the first tab id 1.
     */
    private int generateTabId() {
        return ++tabIdCounter;
    }

    /**
     * Each option dismisses the sheet before acting, so a newly created tab or the bookmarks
     * overlay is not left behind the dialog.
     */
    private void showBottomSheet() {
        View view = this.getLayoutInflater().inflate(R.layout.bottom_sheet, null);
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(view);

        view.findViewById(R.id.bottom_sheet_bookmarks).setOnClickListener(item -> {
            dialog.dismiss();
            showBookmarks();
        });

        view.findViewById(R.id.bottom_sheet_reload).setOnClickListener(item -> {
            dialog.dismiss();
            getActiveWebView().reload();
        });

        view.findViewById(R.id.bottom_sheet_new_tab).setOnClickListener(item -> {
            dialog.dismiss();
            createNewTab(TAB_CREATE_URL);
        });

        dialog.show();
    }

    /**
     * An attached overlay is made visible, raised above the tabs within its parent and reloaded;
     * otherwise a new one is built with the fixed bookmarks id.
     */
    private void showBookmarks() {
        WebView webView = findViewById(BOOKMARKS_WEB_VIEW_ID);
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
            ViewParent parent = webView.getParent();
            parent.bringChildToFront(webView);

            webView.loadUrl(BOOKMARKS_URL);
        }
        else {
            showFullscreenWebView(BOOKMARKS_URL, BOOKMARKS_WEB_VIEW_ID);
        }
    }

    /**
     * The overlay is removed before the tab is created so the new tab is not left underneath it.
     */
    private void openBookmark(String url) {
        View view = findViewById(BOOKMARKS_WEB_VIEW_ID);
        if (view != null && view.getVisibility() == View.VISIBLE) {
            ViewGroup parent = (ViewGroup) view.getParent();
            parent.removeView(view);
        }

        createNewTab(url);
    }

    private void closeBookmarks() {
        View view = findViewById(BOOKMARKS_WEB_VIEW_ID);
        if (view != null && view.getVisibility() == View.VISIBLE) {
            ViewGroup parent = (ViewGroup) view.getParent();
            parent.removeView(view);
        }
    }

    /**
     * Because closeBookmarks has just removed the overlay, the snackbar action normally builds a
     * new one, opening the bookmarks page with editBookmarkId set to the saved bookmark's id.
     */
    private void saveAndCloseBookmarks(String bookmarkId) {
        closeBookmarks();

        showSnackBar(R.string.bookmarks_added, R.string.bookmarks_edit, view -> {
            WebView webView = findViewById(BOOKMARKS_WEB_VIEW_ID);
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
                ViewParent parent = webView.getParent();
                parent.bringChildToFront(webView);

                webView.loadUrl(BOOKMARKS_URL + "?editBookmarkId=" + bookmarkId);
            }
            else {
                showFullscreenWebView(BOOKMARKS_URL + "?editBookmarkId=" + bookmarkId, BOOKMARKS_WEB_VIEW_ID);
            }
        });
    }

    /**
     * Needs an active tab with a loaded page: a null URL or title throws at getBytes. Both are
     * Base64 encoded before joining the query string; Base64.DEFAULT output can contain '+', '/',
     * '=' and line breaks.
     */
    private void bookmarkCurrentSite() {
        WebView webView = getActiveWebView();

        String url = webView.getUrl();
        String title = webView.getTitle();

        byte[] utf8Url = url.getBytes(StandardCharsets.UTF_8);
        byte[] utf8Description = title.getBytes(StandardCharsets.UTF_8);

        showFullscreenWebView(
                BOOKMARKS_URL +
                        "?addUrl=" + Base64.encodeToString(utf8Url, Base64.DEFAULT) +
                        "&addDescription=" + Base64.encodeToString(utf8Description, Base64.DEFAULT),
                BOOKMARKS_WEB_VIEW_ID);
    }

    /**
     * The undo action runs undoDeleteBookmark in the bookmarks overlay, so that overlay must still
     * be attached when the user taps undo.
     */
    private void bookmarkDeleted() {
        showSnackBar(R.string.bookmark_deleted, R.string.bookmarks_undo, view -> {
            WebView webView = findViewById(BOOKMARKS_WEB_VIEW_ID);
            webView.evaluateJavascript("undoDeleteBookmark()", null);
        });
    }

    private void showSnackBar(int messageId, int actionId, View.OnClickListener onClickListener) {
        // Anchored to the hidden content template, which always stays in the layout, rather than
        // to whichever tab is visible.
        final Snackbar snackBar = Snackbar.make(findViewById(R.id.webview_content), messageId, Snackbar.LENGTH_LONG);
        snackBar.getView().setBackgroundColor(getResources().getColor(R.color.colorSnackbar));
        snackBar.setAction(actionId, onClickListener);
        snackBar.show();
    }

    /**
     * Expects both the target tab and the open-tabs overlay to be attached; findViewById returns
     * null for either otherwise.
     */
    private void showTab(int tabId) {
        WebView view = getActiveWebView();
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        WebView openTabsView = findViewById(OPEN_TABS_WEB_VIEW_ID);
        openTabsView.setVisibility(View.GONE);

        WebView tabWebView = findViewById(tabId);
        tabWebView.setVisibility(View.VISIBLE);
        // activeTabId changes before updateUrl, because updateUrl reads and writes the display map
        // under the active id.
        activeTabId = tabId;

        updateUrl(tabWebView);
    }

    /**
     * The map entry changed is always the active tab's, whichever WebView is passed in. Asset
     * pages and Google search or CSE result pages leave the display text alone, so after a search
     * for "cats" the bar keeps showing "cats" while the result URL goes in as the second argument;
     * any other URL replaces the display text. A null URL means nothing is sent.
     */
    public void updateUrl(WebView webView) {
        String url = webView.getUrl();
        if (url == null) return;
        if (url.startsWith("file:///") || url.contains("google.com/search") || url.contains("cse.google.com")) {
            topUrlBarWebView.evaluateJavascript("setUrl('" + escapeJsString(tabIdToDisplayUrlMap.get(activeTabId)) + "', '" + escapeJsString(url) + "');", null);
        }
        else {
            tabIdToDisplayUrlMap.put(activeTabId, url);
            topUrlBarWebView.evaluateJavascript("setUrl('" + escapeJsString(tabIdToDisplayUrlMap.get(activeTabId)) + "', '" + escapeJsString(url) + "');", null);
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJsString(String value) {
        // String.valueOf turns null into the text "null". Backslashes are doubled first so the
        // escapes added by the later replacements are not doubled again; for example it's becomes
        // it\'s.
        return String.valueOf(value)
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /**
     * Empties both arguments of setUrl so a new tab starts with a blank bar.
     */
    private void clearUrl() {
        topUrlBarWebView.evaluateJavascript("setUrl('', '');", null);
    }

    /**
     * Used by the bridge so a tab or overlay view's commands are obeyed only while it shows a page
     * under the app's assets.
     */
    private static boolean isAppAssetUrl(String url) {
        return url != null && url.startsWith("file:///android_asset/");
    }

    /**
     * Children are deleted before their directory because File.delete removes a directory only
     * when it is empty; each delete result is ignored.
     */
    public void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * Removes every earlier snapshot set, then writes each attached tab's image into a new
     * directory named by the current time in milliseconds and opens the overview with that
     * directory and the tab ids. With tabs 1 and 3 the directory gets 1.jpg and 3.jpg and ids
     * becomes "1-3-".
     */
    public void showTabs() {
        File cacheDir = getCacheDir();
        File cacheOpenTabsDir = new File(cacheDir, "open-tabs-snapshots");

        File snapshotDirectory = new File(cacheOpenTabsDir, "" + System.currentTimeMillis());

        if (!cacheOpenTabsDir.isDirectory()) {
            cacheOpenTabsDir.mkdir();
        }
        else {
            File[] files = cacheOpenTabsDir.listFiles();
            for (File file : files) {
                deleteRecursive(file);
            }
        }

        snapshotDirectory.mkdir();

        // The trailing separator lets the page append "<id>.jpg" straight to the decoded root.
        String root = snapshotDirectory.getPath() + File.separator;
        byte[] utf8 = root.getBytes(StandardCharsets.UTF_8);
        String dataString = Base64.encodeToString(utf8, Base64.DEFAULT);

        StringBuilder ids = new StringBuilder();

        for (BrowserTab tab : tabs) {
            WebView view = findViewById(tab.getId());
            if (view != null) {
                this.storeImage(getWebViewAsBitmap(view), snapshotDirectory, Integer.toString(view.getId()));
                // Only tabs whose view is still attached get an image and an id entry, so the two
                // stay in step.
                ids.append(view.getId()).append("-");
            }
        }

        WebView view = findViewById(OPEN_TABS_WEB_VIEW_ID);
        String reference = String.format(OPEN_TABS_URL_TEMPLATE, dataString, ids);
        // An existing overlay, hidden earlier by back or a command, is reused and reloaded with
        // the new query rather than rebuilt.
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            ViewParent parent = view.getParent();
            parent.bringChildToFront(view);
            view.loadUrl(reference);
        }
        else {
            showFullscreenWebView(reference, OPEN_TABS_WEB_VIEW_ID);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Every tab's WebView writes into the same outState bundle; each tab's view must be attached,
     * since a null lookup would throw here.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        for (BrowserTab tab : tabs) {
            WebView view = findViewById(tab.getId());
            view.saveState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs over the tabs that exist on this instance, which onCreate has already set up, and
        // restores each from the shared bundle.
        for (BrowserTab tab : tabs) {
            WebView view = findViewById(tab.getId());
            view.restoreState(savedInstanceState);
        }
    }

    /**
     * Steps run in a fixed order: the old tab is hidden while activeTabId still names it, the new
     * view is attached so findViewById can find it, and only then does activeTabId change so
     * loadUrl targets the new tab.
     */
    public void createNewTab(String url) {
        int newTabId = generateTabId();

        clearUrl();
        searchWhat = "";
        tabIdToDisplayUrlMap.put(newTabId, "");

        WebView newTabWebView = new WebView(this);
        newTabWebView.setId(newTabId);
        // Passing the tab's own view makes Command obey this tab only while it shows an app asset
        // page.
        newTabWebView.addJavascriptInterface(new WebAppInterface(this, newTabWebView), JAVASCRIPT_INTERFACE_NAME);
        // Downloads are handed to another app as a view intent; a toast reports when no app can
        // take it.
        newTabWebView.setDownloadListener((downloadUrl, userAgent, contentDisposition, mimetype, contentLength) -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(downloadUrl));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), "Cannot Open Download", Toast.LENGTH_LONG).show();
            }
        });

        WebSettings webSettings = newTabWebView.getSettings();
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        newTabWebView.setWebChromeClient(new CustomWebChromeClient(this));

        newTabWebView.setWebViewClient(new CustomWebViewClient(this));

        // getCurrentFocus can be null; the resulting exception is swallowed so a missing focus
        // never stops tab creation.
        try {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        catch (Exception ignore) {}

        WebView view = getActiveWebView();
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        // Tabs take the hidden content template's layout params, so they occupy the same area
        // between the bars.
        addContentView(newTabWebView, contentWebView.getLayoutParams());

        BrowserTab newTab = new BrowserTab(newTabId);
        tabs.add(newTab);
        activeTabId = newTab.getId();

        // The bottom bar's count is updated from the list size after the new tab is added.
        setTabCount();

        loadUrl(url);

        newTabWebView.requestFocus();
    }

    private void setTabCount() {
        // Every tabs change, both here and through closeTab, resends the current size so the
        // bottom bar stays in step.
        bottomNavigationWebView.evaluateJavascript("setTabCount(" + tabs.size() + ")", null);
    }

    /**
     * Public so code outside this class can push the loading progress into the URL bar page.
     */
    public void updateProgress(int progress) {
        topUrlBarWebView.evaluateJavascript("updateProgress(" + progress + ")", null);
    }

    /**
     * The page receives 1 or 0 rather than a JavaScript boolean; toggleBackButton follows the same
     * convention.
     */
    public void toggleForwardButton(boolean canGoForward) {
        if (canGoForward) {
            bottomNavigationWebView.evaluateJavascript("toggleForwardButton(1);", null);
        } else {
            bottomNavigationWebView.evaluateJavascript("toggleForwardButton(0);", null);
        }
    }

    public void toggleBackButton(boolean canGoBack) {
        if (canGoBack) {
            bottomNavigationWebView.evaluateJavascript("toggleBackButton(1);", null);
        } else {
            bottomNavigationWebView.evaluateJavascript("toggleBackButton(0);", null);
        }
    }

    /**
     * After a one-second delay, and only once per page thanks to the moreInfo element check, hides
     * the CSE search form, find-more and branding elements and prepends image, video, news and
     * maps links that carry searchWhat as the query. Earlier escapeJsString keeps quotes in the
     * search words from ending the script's string literal.
     */
    public void modifyGoogleCseResultPage(WebView webView) {
        String searchWords = escapeJsString(searchWhat);
        webView.evaluateJavascript("setTimeout(function(){ if(document.getElementById('moreInfo') === null){" +
                "document.getElementById('cse-search-form').style.display = 'none'; " +
                "document.getElementById('cse-header').innerHTML = '" +
                "<div id=\"moreInfo\" style=\"display: absolute; left: 0px; top: 0px; z-index: 999999; height: 54px; padding: 10px; display: flex; flex-direction: row;\">" +
                "<span style=\"margin: 10px;\"><a href=\"https://www.google.com/search?hl=en&tbm=isch&source=hp&q=" + searchWords + "\">IMAGES</a></span><span style=\"margin: 10px;\"><a href=\"https://www.google.com/search?hl=en&tbm=vid&source=hp&ei=GQuXX8COKL7E0PEP4r-GsA8&q=" + searchWords + "\">VIDEOS</a></span><span style=\"margin: 10px;\"><a href=\"https://www.google.com/search?hl=en&tbm=nws&source=hp&ei=GQuXX8COKL7E0PEP4r-GsA8&q=" + searchWords + "\">NEWS</a></span><span style=\"margin: 10px;\"><a href=\"https://www.google.com/maps?q=" + searchWords + "&bih=812&biw=375&prmd=ivmn&hl=en&um=1&ie=UTF-8&sa=X&ved=0ahUKEwjsg6brhMbsAhWEqZ4KHUoXCNAQ_AUIFigD\">MAPS</a></span>" +
                "</div>" +
                "' + document.getElementById('cse-header').innerHTML; document.getElementsByClassName('gcsc-find-more-on-google-root')[0].style.display = 'none'; document.getElementsByClassName('gcsc-branding')[0].style.display = 'none';}},1000);", null);
    }

    /**
     * Any still-pending callback is answered with null before the new one is kept, so its page is
     * not left waiting. Returning true tells the WebView this class now owns the callback; if the
     * chooser cannot start, it is answered with null at once.
     */
    public boolean showFileChooser(ValueCallback<Uri[]> filePathCallback) {
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        }

        uploadMessage = filePathCallback;

        try {
            String mediaStorageDir = getMediaStorageDirectory(CAMERA_STORAGE_DIRECTORY);
            // The directory path ends with a separator, so this yields
            // ".../IncitoCamera/IMG_<millis>.jpg".
            capturedImageUri = Uri.fromFile(new File(mediaStorageDir + "IMG_" + System.currentTimeMillis() + ".jpg"));

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);

            Intent intentGallery = new Intent(Intent.ACTION_GET_CONTENT);
            intentGallery.addCategory(Intent.CATEGORY_OPENABLE);
            intentGallery.setType("image/*");

            // Gallery selection is the main intent and the camera capture is offered as an extra
            // initial choice in the same chooser.
            Intent chooserIntent = Intent.createChooser(intentGallery, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] {takePictureIntent});

            startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        }

        return true;
    }

    /**
     * Builds the bookmarks or open-tabs overlay under the given fixed id and adds it over the
     * whole window. Unlike tabs it disables caching, so asset pages are fetched fresh each time,
     * and it allows mixed content.
     */
    public void showFullscreenWebView(String url, int viewId) {
        WebView webView = new WebView(this);
        webView.setId(viewId);

        WebSettings webSettings = webView.getSettings();
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setBuiltInZoomControls(true);

        webView.addJavascriptInterface(new WebAppInterface(this, webView), JAVASCRIPT_INTERFACE_NAME);

        webView.setDownloadListener((downloadUrl, userAgent, contentDisposition, mimetype, contentLength) -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(downloadUrl));
            startActivity(intent);
        });

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                WebView newWebView = new WebView(MainActivity.this);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                newWebView.setWebViewClient(new WebViewClient());
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                return showFileChooser(filePathCallback);
            }
        });

        webView.setWebViewClient(new WebViewClient());

        // An empty URL falls back to the landing page; the keyboard is hidden only when a real URL
        // is loaded.
        if (url.length() == 0) {
            webView.loadUrl(TAB_CREATE_URL);
        }
        else {
            try {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
            catch (Exception ignore) {}

            webView.loadUrl(url);
        }

        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addContentView(webView, layoutParams);
    }

    /**
     * The tab id must be in the list: indexOf locates it through a BrowserTab built from the id,
     * so the lookup depends on how BrowserTab defines equality, and a missing tab gives -1, which
     * remove rejects. With a single tab a new landing tab replaces it; otherwise a closed active
     * tab hands over to its neighbour.
     */
    private void closeTab(int tabId) {
        WebView view = findViewById(tabId);
        try {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewManager) {
                ((ViewManager)parent).removeView(view);
            }
        } catch (Exception ignore) {}

        if (tabs.size() == 1) {
            tabs.remove(0);
            createNewTab(TAB_CREATE_URL);
            showTab(activeTabId);
            return;
        }

        int removeIndex = tabs.indexOf(new BrowserTab(tabId));
        if (tabId == activeTabId) {
            // With tabs [1, 2, 3], closing active 3 selects 2, closing active 1 selects 2 and
            // closing active 2 selects 1; the new active view is not made visible here.
            if (removeIndex == tabs.size() - 1) {
                activeTabId = tabs.get(tabs.size() - 2).getId();
            }
            else if (removeIndex == 0) {
                activeTabId = tabs.get(1).getId();
            }
            else {
                activeTabId = tabs.get(removeIndex - 1).getId();
            }
        }

        tabs.remove(removeIndex);
        tabIdToDisplayUrlMap.remove(tabId);
        setTabCount();
    }

    /**
     * The drawing cache is switched on only long enough to copy one bitmap from it.
     */
    private Bitmap getWebViewAsBitmap(WebView webView) {
        webView.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(webView.getDrawingCache());
        webView.setDrawingCacheEnabled(false);

        return bitmap;
    }

    /**
     * Writes a JPEG at quality 80, replacing any file of the same name; an IO failure is only
     * logged, so the overview may lack that tab's image.
     */
    private void storeImage(Bitmap bitmap, File snapshotDirectory, String imageName){
        imageName += ".jpg";

        File file = new File(snapshotDirectory, imageName);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file, false);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
            fileOutputStream.close();
        }
        catch (IOException exc) {
            Log.e("ashley-browser", exc.getMessage());
        }
    }

    /**
     * The directory is created on demand and the returned path ends with a separator so callers
     * can append a file name directly.
     */
    private String getMediaStorageDirectory(String dirName) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), dirName);

        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }

        return mediaStorageDir.getPath() + File.separator;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A camera capture usually returns no intent, so a null intent with RESULT_OK sends
            // capturedImageUri, while a gallery pick sends the intent's data; a cancel sends null.
            // The callback is always cleared after answering so showFileChooser does not cancel it
            // again.
            if (requestCode == FILECHOOSER_RESULTCODE) {
                if (uploadMessage == null)
                    return;
                try {
                    if (resultCode == Activity.RESULT_OK) {
                        Uri[] result = {intent == null ? capturedImageUri : intent.getData()};

                        uploadMessage.onReceiveValue(result);
                        uploadMessage = null;
                    } else {
                        uploadMessage.onReceiveValue(null);
                        uploadMessage = null;
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "activity: " + e, Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == REQUEST_SELECT_FILE) {
                if (uploadMessage == null)
                    return;
                // parseResult turns the result code and intent into the Uri array the WebView
                // expects, or null.
                uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                uploadMessage = null;
            }
        } else {
            if (requestCode == FILECHOOSER_RESULTCODE) {
                if (null == mUploadMessage)
                    return;
                // A missing intent or a result other than RESULT_OK answers the older single-Uri
                // callback with null.
                Uri result = (intent == null || resultCode != Activity.RESULT_OK) ? null : intent.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }
    }

    /**
     * Bridge object whose Command method page script calls. The bars pass no host view; tabs and
     * overlays pass their own view so commands are honoured only while that view shows an app
     * asset page.
     */
    public class WebAppInterface extends Activity {
        MainActivity activity;
        WebView hostView;
        WebAppInterface(MainActivity activity) { this.activity = activity; }
        WebAppInterface(MainActivity activity, WebView view) { this.activity = activity; hostView = view; }

        @JavascriptInterface
        public void Command(String command)  { // whitespace-separated words: the action first, then its arguments
            // Arguments follow the action, for example "navigatetowithsearch <url> cats". Only
            // words[2] is kept as the search text, so a search made of several words keeps its
            // first word, and an action missing its argument throws when words[1] or words[2] is
            // read.
            final String[] words = command.split("\\s+");

            // Bridge calls arrive off the UI thread, so all view work, including reading
            // hostView's URL, is posted to it.
            activity.runOnUiThread(() -> {
                if (hostView != null && !isAppAssetUrl(hostView.getUrl())) {
                    return;
                }

                WebView webView = getActiveWebView();

                // Lower-casing makes matching case-insensitive; the checks are separate ifs but
                // each action matches at most one.
                String commandAction = words[0].toLowerCase();

                if (commandAction.equals("navigateto")) {
                    ((InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(webView.getRootView().getWindowToken(), 0);

                    searchWhat = "";
                    loadUrl(words[1]);
                }
                if (commandAction.equals("navigatetowithsearch")) {
                    ((InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(webView.getRootView().getWindowToken(), 0);

                    searchWhat = words[2];
                    // The search words replace the tab's display text, which updateUrl then keeps
                    // for search result pages.
                    tabIdToDisplayUrlMap.put(activeTabId, searchWhat);

                    loadUrl(words[1]);
                }
                if (commandAction.equals("newtabwithurl")) {
                    searchWhat = "";
                    createNewTab(words[1]);
                }
                if (commandAction.equals("backward")) {
                    goBack();
                }
                if (commandAction.equals("forward")) {
                    goForward();
                }
                if (commandAction.equals("refresh")) {
                    webView.reload();
                }
                // Both this and closewindows expect the open-tabs overlay to exist, which holds
                // when they come from the overview page itself.
                if (commandAction.equals("newwindow")) {
                    WebView view = MainActivity.this.findViewById(OPEN_TABS_WEB_VIEW_ID);
                    view.setVisibility(View.GONE);
                    createNewTab(TAB_CREATE_URL);
                }
                if (commandAction.equals("closewindows")) {
                    WebView view = MainActivity.this.findViewById(OPEN_TABS_WEB_VIEW_ID);
                    view.setVisibility(View.GONE);
                    showTab(activeTabId);
                }
                if (commandAction.equals("closetab")) {
                    // A tab id that is not a number makes parseInt throw, and showtab parses its
                    // argument the same way.
                    closeTab(Integer.parseInt(words[1]));
                }
                if (commandAction.equals("showtab")) {
                    showTab(Integer.parseInt(words[1]));
                }
                if (commandAction.equals("showtabs")) {
                    showTabs();
                }
                if (commandAction.equals("showmenu")) {
                    showBottomSheet();
                }
                if (commandAction.equals("bookmarkcurrentsite")) {
                    bookmarkCurrentSite();
                }
                if (commandAction.equals("openbookmark")) {
                    openBookmark(words[1]);
                }
                if (commandAction.equals("saveandclosebookmarks")) {
                    saveAndCloseBookmarks(words[1]);
                }
                if (commandAction.equals("closebookmarks")) {
                    closeBookmarks();
                }
                if (commandAction.equals("bookmarkdeleted")) {
                    bookmarkDeleted();
                }
            });
        }
    }
}
