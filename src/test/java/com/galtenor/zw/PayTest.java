/*
 * Payment tests start from the game's gyyx_pay call after a fresh account logs in, then drive
 * GyRechargeActivity and each payment method's screen. Each pay SDK class here has a static
 * setPaid switch that decides whether its payment succeeds. Because the switches are static,
 * unpaid() turns every one off after each test. Success is found by scanning every shown toast for
 * the callback text ending in the order number read from tv_order_no. record() wraps the recharge
 * screen's static listener to keep the completion Bundle for field checks.
 */
package com.galtenor.zw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import cn.mividor.mobile.GyyxListener;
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

import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

public class PayTest extends Host {
	/**
	 * Shared by every test in the class and never reset, so each buy() gets a new account and game
	 * order id; the third call makes zwpayer3 with order G3.
	 */
	private static int players;

	@After
	public void unpaid() {
		// Runs after every test, passed or failed, so a switch turned on by one test cannot make a
		// later test's payment succeed.
		PayTask.setPaid(false);
		WXAPIFactory.setPaid(false);
		UPPayAssistEx.setPaid(false);
		BaiduPay.setPaid(false);
		MobileSecurePayer.setPaid(false);
	}

	/** A new account of that type logs in; the game buys count × price. */
	private void buy(String type, String count, String price) {
		// Pre-increment: the first call gives zwpayer1.
		String name = "zwpayer" + (++players);
		StubServer.addAccount(name, "pass1234", type, null);
		login(name, "pass1234");
		// Count and price are passed on as strings unchanged; amountChecksRefuse exercises their
		// checks.
		main.gyyx_pay("钻石", "G" + players, count, price);
	}

