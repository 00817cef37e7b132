/*
 * Tests the membership purchase dialog over the in-process backend store. With plan prices saved
 * through RhythmUtil, it opens the pay dialog over an activity and checks the message and the
 * priced plan label. It then expects a plan with no price to be refused with a toast and no order.
 * A priced plan should leave one OrderModel row marked "待支付" with "支付宝" and show the check view,
 * while adding no UserConfig row.
 */
package com.quavatra.bill.vip;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.bill.R;
import com.quavatra.bill.module.settings.HelpActivity;
import com.quavatra.bill.module.settings.SettingsKit;
import com.quavatra.bill.module.discovery.DiscoveryKit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VipTest {

    @Before
    public void setUp() throws Exception {
        SettingsKit.reset();
        DiscoveryKit.login("vip");
    }

    @Test
    public void buyingLeavesAnUnpaidOrderAndNoMembership() throws Exception {
        // Plan 1's saved price "18" is what the dialog turns into the label "季会员  ¥18", two spaces
        // included.
        RhythmUtil.saveValue("vip1", "18");
        RhythmUtil.saveValue("vip2", "");
        // HelpActivity serves as the Activity the dialog is shown over.
        Activity a = Robolectric.buildActivity(HelpActivity.class).setup().get();
        VipDialog.showPayVipDialog(a, "您还不是会员，请先升级成会员后才可以使用该皮肤。");
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("您还不是会员，请先升级成会员后才可以使用该皮肤。", ((TextView) d.findViewById(R.id.vip_message)).getText().toString());
        assertEquals("季会员  ¥18", ((RadioButton) d.findViewById(R.id.vip_plan1)).getText().toString());

        // a plan without a price cannot be bought
        ((RadioButton) d.findViewById(R.id.vip_plan2)).setChecked(true);
        d.findViewById(R.id.vip_buy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("该套餐暂未开放，请稍后再试", ShadowToast.getTextOfLatestToast());
        // The query reads the in-process store, so zero rows shows the refused plan saved no
        // order.
        assertEquals(0, new AVQuery<AVObject>("OrderModel").find().size());

        ((RadioButton) d.findViewById(R.id.vip_plan1)).setChecked(true);
        d.findViewById(R.id.vip_buy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AVObject order = new AVQuery<AVObject>("OrderModel").find().get(0);
        assertEquals("待支付", order.getString("status"));
        assertEquals("支付宝", order.getString("payment"));
        // Once an order is saved the dialog shows its vip_check view, while no UserConfig row is
        // written: a pending order grants no membership.
        assertEquals(View.VISIBLE, d.findViewById(R.id.vip_check).getVisibility());
        assertEquals(0, new AVQuery<AVObject>("UserConfig").find().size());
    }
}
