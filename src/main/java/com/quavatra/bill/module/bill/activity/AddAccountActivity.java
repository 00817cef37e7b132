/*
 * Screen for creating a new account book, or editing one passed in as the "account" extra. The
 * name field, the description field and a ten-cell color grid all write into the same
 * AccountModel. Save checks that the name is not empty, then checks
 * AccountManagerCenter.isAccountUsed. It then calls AccountServer.newAccount when objectId is
 * empty, or modifyAccount otherwise. On success it updates the local store, finishes, switches to
 * the account and refreshes the left drawer if it exists. On failure it closes the progress dialog
 * and shows the server's message.
 */
package com.quavatra.bill.module.bill.activity;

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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.ToastTool;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.net.AccountServer;
import com.quavatra.bill.module.bill.tool.AccountManagerCenter;
import com.quavatra.bill.module.bill.view.AccountLeftDrawer;

import java.io.Serializable;

public class AddAccountActivity extends BaseSwipeBackActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private TextView imgBack;
    private TextView save;
    private GridView gridView;
    private ColorAdapter adapter;
    private EditText editText, desText;
    /**
     * A 1-based color index from 1 to 10. Grid position p is drawn as selected when p equals
     * selectColor - 1.
     */
    private int selectColor = 1;
    private RelativeLayout addedit_layout;

    private AccountModel account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_bill_account);
        // Without the extra, a fresh AccountModel is created and the screen creates a new account.
        // With it, the passed object is cast and edited in place.
        Serializable accountExtra = this.getIntent().getSerializableExtra("account");
        if (accountExtra == null) {
            account = new AccountModel();
        } else {
            account = (AccountModel) accountExtra;
        }
        initView();
        bindListener();
    }

    private void initView() {
        imgBack = (TextView) this.findViewById(R.id.cancel);
        save = (TextView) this.findViewById(R.id.save);
        gridView = (GridView) this.findViewById(R.id.gridview);
        gridView.setAdapter(adapter = new ColorAdapter());
        editText = (EditText) this.findViewById(R.id.edit);
        desText = (EditText) this.findViewById(R.id.des_edit);
        editText.setText(account.name);
        desText.setText(account.des);
        if (!TextUtils.isEmpty(account.name))
            editText.setSelection(account.name.length());
        // Takes the stored color so the grid marks it. If colorIndex were 0 or above 10, no cell
        // would match selectColor - 1, so no cell would be marked.
        selectColor = account.colorIndex;
        addedit_layout = (RelativeLayout) this.findViewById(R.id.addedit_layout);
        addedit_layout.setOnClickListener(this);
    }

    private void bindListener() {
        imgBack.setOnClickListener(this);
        save.setOnClickListener(this);
        gridView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == imgBack) {
            this.finish();
        } else if (view == save) {
            // The name is not trimmed, so a name of only spaces is not empty and passes this
            // check.
            String name = editText.getText().toString();
            if (TextUtils.isEmpty(name)) {
                ToastTool.showToast("请输入账本名称");
                return;
            }
            // Name and description are written onto the model before the isAccountUsed check. If
            // that check stops the save, the model already holds the edited text.
            account.name = name;
            account.des = desText.getText().toString();
            // When isAccountUsed returns false, save ends here with no toast from this method and
            // no server call.
            if (!AccountManagerCenter.isAccountUsed(account)) {
                return;
            }
            // An empty objectId selects creation. An account that came in with an objectId goes to
            // the modify branch below.
            if (TextUtils.isEmpty(account.objectId)) {
                //新账本
                showProgressDialog("正在创建账本...");
                AccountServer.newAccount(account, new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null) {
                            // The local copy is saved first. finish() only schedules the close, so
                            // changeAccount and the drawer refresh after it still run in this
                            // callback.
                            AccountManagerCenter.saveAccount(account);
                            AddAccountActivity.this.finish();
                            AccountManagerCenter.changeAccount(account);
                            if (AccountLeftDrawer.instance != null)
                                AccountLeftDrawer.instance.refreshAccount();
                        } else {
                            // On failure the progress closes and the screen stays open with the
                            // server's message, so the user can retry.
                            closeProgressDialog();
                            ToastTool.showToast(e.getMessage());
                        }
                    }
                });
            } else {
                showProgressDialog("正在修改账本...");
                AccountServer.modifyAccount(account, new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null) {
                            // Mirrors the creation branch, but updates the existing local entry
                            // with modifyAccount instead of saving a new one.
                            AccountManagerCenter.modifyAccount(account);
                            AddAccountActivity.this.finish();
                            AccountManagerCenter.changeAccount(account);
                            if (AccountLeftDrawer.instance != null)
                                AccountLeftDrawer.instance.refreshAccount();
                        } else {
                            closeProgressDialog();
                            ToastTool.showToast(e.getMessage());
                        }
                    }
                });
            }
        } else if (view == addedit_layout) {
            // Tapping the surrounding layout opens the keyboard for the name field.
            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(editText, 0);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Converts the 0-based grid position to the 1-based index. Tapping the third cell
        // (position 2) sets selectColor and colorIndex to 3. notifyDataSetChanged then redraws the
        // grid so the check mark moves.
        selectColor = position + 1;
        account.colorIndex = selectColor;
        adapter.notifyDataSetChanged();
    }

    class ColorAdapter extends BaseAdapter {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell is inflated on every call, and convertView is not reused. Each cell's
            // image and check mark are therefore set from scratch.
            convertView = AddAccountActivity.this.getLayoutInflater().inflate(R.layout.add_account_color_grid_item, null);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.account_bg);
            // Positions 0 to 9 map to drawables bill_account_bg_1 to bill_account_bg_10. For
            // example, position 4 becomes case 5 and shows bill_account_bg_5.
            switch (position + 1) {
                case 1: {
                    imageView.setImageResource(R.drawable.bill_account_bg_1);
                }
                break;
                case 2: {
                    imageView.setImageResource(R.drawable.bill_account_bg_2);
                }
                break;
                case 3: {
                    imageView.setImageResource(R.drawable.bill_account_bg_3);
                }
                break;
                case 4: {
                    imageView.setImageResource(R.drawable.bill_account_bg_4);
                }
                break;
                case 5: {
                    imageView.setImageResource(R.drawable.bill_account_bg_5);
                }
                break;
                case 6: {
                    imageView.setImageResource(R.drawable.bill_account_bg_6);
                }
                break;
                case 7: {
                    imageView.setImageResource(R.drawable.bill_account_bg_7);
                }
                break;
                case 8: {
                    imageView.setImageResource(R.drawable.bill_account_bg_8);
                }
                break;
                case 9: {
                    imageView.setImageResource(R.drawable.bill_account_bg_9);
                }
                break;
                case 10: {
                    imageView.setImageResource(R.drawable.bill_account_bg_10);
                }
                break;
                default: {
                    imageView.setImageResource(R.drawable.bill_account_bg_1);
                }
            }
            // The check mark view gou is set explicitly to visible or gone, so only the selected
            // cell shows it.
            if (position == selectColor - 1) {
                convertView.findViewById(R.id.gou).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.gou).setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public int getCount() {
            // Ten cells, one for each drawable case in getView.
            return 10;
        }

        /**
         * getItem returns null and getItemId returns 0. The click handler uses only the position.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    }
}
