/*
 * The main activity, holding the four tab bodies in a TabView. It publishes itself through the
 * static _instance, which other screens use to trigger a refresh after edits. It passes the tab
 * bar's height and refresh requests on to the bodies it keeps.
 */
package com.quavatra.bill;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quavatra.bill.module.bill.BillMainView;
import com.quavatra.bill.module.chart.ChartMainView;
import com.quavatra.bill.module.discovery.DiscoveryMainView;
import com.quavatra.bill.module.settings.SettingMainView;
import com.quavatra.bill.view.tabview.TabView;
import com.zhy.changeskin.SkinManager;

/**
 * The main screen: a TabView over the four tab bodies 账单, 图表, 发现 and 我的.
 */
public class BillMainActivity extends Activity {

    /**
     * Static handle to the live main activity; ChartActivity checks it for null before using it.
     */
    public static BillMainActivity _instance;

    public TabView tabView;

    private BillMainView billMainView;
    private ChartMainView chartMainView;
    private DiscoveryMainView discoveryMainView;
    private SettingMainView settingMainView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first: the tab bodies and TabView.setParameters reach this activity through _instance.
        _instance = this;
        showMainView();
    }

    /**
     * Builds the tab bar and its bodies in tab order, shows them, then skins the bar the way
     * BillSkinTool does after a skin change; that also sizes the bodies' bottom space and shows
     * the stored tab.
     */
    protected void showMainView() {
        // The bodies are built before setParameters, because that call sizes their bottom space
        // through resetSpaceHeight and would otherwise reach null fields.
        tabView = new TabView(this);
        billMainView = new BillMainView(this);
        chartMainView = new ChartMainView(this);
        discoveryMainView = new DiscoveryMainView(this);
        settingMainView = new SettingMainView(this);
        // The add order is the tab order and must match the order of the four normal and clicked
        // icon names passed to setParameters.
        tabView.addBodyView(billMainView);
        tabView.addBodyView(chartMainView);
        tabView.addBodyView(discoveryMainView);
        tabView.addBodyView(settingMainView);
        setContentView(tabView);
        tabView.setParameters("tab_backgourd", new String[]{"zhangdan_normal", "tubiao_normal", "faxian_normal", "wode_normal"},
                new String[]{"zhangdan_click", "tubiao_click", "faxian_click", "wode_click"},
                "jiyibi_normal", "jiyibi_click", "tabview_text_normal", "tabview_text_click");
    }

    /**
     * Called by TabView with the bar's height, so each body keeps that much blank space at its end.
     */
    public void resetSpaceHeight(int height) {
        // Each body is told separately, so a new tab body needs its own call here.
        billMainView.resetSpaceHeight(height);
        chartMainView.resetSpaceHeight(height);
        discoveryMainView.resetSpaceHeight(height);
        settingMainView.resetSpaceHeight(height);
    }

    /**
     * Reloads the bill list and the chart.
     */
    public void refresh() {
        // The discovery and settings bodies are not reloaded here.
        billMainView.refreshList();
        chartMainView.refresh();
    }

    public SettingMainView getSettingMainView() {
        return settingMainView;
    }

    /**
     * 10002: a bill or diary was written or edited; 100: a ledger was added.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so these two requests refresh whatever the other screen
        // returned.
        if (requestCode == 10002 || requestCode == 100)
            refresh();
    }

    /**
     * With colored true the status bar takes the skin's title colour; false leaves the theme's.
     */
    public static void setStatusBar(Activity activity, boolean colored) {
        // title_bg_color is looked up in the current skin's resources each time, so the bar
        // follows the skin active at the moment of the call.
        if (colored)
            activity.getWindow().setStatusBarColor(SkinManager.getInstance().getResourceManager().getColor("title_bg_color"));
    }
}
