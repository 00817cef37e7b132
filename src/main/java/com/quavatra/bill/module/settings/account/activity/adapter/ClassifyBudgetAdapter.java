/*
 * Shows budget classify entries in a RecyclerView. Each row has a name, the budget amount and one
 * to four category icons laid out as a grid. The adapter keeps the very list object passed to its
 * constructor, so deleting a row or calling itemMove changes the caller's list in place. Each view
 * holder keeps a reference back to the adapter, so its click handler can reach that list. A delete
 * tap removes the row and notifies the adapter, while a modify tap opens AddBudgetClassifyActivity
 * with the row's bean.
 */
package com.quavatra.bill.module.settings.account.activity.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.bill.R;
import com.quavatra.bill.module.settings.account.activity.AddBudgetClassifyActivity;
import com.quavatra.bill.module.settings.account.model.UserSettingModel;

import java.util.Collections;
import java.util.List;

public class ClassifyBudgetAdapter extends RecyclerView.Adapter
{
    /**
     * Shared with whoever built the adapter: the delete handler and itemMove change this list
     * directly rather than a copy.
     */
    private List<UserSettingModel.BudgetClassifyBean> list;

    public ClassifyBudgetAdapter(List<UserSettingModel.BudgetClassifyBean> list)
    {
        this.list = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_budget_classify, parent, false);
        return new ClassifyBudgetViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because onCreateViewHolder only ever returns ClassifyBudgetViewHolder.
        ClassifyBudgetViewHolder viewHolder = (ClassifyBudgetViewHolder) holder;
        UserSettingModel.BudgetClassifyBean bean = list.get(position);
        viewHolder.bindData(bean);
    }

    public static class ClassifyBudgetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        /**
         * Lets onClick reach the adapter's list and its notify methods from the static holder
         * class.
         */
        private ClassifyBudgetAdapter adapter;

        public ClassifyBudgetViewHolder(View itemView, ClassifyBudgetAdapter adapter)
        {
            super(itemView);
            this.adapter = adapter;
        }

        /**
         * Looks up every child view on each bind and registers this holder as the click listener
         * for both buttons. Because holders are recycled, every branch sets each divider and icon
         * visibility explicitly, so nothing left over from a previous row stays visible. Icons are
         * taken from picList by position, while the layout is chosen by classify.size(), so
         * picList needs at least as many entries as there are icons shown. A picList value of 5,
         * for example, resolves the drawable named jz_5_normal.
         */
        public void bindData(UserSettingModel.BudgetClassifyBean bean)
        {
            ImageView img1 = itemView.findViewById(R.id.img1);
            ImageView img2 = itemView.findViewById(R.id.img2);
            ImageView img3 = itemView.findViewById(R.id.img3);
            ImageView img4 = itemView.findViewById(R.id.img4);
            TextView name = itemView.findViewById(R.id.name);
            TextView des = itemView.findViewById(R.id.des);

            TextView modify = itemView.findViewById(R.id.modify);
            TextView delete = itemView.findViewById(R.id.delete);
            modify.setOnClickListener(this);
            delete.setOnClickListener(this);

            name.setText(bean.name);
            // The budget value is joined to a fixed label by string concatenation, with no number
            // formatting.
            des.setText("预算金额:" + bean.budget);
            // A size of 1 shows only img1 with no dividers, and a size of 2 adds img2 and the
            // horizontal divider. Any other size, including 0, takes the last branch, which reads
            // the first three picList entries.
            if (bean.classify.size() == 1)
            {
                itemView.findViewById(R.id.dividerHori).setVisibility(View.GONE);
                itemView.findViewById(R.id.dividerVerti).setVisibility(View.GONE);
                img2.setVisibility(View.GONE);
                img3.setVisibility(View.GONE);
                img4.setVisibility(View.GONE);
                // Resources.getIdentifier returns 0 when no drawable with the built name exists in
                // the package.
                img1.setImageResource(itemView.getResources().getIdentifier("jz_" + bean.picList.get(0) + "_normal", "drawable", itemView.getContext().getPackageName()));
            }
            else if (bean.classify.size() == 2)
            {
                itemView.findViewById(R.id.dividerHori).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.dividerVerti).setVisibility(View.GONE);
                img2.setVisibility(View.VISIBLE);
                img3.setVisibility(View.GONE);
                img4.setVisibility(View.GONE);
                img1.setImageResource(itemView.getResources().getIdentifier("jz_" + bean.picList.get(0) + "_normal", "drawable", itemView.getContext().getPackageName()));
                img2.setImageResource(itemView.getResources().getIdentifier("jz_" + bean.picList.get(1) + "_normal", "drawable", itemView.getContext().getPackageName()));
            }
            else
            {
                itemView.findViewById(R.id.dividerHori).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.dividerVerti).setVisibility(View.VISIBLE);
                img2.setVisibility(View.VISIBLE);
                img3.setVisibility(View.VISIBLE);
                img4.setVisibility(bean.classify.size() > 3 ? View.VISIBLE : View.GONE);
                img1.setImageResource(itemView.getResources().getIdentifier("jz_" + bean.picList.get(0) + "_normal", "drawable", itemView.getContext().getPackageName()));
                img2.setImageResource(itemView.getResources().getIdentifier("jz_" + bean.picList.get(1) + "_normal", "drawable", itemView.getContext().getPackageName()));
                img3.setImageResource(itemView.getResources().getIdentifier("jz_" + bean.picList.get(2) + "_normal", "drawable", itemView.getContext().getPackageName()));
                // The fourth icon is shown and set only when there are more than three classify
                // entries.
                if (bean.classify.size() > 3)
                {
                    img4.setImageResource(itemView.getResources().getIdentifier("jz_" + bean.picList.get(3) + "_normal", "drawable", itemView.getContext().getPackageName()));
                }
            }
        }

        @Override
        public void onClick(View v)
        {
            // Both arguments to notifyItemRangeRemoved are evaluated before the adapter is told
            // anything, so getAdapterPosition gives the same index as it did for list.remove.
            if (v.getId() == R.id.delete)
            {
                adapter.list.remove(getAdapterPosition());
                adapter.notifyItemRangeRemoved(getAdapterPosition(), 1);
            }
            else if (v.getId() == R.id.modify)
            {
                // Requires the row's context to be an Activity. The bean object itself is passed
                // on, not a copy.
                AddBudgetClassifyActivity.toActivity((Activity) v.getContext(), adapter.list.get(getAdapterPosition()));
            }
        }
    }

    @Override
    public int getItemCount()
    {
        // Row count follows the shared list, so removals and reorders made elsewhere show up only
        // after a notify call.
        return list.size();
    }

    /**
     * Moves the item at from to index to through adjacent swaps, shifting the items in between by
     * one place. For example, with [A,B,C,D], itemMove(0,2) swaps 0 and 1 to give [B,A,C,D], then
     * swaps 1 and 2 to give [B,C,A,D]. That result matches the single-item move reported by
     * notifyItemMoved. When from equals to, neither loop runs.
     */
    public void itemMove(int from, int to)
    {

        if (from < to)
        {
            for (int i = from; i < to; i++)
            {
                Collections.swap(list, i, i + 1);
            }
        }
        else
        {
            for (int i = from; i > to; i--)
            {
                Collections.swap(list, i, i - 1);
            }
        }
        notifyItemMoved(from, to);
    }
}
