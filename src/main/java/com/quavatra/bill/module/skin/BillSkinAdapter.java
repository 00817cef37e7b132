/*
 * Drives a two-group expandable list of skins, free ones first and member-only ones second, with
 * two skins per row. SkinActivity feeds pages of models in through addList. getChildView maps each
 * row to two models via getChild, and bindItem derives each item's state from the active
 * SkinManager path, the file on disk and the shared downLoadList. A click asks for login or
 * membership, switches skin, or confirms and starts downLoadSkin. That download's callbacks write
 * the package file, bump the download count, apply the skin and refresh the adapter.
 */
package com.quavatra.bill.module.skin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.GetDataCallback;
import com.avos.avoscloud.ProgressCallback;
import com.quavatra.base.listener.ILoginListener;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.ToastTool;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.R;
import com.quavatra.bill.module.settings.SettingMainView;
import com.quavatra.bill.vip.VipCenter;
import com.quavatra.bill.vip.VipDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zhy.changeskin.SkinManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BillSkinAdapter extends BaseExpandableListAdapter implements View.OnClickListener {
    /**
     * Models whose package is being fetched. The list is static, so every adapter sees the same
     * in-progress set, and entries are matched by instance since BillSkinModel defines no equals.
     * An entry is added before the request and removed on every outcome.
     */
    public static ArrayList downLoadList = new ArrayList();
    /**
     * Paid skins (money > 0), shown in group 1.
     */
    private ArrayList<BillSkinModel> mList = new ArrayList<>();
    /**
     * Skins with money <= 0, shown in group 0; the built-in default added by the constructor
     * always comes first.
     */
    private ArrayList<BillSkinModel> freeList = new ArrayList<>();

    public BillSkinAdapter() {
        // The built-in default has no skinPackage. getPathByModel maps that to "default" and
        // isFileDownloaded treats it as present, so it shows as in use or ready, never as
        // downloadable.
        BillSkinModel defaultModel = new BillSkinModel();
        defaultModel.money=0;
        defaultModel.name = "默认皮肤";
        defaultModel.previewUrl = "drawable://" + R.drawable.default_skin;
        // Drops any disk-cached copy stored under the drawable preview URI before the item is
        // first shown.
        ImageLoader.getInstance().getDiskCache().remove(defaultModel.previewUrl);
        freeList.add(defaultModel);
    }

    /**
     * Splits a fetched page by price and keeps arrival order within each group; called once per
     * page, so a page passed twice would be listed twice.
     */
    public void addList(List<BillSkinModel> list) {
        for (BillSkinModel tmp : list) {
            if (tmp.money<=0) {
                freeList.add(tmp);
            } else {
                mList.add(tmp);
            }
        }
    }

    /**
     * Rows hold two skins, so the count rounds up: 5 free skins give (5+1)/2 = 3 rows, the last
     * holding one; an empty paid list gives 0 rows.
     */
    private int getChildrenSize(int group_position) {
        if (group_position == 0) {
            return (freeList.size() + 1) / 2;
        }
        return (mList.size() + 1) / 2;

    }

    /**
     * Unused by this adapter; items are resolved with the three-argument getChild.
     */
    @Override
    public Object getChild(int group_position, int child_position) {
        return null;
    }

    @Override
    public long getChildId(int group_position, int child_position) {
        return 0;
    }

    @Override
    public View getChildView(int group_position, int child_position, boolean is_last_child, View view,
                             ViewGroup viewgroup) {

        // Row views are reused, so both halves are reset by bindItem or hidden below; the left
        // half always has a model because the row count rounds up.
        if (view == null)
            view = LayoutInflater.from(viewgroup.getContext()).inflate(R.layout.bill_skin_adapter, null);
        BillSkinModel model = getChild(group_position, child_position, 0);
        if (model != null) {
            View skinView = view.findViewById(R.id.skin1);
            bindItem(skinView, model, group_position, child_position);
        }
        model = getChild(group_position, child_position, 1);
        if (model != null) {
            View skinView = view.findViewById(R.id.skin2);
            bindItem(skinView, model, group_position, child_position);
        } else {
            View skinView = view.findViewById(R.id.skin2);
            skinView.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    /**
     * Maps row and slot to a list index: row 2, slot 1 gives 2*2+1 = 5. Group 1 reads the paid
     * list, any other group the free list, and an index past the end yields null.
     */
    public BillSkinModel getChild(int group_position, int child_position, int item_position) {
        if (group_position == 1) {
            int index = child_position * 2 + item_position;
            if (index < mList.size()) {
                return mList.get(index);
            }
        } else {
            int index = child_position * 2 + item_position;
            if (index < freeList.size()) {
                return freeList.get(index);
            }
        }
        return null;
    }

    /**
     * Binds one half of a row and makes it clickable with the model as tag, which onClick reads
     * back.
     */
    private void bindItem(View item, BillSkinModel model, int group_position, int child_position) {
        item.setTag(model);
        item.setOnClickListener(this);
        item.setVisibility(View.VISIBLE);
        ImageView img = (ImageView) item.findViewById(R.id.img);
        TextView name = (TextView) item.findViewById(R.id.name);
        ImageLoader.getInstance().displayImage(model.previewUrl, img);
        name.setText(model.name);

        TextView qiyong = (TextView) item.findViewById(R.id.qiyong);
        ImageView statusIcon = (ImageView) item.findViewById(R.id.statusIcon);
        TextView size = (TextView) item.findViewById(R.id.size);
        TextView downloadCount = (TextView) item.findViewById(R.id.downloadCount);
        ProgressBar progressBar = (ProgressBar) item.findViewById(R.id.progressBar);
        // Local state codes; only their being distinct matters to the switch below.
        final int isNotDownloaded = 4, isUsing = 1, isDownloadedNotUse = 2, isLoading = 3;
        // An empty plugin path means no skin is applied, and it is spelled "default" to match
        // getPathByModel for the built-in skin.
        String skinPackageName = SkinManager.getInstance().getCurPluginPath();
        if (TextUtils.isEmpty(skinPackageName)) {
            skinPackageName = "default";
        }
        // Priority: the active skin wins, then a package already on disk, then one listed in
        // downLoadList, else not downloaded.
        int status = skinPackageName.equals(getPathByModel(model)) ? isUsing : (isFileDownloaded(model) ? isDownloadedNotUse : (downLoadList.contains(model) ? isLoading : isNotDownloaded));
        // Every optional view is reset first because the row may be recycled from an item in
        // another state.
        downloadCount.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        downloadCount.setText(model.downloadCount + "人下载");
        statusIcon.setVisibility(View.GONE);
        switch (status) {
            case isUsing:
                qiyong.setText("启用");
                statusIcon.setImageResource(R.drawable.icon_skin_qiyong);
                statusIcon.setVisibility(View.VISIBLE);
                size.setVisibility(View.GONE);
                break;
            case isDownloadedNotUse:
                // Group 0 is free; in group 1 a downloaded but unused paid skin still shows the
                // member label.
                if (group_position == 0) {
                    qiyong.setText("未启用");
                } else {
                    qiyong.setText("会员专享");
                }
                statusIcon.setImageResource(R.drawable.icon_skin_yixiazai);
                size.setVisibility(View.GONE);
                break;
            case isLoading:
                qiyong.setText("正在下载");
                statusIcon.setImageResource(R.drawable.icon_skin_xiazai);
                size.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                // model.progress holds the last percent reported by the download's
                // ProgressCallback.
                progressBar.setProgress(model.progress);
                break;
            case isNotDownloaded:
                if (group_position == 0) {
                    qiyong.setText("免费下载");
                } else {
                    qiyong.setText("会员专享");
                }
                statusIcon.setImageResource(R.drawable.icon_skin_xiazai);
                size.setVisibility(View.VISIBLE);
                // Size comes from the package file, e.g. 5550080 bytes shows as 5.29MB.
                size.setText(BillSkinTool.getPrintSize(model.skinPackage.getSize()));
                break;
        }
    }

    @Override
    public int getChildrenCount(int group_position) {
        return getChildrenSize(group_position);
    }

    @Override
    public Object getGroup(int group_position) {
        return null;
    }

    @Override
    public int getGroupCount() {
        // Fixed at two: group 0 free, group 1 paid; SkinActivity expands both and blocks
        // collapsing.
        return 2;
    }

    @Override
    public long getGroupId(int group_position) {
        return 0;
    }

    @Override
    public View getGroupView(int group_position, boolean is_expanded, View view, ViewGroup viewgroup) {
        TextView tv = new TextView(viewgroup.getContext());
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        if (group_position == 0) {
            tv.setText("免费皮肤");
        } else {
            tv.setText("会员皮肤");
        }
        tv.setTextColor(viewgroup.getResources().getColor(R.color.main_text_color_black));
        tv.setPadding(DisplayUtil.dip2px(15), DisplayUtil.dip2px(15), 0, DisplayUtil.dip2px(8));
        return tv;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int group_position, int child_position) {
        // Children are not selectable; clicks come from the per-item listeners set in bindItem.
        return false;
    }

    @Override
    public void onClick(View v) {
        // The tag is set by bindItem, so v is always one half of a skin row.
        final BillSkinModel model = (BillSkinModel) v.getTag();
        // 如果没有激活，不能换肤
        if (model.money >0) {
            // A nonzero VipCenter.isVip result is handled as not a member, and the value 2 picks
            // the expired-membership message below.
            if (VipCenter.isVip(AVUser.getCurrentUser()) != 0) {
                // not vip
                if (AVUser.getCurrentUser() == null) {
                    // After a login the same click is replayed, so the membership check runs again
                    // with the new user.
                    SettingMainView.popLoginDialog((Activity) v.getContext(), new ILoginListener() {
                        @Override
                        public void onLogin(String s, int i) {
                            v.performClick();
                        }
                    });
                    return;
                }
                if (AVUser.getCurrentUser()!=null&&VipCenter.isVip(AVUser.getCurrentUser())==2){
                    VipDialog.showPayVipDialog((Activity) v.getContext(),"您的会员已过期，升级后才可以使用该皮肤。");
                }else{
                    VipDialog.showPayVipDialog((Activity) v.getContext(),"您还不是会员，请先升级成会员后才可以使用该皮肤。");
                }
                return;
            }
        }
        // No package means the built-in default: an empty path and name make changeSkin remove any
        // applied skin.
        if (model.skinPackage==null){
            BillSkinTool.changeSkin("", "");
        }else if(isFileDownloaded(model)){
            BillSkinTool.changeSkin(getPathByModel(model), model.packageName);
            // Refreshed again after 200 ms so the in-use marker follows the newly applied skin
            // path.
            AppContext.runOnUiThreadDelay(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            },200);

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            // The download only starts after the user confirms the shown size.
            builder.setMessage("下载皮肤包将消耗" + BillSkinTool.getPrintSize(model.skinPackage.getSize()) + "流量，是否下载该皮肤包");
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    downLoadSkin(BillSkinAdapter.this, model);
                }
            });
            builder.show();
        }
        // Immediate refresh; the delayed one above and the download callbacks refresh again later.
        notifyDataSetChanged();
    }

    /**
     * Static so any adapter can start a download. A model already in downLoadList is ignored,
     * which stops a second confirm from starting a second fetch.
     */
    public static void downLoadSkin(final BaseExpandableListAdapter adapter, final BillSkinModel model) {
        if (downLoadList.contains(model))
            return;
        downLoadList.add(model);
        model.skinPackage.getDataInBackground(new GetDataCallback() {
            @Override
            public void done(byte[] bytes, AVException e) {
                if (e == null) {
                    try {
                        // The file is written before the entry leaves downLoadList, so bindItem
                        // moves from loading straight to downloaded or in use.
                        saveFile(bytes, model);
                        ++model.downloadCount;
                        // 更新服务器端下载次数
                        AVObject object = AVObject.createWithoutData("SkinPackage", model.objectId);
                        object.increment("downloadCount");
                        object.saveInBackground();
                        // 更新本地下载状态
                        downLoadList.remove(model);
                        // A finished download is applied at once, without another click.
                        BillSkinTool.changeSkin(getPathByModel(model), model.packageName);
                        AppContext.runOnUiThreadDelay(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        },200);

                    } catch (IOException e1) {
                        // A write failure clears the in-progress entry and redraws the list
                        // without applying the skin.
                        e1.printStackTrace();
                        downLoadList.remove(model);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // A fetch error is shown, then the entry is cleared so the item can be tapped
                    // again.
                    ToastTool.showToast("下载失败：" + e.getMessage());
                    downLoadList.remove(model);
                    adapter.notifyDataSetChanged();
                }

            }
        }, new ProgressCallback() {
            @Override
            public void done(Integer percent) {
                // Each percent goes into the model, and every update redraws the whole list.
                model.progress = percent;
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * A model without a package counts as present; otherwise only the existence of the file at
     * getPathByModel is checked, not its size.
     */
    public static boolean isFileDownloaded(BillSkinModel model) {
        if (model.skinPackage==null)
            return true;
        String path = getPathByModel(model);
        File file = new File(path);
        return file.exists();
    }

    public static String getPathByModel(BillSkinModel model) {
        if (model.skinPackage==null){
            return "default";
        }
        // The URL hash separates skins that share a name: name "a/b" becomes "a_b", then the hash
        // (possibly negative), then ".rar". The same name and URL always map to the same file.
        return BillSkinTool.mSkinPkgPath + toFileNamePart(model.name) + model.skinPackage.getUrl().hashCode() + ".rar";
    }

    private static String toFileNamePart(String name) {
        // Slashes and the platform separator become underscores so the name cannot add
        // directories; a null name becomes "null".
        return String.valueOf(name).replace('/', '_').replace(File.separatorChar, '_');
    }

    private static void saveFile(byte[] bytes, BillSkinModel model) throws IOException {
        // The skin folder is created first because the file cannot be opened inside a missing
        // directory; an existing file is truncated and overwritten.
        File file = new File(BillSkinTool.mSkinPkgPath);
        if (!file.exists())
            file.mkdirs();
        file = new File(getPathByModel(model));
        file.createNewFile();
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(bytes);
            fos.flush();
        } finally {
            fos.close();
        }
    }
}
