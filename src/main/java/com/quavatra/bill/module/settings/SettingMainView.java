/*
 * The settings tab. It inflates its layout, builds one clickable text row per entry of ROW_TEXT,
 * and opens the activity at the same index of ROW_ACTIVITY when a row is tapped. The header shows
 * the current cloud user and leads either to the user page or to the login dialog. The login text
 * logs out after a confirmation, then redraws the header and reloads the main screen. Before the
 * share page opens, it counts bills and distinct bill days into static fields that page reads.
 */
package com.quavatra.bill.module.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.beldenia.diary.DiaryMainActivity;
import com.beldenia.diary.activity.decision.DecisionActivity;
import com.beldenia.diary.activity.function.ExportToPdfActivity;
import com.beldenia.read.ReadMainActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavatra.Tool.ImageOption;
import com.quavatra.base.common.ThirdPartLogin;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.listener.ILoginListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.SelectorHelp;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.comm.BillUserCenter;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.discovery.QRcodeActivity;
import com.quavatra.bill.module.settings.account.AccountSettingActivity;
import com.quavatra.bill.module.settings.password.SetPasswordActivity;
import com.quavatra.bill.module.settings.show.ShowSignInActivity;
import com.quavatra.bill.module.shop.ShoppingActivity;
import com.quavatra.bill.module.skin.SkinActivity;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

/**
 * The "我的" tab: the user header, one row for each screen that is opened from here, and login or
 * logout.
 */
public class SettingMainView extends LinearLayout implements View.OnClickListener {

    /**
     * Row labels; entry i pairs with ROW_ACTIVITY[i], so both arrays must keep the same length and
     * order.
     */
    private static final String[] ROW_TEXT = {"账本设置", "未同步账单", "密码锁", "皮肤", "晒一晒", "公众号",
            "商城", "日记", "阅读", "做决定", "导出日记", "帮助", "关于"};
    /**
     * A raw Class array indexed by the row tag set in the constructor.
     */
    private static final Class[] ROW_ACTIVITY = {AccountSettingActivity.class, UnSyconizedActivity.class,
            SetPasswordActivity.class, SkinActivity.class, ShowSignInActivity.class, QRcodeActivity.class,
            ShoppingActivity.class, DiaryMainActivity.class, ReadMainActivity.class, DecisionActivity.class,
            ExportToPdfActivity.class, HelpActivity.class, AboutActivity.class};

    private View layoutUser;
    private ImageView imgUserIcon;
    private TextView tvNickName;
    private TextView tvLogin;
    private View settingSpace;

