/*
 * Builds the diary home screen from app_bar_diary: a toolbar showing today's month and day, a
 * DiaryListView in layoutContainer, and a label naming the category chosen in
 * DiaryCategoryManagerCenter. While it is built, it syncs the local database with the server. It
 * starts a background upload when some diaries are not yet uploaded. Uploaded diaries that are
 * marked deleted are sent for deletion, and their rows are then dropped locally. Tapping the label
 * opens a bottom dialog with an "all" row plus one row per category; the view itself handles those
 * row taps, switching the category, relabelling and refreshing the list.
 */
package com.beldenia.diary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.SaveCallback;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.quavatra.base.BaseApplication;
import com.quavatra.base.db.BaseOrmModel;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.SelectorHelp;
import com.beldenia.diary.activity.ui.DiaryListView;
import com.beldenia.diary.category.CategoryActivity;
import com.beldenia.diary.category.DiaryCategoryManagerCenter;
import com.beldenia.diary.module.diary.DiaryCategoryModel;
import com.beldenia.diary.module.diary.DiaryModel;
import com.beldenia.diary.network.DiaryServer;
import com.beldenia.diary.view.DiaryCategoryView;
import com.beldenia.topic.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DiaryMainView  extends LinearLayout implements View.OnClickListener {
    public static DiaryMainView _instance;
    private TextView tv_toolbar;
    private TextView categroy_right;
    private FrameLayout layoutContainer;
    private DiaryListView diaryView;
    /**
     * Holds the last category dialog built; onClick acts only once one exists.
     */
    Dialog dialog;

    /**
     * Only the category label uses this listener; the dialog rows use the view itself as their
     * listener.
     */
    private MyClickListener listener = new MyClickListener();

    public DiaryMainView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.app_bar_diary, this);
        // The context must be an Activity, or this cast throws.
        BaseSwipeBackActivity.setColor((Activity)getContext(), this);

        // initHolder must run first because initData and bindListener use the views it finds.
        initHolder();
        initData();
        bindListener();

        //本地存在但是没有上传的日记
        try {
            // Rows with hasUpLoaded false are the ones not yet on the server; their presence alone
            // starts the upload, which is not given the list.
            List localDiarys = CommDao.queryWhere(DiaryModel.class).where().eq("hasUpLoaded", false).query();
            if (localDiarys != null && localDiarys.size() > 0) {
                DiaryServer.uploadDiaryInBackGround();
            }

          // Rows that are both uploaded and marked delete = 1 still exist on the server; deleted
          // rows that were never uploaded are not included.
          List localDeleteDiarys = CommDao.queryWhere(DiaryModel.class).where().eq("hasUpLoaded", true).and().eq("delete", 1).query();
            if (localDeleteDiarys != null && localDeleteDiarys.size() > 0) {
                // The ids are collected now because the callback runs later and deletes by _id.
                final List<Integer> ids = new ArrayList<>();
                for (Object d : localDeleteDiarys) {
                    ids.add(((DiaryModel) d)._id);
                }
                DiaryServer.deleteDiarys(localDeleteDiarys, new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        // Local rows are removed only after the server delete succeeds; on error
                        // they stay marked and are sent again the next time this view is built.
                        if (e == null) {
                            DeleteBuilder<BaseOrmModel, Integer> builder = CommDao.deleteBuilder(DiaryModel.class);
                            try {
                                // Deletes the rows of the list that was sent; rows marked deleted
                                // since then wait for the next pass.
                                builder.where().in("_id", ids);
                                builder.delete();
                            } catch (SQLException e1) {
                                e1.printStackTrace();
                            }
                        }

                    }
                });
            }
        } catch (SQLException e) {
            // A failed query skips the rest of the sync.
            e.printStackTrace();
        }
    }

    private void initHolder() {
        tv_toolbar = (TextView) findViewById(R.id.tv_toolbar);
        categroy_right = (TextView) findViewById(R.id.categroy_right);
        layoutContainer = (FrameLayout) findViewById(R.id.layoutContainer);

        // The list view is made here but only added to the container in initData.
        diaryView = new DiaryListView(getContext());
    }

    private void initData() {
        // Shows month then day with 月 and 日, e.g. currentMonth 2 and currentDay 5 give 3月5日.
        tv_toolbar.setText((BaseApplication.currentMonth+1) + "月" + BaseApplication.currentDay + "日");
        layoutContainer.addView(diaryView);
        setCategoryLabel();
    }

    private void setCategoryLabel() {
        // A null current category means every diary is shown, labelled 全部日记 ("all diaries").
        if (DiaryCategoryManagerCenter.getCurrentAccount() == null) {
            categroy_right.setText("全部日记");
        }
        else {
            categroy_right.setText(DiaryCategoryManagerCenter.getCurrentAccount().name);
        }
    }

    private void bindListener() {
        categroy_right.setOnClickListener(listener);
    }

    @Override
    public void onClick(View v) {
        if (dialog != null) {
            dialog.dismiss();
            if (v.getTag() == null) {
                DiaryCategoryManagerCenter.changeCategory(null);
            }
            else {
                DiaryCategoryManagerCenter.changeCategory((DiaryCategoryModel)v.getTag());
            }
            setCategoryLabel();
            diaryView.refreshList();
        }
    }

    private class MyClickListener extends NoDoubleViewClickListener {
        @Override
        public void onNoDoubleClick(View v) {
            // Only the category label opens the chooser.
            if (v == categroy_right) {
                popChooseCategoryDialog();
            }
        }
    }

    private void popChooseCategoryDialog() {
        // A new dialog is built on each open and replaces the field that onClick checks.
        dialog = new Dialog(getContext(), R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);
        View v = LayoutInflater.from(getContext()).inflate(R.layout.pop_choose_category_layout, null);
        dialog.setContentView(v);

        // The editor is started for a result with request code 10000 on the host activity, so that
        // activity receives the result.
        v.findViewById(R.id.edit_category).setOnClickListener(v1 -> {
            dialog.dismiss();
            Intent intent = new Intent(getContext(), CategoryActivity.class);
            ((Activity)getContext()).startActivityForResult(intent, 10000);

        });
        v.findViewById(R.id.cancel).setOnClickListener(v1 -> dialog.dismiss());

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Pinned to the bottom edge at full screen width, with its height fitting its rows.
        lp.gravity = Gravity.BOTTOM;

        lp.width = CommonData.screenWidth;
        lp.height = LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        dialogWindow.setWindowAnimations(R.style.PopupAnimation);

        LinearLayout container = (LinearLayout) v.findViewById(R.id.container);

        // The first row is "all": it has no tag, so onClick treats it as choosing no category.
        View itemLayout = LayoutInflater.from(getContext()).inflate(R.layout.pop_choose_category_item, null);
        TextView name = (TextView) itemLayout.findViewById(R.id.name);
        TextView sum = (TextView) itemLayout.findViewById(R.id.sum);
        ImageView select = (ImageView) itemLayout.findViewById(R.id.select);
        container.addView(itemLayout);

        itemLayout.setBackgroundDrawable(SelectorHelp.newSeletor(0xffffffff, 0xffe0e0e0));

        itemLayout.setOnClickListener(this);
        name.setText("全部");
        // Counts every undeleted diary, as the category rows do; the long count is cast to int.
        long all = 0;
        try {
            all = CommDao.queryWhere(DiaryModel.class).where().eq("delete", 0).countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        sum.setText((int)all+"篇");
        // The check mark sits on "all" only when no category is current.
        if (DiaryCategoryManagerCenter.getCurrentAccount() == null) {
            select.setVisibility(View.VISIBLE);
        }
        else {
            select.setVisibility(View.GONE);
        }

        List<DiaryCategoryModel> list = DiaryCategoryManagerCenter.getAllAccount();

        if (list != null && list.size() > 0) {
            for (int i=0; i<list.size(); i++) {
                View item = LayoutInflater.from(getContext()).inflate(R.layout.pop_choose_category_item, null);
                TextView itemName = (TextView) item.findViewById(R.id.name);
                TextView itemSum = (TextView) item.findViewById(R.id.sum);
                ImageView itemSelect = (ImageView) item.findViewById(R.id.select);
                container.addView(item);
                itemName.setText(list.get(i).name);
                DiaryCategoryView.queryDiaryByCategory(list.get(i), itemSum);
                if (DiaryCategoryManagerCenter.isCurrent(list.get(i))) {
                    itemSelect.setVisibility(View.VISIBLE);
                }
                else {
                    itemSelect.setVisibility(View.GONE);
                }

                // The tag carries the category model that onClick reads back.
                item.setTag(list.get(i));
                item.setBackgroundDrawable(SelectorHelp.newSeletor(0xffffffff, 0xffe0e0e0));
                item.setOnClickListener(this);

            }
        }

        // The dialog appears 200 ms later, posted through BaseApplication onto the UI thread.
        BaseApplication.runOnUiThreadDelay(() -> dialog.show(), 200);

    }

    public void refresh() {
        diaryView.refreshList();
    }

    /**
     * Passes the height straight on to the list view.
     */
    public void resetSpaceHeight(int height) {
        diaryView.resetSpaceHeight(height);
    }
}
