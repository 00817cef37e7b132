/*
 * Shows the skin list screen and the promotion dialog that leads to it. On creation it builds a
 * BillSkinAdapter with both groups expanded and pinned open. It then loads skins page by page from
 * BillSkinServer, asking for another page whenever the list is scrolled to its end. Paging state
 * lives in three fields: a flag against overlapping requests, a flag for the end of data and the
 * createdAt cursor of the last skin received. The static helpers decide once per install whether
 * to show the promotion dialog, size and show it, and read the app's version code.
 */
package com.quavatra.bill.module.skin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ThreadPool;
import com.quavatra.base.util.ToastTool;
import com.quavatra.bill.R;
import com.quavatra.bill.module.settings.account.activity.CycleSettingActivity;

import java.util.Date;

/**
 * 用户换肤
 **/
public class SkinActivity extends BaseSwipeBackActivity implements View.OnClickListener, ExpandableListView.OnGroupClickListener {
    private ImageView imgBack;
    private ExpandableListView list;
    private TextView tvRight;
    private BillSkinAdapter adapter;
    /**
     * True while a page request is in flight; stops repeated scroll events from sending
     * duplicates.
     */
    private boolean isRequestingNextPage = false;
    /**
     * Set when a successful page comes back short, which ends further requests.
     */
    private boolean noMoreData = false;
    /**
     * createdAt of the newest skin received; null asks for the first page.
     */
    private Date lastUpdateTime = null;
    /**
     * A page of exactly this many items means more may follow.
     */
    private int PAGESIZE = 10;
    public final static String noticeSkinFunction = "noticeSkinFunction";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be looked up before initData attaches the adapter and bindListener uses them;
        // the first page is requested last.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_skin);
        initHolder();
        initData();
        bindListener();
        requestNextPage();
    }

    private void initHolder() {
        imgBack = (ImageView) findViewById(R.id.imgBack);
        list = (ExpandableListView) findViewById(R.id.list);
        tvRight = (TextView) findViewById(R.id.tvRight);
    }

    private void initData() {
        adapter = new BillSkinAdapter();
        list.setAdapter(adapter);
        list.setGroupIndicator(null);
        // Both groups start expanded, and onGroupClick consumes header taps so they stay open.
        list.expandGroup(0);
        list.expandGroup(1);
        list.setOnGroupClickListener(this);
    }

    private void bindListener() {
        imgBack.setOnClickListener(this);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires whenever the last item is visible, including after layout when the list is
                // shorter than the screen, so a short list keeps loading; requestNextPage filters
                // the repeats.
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    requestNextPage();
                }
            }
        });
        tvRight.setOnClickListener(this);
    }

    public void requestNextPage() {
        if (isRequestingNextPage) {
            return;
        }
        if (noMoreData) {
            return;
        }
        isRequestingNextPage = true;
        // The loading view stays visible until the callback, whatever the outcome.
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
        BillSkinServer.requestSkinPackageByPage(PAGESIZE, lastUpdateTime, (list, e) -> {
            isRequestingNextPage = false;
            // A failed page (already shown by BillSkinServer) is asked for again on the next scroll.
            noMoreData = e == null;
            findViewById(R.id.loading).setVisibility(View.GONE);
            // With PAGESIZE 10: a page of 10 keeps paging, while a page of 4 or an empty
            // successful page ends it.
            if (list != null && list.size() > 0) {
                if (list.size() == PAGESIZE)
                    noMoreData = false;
                adapter.addList(list);
                // Records arrive oldest first, so the last one's createdAt is the cursor for the
                // next query.
                lastUpdateTime = ((BillSkinModel) list.get(list.size() - 1)).createdAt;
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled here.
        if (v == imgBack) {
            finish();
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
        // Returning true consumes the click, so groups cannot be collapsed.
        return true;
    }
    private void uploadSkinFile() {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BillSkinModel model = new BillSkinModel();
                    model.name = "暖冬下午茶";
                    model.packageName = "com.quavatra.skin_bill";
                    model.skinVersion = 1;
                    AVFile packageFile = AVFile.withAbsoluteLocalPath(model.name + ".rar", BillSkinTool.mSkinPkgPath + model.name + ".rar");
                    AVFile preview = AVFile.withAbsoluteLocalPath(model.name + ".png", BillSkinTool.mSkinPkgPath + model.name + ".png");
                    AVObject avObject = new AVObject("SkinPackage");
                    avObject.put("name", model.name);
                    avObject.put("packageName", model.packageName);
                    avObject.put("skinVersion", model.skinVersion);
                    avObject.put("package", packageFile);
                    avObject.put("preview", preview);
                    avObject.put("platform", "android");
                    avObject.put("money", 1);
                    avObject.put("app", "com.quavatra.bill");
                    avObject.save();
                    ToastTool.showToast("成功");
                } catch (Exception e) {
                    e.getMessage();
                    ToastTool.showToast("异常：" + e.getMessage());
                }
            }
        });
    }
    /**
     * The stored value is only tested for emptiness: the first call stores the version code and
     * shows the skin dialog, and later calls open CycleSettingActivity instead.
     */
    public static void showSkinUpdateDialog(final Activity activity) {
        String noticeSign = RhythmUtil.getValue(SkinActivity.noticeSkinFunction);
        if (TextUtils.isEmpty(noticeSign)) {
            RhythmUtil.saveValue(SkinActivity.noticeSkinFunction, getVersionCode(activity) + "");
            popSkinDialog(activity);
        } else {
            CycleSettingActivity.showCycleSetting(activity);
        }
    }

    public static void popSkinDialog(Activity activity) {
        final Dialog dialog = new Dialog(activity, R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);
        final View popView = LayoutInflater.from(activity).inflate(R.layout.skin_pop_dialog, null);
        dialog.setContentView(popView);
        Button show = (Button) popView.findViewById(R.id.show);
        // The button opens the skin list and then closes the dialog; a tap anywhere else on the
        // content also closes it.
        show.setOnClickListener((View v) -> {
            activity.startActivity(new Intent(activity, SkinActivity.class));
            dialog.dismiss();
        });
        popView.setOnClickListener((View v) -> dialog.dismiss());
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        // Width is the screen width less 100dp, and the height keeps an 82:96 shape. At 1080px
        // wide with 100dp = 300px, the width is 780 and the height 780*96/82 = 913.
        lp.width = CommonData.screenWidth - DisplayUtil.dip2px(100);
        lp.height = lp.width * 96 / 82;
        TextView tip1 = (TextView) popView.findViewById(com.quavatra.forum.R.id.tip1);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tip1
                .getLayoutParams();
        // The tip text is pushed down to 5/11 of the dialog height: 913*5/11 = 415px in the
        // example above.
        params.setMargins(0, lp.height * 5 / 11, 0, 0);
        // Applies the changed size and gravity to the dialog window.
        dialog.onWindowAttributesChanged(lp);
        dialogWindow.setWindowAnimations(com.quavatra.forum.R.style.PopdownAnimation);
        // Shown after one second, and only if the activity is still alive, since showing a dialog
        // on a finishing or destroyed activity can throw.
        BaseApplication.runOnUiThreadDelay(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                dialog.show();
            }
        }, 1000);
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
}
