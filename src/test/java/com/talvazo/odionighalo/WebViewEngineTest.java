/*
 * Tests what the activity does when the WebView engine calls back into it. It calls the
 * WebChromeClient, WebViewClient and DownloadListener that tab 1 registered directly, as the
 * engine would. Covered are new windows, the file chooser, HTTP authentication, fullscreen video,
 * progress, downloads, and saving tabs across a recreated activity. Results are read from
 * Robolectric's records of started activities, dialogs and toasts.
 */
package com.talvazo.odionighalo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

public class WebViewEngineTest extends AppTest {

    private WebChromeClient chromeClient() {
        // The client registered on tab 1 at launch; each call below stands in for the engine's.
        return shadowOf(tab(1)).getWebChromeClient();
    }

    @Test
    public void aLinkOpeningANewWindowOpensItsTargetInANewTab() {
        shadowOf(tab(1)).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/"));
        // A hit on a link gives the target, so the window opens as tab 2 with no transport
        // message, and returning true takes the window.
        assertTrue(chromeClient().onCreateWindow(tab(1), false, true, null));
        assertEquals("https://example.org/", tab(2).getUrl());
        assertTrue(tab(2).isShown());

        // A window that a script opens: its first address opens in a new tab.
        shadowOf(tab(1)).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        WebView.WebViewTransport window = tab(1).new WebViewTransport();
        chromeClient().onCreateWindow(tab(1), false, false, Message.obtain(new Handler(Looper.getMainLooper()), 0, window));
        // With no link under the touch, the address is unknown until the new window's first load;
        // its client claims that load by returning true and opens the address in tab 3.
        assertTrue(shadowOf(window.getWebView()).getWebViewClient().shouldOverrideUrlLoading(window.getWebView(), "https://example.com/"));
        assertEquals("https://example.com/", tab(3).getUrl());

        // In the bookmarks page the new window goes to a plain WebView.
        tapMenu(R.id.bottom_sheet_bookmarks);
        WebView.WebViewTransport transport = tab(BOOKMARKS).new WebViewTransport();
        shadowOf(tab(BOOKMARKS)).getWebChromeClient().onCreateWindow(tab(BOOKMARKS), false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        // The bookmarks page's client fills the transport with a WebView instead of opening a tab.
        assertNotNull(transport.getWebView());
    }

    @Test
    public void theFileChooserHandsThePickTheCapturedImageOrNothingToThePage() {
        List<Uri[]> results = new ArrayList<>();
        Uri picked = Uri.parse("content://media/picked.jpg");

        // results::add collects each callback value, so results.get(n) is the answer to the n-th
        // chooser.
        chromeClient().onShowFileChooser(tab(1), results::add, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        // The camera capture is the chooser's first initial intent.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // An OK result with data hands that URI alone to the page.
        assertArrayEquals(new Uri[] {picked}, results.get(0));

        chromeClient().onShowFileChooser(tab(1), results::add, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The capture target is the camera intent's EXTRA_OUTPUT; an OK result without data must
        // hand that URI back.
        Uri captured = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {captured}, results.get(1));

        chromeClient().onShowFileChooser(tab(1), results::add, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled chooser still calls back, with null.
        assertNull(results.get(2));
    }

    /**
     * Records the handler's answer as username:password or "cancelled", so each test can tell
     * which way the dialog went.
     */
    private static class RecordingAuthHandler extends HttpAuthHandler {
        String answer;

        @Override
        public void proceed(String username, String password) {
            answer = username + ":" + password;
        }

        @Override
        public void cancel() {
            answer = "cancelled";
        }
    }

    private RecordingAuthHandler askForLogin() {
        RecordingAuthHandler handler = new RecordingAuthHandler();
        shadowOf(tab(1)).getWebViewClient().onReceivedHttpAuthRequest(tab(1), handler, "intranet.example", "realm");
        // Idling lets the activity show its login dialog.
        idle();
        return handler;
    }

    @Test
    public void basicAuthLoginProceedsWithWhatWasTypedAndCancelCancels() {
        RecordingAuthHandler handler = askForLogin();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.basic_auth_message)).getText().toString().contains("intranet.example"));
        ((EditText) dialog.findViewById(R.id.basic_auth_username)).setText("ann");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The password field is left empty, so typing only "ann" yields "ann:".
        assertEquals("ann:", handler.answer);

        handler = askForLogin();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("cancelled", handler.answer);

        handler = askForLogin();
        ShadowAlertDialog.getLatestAlertDialog().cancel(); // the back key
        idle();
        // Cancelling the dialog cancels the request too, the same as the negative button.
        assertEquals("cancelled", handler.answer);
    }

    @Test
    public void fullscreenVideoCoversTheWindowImmersivelyAndIsRestoredOnHide() {
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        int orientation = activity.getRequestedOrientation();
        int[] hidden = {0};
        View video = new View(activity);

        chromeClient().onShowCustomView(video, () -> hidden[0]++);
        // The video is added to the decor view, covering the window, with immersive fullscreen
        // flags and user-chosen orientation.
        assertEquals(decor, video.getParent());
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, decor.getSystemUiVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());

        // A second show only hides the first.
        chromeClient().onShowCustomView(new View(activity), () -> hidden[0]++);
        assertNull(video.getParent());
        assertEquals(1, hidden[0]);
        // The flags and orientation return to those read before the first show.
        assertEquals(flags, decor.getSystemUiVisibility());
        assertEquals(orientation, activity.getRequestedOrientation());

        chromeClient().onShowCustomView(video, () -> hidden[0]++);
        chromeClient().onHideCustomView();
        assertNull(video.getParent());
        // Hiding removes the view and calls its callback, so the count reaches 2.
        assertEquals(2, hidden[0]);
        assertEquals(flags, decor.getSystemUiVisibility());

        Bitmap poster = chromeClient().getDefaultVideoPoster();
        assertEquals(10, poster.getWidth());
        assertEquals(10, poster.getHeight());
        chromeClient().onProgressChanged(tab(1), 40);
        // Progress below 100 reaches the URL bar as updateProgress with the percent.
        assertEquals("updateProgress(40)", lastScript(urlBar()));
    }

    @Test
    public void aDownloadOpensItsUrl() {
        shadowOf(tab(1)).getDownloadListener().onDownloadStart("https://example.org/file.zip", "agent", "attachment", "application/zip", 10);

        Intent view = shadowOf(activity).getNextStartedActivity();
        // The download is handed to whatever app views the URL, not fetched by the browser.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/file.zip"), view.getData());

        // No app opens it: the browser says so and goes on.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(tab(1)).getDownloadListener().onDownloadStart("blob:https://example.org/1", "agent", "attachment", "application/zip", 10);
        assertEquals("Cannot Open Download", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTabsStateIsSavedAndRestoredWithTheActivity() {
        command(urlBar(), "navigateto https://example.org/");
        finishLoad(tab(1));

        // recreate saves the instance state and builds a new activity from it; the restored tab
        // keeps both its URL and its history.
        activity = controller.recreate().get();
        assertEquals("https://example.org/", tab(1).getUrl());
        assertTrue(tab(1).canGoBack());
    }
}