    public SettingMainView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.module_setting, this);
        // The context must be an Activity, because setColor here and onClick both cast it.
        BaseSwipeBackActivity.setColor((Activity) context, this);
        layoutUser = findViewById(R.id.layoutUser);
        imgUserIcon = (ImageView) findViewById(R.id.imgUserIcon);
        tvNickName = (TextView) findViewById(R.id.tvNickName);
        tvLogin = (TextView) findViewById(R.id.tvLogin);
        settingSpace = findViewById(R.id.settingSpace);
        layoutUser.setOnClickListener(this);
        tvLogin.setOnClickListener(this);

        LinearLayout rows = (LinearLayout) findViewById(R.id.settingRows);
        for (int i = 0; i < ROW_TEXT.length; i++) {
            TextView row = new TextView(context);
            row.setText(ROW_TEXT[i]);
            // The tag is the row's index, read back in onClick to pick the activity; the header
            // views carry no such tag and are matched before the rows.
            row.setTag(i);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            row.setTextColor(getResources().getColor(R.color.main_text_color_black));
            row.setPadding(DisplayUtil.dip2px(16), 0, DisplayUtil.dip2px(16), 0);
            row.setCompoundDrawablePadding(DisplayUtil.dip2px(10));
            // Only the 公众号 row gets a leading icon, matched by its text, so renaming the label
            // drops the icon.
            if ("公众号".equals(ROW_TEXT[i]))
                row.setCompoundDrawablesWithIntrinsicBounds(R.drawable.setting_gongzhonghao, 0, 0, 0);
            // Each row gets its own selector: white normally, light grey when pressed.
            row.setBackgroundDrawable(SelectorHelp.newSeletor(0xFFFFFFFF, 0xFFEEEEEE));
            row.setOnClickListener(this);
            // Rows are 48dp high and fill the width.
            rows.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(48)));
        }
        // Runs once at construction; later login changes need an explicit call to this method.
        updateUserStatus();
    }

    /**
     * Shows the logged-in user's avatar and nickname, or the default icon and a login prompt.
     */
    public void updateUserStatus() {
        AVUser user = AVUser.getCurrentUser();
        // Also called when user is null, with the default icon resource passed for that case, so
        // the image view is always given something to show.
        String iconUrl = BillUserCenter.getInstance().getUserIconUrl(user, R.drawable.default_user_icon);
        ImageLoader.getInstance().displayImage(iconUrl, imgUserIcon, ImageOption.getRoundOptions());
        if (user == null) {
            tvNickName.setText("点击登录");
            tvLogin.setText("登录");
        } else {
            tvNickName.setText(BillUserCenter.getInstance().getUserNickName(user, "女生记账"));
            tvLogin.setText("退出登录");
        }
    }

    /**
     * The one login dialog; the listener hears onLogin(userId, 0) after a successful login.
     */
    public static void popLoginDialog(Activity activity, ILoginListener listener) {
        ThirdPartLogin.showLoginDialog(activity, listener);
    }

    /**
     * The blank space at the end of the page, as high as the tab bar over it.
     */
    public void resetSpaceHeight(int height) {
        // Changing the height in place only takes effect after requestLayout.
        settingSpace.getLayoutParams().height = height;
        settingSpace.requestLayout();
    }

    @Override
    public void onClick(View v) {
        Activity activity = (Activity) getContext();
        if (v == layoutUser) {
            // When logged in, this opens the user page. Otherwise the login dialog opens with a
            // listener that does nothing, so this path does not redraw the header after login.
            if (BillUserCenter.getInstance().isLogin())
                activity.startActivity(new Intent(activity, BillUserInfoActivity.class));
            else
                popLoginDialog(activity, (id, code) -> {});
        } else if (v == tvLogin) {
            if (!BillUserCenter.getInstance().isLogin()) {
                popLoginDialog(activity, (id, code) -> {});
                return;
            }
            // Logout happens only after confirmation. The header is then redrawn and the main
            // screen reloads its list and chart.
            new AlertDialog.Builder(activity)
                    .setMessage("退出后已同步的账单和日记会从本机移除，登录后可重新下载，确定退出吗？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("退出登录", (dialog, which) -> {
                        BillUserCenter.getInstance().doLogout();
                        updateUserStatus();
                        BillMainActivity._instance.refresh();
                    }).show();
        } else {
            // Anything else that was clicked is a row, so its tag is the Integer index set in the
            // constructor.
            int index = (int) v.getTag();
            if (ROW_ACTIVITY[index] == ShowSignInActivity.class)
                setShowCounts();
            activity.startActivity(new Intent(activity, ROW_ACTIVITY[index]));
        }
    }

    /**
     * The share card shows the number of bills and the number of days that have a bill.
     */
    private void setShowCounts() {
        try {
            // No condition is added, so this loads every bill in the database across all ledgers.
            List<BillModel> bills = CommDao.queryWhere(BillModel.class).query();
            HashSet<Integer> days = new HashSet<>();
            Calendar day = Calendar.getInstance();
            for (BillModel bill : bills) {
                day.setTimeInMillis(bill.time);
                // The key year*1000 + day of year is unique per calendar day, since a day of year
                // never exceeds 366. For example, day 45 of year y gives y*1000+45, and several
                // bills on that day still add one key.
                days.add(day.get(Calendar.YEAR) * 1000 + day.get(Calendar.DAY_OF_YEAR));
            }
            ShowSignInActivity.countOfBill = bills.size();
            ShowSignInActivity.countOfSignIn = days.size();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
