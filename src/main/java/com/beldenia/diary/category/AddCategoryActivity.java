/*
 * Lets the user create or edit a diary category: onCreate takes the "category" extra or a new
 * model, initView fills the name field and an eight-colour grid, and save uploads the model
 * through CategoryServer.modifyCategory. On a successful upload the model is stored locally
 * (saveAccount when new, modifyAccount when it already had a server id), made the current
 * category, and DiaryCategoryView.instance is refreshed if it exists. On failure the error message
 * is shown and the screen stays open.
 */
package com.beldenia.diary.category;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.ToastTool;
import com.beldenia.diary.module.diary.DiaryCategoryModel;
import com.beldenia.diary.view.DiaryCategoryView;
import com.beldenia.topic.R;

import java.io.Serializable;

public class AddCategoryActivity extends BaseSwipeBackActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private TextView imgBack, save;
	/**
	 * The model being edited; the name and colour chosen here are written into it before upload.
	 */
	private DiaryCategoryModel account;
	private RelativeLayout addedit_layout;

	private EditText editText;
	private GridView gridView;

	private ColorAdapter adapter;
	/**
	 * 1-based colour number matching DiaryCategoryModel.colorIndex; grid position 0 is colour 1.
	 */
	private int selectColor = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_diary_add_category);

		Serializable obj = getIntent().getSerializableExtra("category");

		if (obj == null) {
			account = new DiaryCategoryModel();
		} else {
			account = (DiaryCategoryModel) obj;
		}

		initView();
		bindListener();
	}

	private void initView() {
		imgBack = (TextView) findViewById(R.id.cancel);
		save = (TextView) findViewById(R.id.save);
		gridView = (GridView) findViewById(R.id.gridview);
		adapter = new ColorAdapter();
		gridView.setAdapter(adapter);

		editText = (EditText) findViewById(R.id.edit);
		editText.setText(account.name);
		// The tick in the colour grid follows this index.
		selectColor = account.colorIndex;
        this.addedit_layout = (RelativeLayout) findViewById(R.id.addedit_layout);
        addedit_layout.setOnClickListener(this);
	}

	private void bindListener() {
		imgBack.setOnClickListener(this);
		save.setOnClickListener(this);
		gridView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == imgBack) {
			finish();
		} else if (v == save) {
			String name = editText.getText().toString();
			if (TextUtils.isEmpty(name)) {
				ToastTool.showToast("请输入分类名称");
				return;
			}

			account.name = name;
			// Nothing is uploaded, and no message is shown, unless isAccountUsed accepts the
			// model.
			if (DiaryCategoryManagerCenter.isAccountUsed(account)) {

				// An empty objectId marks a category never uploaded; modifyCategory writes the
				// server's id back into account before this callback, so the copy stored by
				// saveAccount carries it.
				if (TextUtils.isEmpty(account.objectId)) {
					showProgressDialog("正在创建分类...");
					CategoryServer.modifyCategory(account, new SaveCallback() {
						@Override
						public void done(AVException e) {
							closeProgressDialog();
							if (e == null) {
								DiaryCategoryManagerCenter
										.saveAccount(account);
								AddCategoryActivity.this.finish();
								DiaryCategoryManagerCenter
										.changeAccount(account);
								if (DiaryCategoryView.instance != null) {
									DiaryCategoryView.instance
											.refreshCategory();
								}
							} else {
								ToastTool.showToast(e.getMessage());
							}
						}
					});
				} else {
					showProgressDialog("正在修改账本...");
					CategoryServer.modifyCategory(account, new SaveCallback() {
						@Override
						public void done(AVException e) {
							closeProgressDialog();
							if (e == null) {
								DiaryCategoryManagerCenter
										.modifyAccount(account);
								AddCategoryActivity.this.finish();
								DiaryCategoryManagerCenter
										.changeAccount(account);
								if (DiaryCategoryView.instance != null) {
									DiaryCategoryView.instance
											.refreshCategory();
								}
							} else {
								ToastTool.showToast(e.getMessage());
							}
						}
					});
				}
			}

		} else if (v == addedit_layout){
            // Tapping the area around the field opens the soft keyboard for it.
            InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(editText, 0);

        }
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Grid positions 0 to 7 map to colours 1 to 8, e.g. tapping the third swatch stores 3; the
		// redraw moves the tick there.
		selectColor = position + 1;
		account.colorIndex = selectColor;
		adapter.notifyDataSetChanged();
	}

	class ColorAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Fixed at eight swatches, one per account_bg drawable.
			return 8;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A fresh row is inflated for each position, so no recycled state needs resetting.
			View view = getLayoutInflater().inflate(
					R.layout.add_category_color_grid_item, null);

			switch (position + 1) {
			case 1: {
				view.findViewById(R.id.view).setBackgroundResource(
						R.drawable.account_bg_1);
				break;
			}
			case 2: {
				view.findViewById(R.id.view).setBackgroundResource(
						R.drawable.account_bg_2);
				break;
			}
			case 3: {
				view.findViewById(R.id.view).setBackgroundResource(
						R.drawable.account_bg_3);
				break;
			}
			case 4: {
				view.findViewById(R.id.view).setBackgroundResource(
						R.drawable.account_bg_4);
				break;
			}
			case 5: {
				view.findViewById(R.id.view).setBackgroundResource(
						R.drawable.account_bg_5);
				break;
			}
			case 6: {
				view.findViewById(R.id.view).setBackgroundResource(
						R.drawable.account_bg_6);
				break;
			}
			case 7: {
				view.findViewById(R.id.view).setBackgroundResource(
						R.drawable.account_bg_7);
				break;
			}
			case 8: {
				view.findViewById(R.id.view).setBackgroundResource(
						R.drawable.account_bg_8);
				break;
			}
			default:
				view.findViewById(R.id.view).setBackgroundResource(
						R.drawable.account_bg_1);
				break;
			}
			// The tick shows only on the swatch at selectColor - 1.
			if (position == selectColor - 1) {
				view.findViewById(R.id.gou).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.gou).setVisibility(View.GONE);
			}
			return view;
		}

	}
}
