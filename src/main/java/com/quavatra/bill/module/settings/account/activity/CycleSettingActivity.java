/*
 * Lets the user edit one UserSettingModel on screen: display cycle, cycle start day, budget versus
 * balance mode, total budget and per-category budgets. It then sends that model to
 * UserSettings.saveToCloud. onCreate finds the views, wires the click handlers and fills the texts
 * from the model. Rows open a shared UIPickerView, a total-budget dialog or the category screen.
 * Each edit writes the model first and then calls a refresh method that rebuilds its text from it.
 * The back key and back icon both go through a confirm dialog, and static helpers show a one-time
 * prompt that leads users to this screen.
 */
package com.quavatra.bill.module.settings.account.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.SelectorHelp;
import com.quavatra.base.util.ToastTool;
import com.quavatra.base.view.datepicker.OnPickerSelectListener;
import com.quavatra.base.view.datepicker.UIPickerView;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.BillMainView;
import com.quavatra.bill.module.settings.account.UserSettings;
import com.quavatra.bill.module.settings.account.model.UserSettingModel;
import com.quavatra.bill.module.skin.SkinActivity;
import com.zhy.changeskin.SkinManager;

public class CycleSettingActivity extends BaseSwipeBackActivity implements View.OnClickListener, OnPickerSelectListener {
    private ImageView imgBack;
    private TextView tvRight;
    private LinearLayout layoutCycle, layoutStartDay, layoutShowBudget, layoutShowYuE, layoutBudgetTotal, layoutBudgetClassify;
    private TextView text_cycle, text_start_day, text_total_budget, text_classify_budget, cycle_lable;
    /**
     * Every edit on this screen is written into this object, and the save button sends this same
     * instance to saveToCloud.
     */
    private UserSettingModel settings = UserSettings.getUserSettingModel();
    private ImageView imgSelectBudget, imgSelectYuE;

