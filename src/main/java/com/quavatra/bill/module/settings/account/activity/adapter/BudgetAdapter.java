/*
 * Fills the budget screen's list: a header with the total budget for the current cycle, one row
 * per category budget from the user settings, and an empty footer. The constructor calls
 * getMoneyRest, which works out the cycle's time window and queries the current account's bills in
 * it. It totals their values per bill name into classifyMap and stores the remaining total budget
 * in moneyRest. The header bind uses these values and also sets elapsedPercent, the share of the
 * cycle already past. Category rows compare their own spent share with elapsedPercent to choose a
 * red or green bar, so they rely on the header being bound first. Both the window computation and
 * the header mutate the shared AppContext.calendar.
 */
package com.quavatra.bill.module.settings.account.activity.adapter;

import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.WriteBillActivity;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.bill.tool.AccountManagerCenter;
import com.quavatra.bill.module.settings.account.UserSettings;
import com.quavatra.bill.module.settings.account.model.UserSettingModel;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class BudgetAdapter extends RecyclerView.Adapter {

    /**
     * Sums keyed by bill name. getMoneyRest fills it and getSpentByBudget reads it.
     */
    private HashMap<String, Float> classifyMap = new HashMap<>();
    /**
     * Total budget minus spending in the window; 0 when no total budget is set or the query fails.
     */
    private float moneyRest = 0;
    private List<BillModel> billList;
    /**
     * Year and 0-based month in which the current cycle starts, set by getMoneyRest.
     */
    private int selectYear = 0;
    private int selectMonthOrWeek = 0;
    /**
     * One second before the cycle's start at midnight; see the filter in getMoneyRest.
     */
    private long beginTime;
    /**
     * One millisecond before the next cycle starts, i.e. the last instant of this cycle.
     */
    private long endTime;
    /**
     * Share of the cycle already past, from 0 to 100. The header bind writes it and category rows
     * read it.
     */
    private int elapsedPercent;

    private UserSettingModel userSettingModel;

    public BudgetAdapter() {
        // Rows are built from the settings model read here. Changes made to it later show only
        // after notify calls.
        userSettingModel = UserSettings.getUserSettingModel();
        moneyRest = getMoneyRest();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 is the header and 1 the footer. Category rows use type -1 from getItemViewType
        // and fall through to the default layout.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_budget_header, parent, false);
            return new BudgetViewHeaderHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_budget_footer, parent, false);
            return new BudgetViewFooterHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_budget, parent, false);
        return new BudgetViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // With 3 category budgets the count is 5: position 0 is the header, 1 to 3 map to list
        // indexes 0 to 2, and 4 is the footer.
        if (position == 0) {
            BudgetViewHeaderHolder headerHolder = (BudgetViewHeaderHolder) holder;
            headerHolder.bindData();
        } else if (position == getItemCount() - 1) {
            // The footer shows static layout only, so nothing is bound.
            BudgetViewFooterHolder footerHolder = (BudgetViewFooterHolder) holder;
        } else {
            BudgetViewHolder budgetViewHolder = (BudgetViewHolder) holder;
            budgetViewHolder.bindData(userSettingModel.list.get(position - 1));
        }

    }

    @Override
    public int getItemCount() {
        // Two extra positions, for the header and the footer.
        return userSettingModel.list.size() + 2;
    }


    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return 0;
        if (position == getItemCount() - 1)
            return 1;
        return -1;
    }

    /**
     * Adds the classifyMap total of each name in the bean's classify list; names with no bills in
     * the window add nothing. Example: classify [A, B] with A=30 and B absent gives 30.
     */
    private float getSpentByBudget(UserSettingModel.BudgetClassifyBean budgetClassifyBean) {
        float spent = 0;
        for (int i = 0; i < budgetClassifyBean.classify.size(); i++) {
            if (classifyMap.containsKey(budgetClassifyBean.classify.get(i))) {
                spent += classifyMap.get(budgetClassifyBean.classify.get(i));
            }
        }
        return spent;
    }

    /**
     * 获取剩余可用的预算额
     *
     * @return 剩余可用的预算额
     */
    public float getMoneyRest() {
        // A monthly cycle (0) whose start day is after today began last month. Example: startDay
        // 25 on 10 March gives 25 February. January (month 0) wraps to December of the previous
        // year.
        if (UserSettings.getUserSettingModel().cycle == 0 && UserSettings.getUserSettingModel().startDay > AppContext.currentDay) {
            if (AppContext.currentMonth == 0) {
                selectYear = AppContext.currentYear - 1;
                selectMonthOrWeek = 11;
            } else {
                selectYear = AppContext.currentYear;
                selectMonthOrWeek = AppContext.currentMonth - 1;
            }
        } else {
            selectYear = AppContext.currentYear;
            selectMonthOrWeek = AppContext.currentMonth;
        }

        // Clears the time of day so both bounds fall on midnight; year, month and day are set per
        // cycle below.
        Calendar calendar = AppContext.calendar;
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Cycles 0 and 2 run from startDay of the chosen month to the same day a month later, and
        // cycle 1 runs from 1 January to the next 1 January. Any other value leaves beginTime and
        // endTime as they were.
        switch (UserSettings.getUserSettingModel().cycle) {
            case 0:
            case 2:
                calendar.set(Calendar.YEAR, selectYear);
                calendar.set(Calendar.MONTH, selectMonthOrWeek);
                calendar.set(Calendar.DAY_OF_MONTH, UserSettings.getUserSettingModel().startDay);
                // The query's between is inclusive. The bill loop below keeps only times at or
                // after beginTime + 1000, so spending counts from the true start.
                beginTime = calendar.getTimeInMillis() - 1000;
                // December rolls over to January of the next year. Example: 15 Dec 2023 gives an
                // end at 15 Jan 2024 minus 1 ms.
                if (calendar.get(Calendar.MONTH) == 11) {
                    calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) + 1);
                    calendar.set(Calendar.MONTH, 0);
                } else {
                    calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
                    calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 1);
                }
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // Subtracting 1 ms keeps the first instant of the next cycle out of the inclusive
                // between.
                endTime = calendar.getTimeInMillis() - 1;
                break;
            case 1:
                calendar.set(Calendar.YEAR, selectYear);
                calendar.set(Calendar.MONTH, 0);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                beginTime = calendar.getTimeInMillis() - 1000;

                calendar.set(Calendar.YEAR, selectYear + 1);
                calendar.set(Calendar.MONTH, 0);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                endTime = calendar.getTimeInMillis() - 1;
                break;
        }
        try {
            QueryBuilder queryBuilder = CommDao.queryWhere(BillModel.class);
            AccountModel accountModel = AccountManagerCenter.getCurrentAccount();
            Where where;
            // With no current account, only bills whose account column is null are matched.
            if (accountModel == null) {
                where = queryBuilder.where().isNull("account");
            } else {
                where = queryBuilder.where().eq("account", accountModel);
            }
            billList = where.and().between("time", beginTime, endTime).query();
            float moneySpent = 0.0f;
            for (int i = 0; i < billList.size(); i++) {
                BillModel billModel = billList.get(i);
                // Only bills of type WriteBillActivity.MODE_ZHICHU count toward spending.
                if (billModel.type == WriteBillActivity.MODE_ZHICHU) {
                    // Drops bills in the one-second margin that beginTime leaves before the cycle
                    // start.
                    if (billModel.time >= beginTime + 1000) {
                        moneySpent += billModel.value;
                        Float value = new Float(0);
                        // Spending is totalled per category, keyed by bill name; getSpentByBudget
                        // reads these totals.
                        if (classifyMap.containsKey(billModel.name)) {
                            value = classifyMap.get(billModel.name);
                        }
                        value = value + billModel.value;
                        classifyMap.put(billModel.name, value);
                    }
                }
            }
            // With no total budget the method falls through and returns 0. A non-numeric
            // totalBudget or a query failure is caught, printed and also gives 0.
            if (!TextUtils.isEmpty(UserSettings.getUserSettingModel().totalBudget)) {
                return Float.parseFloat(UserSettings.getUserSettingModel().totalBudget) - moneySpent;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0.0f;
    }

    private class BudgetViewHolder extends RecyclerView.ViewHolder {

        public BudgetViewHolder(View itemView) {
            super(itemView);
        }

        public void bindData(UserSettingModel.BudgetClassifyBean budgetClassifyBean) {
            ImageView img1 = itemView.findViewById(R.id.img1);
            ImageView img2 = itemView.findViewById(R.id.img2);
            ImageView img3 = itemView.findViewById(R.id.img3);
            ImageView img4 = itemView.findViewById(R.id.img4);
            TextView name = itemView.findViewById(R.id.name);
            TextView des = itemView.findViewById(R.id.des);
            TextView reset = itemView.findViewById(R.id.reset);
            ProgressBar progress1 = itemView.findViewById(R.id.progress);
            name.setText(budgetClassifyBean.name);
            des.setText("预算金额:" + budgetClassifyBean.budget);

            float spent = getSpentByBudget(budgetClassifyBean);
            // Float.parseFloat throws NumberFormatException for a budget string that is not a
            // number.
            reset.setText("剩余预算：" + RhythmUtil.floatFormat(Float.parseFloat(budgetClassifyBean.budget) - spent));
            // Spent share as a truncated percent: budget 200 and spent 50 give 25.
            progress1.setProgress((int) (spent * 100 / Float.parseFloat(budgetClassifyBean.budget)));
            // The bar turns red when spending runs ahead of time. elapsedPercent is the elapsed percent
            // of the period, set by the header bind, and it stays 0 until that bind runs.
            if ((int) (spent * 100 / Float.parseFloat(budgetClassifyBean.budget)) > elapsedPercent) {
                progress1.setProgressDrawable(itemView.getResources().getDrawable(R.drawable.progress_bg_no_corner_red));
            } else {
                progress1.setProgressDrawable(itemView.getResources().getDrawable(R.drawable.progress_bg_no_corner_green));
            }
            // One category shows a single icon with no dividers, and two show two icons split by
            // the horizontal divider. Three or more show both dividers and three or four icons;
            // categories after the fourth get no icon. picList is read by the same index as
            // classify.
            if (budgetClassifyBean.classify.size() == 1) {
                itemView.findViewById(R.id.dividerHori).setVisibility(View.GONE);
                itemView.findViewById(R.id.dividerVerti).setVisibility(View.GONE);
                img2.setVisibility(View.GONE);
                img3.setVisibility(View.GONE);
                img4.setVisibility(View.GONE);
                img1.setImageResource(itemView.getResources().getIdentifier("jz_" + budgetClassifyBean.picList.get(0) + "_normal", "drawable", itemView.getContext().getPackageName()));
            } else if (budgetClassifyBean.classify.size() == 2) {
                itemView.findViewById(R.id.dividerHori).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.dividerVerti).setVisibility(View.GONE);
                img2.setVisibility(View.VISIBLE);
                img3.setVisibility(View.GONE);
                img4.setVisibility(View.GONE);
                img1.setImageResource(itemView.getResources().getIdentifier("jz_" + budgetClassifyBean.picList.get(0) + "_normal", "drawable", itemView.getContext().getPackageName()));
                img2.setImageResource(itemView.getResources().getIdentifier("jz_" + budgetClassifyBean.picList.get(1) + "_normal", "drawable", itemView.getContext().getPackageName()));
            } else {
                itemView.findViewById(R.id.dividerHori).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.dividerVerti).setVisibility(View.VISIBLE);
                img2.setVisibility(View.VISIBLE);
                img3.setVisibility(View.VISIBLE);
                img4.setVisibility(budgetClassifyBean.classify.size() > 3 ? View.VISIBLE : View.GONE);
                img1.setImageResource(itemView.getResources().getIdentifier("jz_" + budgetClassifyBean.picList.get(0) + "_normal", "drawable", itemView.getContext().getPackageName()));
                img2.setImageResource(itemView.getResources().getIdentifier("jz_" + budgetClassifyBean.picList.get(1) + "_normal", "drawable", itemView.getContext().getPackageName()));
                img3.setImageResource(itemView.getResources().getIdentifier("jz_" + budgetClassifyBean.picList.get(2) + "_normal", "drawable", itemView.getContext().getPackageName()));
                if (budgetClassifyBean.classify.size() > 3) {
                    img4.setImageResource(itemView.getResources().getIdentifier("jz_" + budgetClassifyBean.picList.get(3) + "_normal", "drawable", itemView.getContext().getPackageName()));
                }
            }
        }
    }

    private class BudgetViewHeaderHolder extends RecyclerView.ViewHolder {

        public BudgetViewHeaderHolder(View itemView) {
            super(itemView);
        }

        public void bindData() {
            // A count of 2 means only the header and footer, so the category heading is hidden.
            if (getItemCount() == 2) {
                itemView.findViewById(R.id.classify_text).setVisibility(View.GONE);
            } else {
                itemView.findViewById(R.id.classify_text).setVisibility(View.VISIBLE);
            }
            // An empty totalBudget is written back as "0" into the shared settings model, so the
            // parse below succeeds.
            if (TextUtils.isEmpty(userSettingModel.totalBudget)) {
                userSettingModel.totalBudget = "0";
            }
            float totalBudget = Float.parseFloat(userSettingModel.totalBudget);
            // Spending is recovered from moneyRest rather than summed again.
            float moneySpent = totalBudget - moneyRest;
            TextView totalBudgetText = itemView.findViewById(R.id.total_budget_text);
            totalBudgetText.setText(userSettingModel.totalBudget);
            TextView des = itemView.findViewById(R.id.des);
            // Moves the shared calendar to the cycle's start month to get its day count. Example:
            // 3000 over a 30-day month gives 100 a day.
            AppContext.calendar.set(Calendar.MONTH, selectMonthOrWeek);
            float dayBudget = Float.parseFloat(userSettingModel.totalBudget) / AppContext.calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            des.setText((selectMonthOrWeek + 1) + "月份剩余预算：" + RhythmUtil.floatFormat(moneyRest) + "  每日可用预算：" + RhythmUtil.floatFormat(dayBudget));
            TextView progressText = itemView.findViewById(R.id.progressText);
            ProgressBar progress1 = itemView.findViewById(R.id.progress);
            // Nothing spent counts as 0%, also when the total budget is 0.
            float percent = moneySpent == 0 ? 0 : moneySpent * 100 / totalBudget;
            progress1.setProgress((int) percent);
            progressText.setText(RhythmUtil.floatFormat(percent) + "%");
            RelativeLayout cursor = itemView.findViewById(R.id.cusor_layout);
            TextView today = itemView.findViewById(R.id.today);
            today.setText((AppContext.currentMonth + 1) + "月" + AppContext.currentDay + "日");
            // Time since beginTime over the window length, in long arithmetic. Example: 15 days
            // into a 30-day cycle gives 50.
            elapsedPercent = (int) ((AppContext.currentTimeMillis - beginTime) * 100 / (endTime - beginTime));
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cursor.getLayoutParams();
            // The cursor spans a bar 30dp narrower than the screen. Example: 1080 px screen with
            // 30dp = 90 px gives 990 × 50 / 100 = 495.
            int offsetX = (CommonData.screenWidth - DisplayUtil.dip2px(30)) * elapsedPercent / 100;
            Paint paint = new Paint();
            paint.setTextSize(DisplayUtil.dip2px(13));
            // Width of the date label at 13dp text, plus 6dp.
            int offset = (int) (DisplayUtil.dip2px(6) + paint.measureText(today.getText().toString()));
            // Near the left edge the cursor keeps its margin and only the divider line moves to
            // offsetX. Near the right edge the cursor is clamped so the label stays on screen, and
            // the line is shifted inside it by the overflow. Otherwise the cursor moves to offsetX
            // with the line centred.
            if (offsetX < offset / 2) {
                RelativeLayout.LayoutParams info = (RelativeLayout.LayoutParams) itemView.findViewById(R.id.divider_line).getLayoutParams();
                info.setMargins(offsetX, 0, 0, 0);
            } else if (offsetX > CommonData.screenWidth - DisplayUtil.dip2px(30) - offset) {
                layoutParams.setMargins(CommonData.screenWidth - DisplayUtil.dip2px(30) - offset, 0, 0, 0);
                RelativeLayout.LayoutParams info = (RelativeLayout.LayoutParams) itemView.findViewById(R.id.divider_line).getLayoutParams();
                info.setMargins(offsetX - (CommonData.screenWidth - DisplayUtil.dip2px(30)) + offset, 0, 0, 0);
            } else {
                layoutParams.setMargins(offsetX, 0, 0, 0);
                RelativeLayout.LayoutParams info = (RelativeLayout.LayoutParams) itemView.findViewById(R.id.divider_line).getLayoutParams();
                info.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            }

            // Uses the same rule as the category rows: red when the spent percent is ahead of
            // elapsed time.
            if (percent > elapsedPercent) {
                progress1.setProgressDrawable(itemView.getResources().getDrawable(R.drawable.progress_bg_no_corner_red));
            } else {
                progress1.setProgressDrawable(itemView.getResources().getDrawable(R.drawable.progress_bg_no_corner_green));
            }
            TextView date1 = itemView.findViewById(R.id.date1);
            TextView date2 = itemView.findViewById(R.id.date2);
            // beginTime + 1000 is the cycle's first day and endTime its last. Example: a start on
            // 25 February shows 24 March as the end.
            AppContext.calendar.setTimeInMillis(beginTime + 1000);
            date1.setText((AppContext.calendar.get(Calendar.MONTH) + 1) + "月" + AppContext.calendar.get(Calendar.DAY_OF_MONTH) + "日");
            AppContext.calendar.setTimeInMillis(endTime);
            date2.setText((AppContext.calendar.get(Calendar.MONTH) + 1) + "月" + AppContext.calendar.get(Calendar.DAY_OF_MONTH) + "日");
        }
    }

    /**
     * Holds the footer layout, which has no data to bind.
     */
    private class BudgetViewFooterHolder extends RecyclerView.ViewHolder {

        public BudgetViewFooterHolder(View itemView) {
            super(itemView);
        }
    }
}
