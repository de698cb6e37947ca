/*
 * Starts a UnionPay payment as soon as it is built and turns the control's reply into listener
 * callbacks. The constructor takes the amount from the calling screen, the game order from its
 * intent and the listener from GyRechargeActivity, then calls pay(). mHandler receives the reply,
 * picks complete, cancel or error, and then tells ylPayListener the flow is over.
 */
package cn.mividor.mobile.pay;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import cn.mividor.mobile.GyyxError;
import cn.mividor.mobile.utils.RHelper;
import cn.mividor.mobile.view.GyRechargeActivity;

import com.unionpay.UPPayAssistEx;

/**
 * 银联支付: 用订单的交易流水号(tn)调起银联控件, 结果回调给充值页的 listener
 */
public class YLPayGyyx extends GyyxPay {
	private String tn;
	private YLPayListener ylPayListener;

	public YLPayGyyx(Activity context, String tn, String orderNo, YLPayListener ylPayListener) {
		super(context, orderNo, null, null, ((TextView) context.findViewById(RHelper.getIdResIDByName(context, "tv_amount"))).getText()
				.toString(), context.getIntent().getStringExtra("order_no"), GyRechargeActivity.listener);
		this.tn = tn;
		this.ylPayListener = ylPayListener;
		// mHandler is already set here, because field initializers run right after the super call
		// and before this body.
		pay();
	}

	@Override
	public void pay() {
		// "00" 正式环境
		UPPayAssistEx.startPay(mContext, tn, "00", mHandler);
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// 银联返回 pay_result: success / fail / cancel
			String payResult = (String) msg.obj;
			Log.i("----->", "pay_result is " + payResult);
			if ("success".equalsIgnoreCase(payResult)) {
				Bundle bundle = new Bundle();
				bundle.putString("GameOrderNo", mGameOrder);
				bundle.putString("GyyxOrderNo", mOrderNo);
				bundle.putDouble("RmbYuan", Double.valueOf(mTotalMoney));
				mPayListener.onComplete(bundle);
			} else if ("cancel".equalsIgnoreCase(payResult)) {
				mPayListener.onCancel();
			} else {
				// Any other reply, including a null one, goes to onError as it is.
				mPayListener.onError(new GyyxError(payResult));
			}
			ylPayListener.hasFinish();
		}
	};

	public interface YLPayListener {
		void hasFinish();
	}
}