    /**
     * The index matches settings.cycle: 0 is month, 1 is year and 2 is all, so refreshCycleSelect
     * reads CYCLE_VALUE[cycle] directly.
     */
    private String[] CYCLE_VALUE = {"按月展示","按年展示","全部展示" };
    /**
     * The 28 entries map index i to startDay i+1, and the list stops at 28 on purpose. For
     * example, startDay 5 shows index 4, "5号".
     */
    private String[] CYCLE_START_MONTH = {"1号", "2号", "3号", "4号", "5号", "6号", "7号", "8号",
            "9号", "10号", "11号", "12号","13号", "14号", "15号", "16号",
            "17号", "18号", "19号", "20号", "21号", "22号", "23号",
            "24号", "25号", "26号", "27号", "28号"};
    public static final String NAN = "未设置";
    /**
     * One picker serves both the cycle list and the start-day list. onSelect tells them apart by
     * which array is currently loaded into it.
     */
    private UIPickerView picker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_cycle);
        // Views must be found before listeners are bound and data is shown, because the later two
        // steps use these fields.
        initView();
        bindListener();
        initData();
    }

    private void initView() {
        picker = new UIPickerView(this);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        tvRight = (TextView) findViewById(R.id.tvRight);
        imgSelectBudget = (ImageView) findViewById(R.id.img_show_budget);
        imgSelectYuE = (ImageView) findViewById(R.id.img_show_yue);
        layoutCycle = (LinearLayout) findViewById(R.id.layoutCycle);
        layoutStartDay = (LinearLayout) findViewById(R.id.layoutStartDay);
        layoutShowBudget = (LinearLayout) findViewById(R.id.layoutShowBudget);
        layoutShowYuE = (LinearLayout) findViewById(R.id.layoutShowYuE);
        layoutBudgetTotal = (LinearLayout) findViewById(R.id.layoutBudgetTotal);
        layoutBudgetClassify = (LinearLayout) findViewById(R.id.layoutBudgetClassify);
        layoutCycle.setBackground(SelectorHelp.newSeletor(0xffffffff,0xfff0f0f0));
        layoutStartDay.setBackground(SelectorHelp.newSeletor(0xffffffff,0xfff0f0f0));
        layoutShowBudget.setBackground(SelectorHelp.newSeletor(0xffffffff,0xfff0f0f0));
        layoutShowYuE.setBackground(SelectorHelp.newSeletor(0xffffffff,0xfff0f0f0));
        layoutBudgetTotal.setBackground(SelectorHelp.newSeletor(0xffffffff,0xfff0f0f0));
        layoutBudgetClassify.setBackground(SelectorHelp.newSeletor(0xffffffff,0xfff0f0f0));
        text_cycle = (TextView) findViewById(R.id.text_cycle);
        text_start_day = (TextView) findViewById(R.id.text_start_day);
        text_total_budget = (TextView) findViewById(R.id.text_total_budget);
        text_classify_budget = (TextView) findViewById(R.id.text_classify_budget);
        cycle_lable = (TextView) findViewById(R.id.cycle_lable);
    }

    private void bindListener() {
        imgBack.setOnClickListener(this);
        tvRight.setOnClickListener(this);
        layoutCycle.setOnClickListener(this);
        layoutStartDay.setOnClickListener(this);
        layoutShowBudget.setOnClickListener(this);
        layoutShowYuE.setOnClickListener(this);
        layoutBudgetTotal.setOnClickListener(this);
        layoutBudgetClassify.setOnClickListener(this);
    }

    private void initData() {
        cycle_lable.setText(Html.fromHtml("提示：选择按周/月/年展示模式，<font color=\"#ff9ab7\">进入新的周/月/年后，上个周期的账单会被折叠收起</font>，点击首页时间下拉箭头可以选择时间查看"));
        // Calling showBudget with the stored flag syncs the tick marks and the visible budget rows
        // with the model when the screen opens.
        showBudget(settings.showBudget);
        refreshCycleSelect();
        refreshStartDay();
        refreshClassifyBudgetText();
        refreshTotalBudgetText();
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            showExit();
        } else if (v == tvRight) {
            // Saving stops here when checkValid returns false. In that case checkValid has already
            // shown a toast and reopened the start-day picker.
            if(!checkValid(settings)){
                return;
            }
            showProgressDialog("正在保存...");
            // error carries the failure. Only on success is the bill view refreshed, if it exists,
            // and the screen closed with RESULT_OK.
            UserSettings.saveToCloud(settings, (object, error) -> {
                closeProgressDialog();
                if (error == null) {
                    ToastTool.showToast("设置成功");
                    if(BillMainView.instance!=null){
                        BillMainView.instance.resetCalendar();
                        BillMainView.instance.refreshList();
                    }
                    setResult(RESULT_OK);
                    finish();
                } else {
                    ToastTool.showToast("保存失败："+error.getMessage());
                }
            });

        }else if(v==layoutCycle){
            picker.setWheelValue(CYCLE_VALUE);
            // Clamps the picker position when the previous list was longer. For example, item 10
            // on the 28-day wheel becomes 2 after switching to the 3-entry cycle list. The clamp
            // also fires when the item is already the last one, and then it sets the same index
            // again.
            if (picker.getCurrentItem() + 1 >= picker.getWheelValue().length) {
                picker.setCurrentItem(picker.getWheelValue().length - 1);
            }
            picker.setOnPickerSelectListener(this);
            picker.show();
        }else if(v==layoutStartDay) {
            // Only the monthly cycle loads the day list. For other cycles the start-day row is
            // hidden by refreshStartDay, so it is not normally clickable.
            if (settings.cycle == 0) {
                picker.setWheelValue(CYCLE_START_MONTH);
            }
            if (picker.getCurrentItem() + 1 >= picker.getWheelValue().length) {
                picker.setCurrentItem(picker.getWheelValue().length - 1);
            }
            picker.setOnPickerSelectListener(this);
            picker.show();
        }else if(v==layoutShowBudget){
            showBudget(true);
        }else if(v==layoutShowYuE){
            showBudget(false);
        }else if(v==layoutBudgetTotal){
            showTotalBudgetDialog();
        }else if(v==layoutBudgetClassify){
            BudgetClassifyActivity.toActivity(this,settings);
        }
    }



    private void showTotalBudgetDialog(){
        Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);
        View root = getLayoutInflater().inflate(
                R.layout.cycle_setting_total_budget_dialog, null);
        dialog.setContentView(root);

        // Tapping the dialog root outside the inner controls dismisses it without saving.
        root.setOnClickListener(view -> dialog.dismiss());

        TextView cancel = (TextView) root.findViewById(R.id.cancel);
        EditText edit = (EditText) root.findViewById(R.id.edit);
        if(!TextUtils.isEmpty(settings.totalBudget)) {
            edit.setText(settings.totalBudget);
            // Puts the cursor after the prefilled amount so typing appends to it.
            edit.setSelection(settings.totalBudget.length());
        }
        cancel.setOnClickListener(view -> dialog.dismiss());
        TextView submit = (TextView) root.findViewById(R.id.submit);
        // The submit label takes its colour from the current skin resource "title_bg_color".
        submit.setTextColor(SkinManager.getInstance().getResourceManager().getColor("title_bg_color"));
        submit.setOnClickListener(view -> {
            dialog.dismiss();
            // The raw typed text is stored unparsed. The refresh calls below parse it with
            // Float.parseFloat, so text that is not a number would throw there.
            settings.totalBudget=edit.getText().toString();
            refreshTotalBudgetText();
            // Runs after the total refresh so the category check can override a total below the
            // category sum. For example, typing 400 with category budgets of 300 and 200 resets
            // the total to 500.
            refreshClassifyBudgetText();
        });

        Window mWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        // The dialog is the screen width minus 40 dp wide and a fixed 165 dp tall, centred.
        lp.width = CommonData.screenWidth - DisplayUtil.dip2px(40f);
        lp.height = DisplayUtil.dip2px(165f);
        dialog.onWindowAttributesChanged(lp);

        AppContext.runOnUiThread(() -> dialog.show());
    }

    private boolean checkValid(UserSettingModel model) {
        // Only the yearly cycle is checked. Any other cycle passes straight to true.
        if(model.cycle==1){
            if(model.cycle>=CYCLE_START_MONTH.length){
                model.cycle=0;
                ToastTool.showToast("起始时间有误,请重新选择");
                layoutStartDay.performClick();
                return false;
            }

        }
        return true;
    }


    public static final String cycleNoticeFunction="cycleNoticeFunction";
    /**
     * The key under which RhythmUtil stores the app version code once the budget prompt has been
     * shown.
     */
    private void showBudget(boolean flag) {
        // True shows the budget rows, their divider and the budget tick mark. False hides them and
        // shows the balance tick mark. Either branch also records the choice in
        // settings.showBudget.
        if(flag){
            imgSelectBudget.setVisibility(View.VISIBLE);
            imgSelectYuE.setVisibility(View.GONE);
            layoutBudgetTotal.setVisibility(View.VISIBLE);
            layoutBudgetClassify.setVisibility(View.VISIBLE);
            findViewById(R.id.viewdivider).setVisibility(View.VISIBLE);
            settings.showBudget = true;
        }else{
            imgSelectBudget.setVisibility(View.GONE);
            imgSelectYuE.setVisibility(View.VISIBLE);
            layoutBudgetTotal.setVisibility(View.GONE);
            layoutBudgetClassify.setVisibility(View.GONE);
            findViewById(R.id.viewdivider).setVisibility(View.GONE);
            settings.showBudget = false;
        }
    }

    private void refreshStartDay() {
        layoutStartDay.setVisibility(View.VISIBLE);
        switch (settings.cycle) {
            case 0:
                // This assumes startDay is between 1 and 28. A value of 0 or above 28 would index
                // outside CYCLE_START_MONTH.
                text_start_day.setText(CYCLE_START_MONTH[settings.startDay - 1]);
                break;
            case 1:
                layoutStartDay.setVisibility(View.GONE);
                break;
            case 2:
                layoutStartDay.setVisibility(View.GONE);
                break;
        }
    }


    private void refreshCycleSelect() {
        text_cycle.setText(CYCLE_VALUE[settings.cycle]);
    }

    private void refreshTotalBudgetText(){
        // An empty or null total and a total that parses to zero both show the "未设置" label.
        if(TextUtils.isEmpty(settings.totalBudget)){
            text_total_budget.setText(NAN);
            return;
        }
        Float budget=Float.parseFloat(settings.totalBudget);
        if(budget==0){
            text_total_budget.setText(NAN);
            return ;
        }
        text_total_budget.setText(RhythmUtil.floatFormat(budget));
    }

    private void refreshClassifyBudgetText(){
        // With no category entries the label shows "未设置", and the total-versus-sum check below is
        // skipped.
        if(settings.list.size()==0){
            text_classify_budget.setText(NAN);
            return;
        }
        float sum=0f;
        for(int i=0;i< settings.list.size();i++){
            // Each category budget must be a numeric string, because a non-numeric value makes
            // Float.parseFloat throw.
            sum+=Float.parseFloat(settings.list.get(i).budget);
        }
        text_classify_budget.setText("共"+RhythmUtil.floatFormat(sum));

        float total=0f;
        if(!TextUtils.isEmpty(settings.totalBudget)){
            total=Float.parseFloat(settings.totalBudget);
        }
        // The total may not fall below the category sum. When it does, the total is replaced with
        // the formatted sum, a toast explains why, and the total label is redrawn.
        if(total<sum) {
            settings.totalBudget=RhythmUtil.floatFormat(sum);
            ToastTool.showToast("总预算不能小于分类预算");
            refreshTotalBudgetText();
        }
    }

    @Override
    public void onSelect(View view, int item) {
        // This tells which list the user picked from by comparing the picker's current array with
        // CYCLE_VALUE.
        if(picker.getWheelValue().equals(CYCLE_VALUE)){
            // Re-picking the current cycle returns early, which keeps the existing startDay
            // instead of resetting it.
            if(settings.cycle==picker.getCurrentItem()){
                return ;
            }
            settings.cycle=picker.getCurrentItem();
            // Changing the cycle resets the start day to 1 so that it always indexes within the
            // day list.
            settings.startDay=1;
            refreshCycleSelect();
            refreshStartDay();
        }else {
            // Picker index 0 becomes startDay 1, and so on up to index 27 for startDay 28.
            settings.startDay=picker.getCurrentItem()+1;
            refreshStartDay();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExit();
            // super is skipped so the default back handling does not close the screen. The confirm
            // dialog decides instead.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showExit(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setMessage("您还没有保存当前设置,是否退出?");
        // The negative button quits without saving, and the positive button keeps the screen open
        // for more editing.
        builder.setNegativeButton("立即退出",(di,which)->{di.dismiss();finish();});
        builder.setPositiveButton("继续编辑",(di,which)->{di.dismiss();});
        builder.show();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Recomputes the category sum from settings.list each time the screen returns to the
        // foreground, such as after BudgetClassifyActivity closes. On first launch this repeats
        // the call already made in initData.
        refreshClassifyBudgetText();
    }

    public static void showCycleSetting(Activity activity) {
        String key = cycleNoticeFunction;
        // The prompt appears only when no value is stored under the key and a user is logged in.
        // The version code is saved before the dialog pops, so later calls skip it.
        if (TextUtils.isEmpty(RhythmUtil.getValue(key)) && AVUser.getCurrentUser() != null) {
            RhythmUtil.saveValue(key, "" + SkinActivity.getVersionCode(activity));
            popCycleDialog(activity);
        }
    }

    public static void popCycleDialog(Activity activity) {
        Dialog dialog = new Dialog(activity, R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);
        View root = LayoutInflater.from(activity).inflate(R.layout.skin_pop_dialog, null);
        dialog.setContentView(root);
        Button show = (Button) root.findViewById(R.id.show);
        show.setOnClickListener(view -> {
            activity.startActivity(new Intent(activity, CycleSettingActivity.class));
            dialog.dismiss();
        });

        root.setOnClickListener(view -> dialog.dismiss());

        Window mWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = CommonData.screenWidth - DisplayUtil.dip2px(100f);
        // The height keeps a 96:82 ratio to the width, using integer maths. For example, a width
        // of 980 px gives 980*96/82 = 1147 px.
        lp.height = lp.width * 96 / 82;
        TextView tip1= (TextView) root.findViewById(com.quavatra.forum.R.id.tip1);
        tip1.setText("预算功能上线啦");
        RelativeLayout.LayoutParams layoutParams= (RelativeLayout.LayoutParams) tip1.getLayoutParams();
        // Pushes tip1 down to 5/11 of the dialog height. For a 1147 px height that is 521 px.
        layoutParams.setMargins(0, lp.height*5/11, 0, 0);
        TextView tip2= (TextView) root.findViewById(com.quavatra.forum.R.id.tip2);
        tip2.setText("点击'我的'->'账本设置'->'记账周期',打开预算设置");
        dialog.onWindowAttributesChanged(lp);
        mWindow.setWindowAnimations(com.quavatra.forum.R.style.PopdownAnimation);
        // The dialog is shown on the UI thread after a one-second delay.
        BaseApplication.runOnUiThreadDelay(() -> dialog.show(), 1000L);

    }



}
