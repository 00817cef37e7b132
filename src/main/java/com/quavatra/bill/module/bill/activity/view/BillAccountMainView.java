/*
 * Shows a panel of ledgers with their totals. It has one row for the default ledger, which holds
 * bills with no account, and one row for each AccountModel from AccountManagerCenter. Each row
 * shows income, expense and bill count, summed from the local database. refreshAccount rebuilds
 * every row and resets the grand totals, and queryBillByAccount adds each row's sums into those
 * shared fields. Tapping a row finishes the hosting Activity and switches the current account. The
 * add button needs a login first. The manage button toggles edit mode, swapping each row's
 * description for delete and modify controls. The context is cast to Activity, so it must be one.
 */
package com.quavatra.bill.module.bill.activity.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.SaveCallback;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.quavatra.answer.QandATool;
import com.quavatra.base.db.BaseOrmModel;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.listener.ILoginListener;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.SelectorHelp;
import com.quavatra.base.util.ToastTool;
import com.quavatra.base.view.MyProgressDialog;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.quavatra.bill.module.bill.WriteBillActivity;
import com.quavatra.bill.module.bill.activity.AddAccountActivity;
import com.quavatra.bill.module.bill.model.AccountModel;
import com.quavatra.bill.module.bill.model.BillModel;
import com.quavatra.bill.module.bill.net.AccountServer;
import com.quavatra.bill.module.bill.tool.AccountManagerCenter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for both the ledger rows and the add button, and as the login
 * listener that resumes the add flow after a successful login.
 */
public class BillAccountMainView extends LinearLayout implements View.OnClickListener,ILoginListener
{
    private Context mContext;

    private TextView                allshouruText;

    private TextView                allzhichuText;

    private TextView                allyue;

    private TextView                addAccount;

    private LinearLayout        container;

    /**
     * Grand totals. queryBillByAccount adds to them once per row, and refreshAccount resets them
     * to zero.
     */
    private float allzhichu = 0;

    private float allshouru = 0;

    private TextView                manage;

    /**
     * Holds the manage_item1 view of each real ledger row. The default row adds nothing, so size 0
     * means there are no editable ledgers.
     */
    private List<View> deleteViews = new ArrayList<View>();

    public BillAccountMainView(Context context)
    {
        super(context);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.bill_account_main, this);

        container = (LinearLayout) findViewById(R.id.container);

        allshouruText = (TextView) findViewById(R.id.allshouru);

        allzhichuText = (TextView) findViewById(R.id.allzhichu);

        allyue = (TextView) findViewById(R.id.allyue);

        addAccount = (TextView) findViewById(R.id.add_account);

        addAccount.setBackground(SelectorHelp.newSeletor(getResources().getColor(R.color.title_bg_color),getResources().getColor(R.color.light_title_bg_color)));

        // The String tag lets onClick tell this button apart from rows, whose tag is either null
        // or an AccountModel.
        addAccount.setTag("add");
        addAccount.setOnClickListener(this);

        manage = (TextView) findViewById(R.id.manage);

        manage.setOnClickListener(manageListener);

