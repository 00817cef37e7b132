/*
 * Gives FXingDetailActivity its page to load, the URL passed in the launching intent.
 */
package com.quavatra.bill.module.shop;

/**
 * Shows the shop's search results, the URL given as extra "search_detail_url" (built by ShopSearchActivity).
 */
public class SearchDetailActivity extends FXingDetailActivity {

    @Override
    protected String getDetailUrl() {
        // This is null when the intent carries no such extra.
        return getIntent().getStringExtra("search_detail_url");
    }
}