	/** Waits for a toast with that text. */
	private static void awaitToast(final String text) {
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Matches any toast shown since the last reset, not just the latest, so a later
				// toast cannot hide it.
				return ShadowToast.showedToast(text);
			}
		});
	}

	/** Waits for the game's success toast, which ends with the platform's order number. */
	private static void awaitPaid(final String orderNo) {
		await(new Callable<Boolean>() {
			public Boolean call() {
				for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
					// Each toast's text is read from its shadow's field by reflection. Toasts
					// without text are skipped.
					String text = ReflectionHelpers.getField(Shadow.extract(toast), "text");
					// Both ends are checked: the success prefix, and a space followed by orderNo.
					// An order 112 therefore does not satisfy a wait for 12, since " 112" does not
					// end with " 12".
					if (text != null && text.startsWith("支付回调成功:支付成功") && text.endsWith(" " + orderNo)) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/** Keeps what the recharge screen reports to the SDK on success, and passes everything on. */
	private static Bundle[] record() {
		// A one-element array lets the lambda store into it; the slot stays null until onComplete
		// fires.
		final Bundle[] done = new Bundle[1];
		// The existing listener is captured before replacement, and every call, onComplete
		// included, is forwarded to it, so the success toast still appears.
		final GyyxListener sdk = GyRechargeActivity.listener;
		GyRechargeActivity.listener = (GyyxListener) Proxy.newProxyInstance(GyyxListener.class.getClassLoader(),
				new Class<?>[] { GyyxListener.class }, (proxy, method, args) -> {
					if (method.getName().equals("onComplete")) {
						done[0] = (Bundle) args[0];
					}
					return method.invoke(sdk, args);
				});
		return done;
	}

	/** On the recharge screen: picks a method and presses pay; returns the order number shown. */
	private static String pay(GyRechargeActivity r, String method) {
		// The method argument is a radio button's id name, such as rb_zfb. tv_order_no is read
		// right after the tap, so it must already be filled when performClick returns.
		find(r, method).performClick();
		find(r, "tv_recharge").performClick();
		return ((TextView) find(r, "tv_order_no")).getText().toString();
	}

	@Test
	public void alipayPaidCompletesWithServerOrderNo() {
		buy("custom", "2", "6");
		GyRechargeActivity r = started(GyRechargeActivity.class);
		// The amount is count × price to two decimals: 2 × 6 = 12.00. Tapping pay before choosing
		// a method only gives a toast.
		assertEquals("12.00", ((TextView) find(r, "tv_amount")).getText().toString());
		find(r, "tv_recharge").performClick();
		assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());
		PayTask.setPaid(true);
		Bundle[] done = record();
		String orderNo = pay(r, "rb_zfb");
		awaitPaid(orderNo);
		// the screen reports the platform's Alipay order apart from the order it was given
		assertEquals(orderNo, done[0].getString("GameOrderNo"));
		// orderOf maps the game order number to the platform order the stub created for it.
		assertEquals(StubServer.orderOf(orderNo), done[0].getString("GyyxOrderNo"));
	}

	@Test
	public void alipayUnpaidOrBackOnBankFirstPageCancels() {
		buy("custom", "1", "6");
		// The Alipay switch is off here, so the payment is reported as cancelled.
		pay(started(GyRechargeActivity.class), "rb_zfb");
		awaitToast("回调：用户取消了支付");
		ShadowToast.reset();
		buy("custom", "1", "6");
		pay(started(GyRechargeActivity.class), "rb_cft");
		GyPayCftActivity c = started(GyPayCftActivity.class);
		c.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(c.isFinishing());
		awaitToast("回调：用户取消了支付");
	}

	@Test
	public void otherMethodsPaidComplete() throws Exception {
		WXAPIFactory.setPaid(true);
		UPPayAssistEx.setPaid(true);
		BaiduPay.setPaid(true);
		MobileSecurePayer.setPaid(true);
		// Every switch is on, and each method gets its own fresh account and order.
		for (String method : new String[] { "rb_wx", "rb_cft", "rb_yl", "rb_ll", "rb_bfb" }) {
			ShadowToast.reset();
			// 3 × 2.5 = 7.5 yuan, which the completion Bundle must report exactly as RmbYuan.
			buy("custom", "3", "2.5");
			GyRechargeActivity r = started(GyRechargeActivity.class);
			Bundle[] done = record();
			String orderNo = pay(r, method);
			if (method.equals("rb_wx")) {
				// WeChat answers through the app's entry activity
				started(WXPayEntryActivity.class);
			} else if (method.equals("rb_cft")) {
				// the bank's page: it reaches the success page and calls the JS bridge
				GyPayCftActivity c = started(GyPayCftActivity.class);
				WebView page = find(c, "wv_pay_cft");
				Object bridge = shadowOf(page).getJavascriptInterface("CftPay");
				// the same page over plain http is not the bank's
				page.loadUrl("http://pay.vendor.example/html/t_success_android.html?total_fee=750");
				bridge.getClass().getMethod("cftPaySuccess", String.class).invoke(bridge, "");
				// idle() runs any posted work first, so a finish triggered by the http page would
				// already be visible.
				shadowOf(Looper.getMainLooper()).idle();
				assertFalse(c.isFinishing());
				page.loadUrl("https://pay.vendor.example/html/t_success_android.html?total_fee=750");
				bridge.getClass().getMethod("cftPaySuccess", String.class).invoke(bridge, "");
			}
			awaitPaid(orderNo);
			// The method name is the assertion message, so a failure names the method that broke;
			// a delta of 0 requires exactly 7.5.
			assertEquals(method, 7.5, done[0].getDouble("RmbYuan"), 0);
		}
	}

	@Test
	public void guestIsSentToPromptBeforeAndAfterPaying() {
		buy("auto", "1", "6");
		GyPostivePromptActivity p = started(GyPostivePromptActivity.class);
		// Before payment, the completed-payment line is hidden. onPass moves on to the recharge
		// screen, where a guest's user id shows as the guest label.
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
		awaitPaid(orderNo);
	}

	@Test
	public void amountChecksRefuse() {
		// empty or non-numeric count: silent
		buy("custom", "", "6");
		main.gyyx_pay("钻石", "G0", "2x", "6");
		assertNull(ShadowToast.getTextOfLatestToast());
		// A ten-digit count and a ten-digit price are each refused with their own range toast,
		// read straight after the call.
		main.gyyx_pay("钻石", "G0", "1234567890", "6");
		assertEquals("数量超过允许范围", ShadowToast.getTextOfLatestToast());
		main.gyyx_pay("钻石", "G0", "1", "1234567890");
		assertEquals("单价超过允许范围", ShadowToast.getTextOfLatestToast());
		// over the recharge screen's price limit
		main.gyyx_pay("钻石", "G0", "1", "10000.01");
		GyRechargeActivity r = started(GyRechargeActivity.class);
		assertTrue(r.isFinishing());
		assertEquals("订单金额或数量不正确", ShadowToast.getTextOfLatestToast());
		awaitToast("回调:error_amount");
	}

	@Test
	public void gameCardTopUpCreditsBalance() {
		// A clock-based card number gives each run a distinct card worth 50 on the stub.
		String card = "GC" + System.currentTimeMillis();
		StubServer.addCard("gcard", card, "cardpwd1", 50);
		buy("custom", "1", "6");
		// onRecharge opens the balance screen, which must show 0.00 for a new account before the
		// top-up.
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
		awaitToast("充值成功，余额：50.00");
		started(GyRechargeActivity.class);
		// a token the platform no longer knows: the balance screen says so and tells the game
		Robolectric.buildActivity(GyGybChargeActivity.class, new Intent(g.getIntent()).putExtra("access_token", "expired")).setup();
		awaitToast("登录已失效，请重新登录");
		awaitToast("回调:error_invalid_token");
	}

	@Test
	public void orderWithoutNetworkIsReportedToGame() {
		buy("custom", "1", "6");
		GyRechargeActivity r = started(GyRechargeActivity.class);
		offline(true);
		pay(r, "rb_zfb");
		// Offline, the order request fails: first the user toast, then error_request to the game,
		// and the screen finishes.
		awaitToast("网络请求失败，请稍后重试");
		awaitToast("回调:error_request");
		assertTrue(r.isFinishing());
	}
}
