/*
 * Runs a LianLian payment and reports the outcome to the GyyxListener. pay serialises the signed
 * PayOrder from constructGesturePayOrder to JSON and gives it to MobileSecurePayer with mHandler
 * and RQF_PAY. The handler expects a String JSON result under RQF_PAY. It closes the activity,
 * checks ret_code, verifies the signature with ResultChecker, and then calls onComplete or onError
 * or shows a dialog.
 */
package cn.mividor.mobile.pay.lianlian;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.mividor.mobile.GyyxError;
import cn.mividor.mobile.GyyxListener;
import cn.mividor.mobile.pay.GyyxPay;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LianLianPayGyyx extends GyyxPay{

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, and
	 * throws if that thread has none.
	 */
	private Handler mHandler = createHandler();
	/**
	 * Set only by the eight-argument constructor; otherwise it stays null and is passed as null to
	 * setUser_id.
	 */
	private String userId;

	public LianLianPayGyyx(){
		
	}
	
	public LianLianPayGyyx(Activity context, String orderNo, String notifyUrl,String goodsName, String totalMoney, String gameOrder, GyyxListener payListener){
		super( context, orderNo, notifyUrl, goodsName, totalMoney, gameOrder, payListener);
	}

	public LianLianPayGyyx(Activity context, String orderNo, String notifyUrl,String goodsName, String totalMoney, String gameOrder, GyyxListener payListener, String userId){
		this(context, orderNo, notifyUrl, goodsName, totalMoney, gameOrder, payListener);
		this.userId=userId;
	}
	
	@Override
	public void pay() {

        String content4Pay = BaseHelper.toJSONString(constructGesturePayOrder());
        Log.i(LianLianPayGyyx.class.getSimpleName(), content4Pay);
        MobileSecurePayer msp = new MobileSecurePayer();
        // The result arrives later through mHandler under RQF_PAY; bRet is only logged.
        boolean bRet = msp.pay(content4Pay, mHandler, Constants.RQF_PAY, mContext, false);
        Log.i(LianLianPayGyyx.class.getSimpleName(),String.valueOf(bRet));
    }

	/**
	 * Signs the sorted parameter string with MD5 before setSign runs, so sign is still unset when
	 * the content is built. money_order is the yuan string unscaled.
	 */
	private PayOrder constructGesturePayOrder() {
		// 获取商品订单信息
		SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
		Date date = new Date();
		String timeString = dataFormat.format(date);
		PayOrder order = new PayOrder();
		order.setBusi_partner("101001");
		order.setNo_order(mOrderNo);
		order.setDt_order(timeString);
		order.setName_goods(mGoodsName);
		order.setNotify_url(mNotifyUrl);
		order.setSign_type("MD5");
		order.setUser_id(userId);
		order.setMoney_order(mTotalMoney);
		order.setFlag_modify("0");
		order.setRisk_item(constructRiskItem());

		/******************** 正式环境使用此空间,注意修改过程中的key、oid_partner等配置 */
		order.setOid_partner("YOUR_OID_PARTNER");
		String content = BaseHelper.sortParam(order);
		Log.d("GYYX_SDK", "content:"+content);
		String sign = Md5Algorithm.getInstance().sign(content, "YOUR_MD5_KEY");
		/******************** 正式环境使用此空间,注意修改过程中的key、oid_partner等配置 */
		order.setSign(sign);

		return order;
	}

    private Handler createHandler() {
        return new Handler() {
            public void handleMessage(Message msg) {
                String strRet = (String) msg.obj;
                switch (msg.what) {
                    case Constants.RQF_PAY: {
                        mContext.finish();
                    	JSONObject objContent = BaseHelper.string2JSON(strRet);
                        // optString returns an empty string for a missing key, so an absent
                        // ret_code falls to the failure branch.
                        String retCode = objContent.optString("ret_code");
                        String retMsg = objContent.optString("ret_msg");
                        mContext.finish();

                        // Both 0000 and 2008 lead to onComplete only if the signature check
                        // returns 2 and result_pay is SUCCESS or PROCESSING in any letter case.
                        if (Constants.RET_CODE_SUCCESS.equals(retCode) || Constants.RET_CODE_PROCESS.equals(retCode)) {
                            // 成功
                            ResultChecker resultChecker = new ResultChecker(strRet);
                            int retVal = resultChecker.checkSign();// 验签
                            Bundle bundle;
                            if (retVal == 2) {
                                // 验签成功
                                String resulPay = objContent.optString("result_pay");// 平台结果
                                if (Constants.RESULT_PAY_SUCCESS.equalsIgnoreCase(resulPay) || Constants.RESULT_PAY_PROCESSING.equalsIgnoreCase(resulPay) ) {
                                	bundle = new Bundle();
                					bundle.putString("GameOrderNo", mGameOrder);
                					bundle.putString("GyyxOrderNo", mOrderNo);
                					bundle.putDouble("RmbYuan", Double.valueOf(mTotalMoney));
                					mPayListener.onComplete(bundle);
                                } 
                                else {
                                	mPayListener.onError(new GyyxError(retMsg));
                                }
                            } 
                            else{
                                BaseHelper.showDialog(mContext, "提示", "您的订单信息已被非法篡改。", android.R.drawable.ic_dialog_alert);
                            }
                            
                        } 
                        else {
                            //交易失败
                            BaseHelper.showDialog(mContext, "提示", retMsg + "，交易状态码:" + retCode, android.R.drawable.ic_dialog_alert);
                            mPayListener.onError(new GyyxError(retMsg));
                        }
                    }
                    break;
                }

                // Messages with other what values skip the switch.
                super.handleMessage(msg);
            }

        };
    }

	/**
	 * Builds a fixed five-entry JSON; a JSONException is only printed, and the entries added
	 * before it are still returned.
	 */
	private String constructRiskItem() {
		JSONObject riskItem = new JSONObject();

		try {
			riskItem.put("game_id_ belongs", "1");
			riskItem.put("game_id", "201407251110120");
			riskItem.put("frms_ware_category", "1003");
			riskItem.put("user_info_mercht_userno", "201407251110120");
			riskItem.put("user_info_dt_register", "201407251110120");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return riskItem.toString();
	}
   
}
