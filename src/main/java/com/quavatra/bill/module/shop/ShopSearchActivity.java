/*
 * Offers a keyword search screen where fixed hot keywords and the stored history appear as
 * tappable chips. Tapping a chip, tapping the search text or pressing Enter all lead to doSearch.
 * doSearch trims the input, records it in the comma-separated history kept under the
 * "search_history" key, redraws the history chips and opens SearchDetailActivity with the
 * URL-encoded keyword. addIntoSearchHistory escapes each entry and showHistory decodes it with
 * Uri.decode, and both read the same stored string.
 */
package com.quavatra.bill.module.shop;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ToastTool;
import com.quavatra.base.view.WarpLinearLayout;
import com.quavatra.bill.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ShopSearchActivity extends BaseSwipeBackActivity {

    private Context mContext;
    private ImageView imgSearchBack;
    private RelativeLayout layoutSearch;
    private WarpLinearLayout layoutHot, layoutHistorySearch;
    private LinearLayout layoutHistory, layoutHistoryDelete;
    private String[] hotSearch = {"女装", "蚊帐", "面膜", "拖鞋", "风扇", "防晒霜", "小白鞋", "睡衣", "凉席", "雨伞", "裙子", "袜子", "水杯", "防晒衣"};
    private TextView tvSearch;
    private EditText etSearch;
    private InputMethodManager imm;
    private MyClickListener listener = new MyClickListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_search);
        // Views must be looked up first, because initData and bindListener both use these fields.
        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        imgSearchBack = (ImageView) findViewById(R.id.imgSearchBack);
        layoutSearch = (RelativeLayout) findViewById(R.id.layoutSearch);
        layoutHot = (WarpLinearLayout) findViewById(R.id.layoutHot);
        layoutHistorySearch = (WarpLinearLayout) findViewById(R.id.layoutHistorySearch);
        layoutHistory = (LinearLayout) findViewById(R.id.layoutHistory);
        layoutHistoryDelete = (LinearLayout) findViewById(R.id.layoutHistoryDelete);
        tvSearch = (TextView) findViewById(R.id.tvSearch);
        etSearch = (EditText) findViewById(R.id.etSearch);
    }

    private void initData() {

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Each hot keyword becomes a chip that fills the box, puts the cursor at the end and
        // searches at once, the same path a history chip takes.
        for (int i = 0; i < hotSearch.length; i++) {
            final String keyword = hotSearch[i];
            TextView btn = (TextView) LayoutInflater.from(mContext).inflate(R.layout.view_search_item, null);
            btn.setText(keyword);
            layoutHot.addView(btn);
            btn.setOnClickListener(new NoDoubleViewClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    etSearch.setText(keyword);
                    etSearch.setSelection(keyword.length());
                    doSearch();
                }
            });
        }

        showHistory();

    }

    private void bindListener() {
        imgSearchBack.setOnClickListener(listener);
        tvSearch.setOnClickListener(listener);
        layoutHistoryDelete.setOnClickListener(listener);
        etSearch.setOnClickListener(listener);
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard is hidden on every editor action, but a search runs only on a real
                // Enter key release; an IME action with a null event just closes the keyboard, and
                // returning true consumes every action.
                imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
                if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    doSearch();
                }
                return true;
            }
        });
    }

    private void showHistory() {

        String history = RhythmUtil.getValue("search_history");
        // Old chips are removed before parsing so repeated calls redraw the list instead of
        // appending duplicates.
        layoutHistorySearch.removeAllViews();
        if(!TextUtils.isEmpty(history)){
            String[] historys = history.split(",");
            layoutHistory.setVisibility(View.VISIBLE);
            layoutHistoryDelete.setVisibility(View.VISIBLE);
            for(int k = 0;k < historys.length;k++){
                // Uri.decode undoes the %25 and %2C escaping from addIntoSearchHistory, so a
                // stored "a%2Cb" is shown as "a,b".
                final String keyword = Uri.decode(historys[k]);
                TextView item = (TextView) LayoutInflater.from(mContext).inflate(R.layout.view_search_item, null);
                item.setText(keyword);
                layoutHistorySearch.addView(item);
                item.setOnClickListener(new NoDoubleViewClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        etSearch.setText(keyword);
                        etSearch.setSelection(keyword.length());
                        doSearch();
                    }
                });
            }
        }else{
            // A missing or empty value hides the whole history block, which is how clearing
            // becomes visible.
            layoutHistory.setVisibility(View.GONE);
        }

    }

    // Newest keyword first; at most 10 entries, the oldest is dropped
    private void addIntoSearchHistory(String keyword) {

        // Blank keywords are ignored; percent is escaped before comma so a typed "%2C" is stored
        // as "%252C" and decodes back to itself rather than to a comma.
        if(!TextUtils.isEmpty(keyword)){
            // Commas and percent signs are escaped so that a keyword stays one entry.
            keyword = keyword.replace("%", "%25").replace(",", "%2C");
            String history = RhythmUtil.getValue("search_history");
            if(TextUtils.isEmpty(history)){
                RhythmUtil.saveValue("search_history",keyword);
            }else{
                String[] historys = history.split(",");
                // Below ten entries a duplicate leaves the history untouched, so the keyword keeps
                // its old position instead of moving to the front.
                if(historys.length < 10){
                    for(int i = 0;i < historys.length;i++){
                        if(historys[i].equals(keyword)){
                            return;
                        }
                    }
                    RhythmUtil.saveValue("search_history",keyword + "," + history);
                }else{
                    String temp = "";
                    // With ten or more entries the loop runs from the second-to-last index down to
                    // 0, rebuilding ",a,...,i" without the last entry; history a..j plus k saves
                    // "k,a,b,...,i". The last entry is never checked, so searching it again moves
                    // it to the front.
                    for(int j = historys.length - 2;j >= 0;j--){
                        if(historys[j].equals(keyword)){
                            // A duplicate found mid-loop returns before anything is saved.
                            return;
                        }
                        temp = historys[j] + temp;
                        temp = "," + temp;
                    }
                    RhythmUtil.saveValue("search_history",keyword + temp);
                }
            }
        }

    }

    private void doSearch() {

        // Only the trimmed text is searched and stored; empty input shows a toast and stops before
        // history or navigation is touched.
        String keyword = etSearch.getText().toString().trim();
        if (TextUtils.isEmpty(keyword)) {
            ToastTool.showToast("请输入搜索关键词");
            return;
        }
        imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
        // History keeps the escaped raw keyword, while the URL gets the separately URL-encoded
        // form built below.
        addIntoSearchHistory(keyword);
        showHistory();
        //启动查询结果界面
        String encodedKeyword = keyword;
        try {
            encodedKeyword = URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported; keep the raw keyword otherwise
        }
        Intent intent = new Intent(mContext, SearchDetailActivity.class);
        intent.putExtra("search_detail_url", "http://www.5xing.shop/index.php?r=index/search&kw=" + encodedKeyword);
        mContext.startActivity(intent);

    }

    private class MyClickListener extends NoDoubleViewClickListener {

        @Override
        public void onNoDoubleClick(View v) {
            // Views are told apart by identity; etSearch is registered too but matches no branch,
            // so a click on it does nothing here.
            if (v == imgSearchBack) {
                onBackPressed();
            } else if (v == tvSearch) {
                doSearch();
            } else if(v == layoutHistoryDelete) {
                imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
                // An empty string is stored, which showHistory then reads as no history.
                RhythmUtil.saveValue("search_history","");
                showHistory();
            }
        }
    }

}
