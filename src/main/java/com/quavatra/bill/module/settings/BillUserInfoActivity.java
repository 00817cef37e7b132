/*
 * Lets the user view and edit their profile: avatar, nickname and birthday, plus a summary of
 * stored cycle settings and a link to their main page. Values come from AVUser.getCurrentUser().
 * Each edit is put on that user object and saved in the background, and the label changes only
 * when the save callback reports no error. Nickname and avatar saves also ask BillMainActivity's
 * settings view to refresh. The avatar change is a chain: WriteDiaryPicHelper.openPic picks an
 * image, onActivityResult hands it to the system crop screen through startPhotoZoom, and the crop
 * result is saved locally, uploaded as an AVFile, and its URL stored as "photo".
 */
package com.quavatra.bill.module.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.Tool.ImageOption;
import com.quavatra.Tool.WriteDiaryPicHelper;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.SelectorHelp;
import com.quavatra.base.util.ToastTool;
import com.quavatra.base.view.datepicker.UIDatePicker;
import com.quavatra.bill.AppContext;
import com.quavatra.bill.BillMainActivity;
import com.quavatra.bill.R;
import com.quavatra.bill.comm.BillUserCenter;
import com.quavatra.forum.activity.user.UserMainPageActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 用户信息管理，包括头像上传，昵称编辑等信息
 *
 */
