/*
 * Shows a list of ForumModel entries, each row with an icon loaded from iconUrl through Universal
 * Image Loader plus the entry's nameCn and discription texts. setList only stores the reference,
 * so the caller must notify the adapter for a new list to appear.
 */
package com.quavatra.bill.module.discovery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.Tool.ImageOption;
import com.quavatra.bill.R;
import com.quavatra.forum.model.ForumModel;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class DiscoveryAdapter extends BaseAdapter {
	private List<ForumModel> forumList;

	public DiscoveryAdapter() {
		super();
	}

	public void setList(List<ForumModel> forumList) {
		this.forumList = forumList;
	}

	@Override
	public int getCount() {
		if (forumList == null)
			return 0;
		return forumList.size();
	}

	@Override
	public ForumModel getItem(int position) {
		// getView calls this only for positions below getCount, so it isn't reached while the list
		// is null.
		return forumList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.discovery_forum_adapter, null);
		ForumModel item = getItem(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		TextView type = (TextView) convertView.findViewById(R.id.type);
		TextView extra = (TextView) convertView.findViewById(R.id.extra);
		
		// Loads by URL asynchronously through the shared ImageLoader instance, with options from
		// ImageOption.getCornerOptions.
		ImageLoader.getInstance().displayImage(item.iconUrl, icon, ImageOption.getCornerOptions());
		type.setText(item.nameCn);
		extra.setText(item.discription);
		
		return convertView;
	}
}
