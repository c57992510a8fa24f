/*
 * Tests the bookmarks page, which the app opens as a WebView with id BOOKMARKS and which talks
 * back through commands. The tests open it from the menu and open a bookmark from it in a new tab.
 * They bookmark the current page, whose address and title reach the add form Base64-encoded in the
 * query. After a save they follow the Edit snackbar action, and after a delete the Undo action,
 * which calls back into the page.
 */
package com.talvazo.odionighalo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.widget.TextView;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class BookmarksTest extends AppTest {
    private static final String BOOKMARKS_URL = "file:///android_asset/bookmarks/bookmarks.html";

    private String snackbarText(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * UTF-8 bytes keep non-ASCII characters such as the ä in the test address intact; the expected
     * query matches only if the app encodes with the same Base64 flags.
     */
    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    @Test
    public void theMenuOpensTheBookmarksWhichOpenABookmarkInANewTabAndClose() {
        tapMenu(R.id.bottom_sheet_bookmarks);
        assertEquals(BOOKMARKS_URL, tab(BOOKMARKS).getUrl());
        assertTrue(tab(BOOKMARKS).isShown());

        command(tab(BOOKMARKS), "openbookmark https://example.org/");
        // Opening a bookmark removes the bookmarks page from the view tree, and the address lands
        // in tab 2, the next id after the launch tab.
        assertNull(tab(BOOKMARKS));
        assertEquals("https://example.org/", tab(2).getUrl());
        assertTrue(tab(2).isShown());

        tapMenu(R.id.bottom_sheet_bookmarks);
        command(tab(BOOKMARKS), "closebookmarks");
        assertNull(tab(BOOKMARKS));
    }

    @Test
    public void bookmarkingThePageOpensTheAddFormAndSavingOffersEdit() {
        command(urlBar(), "navigateto https://example.org/ä");
        finishLoad(tab(1));

        command(navigationBar(), "bookmarkcurrentsite");
        // The description is the tab's title, encoded the same way as the address.
        assertEquals(BOOKMARKS_URL + "?addUrl=" + base64("https://example.org/ä") + "&addDescription=" + base64(tab(1).getTitle()), tab(BOOKMARKS).getUrl());

        // The number after the command is the saved bookmark's id, which the Edit action later
        // passes back as editBookmarkId.
        command(tab(BOOKMARKS), "saveandclosebookmarks 7");
        assertNull(tab(BOOKMARKS));
        assertEquals("Bookmark added", snackbarText(com.google.android.material.R.id.snackbar_text));
        assertEquals("Edit", snackbarText(com.google.android.material.R.id.snackbar_action));

        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        assertEquals(BOOKMARKS_URL + "?editBookmarkId=7", tab(BOOKMARKS).getUrl());
        assertTrue(tab(BOOKMARKS).isShown());
    }

    @Test
    public void deletingABookmarkOffersUndoInTheBookmarksPage() {
        tapMenu(R.id.bottom_sheet_bookmarks);

        command(tab(BOOKMARKS), "bookmarkdeleted");
        assertEquals("Bookmark deleted", snackbarText(com.google.android.material.R.id.snackbar_text));
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        // Undo is handed to the bookmarks page as a script call, not carried out by the activity
        // itself.
        assertEquals("undoDeleteBookmark()", lastScript(tab(BOOKMARKS)));
    }
}
