/*
 * Lists uploaded bill export records, each a cloud AVObject with "date", "account" and "url"
 * fields, and gives every row two actions on that record's url: open it in an external viewer or
 * copy it to the clipboard. The caller owns the list: setData replaces it, insert and remove
 * change it in place, and the adapter never calls notifyDataSetChanged itself. getView recycles
 * rows through a ViewHolder kept in the view tag. On every bind it re-sets both click listeners so
 * they act on the record now shown.
 */
package com.quavatra.bill.module.settings.excel;

import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.DateUtils;
import com.quavatra.base.util.ToastTool;
import com.quavatra.bill.R;

import java.util.ArrayList;
import java.util.List;

public class YunBillAdapter extends BaseAdapter {
    private List<AVObject> mList;

    /**
     * Stores the caller's list reference, so later changes the caller makes to that list show up
     * on the next refresh.
     */
    public void setData(List<AVObject> list) {
        mList = list;
    }

    public List<AVObject> getData() {
        return mList;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the adapter can be attached before any data is
        // loaded.
        if (mList == null)
            return 0;
        return mList.size();
    }

    @Override
    public AVObject getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Only a freshly inflated row runs the findViewById lookups. A recycled row gets its
        // cached holder back from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_yunbill, null);
            viewHolder.tvUploadDate = (TextView) convertView.findViewById(R.id.tvUploadDate);
            viewHolder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            viewHolder.tvAccount = (TextView) convertView.findViewById(R.id.tvAccount);
            viewHolder.tvBillDown = (TextView) convertView.findViewById(R.id.tvBillDown);
            viewHolder.tvBillCopy = (TextView) convertView.findViewById(R.id.tvBillCopy);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final AVObject avObject = mList.get(position);

        // The upload time is the record's creation time, shown in grey and followed by the
        // "uploaded" label.
        String createdAt = DateUtils.formatDate(avObject.getCreatedAt().getTime());
        viewHolder.tvUploadDate.setText(Html.fromHtml("<font color=#b8b8b8>" + createdAt + "</font>" + " 上传"));

        String date = avObject.getString("date");
        String strDate = date;
        // A value without "-" is treated as an end value alone and gets an unknown start, e.g. "X"
        // becomes "? - X".
        if (!date.contains("-")) {
            strDate = "? - " + strDate;
        }

        viewHolder.tvDate.setText(Html.fromHtml("<font color=#b8b8b8>账单时间：</font>" + strDate));

        String account = avObject.getString("account");
        // Every "/" becomes two spaces, e.g. "A/B" is shown as "A  B".
        account = account.replaceAll("/", "  ");
        viewHolder.tvAccount.setText(Html.fromHtml("<font color=#b8b8b8>账本：</font>" + account));

        // The listener is replaced on each bind because a recycled row must act on avObject, the
        // record captured for the current position.
        viewHolder.tvBillDown.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // ACTION_VIEW lets the system choose the app that opens the record's url.
                Uri uri = Uri.parse(avObject.getString("url"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                parent.getContext().startActivity(intent);
            }
        });

        viewHolder.tvBillCopy.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Puts the url text on the system clipboard, then confirms with a toast.
                ClipboardManager cmb = (ClipboardManager) parent.getContext().getSystemService(parent.getContext().CLIPBOARD_SERVICE);
                cmb.setText(avObject.getString("url"));
                ToastTool.showToast("链接已复制到剪切板...");
            }
        });

        return convertView;
    }

    public void remove(AVObject avObject) {
        mList.remove(avObject);
    }

    public void insert(AVObject avObject, int pos) {
        if (mList == null)
            mList = new ArrayList<>();

        // Uses ArrayList.add(index, element), so pos must be from 0 to the current size. Any other
        // value throws IndexOutOfBoundsException.
        mList.add(pos, avObject);
    }

    /**
     * Caches the five row views so rebinding a recycled row needs no lookups.
     */
    final class ViewHolder {
        private TextView tvDate;
        private TextView tvAccount;
        private TextView tvBillDown;
        private TextView tvBillCopy;
        private TextView tvUploadDate;
    }
}
