/*
 * Builds and shows the purchase dialog in two stages. In the first, the buy button reads the
 * checked plan and payment method and creates an order through VipOrderServer. In the second, the
 * buy button gives way to a check button that asks SettleServer whether that order's trade number
 * was paid, and only then updates the order. The two stages share the captured order and
 * plan-number slots, so the check handler relies on the buy callback having run first.
 */
package com.quavatra.bill.vip;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ToastTool;
import com.quavatra.bill.R;
import com.quavatra.bill.vip.network.SettleServer;
import com.quavatra.bill.vip.network.VipOrderServer;

/**
 * The VIP purchase dialog. Plans 1..3 (季/半年/年会员) cost the remote-config values vip1..vip3;
 * a plan with no price cannot be bought. Buying creates a "待支付" order; only the pay server's
 * answer for its trade number turns it into a membership (VipOrderServer.changeOrderStatus).
 */
public class VipDialog {

    /**
     * Index i holds the name of plan i + 1, which matches the remote keys vip1..vip3 and the radio
     * buttons in order.
     */
    private static final String[] PLANS = {"季会员", "半年会员", "年会员"};

    public static void showPayVipDialog(final Activity activity, String message) {
        final Dialog dialog = new Dialog(activity, R.style.FullHeightDialog);
        dialog.setCanceledOnTouchOutside(true);
        View root = LayoutInflater.from(activity).inflate(R.layout.dialog_pay_vip, null);
        dialog.setContentView(root);

        ((TextView) root.findViewById(R.id.vip_message)).setText(message);
        final RadioButton[] plans = {(RadioButton) root.findViewById(R.id.vip_plan1),
                (RadioButton) root.findViewById(R.id.vip_plan2), (RadioButton) root.findViewById(R.id.vip_plan3)};
        // Each label gets the price from remote config, or a not-open note when the value is
        // empty, so the user sees which plans can be bought before choosing.
        for (int i = 0; i < plans.length; i++) {
            String price = RhythmUtil.getValue("vip" + (i + 1));
            plans[i].setText(PLANS[i] + "  " + (TextUtils.isEmpty(price) ? "暂未开放" : SettleServer.YEN + price));
        }
        final RadioButton alipay = (RadioButton) root.findViewById(R.id.vip_pay_alipay);
        final TextView status = (TextView) root.findViewById(R.id.vip_status);
        final TextView buy = (TextView) root.findViewById(R.id.vip_buy);
        final TextView check = (TextView) root.findViewById(R.id.vip_check);
        // One-element arrays let the lambdas below write values that other lambdas read later.
        // order[0] is set by the buy callback, and select[0] holds the plan number, 1 to 3.
        final AVObject[] order = new AVObject[1];
        final int[] select = new int[1];

        root.findViewById(R.id.vip_cancel).setOnClickListener(v -> dialog.dismiss());

        buy.setOnClickListener(v -> {
            // Checks run in order, and anything that is not plan 1 or plan 2 falls through to 3.
            // So if no button is checked, plan 3 is used.
            select[0] = plans[0].isChecked() ? 1 : plans[1].isChecked() ? 2 : 3;
            String price = RhythmUtil.getValue("vip" + select[0]);
            if (TextUtils.isEmpty(price)) {
                ToastTool.showToast("该套餐暂未开放，请稍后再试");
                return;
            }
            // Every choice other than the alipay button is recorded as the second payment method.
            String payment = alipay.isChecked() ? "支付宝" : "微信";
            VipOrderServer.prepareToPay(CommonData.PACKAGENAME, "女生记账VIP-" + PLANS[select[0] - 1],
                    Float.parseFloat(price), payment, (object, e) -> {
                        if (e != null) {
                            ToastTool.showToast("下单失败：" + e.getMessage());
                            return;
                        }
                        // Hiding buy and showing check happen only here, after an order exists.
                        // That is why the check handler can read order[0] without a null test.
                        order[0] = (AVObject) object;
                        status.setText("订单" + order[0].getString("tradeNo") + "待支付，支付完成后点击“我已支付”");
                        status.setVisibility(View.VISIBLE);
                        buy.setVisibility(View.GONE);
                        check.setVisibility(View.VISIBLE);
                    });
        });

        // The membership is added only when the pay server reports the trade as paid.
        check.setOnClickListener(v -> SettleServer.queryPayResult(order[0].getString("tradeNo"), 0, (contents, e) ->
                activity.runOnUiThread(() -> {
                    // Only a body of "success", compared after trimming and ignoring case, counts
                    // as paid. Any error or other body leaves the order unchanged, and the user
                    // can check again.
                    if (e != null || contents == null || !"success".equalsIgnoreCase(contents.trim())) {
                        ToastTool.showToast("未查询到支付结果，请稍后再试");
                        return;
                    }
                    // The plan number chosen at buy time goes along with the order id. The dialog
                    // closes only if this update succeeds.
                    VipOrderServer.changeOrderStatus(order[0].getObjectId(), select[0], "已支付", (object, e1) -> {
                        if (e1 == null) {
                            ToastTool.showToast("会员开通成功");
                            dialog.dismiss();
                        } else {
                            ToastTool.showToast("会员开通失败：" + e1.getMessage());
                        }
                    });
                })));

        // The layout is set before show() so the dialog opens centred, narrower than the screen by
        // DisplayUtil.dip2px(60) pixels.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = CommonData.screenWidth - DisplayUtil.dip2px(60);
        dialog.onWindowAttributesChanged(lp);
        dialog.show();
    }
}
