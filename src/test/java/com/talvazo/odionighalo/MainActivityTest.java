package com.talvazo.odionighalo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String LANDING_PAGE = "file:///android_asset/landing-page/landing-page.html";

    private MainActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private WebView view(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void launchLoadsTheBarsAndTheLandingPageInTheFirstTab() {
        assertEquals("file:///android_asset/url-bar/url-bar.html", view(R.id.webview_top_url_bar).getUrl());
        assertEquals("file:///android_asset/navigation-bar/navigation-bar.html", view(R.id.webview_bottom_navigation).getUrl());
        assertEquals(View.GONE, view(R.id.webview_content).getVisibility());
        assertEquals(LANDING_PAGE, view(1).getUrl());
        assertTrue(view(1).isShown());
        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.READ_EXTERNAL_STORAGE));
    }
}
