/*
 * Shows categories in an expandable list with two fixed groups: group 0 lists the categories in
 * `select` and group 1 those in `unSelect`. Each child row shows a category icon and name with a
 * minus button in group 0 or an add button in group 1. Clicking a button moves that category to
 * the head of the other list and refreshes the list. Both lists are the caller's own objects,
 * mutated in place, so the caller sees every move. An empty group still reports one child, drawn
 * as a placeholder text instead of a category row.
 */
package com.quavatra.bill.module.settings.account.activity.adapter;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.base.BaseApplication;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.bill.R;
import com.quavatra.bill.module.settings.category.CategoryModel;

import java.util.List;

public class AddBudgetExpandAdapter extends BaseExpandableListAdapter implements View.OnClickListener {


    /**
     * The caller's selected-category list, kept by reference; onClick adds to and removes from it
     * directly.
     */
    private List<CategoryModel> select;
    /**
     * The caller's unselected-category list, also mutated in place by onClick.
     */
    private List<CategoryModel> unSelect;

    public AddBudgetExpandAdapter(List<CategoryModel> select, List<CategoryModel> unSelect) {
        this.select = select;
        this.unSelect = unSelect;
    }

    @Override
    public int getGroupCount() {
        return 2;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (groupPosition == 0) {
            // An empty list still reports one child so the group shows a placeholder row;
            // getChildView tests the same emptiness before it calls getChild, which would
            // otherwise index an empty list.
            return select.size() == 0 ? 1 : select.size();
        } else {
            return unSelect.size() == 0 ? 1 : unSelect.size();
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Group headers need no backing object: getGroupView builds them from groupPosition alone.
        return null;
    }

    @Override
    public CategoryModel getChild(int groupPosition, int childPosition) {
        if (groupPosition == 0) {
            return select.get(childPosition);
        } else {
            return unSelect.get(childPosition);
        }
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A new TextView is built on every call; the header text depends only on whether the group
        // is 0 or 1.
        TextView textView = new TextView(parent.getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        if (groupPosition == 0)
            textView.setText("已选择");
        else
            textView.setText("未选择");
        textView.setTextColor(parent.getResources().getColor(R.color.main_text_color_black));
        textView.setPadding(DisplayUtil.dip2px(15), DisplayUtil.dip2px(15), 0, DisplayUtil.dip2px(8));
        return textView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_add_budget_expand, null);
        }
        // A recycled convertView keeps the visibility from its previous binding, so both branches
        // set the placeholder text and the row layout explicitly.
        if ((groupPosition == 0 && select.size() == 0) || (groupPosition == 1 && unSelect.size() == 0)) {
            convertView.findViewById(R.id.text).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.layout).setVisibility(View.GONE);
            return convertView;
        }
        convertView.findViewById(R.id.text).setVisibility(View.GONE);
        convertView.findViewById(R.id.layout).setVisibility(View.VISIBLE);
        CategoryModel categoryModel = getChild(groupPosition, childPosition);
        ImageView imageView = convertView.findViewById(R.id.img);
        TextView textView = convertView.findViewById(R.id.name);
        ImageView add = convertView.findViewById(R.id.add);
        ImageView minus = convertView.findViewById(R.id.minus);
        // Group 0 rows offer only minus, which moves the category out of `select`; group 1 rows
        // offer only add.
        if (groupPosition == 0) {
            add.setVisibility(View.GONE);
            minus.setVisibility(View.VISIBLE);
        } else {
            add.setVisibility(View.VISIBLE);
            minus.setVisibility(View.GONE);
        }
        // The tag carries the row's model to onClick. It is reset on every bind because a recycled
        // view may still hold another category.
        add.setOnClickListener(this);
        minus.setOnClickListener(this);
        add.setTag(categoryModel);
        minus.setTag(categoryModel);
        // The icon is found by building a drawable name from picIndex and looking it up by name in
        // the app's package.
        imageView.setImageResource(BaseApplication.applicationContext.getResources().getIdentifier("jz_" + categoryModel.picIndex + "_normal", "drawable", BaseApplication.applicationContext.getPackageName()));
        textView.setText(categoryModel.name);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public void onClick(View v) {
        CategoryModel categoryModel = (CategoryModel) v.getTag();
        // Add moves the tagged model from `unSelect` to the front of `select`, and minus does the
        // reverse; remove(Object) drops the first element equal to the tag.
        if (v.getId() == R.id.add) {
            select.add(0, categoryModel);
            unSelect.remove(categoryModel);
        } else {
            select.remove(categoryModel);
            unSelect.add(0, categoryModel);
        }
        // Re-reads counts and views, so the moved item appears at the top of its new group and a
        // group left empty shows its placeholder.
        notifyDataSetChanged();
    }
}
