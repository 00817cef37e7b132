/*
 * Lets the user pick expense categories and enter an amount for one category budget, working on a
 * bean held in a static field. toActivity stores the given bean, or null, in that field before
 * starting this screen for a result. initData then either copies the bean's parallel
 * classify/picList lists into the selected list and drops matching names from the full expense
 * category list, or creates an empty bean. On save, the bean's lists, budget and joined name are
 * rewritten from the selected list, and the caller reads the result back from the same static
 * field because no result Intent is sent.
 */
package com.quavatra.bill.module.settings.account.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.ToastTool;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.WriteBillActivity;
import com.quavatra.bill.module.settings.account.activity.adapter.AddBudgetExpandAdapter;
import com.quavatra.bill.module.settings.account.model.UserSettingModel;
import com.quavatra.bill.module.settings.category.CategoryManager;
import com.quavatra.bill.module.settings.category.CategoryModel;

import java.util.ArrayList;
import java.util.List;

/**
 * @ Description: 添加预算类别
 */

public class AddBudgetClassifyActivity extends BaseSwipeBackActivity implements View.OnClickListener, ExpandableListView.OnGroupClickListener {
    private TextView cancel;
    private TextView save;
    private EditText money_edit;
    private ExpandableListView list;

    /**
     * Shared with the caller: it is set by toActivity, replaced here when null, and read by
     * BudgetClassifyActivity after RESULT_OK.
     */
    public static UserSettingModel.BudgetClassifyBean bean;
    /**
     * select and unSelect are both passed to AddBudgetExpandAdapter as the data for its two
     * groups, so the adapter and this activity work on the same list objects.
     */
    private List<CategoryModel> select;
    private List<CategoryModel> unSelect;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_budget_classify);
        initViews();
        initData();
        bindListener();
    }

    private void initViews() {
        cancel = (TextView) findViewById(R.id.cancel);
        save = (TextView) findViewById(R.id.save);
        money_edit = (EditText) findViewById(R.id.money_edit);
        list = (ExpandableListView) findViewById(R.id.list);
    }

    private void initData() {
        if (bean != null) {
            money_edit.setText(bean.budget);
            unSelect = CategoryManager.getCategoryList(WriteBillActivity.MODE_ZHICHU);
            select = new ArrayList<>();

            // classify and picList are read at the same index, so they must have equal length;
            // each selected category is rebuilt from the name and icon index at position i.
            for (int i = 0; i < bean.classify.size(); i++) {
                CategoryModel model = new CategoryModel();
                model.picIndex = bean.picList.get(i);
                model.name = bean.classify.get(i);

                select.add(model);

                for (int j = 0; j < unSelect.size(); j++) {
                    if (unSelect.get(j).name.equals(model.name)) {
                        unSelect.remove(j);
                    }
                }
            }

        } else {
            bean = new UserSettingModel.BudgetClassifyBean();
            unSelect = CategoryManager.getCategoryList(WriteBillActivity.MODE_ZHICHU);
            select = new ArrayList<>();
        }

        AddBudgetExpandAdapter adapter = new AddBudgetExpandAdapter(select, unSelect);
        list.setAdapter(adapter);
        list.setGroupIndicator(null);
        list.expandGroup(0);
        list.expandGroup(1);
        list.setOnGroupClickListener(this);
    }

    private void bindListener() {
        cancel.setOnClickListener(this);
        save.setOnClickListener(this);
    }

    public static void toActivity(Activity activity, final UserSettingModel.BudgetClassifyBean bean){
        Intent intent = new Intent(activity, AddBudgetClassifyActivity.class);
        AddBudgetClassifyActivity.bean = bean;
        activity.startActivityForResult(intent, BudgetClassifyActivity.REQUEST_CODE);
    }

    @Override
    public void onClick(View v) {
        if (v == cancel) {
            finish();

        } else if (v == save) {
            if (select.size() == 0) {
                ToastTool.showToast("请选择预算类别");
                return;
            }
            String money = money_edit.getText().toString();
            if (TextUtils.isEmpty(money)) {
                ToastTool.showToast("请输入预算金额");
                return;
            }
            // Clearing before refilling makes the bean hold exactly the current selection, in the
            // order of select, even when an existing budget is being edited.
            bean.classify.clear();
            bean.picList.clear();

            bean.budget = money;
            // Builds the display name by joining category names with "、"; for example, selecting
            // food then transport gives "food、transport", with no trailing separator.
            StringBuffer name = new StringBuffer();
            for (int i = 0; i < select.size(); i++) {
                bean.classify.add(select.get(i).name);
                bean.picList.add(select.get(i).picIndex);

                name.append(select.get(i).name);
                if (i != select.size() - 1) {
                    name.append("、");
                }
            }

            bean.name = name.toString();
            // No data Intent is returned; the caller picks up the edited bean from the static
            // field instead.
            setResult(RESULT_OK, null);
            finish();
        }
    }

    // Groups stay expanded: consume clicks on group headers
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return true;
    }
}
