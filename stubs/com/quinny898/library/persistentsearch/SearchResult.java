// Stand-in for the unserved persistentsearch library's SearchResult: one suggestion of the app's
// SearchBox, a title with its icon. Written from its callers.
package com.quinny898.library.persistentsearch;

import android.graphics.drawable.Drawable;

public class SearchResult {
    public String title;
    public Drawable icon;

    public SearchResult(String title, Drawable icon) {
        this.title = title;
        this.icon = icon;
    }
}
