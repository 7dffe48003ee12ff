// Stand-in for the AMap search SDK's com.amap.api.services.core.PoiItem (a place found by a POI
// search): only the name and address members this app reads.
package com.amap.api.services.core;

public class PoiItem {

    private final String title;
    private final String snippet;

    public PoiItem(String title, String snippet) {
        this.title = title;
        this.snippet = snippet;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
