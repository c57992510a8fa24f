/*
 * Identifies a tab by its integer id alone: equality and hash code both come from the id, so two
 * instances built with the same id are interchangeable in lists and hashed collections.
 */
package com.talvazo.odionighalo;

public class BrowserTab {
    private final int id;

    public BrowserTab(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    // Tabs are found by id: closeTab looks one up with tabs.indexOf(new BrowserTab(tabId)).
    @Override
    public boolean equals(Object other) {
        return other instanceof BrowserTab && ((BrowserTab) other).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
