/*
 * Holds one order's activity, order numbers, goods name, amount and result listener for a payment
 * channel; each subclass implements pay() to start its channel and reports the outcome through
 * mPayListener.
 */
package cn.mividor.mobile.pay;

import android.app.Activity;

import cn.mividor.mobile.GyyxListener;

/**
 * 第三方支付的基类: 订单信息和支付结果回调
 */
public abstract class GyyxPay {
	protected Activity mContext;
	protected String mOrderNo; // 平台订单号
	protected String mNotifyUrl;
	protected String mGoodsName;
	protected String mTotalMoney; // 金额(元)
	protected String mGameOrder; // 游戏订单号
	protected GyyxListener mPayListener;

	/**
	 * Leaves every field null, so a subclass built this way must assign whatever its pay() reads.
	 */
	public GyyxPay() {
	}

	public GyyxPay(Activity context, String orderNo, String notifyUrl, String goodsName, String totalMoney, String gameOrder,
			GyyxListener payListener) {
		this.mContext = context;
		this.mOrderNo = orderNo;
		this.mNotifyUrl = notifyUrl;
		this.mGoodsName = goodsName;
		this.mTotalMoney = totalMoney;
		this.mGameOrder = gameOrder;
		this.mPayListener = payListener;
	}

	public abstract void pay();
}
