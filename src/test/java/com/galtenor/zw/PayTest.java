package com.galtenor.zw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import cn.mividor.mobile.pay.lianlian.MobileSecurePayer;
import cn.mividor.mobile.view.GyGcardChargeActivity;
import cn.mividor.mobile.view.GyGybChargeActivity;
import cn.mividor.mobile.view.GyPayCftActivity;
import cn.mividor.mobile.view.GyPostivePromptActivity;
import cn.mividor.mobile.view.GyRechargeActivity;

import com.alipay.sdk.app.PayTask;
import com.baidu.android.pay.BaiduPay;
import com.galtenor.zw.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

public class PayTest extends Host {
	private static int players;

	@After
	public void unpaid() {
		PayTask.setPaid(false);
		WXAPIFactory.setPaid(false);
		UPPayAssistEx.setPaid(false);
		BaiduPay.setPaid(false);
		MobileSecurePayer.setPaid(false);
	}

	/** A new account of that type logs in; the game buys count × price. */
	private void buy(String type, String count, String price) {
		String name = "zwpayer" + (++players);
		StubServer.addAccount(name, "pass1234", type, null);
		login(name, "pass1234");
		main.gyyx_pay("钻石", "G" + players, count, price);
	}

	/** Waits for a toast with that text. */
	private static void toast(final String text) {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		});
	}

	/** Waits for the game's success toast, which ends with the platform's order number. */
	private static void paid(final String orderNo) {
		await(new Callable<Boolean>() {
			public Boolean call() {
				for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
					String text = ReflectionHelpers.getField(Shadow.extract(toast), "text");
					if (text != null && text.startsWith("支付回调成功:支付成功") && text.endsWith(" " + orderNo)) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/** On the recharge screen: picks a method and presses pay; returns the order number shown. */
	private static String pay(GyRechargeActivity r, String method) {
		find(r, method).performClick();
		find(r, "tv_recharge").performClick();
		return ((TextView) find(r, "tv_order_no")).getText().toString();
	}

	@Test
	public void alipayPaidCompletesWithServerOrderNo() {
		buy("custom", "2", "6");
		GyRechargeActivity r = started(GyRechargeActivity.class);
		assertEquals("12.00", ((TextView) find(r, "tv_amount")).getText().toString());
		find(r, "tv_recharge").performClick();
		assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());
		PayTask.setPaid(true);
		String orderNo = pay(r, "rb_zfb");
		paid(orderNo);
	}

	@Test
	public void alipayUnpaidCancels() {
		buy("custom", "1", "6");
		pay(started(GyRechargeActivity.class), "rb_zfb");
		toast("回调：用户取消了支付");
	}

	@Test
	public void otherMethodsPaidComplete() throws Exception {
		WXAPIFactory.setPaid(true);
		UPPayAssistEx.setPaid(true);
		BaiduPay.setPaid(true);
		MobileSecurePayer.setPaid(true);
		for (String method : new String[] { "rb_wx", "rb_cft", "rb_yl", "rb_ll", "rb_bfb" }) {
			ShadowToast.reset();
			buy("custom", "3", "2.5");
			String orderNo = pay(started(GyRechargeActivity.class), method);
			if (method.equals("rb_wx")) {
				// WeChat answers through the app's entry activity
				started(WXPayEntryActivity.class);
			} else if (method.equals("rb_cft")) {
				// the bank's page: it reaches the success page and calls the JS bridge
				WebView page = find(started(GyPayCftActivity.class), "wv_pay_cft");
				page.loadUrl("http://pay.vendor.example/html/t_success_android.html?total_fee=750");
				Object bridge = shadowOf(page).getJavascriptInterface("CftPay");
				bridge.getClass().getMethod("cftPaySuccess", String.class).invoke(bridge, "");
			}
			paid(orderNo);
		}
	}

	@Test
	public void guestIsSentToPromptBeforeAndAfterPaying() {
		buy("auto", "1", "6");
		GyPostivePromptActivity p = started(GyPostivePromptActivity.class);
		assertEquals(View.GONE, find(p, "tv_complete_pay").getVisibility());
		p.onPass(null);
		GyRechargeActivity r = started(GyRechargeActivity.class);
		assertEquals("游客", ((TextView) find(r, "tv_user_id")).getText().toString());
		PayTask.setPaid(true);
		String orderNo = pay(r, "rb_zfb");
		// paid: the prompt again, and leaving it reports the payment
		p = started(GyPostivePromptActivity.class);
		assertEquals(View.VISIBLE, find(p, "tv_complete_pay").getVisibility());
		p.onBack(null);
		paid(orderNo);
	}

	@Test
	public void amountChecksRefuse() {
		// empty or non-numeric count: silent
		buy("custom", "", "6");
		main.gyyx_pay("钻石", "G0", "2x", "6");
		assertNull(ShadowToast.getTextOfLatestToast());
		main.gyyx_pay("钻石", "G0", "1234567890", "6");
		assertEquals("数量超过允许范围", ShadowToast.getTextOfLatestToast());
		main.gyyx_pay("钻石", "G0", "1", "1234567890");
		assertEquals("单价超过允许范围", ShadowToast.getTextOfLatestToast());
		// over the recharge screen's price limit
		main.gyyx_pay("钻石", "G0", "1", "10000.01");
		GyRechargeActivity r = started(GyRechargeActivity.class);
		assertTrue(r.isFinishing());
		assertEquals("订单金额或数量不正确", ShadowToast.getTextOfLatestToast());
		toast("回调:error_amount");
	}

	@Test
	public void gameCardTopUpCreditsBalance() {
		String card = "GC" + System.currentTimeMillis();
		StubServer.addCard("gcard", card, "cardpwd1", 50);
		buy("custom", "1", "6");
		started(GyRechargeActivity.class).onRecharge(null);
		final GyGybChargeActivity g = started(GyGybChargeActivity.class);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return "0.00".equals(((TextView) find(g, "tv_balance")).getText().toString());
			}
		});
		find(g, "btn_gcard_charge").performClick();
		GyGcardChargeActivity c = started(GyGcardChargeActivity.class);
		type(c, "et_card_no", card);
		type(c, "et_card_pwd", "cardpwd1");
		find(c, "btn_charge").performClick();
		toast("充值成功，余额：50.00");
		started(GyRechargeActivity.class);
	}
}
