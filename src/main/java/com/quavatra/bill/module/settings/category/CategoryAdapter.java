/*
 * Backs the DragSortListView in CategoryActivity. It works on the list object handed to setData,
 * so remove, insert and removal by index all change that list, and CategoryActivity later saves
 * it. The status value switches each row between a drag handle and a delete button. A delete tap
 * asks the list view to remove the row, and the adapter is registered as that view's
 * RemoveListener in its constructor.
 */
package com.quavatra.bill.module.settings.category;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.base.BaseApplication;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.WriteBillActivity;
import com.mobeta.android.dslv.DragSortListView;

import java.util.List;

public class CategoryAdapter extends BaseAdapter implements View.OnClickListener, DragSortListView.RemoveListener
{

    private List<CategoryModel> mList;

    private DragSortListView listView;
    private int status;

    public CategoryAdapter(DragSortListView listView)
    {
        this.listView = listView;
        // Registers this adapter so that removals made by the list view come back through
        // remove(int).
        listView.setRemoveListener(this);
    }

    public void setData(List<CategoryModel> list)
    {
        mList = list;
     
    }

    public List<CategoryModel> getList()
    {
        return mList;
    }

    @Override
    public int getCount()
    {
        // A null list counts as empty, so the view can be attached before setData is first called.
        if (mList == null)
        {
            return 0;
        }
        return mList.size();
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports the same id.
        return 0;
    }

    @Override
    public CategoryModel getItem(int position)
    {
        return mList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Recycled rows are reused, so every branch below sets both visibilities explicitly.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_category, null);
        }
        TextView name = (TextView) convertView.findViewById(R.id.name);
        CategoryModel item = getItem(position);
        name.setText(item.name);
        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        int drawId;
        if (item.mode == WriteBillActivity.MODE_ZHICHU)
        {
            // picIndex is one-based: a value of 3 resolves jz_3_normal for expenses, and income
            // rows use the sr_ prefix.
            drawId = BaseApplication.applicationContext.getResources().getIdentifier("jz_" + item.picIndex + "_normal", "drawable", BaseApplication.applicationContext.getPackageName());
        }
        else
        {
            drawId = BaseApplication.applicationContext.getResources().getIdentifier("sr_" + item.picIndex + "_normal", "drawable", BaseApplication.applicationContext.getPackageName());
        }
        icon.setImageResource(drawId);
        ImageView dragHandle = (ImageView) convertView.findViewById(R.id.drag_handle);
        ImageView delete = (ImageView) convertView.findViewById(R.id.delete);
        if (status == CategoryActivity.STATUS_ORDER)
        {
            delete.setVisibility(View.GONE);
            dragHandle.setVisibility(View.VISIBLE);
        }
        else
        {
            delete.setVisibility(View.VISIBLE);
            dragHandle.setVisibility(View.GONE);
            delete.setOnClickListener(this);
            // Tags are reset on every bind because recycled views may now show a different
            // position.
            delete.setTag(position);
        }
        return convertView;
    }

    public void remove(CategoryModel item)
    {
        mList.remove(item);
       
    }

    public void insert(CategoryModel item, int to)
    {
        mList.add(to, item);
       
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    @Override
    public void onClick(View v)
    {
        // Reads the row position stored in getView and passes it to the list view with 0f as the
        // second argument.
        int pos = (Integer) v.getTag();
        listView.removeItem(pos, 0f);
        notifyDataSetChanged();
      
    }

    @Override
    public void remove(int which)
    {
        // An index at or past the end of the list is ignored.
        if(which>=mList.size())
        {
            return ;
        }
        mList.remove(which);
        notifyDataSetChanged();
    }
}