public class BillUserInfoActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    private ImageView imgBack;
    private LinearLayout layoutIcon;
    private LinearLayout layoutNickName;
    private LinearLayout layoutBirthday;

    /**
     * Created on the first birthday tap and reused afterwards, so its select listener is attached
     * only once.
     */
    private UIDatePicker picker;


    private ImageView imgIcon;
    /**
     * Package-private, not private; it is also updated from the nickname save callback.
     */
    TextView nickname;
    private TextView birthday;
    private TextView rhythm;

    private LinearLayout layoutRhythm;
    private LinearLayout layoutMainpage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bill_user_info);

        // Views must be bound before initData fills them and before bindListener attaches click
        // handlers.
        initHolder();
        initData();
        bindListener();
    }

    private void initHolder() {
        layoutIcon = findViewById(R.id.layoutIcon);
        // Every row gets the same selector built from a white and a light grey ColorDrawable.
        layoutIcon.setBackgroundDrawable(SelectorHelp.newSeletor(new ColorDrawable(0xFFFFFFFF), new ColorDrawable(0xFFEEEEEE)));

        layoutNickName = findViewById(R.id.layoutNickName);
        layoutNickName.setBackgroundDrawable(SelectorHelp.newSeletor(new ColorDrawable(0xFFFFFFFF), new ColorDrawable(0xFFEEEEEE)));

        layoutBirthday = findViewById(R.id.layoutBirthday);
        layoutBirthday.setBackgroundDrawable(SelectorHelp.newSeletor(new ColorDrawable(0xFFFFFFFF), new ColorDrawable(0xFFEEEEEE)));

        layoutRhythm = findViewById(R.id.layoutRhythm);
        layoutRhythm.setBackgroundDrawable(SelectorHelp.newSeletor(new ColorDrawable(0xFFFFFFFF), new ColorDrawable(0xFFEEEEEE)));

        layoutMainpage = findViewById(R.id.layoutMainpage);
        layoutMainpage.setBackgroundDrawable(SelectorHelp.newSeletor(new ColorDrawable(0xFFFFFFFF), new ColorDrawable(0xFFEEEEEE)));

        // The main-page row passes the current user to UserMainPageActivity, so it is hidden when
        // nobody is signed in.
        if (AVUser.getCurrentUser() == null) {
            layoutMainpage.setVisibility(View.GONE);
        }

        imgBack = findViewById(R.id.imgBack);
        imgIcon = findViewById(R.id.imgIcon);
        nickname = findViewById(R.id.nickname);

        birthday = findViewById(R.id.birthday);
        rhythm = findViewById(R.id.rhythm);
    }

    private void initData() {
        // The current user may be null here; BillUserCenter gets it together with the default icon
        // resource id and returns the address to load.
        String iconUrl = BillUserCenter.getInstance().getUserIconUrl(AVUser.getCurrentUser(), R.drawable.default_user_icon);
        ImageLoader.getInstance().displayImage(iconUrl, imgIcon, ImageOption.getRoundOptions());

        // "女生日历" is passed as the fallback name; the nickname dialog passes the same string when
        // prefilling its field.
        String nickName = BillUserCenter.getInstance().getUserNickName(AVUser.getCurrentUser(), "女生日历");
        nickname.setText(nickName);

        AVUser user = AVUser.getCurrentUser();
        if (user != null) {
            // The birthday is a plain string stored under "birthday"; an empty value leaves the
            // layout's default text.
            String birthdayStr = user.getString("birthday");
            if (!TextUtils.isEmpty(birthdayStr)) {
                birthday.setText(birthdayStr);
            }

        }

        resetRhythm();
    }

    private void bindListener() {
        imgBack.setOnClickListener(this);
        layoutIcon.setOnClickListener(this);
        layoutNickName.setOnClickListener(this);
        layoutBirthday.setOnClickListener(this);
        layoutRhythm.setOnClickListener(this);
        layoutMainpage.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the cycle summary each time the screen returns, so changes made on another
        // screen show up.
        resetRhythm();
    }

    /**
     * Reads the stored "RHYTHM" string and splits it on "&". When there are at least five parts,
     * it takes the text after "=" in parts 3 and 4 as the cycle length and the period length. For
     * example, parts ending "x=28" and "y=5" give "周期28天/时长5天". With fewer parts, the "not set"
     * text is shown instead.
     */
    public void resetRhythm() {
        String fenqi = RhythmUtil.getValue("RHYTHM");
        String[] fenqis = fenqi.split("&");
        if (fenqis.length >= 5) {
            int zhouqi = Integer.parseInt(fenqis[3].split("=")[1]);
            int changdu = Integer.parseInt(fenqis[4].split("=")[1]);
            rhythm.setText("周期" + zhouqi + "天/时长" + changdu + "天");
        } else {
            rhythm.setText("暂未设置经期数据");
        }
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            this.finish();
        } else if (v == layoutIcon) {
            // 打开图片选择器
            WriteDiaryPicHelper.openPic(this);
        } else if (v == layoutNickName) {
            // The dialog closes on a tap outside it, on a tap on its content root, or on cancel.
            final Dialog alertDialog = new Dialog(BillUserInfoActivity.this, R.style.FullHeightDialog);
            alertDialog.setCanceledOnTouchOutside(true);
            View contentView = getLayoutInflater().inflate(R.layout.dialog_modify_nickname, null);
            alertDialog.setContentView(contentView);

            contentView.setOnClickListener(view -> alertDialog.dismiss());
            TextView cancel = (TextView) contentView.findViewById(R.id.cancel);
            final EditText editText = (EditText) contentView.findViewById(R.id.edit);
            String nameStr = BillUserCenter.getInstance().getUserNickName(AVUser.getCurrentUser(), "女生日历");
            editText.setText(nameStr);
            // Puts the cursor after the prefilled name.
            editText.setSelection(editText.getText().length());
            cancel.setOnClickListener(view -> alertDialog.dismiss());
            TextView submit = (TextView) contentView.findViewById(R.id.submit);
            submit.setOnClickListener(view -> {
                alertDialog.dismiss();
                final String s = editText.getText().toString();
                // An empty entry, or nobody logged in, closes the dialog without saving;
                // whitespace-only names are not filtered.
                if (TextUtils.isEmpty(s) || AVUser.getCurrentUser() == null) {
                    return;
                }
                //更改昵称
                AVUser.getCurrentUser().put("nickname", s);
                // The progress dialog is closed in the save callback whether or not the save
                // failed.
                showProgressDialog("正在更新数据");
                AVUser.getCurrentUser().saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        closeProgressDialog();
                        if (e == null) {
                            nickname.setText(s);
                            // Refreshes the main settings view through the static
                            // BillMainActivity._instance.
                            BillMainActivity._instance.getSettingMainView().updateUserStatus();
                        }
                    }
                });
            });
            // Sizes the dialog at two thirds of CommonData.screenWidth and 115 dp tall, so a 1080
            // px screen gives a width of 720 px. The size is applied with
            // onWindowAttributesChanged before the dialog is shown.
            WindowManager.LayoutParams attributes = alertDialog.getWindow().getAttributes();
            attributes.gravity = Gravity.CENTER;
            attributes.width = CommonData.screenWidth * 2 / 3;
            attributes.height = DisplayUtil.dip2px(115);
            alertDialog.onWindowAttributesChanged(attributes);
            AppContext.runOnUiThread(() -> alertDialog.show());
        } else if (v == layoutBirthday) {
            // As with the nickname, the label changes only after the server save succeeds.
            if (picker == null) {
                picker = new UIDatePicker(this);
                picker.setOnPickerSelectListener((view, position) -> {
                    // The picker's date string is stored as-is under "birthday", the same field
                    // initData reads.
                    final String s = picker.getSelectDate();
                    if (AVUser.getCurrentUser() == null) {
                        return;
                    }
                    AVUser.getCurrentUser().put("birthday", s);
                    AVUser.getCurrentUser().saveInBackground(e -> {
                        if (e == null) {
                            birthday.setText(s);
                        }
                    });
                });
            }
            picker.show();
        } else if (v == layoutMainpage) {
            Intent intent = new Intent();
            intent.setClass(v.getContext(), UserMainPageActivity.class);
            // The current user object travels as the "user" extra.
            intent.putExtra("user", AVUser.getCurrentUser());
            v.getContext().startActivity(intent);
        }
    }

    /**
     * 设置图片
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 0 and 3 carry the picked image in data.getData(), and code 1 uses
        // WriteDiaryPicHelper.imageUri. Code 2 is the crop result from startPhotoZoom. A cancelled
        // result for codes 0, 1 and 3 does nothing.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            if (resultCode == BillUserInfoActivity.this.RESULT_CANCELED) {
            } else {
                startPhotoZoom(BillUserInfoActivity.this, data.getData());
            }
        } else if (requestCode == 1) {
            if (resultCode == BillUserInfoActivity.this.RESULT_CANCELED) {
            } else {
                startPhotoZoom(BillUserInfoActivity.this, WriteDiaryPicHelper.imageUri);
            }
        } else if (requestCode == 3) {
            if (resultCode == BillUserInfoActivity.this.RESULT_CANCELED) {
            } else {
                startPhotoZoom(BillUserInfoActivity.this, data.getData());
            }
        } else if (requestCode == 2) {
            if (resultCode == BillUserInfoActivity.this.RESULT_OK) {
                Bitmap bm = null;
                try {
                    // The crop was started with return-data false, so the cropped image is read
                    // back from the outputUri that startPhotoZoom set.
                    bm = MediaStore.Images.Media.getBitmap(getContentResolver(), WriteDiaryPicHelper.outputUri);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastTool.showToast("错误：" + e.getMessage());
                    return;
                }

                // saveBitmap returns the saved file's path, or null when saving fails.
                final String path = WriteDiaryPicHelper.saveBitmap(bm);
                if (path == null) {
                    ToastTool.showToast("图片保存失败");
                    return;
                }

                try {
                    showProgressDialog("正在更新数据");
                    // The upload is named after the path's hashCode as text. withAbsoluteLocalPath
                    // can throw FileNotFoundException, which is handled by the catch below.
                    final AVFile file = AVFile.withAbsoluteLocalPath(path.hashCode() + "", path);
                    file.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            // A failed upload, or nobody logged in, leaves the photo as it was.
                            if (e != null || AVUser.getCurrentUser() == null) {
                                closeProgressDialog();
                                return;
                            }
                            // Second step of the chain: the uploaded file's URL is stored under
                            // "photo", and the user is saved again.
                            final String url = file.getUrl();
                            AVUser.getCurrentUser().put("photo", url);
                            AVUser.getCurrentUser().saveInBackground(new SaveCallback() {
                                @Override
                                public void done(AVException e) {
                                    closeProgressDialog();
                                    if (e == null) {
                                        // The new avatar is shown from the uploaded URL only after
                                        // the user save succeeds.
                                        ImageLoader.getInstance().displayImage(url, imgIcon, ImageOption.getRoundOptions());
                                        BillMainActivity._instance.getSettingMainView().updateUserStatus();
                                    }
                                }
                            });


                        }
                    });

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    ToastTool.showToast("图片保存失败");
                }
            }
        }
    }

    /**
     * 启动系统裁剪程序对图片裁剪，裁剪完成后以请求码2返回结果。
     *
     */
    public static void startPhotoZoom(Activity activity, Uri uri) {

        // A null image address shows a toast and starts no crop.
        if (uri == null) {
            ToastTool.showToast("错误的图片地址");
            return;
        }
        // 文件夹是否存在
        File dir = new File(WriteDiaryPicHelper.PIC_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        Intent intent = new Intent("com.android.camera.action.CROP");
        // From Android N on, the content URI is passed directly along with the read-permission
        // flag added below. From KitKat up to N, it is turned into a file URI through
        // WriteDiaryPicHelper.getPath. Older versions pass the URI unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setDataAndType(uri, "image/*");
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String filePath = WriteDiaryPicHelper.getPath(activity, uri);
                intent.setDataAndType(Uri.fromFile(new File(filePath)), "image/*");
            } else {
                intent.setDataAndType(uri, "image/*");
            }
        }
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("return-data", false);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());// 保存类型
        intent.putExtra("noFaceDetection", true); // no face detection

        // Every crop writes to the same "outTemp.jpg" under PIC_PATH. The static outputUri lets
        // onActivityResult find it later.
        WriteDiaryPicHelper.outputUri = Uri.fromFile(new File(WriteDiaryPicHelper.PIC_PATH + "outTemp.jpg"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, WriteDiaryPicHelper.outputUri);

        // Request code 2 must match the crop branch in onActivityResult of the activity passed in.
        activity.startActivityForResult(intent, 2);
    }

}