        // Builds the rows at once, so the panel is filled as soon as it is constructed.
        refreshAccount();
    }

    private OnClickListener manageListener = new OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            // The edit state lives only in this button's text: "编辑" means not editing and "完成"
            // means editing.
            if(((TextView)v).getText().toString().equals("编辑"))
            {
                // With no ledger rows, edit mode is refused with a toast and the text stays
                // unchanged.
                if(deleteViews.size() == 0)
                {
                    ToastTool.showToast("没有可编辑账本");
                    return;
                }

                ((TextView)v).setText("完成");
            }                               
            else
            {
                ((TextView)v).setText("编辑");
            }
            // Runs after the text has changed, because setDeleteViews reads the mode from that
            // text.
            setDeleteViews();
        }
    };
    
    private void setDeleteViews()
    {
        // In edit mode each row's controls are shown and its sibling des_layout is hidden, found
        // through the parent. INVISIBLE rather than GONE keeps the space the hidden part took up.
        if(manage.getText().toString().equals("完成"))
        {
            for(int i =0;i < deleteViews.size(); ++i)
            {
                deleteViews.get(i).setVisibility(VISIBLE);
                ((ViewGroup)deleteViews.get(i).getParent()).findViewById(R.id.des_layout).setVisibility(INVISIBLE);
            }
        }
        else
        {
            for(int i =0;i < deleteViews.size(); ++i)
            {
                deleteViews.get(i).setVisibility(INVISIBLE);
                ((ViewGroup)deleteViews.get(i).getParent()).findViewById(R.id.des_layout).setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Rebuilds the whole list from storage and recomputes the header totals, then reapplies the
     * current edit mode.
     */
    public void refreshAccount()
    {
        allshouru = 0;

        allzhichu = 0;

        // Clearing both the container and deleteViews keeps rows from piling up on repeated
        // refreshes.
        container.removeAllViews();

        deleteViews.clear();

        List<AccountModel> models = AccountManagerCenter.getAllAccount();

        // Starting at -1 makes the first pass build the default ledger row. For example, 2
        // accounts give 3 rows at indices -1, 0 and 1, and model stays null for -1.
        for (int i = -1; i < models.size(); ++i)
        {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.bill_account_main_item, null);
            container.addView(view);

            AccountModel model = null;
            if(i != -1)
            {
                model = models.get(i);
            }
            
            ImageView		bg = (ImageView) view.findViewById(R.id.account_bg);
            TextView	name = (TextView) view.findViewById(R.id.name);
            TextView	shouru = (TextView) view.findViewById(R.id.shouru1);
            TextView	zhichu = (TextView) view.findViewById(R.id.zhichu1);
            TextView	des = (TextView) view.findViewById(R.id.des);
            TextView	sum = (TextView) view.findViewById(R.id.sum);

            View		selectView = view.findViewById(R.id.select1);

            // The current account is compared against each row to decide which row shows the
            // selection mark.
            AccountModel curAccount = AccountManagerCenter.getCurrentAccount();

            if (i == -1)
            {
                name.setText("默认账本");
                bg.setImageResource(R.drawable.bill_account_bg_1);

                des.setText("");
                name.setTag(null);
                if (curAccount == null)
                {
                    selectView.setVisibility(VISIBLE);
                }
                else
                {
                    selectView.setVisibility(GONE);
                }
                // A null model makes the query select bills whose account column is null.
                queryBillByAccount(null,shouru,zhichu,sum);
            }
            else
            {
                des.setText(model.des);

                // This local manage is the row's control group and hides the field of the same
                // name inside this block.
                View manage = view.findViewById(R.id.manage_item1);

                // The delete and modify buttons both carry the model, so their listeners read the
                // ledger back from v.getTag().
                manage.setTag(model);

                manage.findViewById(R.id.delete).setTag(model);

                manage.findViewById(R.id.modify).setTag(model);

                manage.findViewById(R.id.delete).setOnClickListener(deleteListener);

                manage.findViewById(R.id.modify).setOnClickListener(modifyAccountListener);

                deleteViews.add(manage);

                queryBillByAccount(model,shouru,zhichu,sum);

                // Copies the name char by char, and the result equals model.name.
                StringBuffer buffer = new StringBuffer();
                char[] cs = model.name.toCharArray();

                for (int j = 0; j < cs.length; ++j)
                {
                    buffer.append(cs[j]);
                }
                name.setText(buffer.toString());
                // A tagged row switches to this account in onClick. The untagged default row
                // switches to null.
                view.setTag(model);

                // Selection is matched by name, so two ledgers with the same name would both show
                // as selected.
                if(curAccount != null && curAccount.name.equals(model.name))
                {
                    selectView.setVisibility(VISIBLE);
                }
                else
                {
                    selectView.setVisibility(GONE);
                }

                // colorIndex 1 to 10 pick a background; any other value uses the first one, like
                // the default ledger.
                switch (model.colorIndex)
                {
                    case 1:
                        bg.setImageResource(R.drawable.bill_account_bg_1);
                        break;
                    case 2:
                        bg.setImageResource(R.drawable.bill_account_bg_2);
                        break;
                    case 3:
                        bg.setImageResource(R.drawable.bill_account_bg_3);
                        break;
                    case 4:
                        bg.setImageResource(R.drawable.bill_account_bg_4);
                        break;
                    case 5:
                        bg.setImageResource(R.drawable.bill_account_bg_5);
                        break;
                    case 6:
                        bg.setImageResource(R.drawable.bill_account_bg_6);
                        break;
                    case 7:
                        bg.setImageResource(R.drawable.bill_account_bg_7);
                        break;
                    case 8:
                        bg.setImageResource(R.drawable.bill_account_bg_8);
                        break;
                    case 9:
                        bg.setImageResource(R.drawable.bill_account_bg_9);
                        break;
                    case 10:
                        bg.setImageResource(R.drawable.bill_account_bg_10);
                        break;
                    default:
                        bg.setImageResource(R.drawable.bill_account_bg_1);
                        break;
                }
            }

            view.setOnClickListener(this);
        }

        // Grand totals are written only after the loop, because each queryBillByAccount call has
        // added to them.
        allshouruText.setText(RhythmUtil.floatFormat(allshouru));

        allzhichuText.setText(RhythmUtil.floatFormat(allzhichu));

        // Balance is income minus expense. For example, 500 and 120.5 give a formatted 379.5.
        allyue.setText("余额："+RhythmUtil.floatFormat(allshouru - allzhichu));

        // Brings the new rows into line with the button text, so the edit state carries over a
        // refresh.
        setDeleteViews();
    }

    /**
     * 对应账本的统计情况
     */
    private void queryBillByAccount(AccountModel model,TextView shouruText,TextView zhichuText,TextView sum)
    {
        // Fills one row's labels from that ledger's bills and adds its sums to the grand totals.
        QueryBuilder queryBuilder = CommDao.queryWhere(BillModel.class);

        List<BillModel> models = null;

        try
        {
            if (model == null)
            {
                queryBuilder.where().isNull("account");
            }
            else
            {
                queryBuilder.where().eq("account", model);
            }

            // If the query throws, models stays null, so the row shows zeros and the grand totals
            // are not changed.
            models = queryBuilder.query();
        } 
        catch (SQLException e) 
        {
            e.printStackTrace();
        }

        if (models == null)
        {
            shouruText.setText("收入:0.00");

            zhichuText.setText("支出:0.00");

            sum.setText("共0笔记账");
            return;
        }

        float shouru = 0;
        float zhichu = 0;
        for (int i = 0; i < models.size(); ++i)
        {
            BillModel m = models.get(i);
            // Only MODE_SHOURU counts as income. Every other type counts as expense.
            if(m.type == WriteBillActivity.MODE_SHOURU)
            {
                shouru += m.value;
            }
            else
            {
                zhichu += m.value;
            }
        }
        
        // refreshAccount zeroes these fields before the loop, so each refresh sums every ledger exactly
        // once.
        this.allshouru += shouru;
        this.allzhichu += zhichu;

        shouruText.setText("收入:"+RhythmUtil.floatFormat(shouru));
        
        zhichuText.setText("支出:"+RhythmUtil.floatFormat(zhichu));

        // The count includes both income and expense bills.
        sum.setText("共"+models.size()+"笔记账");
    }

    @Override
    public void onClick(View v)
    {
        // A null tag comes from the default row, which finishes the Activity and selects no
        // account.
        if (v.getTag() == null)
        {
            ((Activity) getContext()).finish();
            AccountManagerCenter.changeAccount(null);
            return;
        }

        // A String tag is handled here and never switches accounts. Only "add" does anything.
        if (v.getTag() instanceof String)
        {
            String tag = (String) v.getTag();
            if (tag.equals("add"))
            {
            	//账本，需要登陆
            	if(QandATool.showLoginDialog(((Activity)getContext()), this))
            	{
            		return;
            	}
            	
                Intent intent = new Intent(getContext(), AddAccountActivity.class);
                ((Activity) getContext()).startActivityForResult(intent, 100);
            }

            return;
        }

        ((Activity) getContext()).finish();
        // Any other tag is an AccountModel row, and the Activity is finished before that account
        // becomes current.
        AccountModel accountModel = (AccountModel) v.getTag();

        AccountManagerCenter.changeAccount(accountModel);
    }
    
    private OnClickListener deleteListener = new OnClickListener()
    {

        @Override
        public void onClick(final View v)
        {
            // Asks for confirmation before deleting the ledger tagged on the tapped delete button.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(getResources().getString(R.string.app_tip));
            builder.setMessage(getResources().getString(R.string.is_delete));
            
            builder.setPositiveButton(getResources().getString(R.string.dialog_button_ok),
                    new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    final AccountModel model = (AccountModel)v.getTag();
                    // The server delete runs first, and local data is touched only in its success
                    // callback.
                    showProgressDialog("正在删除...");
                    AccountServer.deleteAccount(model, new SaveCallback()
                    {
                        @Override
                        public void done(AVException error)
                        {
                            // The progress dialog is closed whether or not the delete succeeded.
                            closeProgressDialog();
                            if(error == null)
                            {
                                //删除账本下的账单
                                DeleteBuilder<BaseOrmModel, Integer> builder = CommDao.deleteBuilder(BillModel.class);
                                try
                                {
                                    builder.where().eq("account",model);
                                    builder.delete();
                                } 
                                catch (SQLException e)
                                {
                                    e.printStackTrace();
                                }

                                CommDao.deleteModel(model);
                                
                                // Edit mode is forced here, so the refresh below rebuilds rows
                                // with their controls showing.
                                manage.setText("完成"); 
                                
                                // If the deleted ledger was the selected one, selection falls back
                                // to the default ledger.
                                if(model.select)
                                {
                                    AccountManagerCenter.changeAccount(null);
                                }
                                
                                refreshAccount();
                                
                                for(int i =0; i < deleteViews.size();++i)
                                {
                                    deleteViews.get(i).setVisibility(VISIBLE);
                                }
                                
                                // The text is "完成" at this point, so the click runs the else
                                // branch: it sets "编辑" and hides the controls, which ends edit
                                // mode after a deletion.
                                manage.performClick();

                            }
                            else
                            {
                                // On a server error the local bills and ledger are left untouched,
                                // and the message is shown as a toast.
                                ToastTool.showToast(error.getMessage());
                            }
                        }
                    });
                }
            });
            
            builder.setNegativeButton(getResources().getString(R.string.dialog_button_cancel), 
                    new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            
            builder.create().show();
        }
    };
    
    /**
     * Opens AddAccountActivity with the ledger under the "account" extra. Unlike adding, this is
     * not started for a result.
     */
    private OnClickListener modifyAccountListener = new OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent();
            intent.setClass(getContext(), AddAccountActivity.class);
            intent.putExtra("account", (AccountModel)v.getTag());
            getContext().startActivity(intent);
        }
    };
    
    /**
     * Created on first use and reused for later operations.
     */
    private MyProgressDialog proDialog = null;
    
    public void showProgressDialog(String text)
    {
        if (proDialog == null)
        {
            proDialog = new MyProgressDialog(getContext());
            // Cancelable, so the back key can dismiss it.
            proDialog.setCancelable(true);
        }

        if (!proDialog.isShowing())
        {
             proDialog.show();
        }
        
        // The text is updated on every call, even when the dialog is already showing.
        proDialog.loadingDialogText.setText(text);
    }

    public void closeProgressDialog()
    {
        // Dismissal is posted through AppContext.runOnUiThread. showProgressDialog has no such
        // wrapping, so it must be called on the UI thread.
        AppContext.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {

                if (proDialog != null && proDialog.isShowing())
                {
                     proDialog.dismiss();
                }
            }
        });
    }

	@Override
	public void onLogin(String userId, int errorCode) {
		// An errorCode of 0 means success. It starts the same request code 100 as a direct add.
		if(errorCode == 0) {
			Intent intent = new Intent(getContext(), AddAccountActivity.class);
            ((Activity) getContext()).startActivityForResult(intent, 100);
		}
		
	}
    
}
