/*
 * Starts a Baidu Pay checkout for the order held by GyyxPay and turns the SDK result into listener
 * calls and toasts. pay builds a signed query string with createOrderInfo, fixes the SDK
 * orientation, and registers a callback whose onPayResult forwards the status and description to
 * handlepayResult. handlepayResult reads the state code out of the description and calls
 * onComplete for code 0 only when ResultChecker.checkSign returns 2.
 */
package cn.mividor.mobile.pay.baidu;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import cn.mividor.mobile.GyyxListener;
import cn.mividor.mobile.pay.GyyxPay;

import com.baidu.android.pay.BaiduPay;
import com.baidu.android.pay.PayCallBack;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class BaiduPayGyyx extends GyyxPay {

	public BaiduPayGyyx(Activity context, String orderNo, String notifyUrl,String goodsName, String totalMoney, String gameOrder, GyyxListener payListener){
		super( context, orderNo, notifyUrl, goodsName, totalMoney, gameOrder, payListener);
	}

	public BaiduPayGyyx(){

	}
	@Override
	public void pay() {
		String orderInfo = createOrderInfo();
		BaiduPay.getInstance().setOrientation(mContext, 2);
		// Both flag methods return false, and the trailing empty map passes no extra parameters to
		// doPay.
		BaiduPay.getInstance().doPay(mContext, orderInfo, new PayCallBack() {

			@Override
			public boolean isPreCashier() {
				return false;
			}

			@Override
			public boolean isHideLoadingDialog() {
				return false;
			}

			@Override
			public void onPayResult(int statuscode, String msg) {
				Log.d("GYYX_SDK", "result=" + statuscode + "#" + "desc=" + msg);
				handlepayResult(statuscode,msg);
			}
		}, new HashMap<String, String>());


	}
	
	/**
	 * Closes the activity first, then takes the text between "statecode={" and "};order_no=".
	 * Example: "statecode={0};order_no=A1" gives startIndex 0+11=11 and endIndex 12, so result2 is
	 * "0". A null payDesc, a missing "};order_no=" or a non-numeric mTotalMoney throws inside the
	 * try and ends in onException plus a failure toast. Codes other than 0 to 4 produce nothing.
	 */
	private void handlepayResult(int result, String payDesc){
		mContext.finish();
    	String statecode="statecode={";
		try{
			Log.d("GYYX_SDK","msg:"+payDesc);
			// 取出 statecode={...} 中的状态码
			int startIndex=payDesc.indexOf("statecode=")+statecode.length();
			int endIndex=payDesc.indexOf("};order_no=");
			String result2=payDesc.substring(startIndex, endIndex);
			Bundle bundle;
			if("0".equals(result2)){
				Log.d("GYYX_SDK", "payDesc:" + payDesc);
				// Code 0 alone is not enough: the whole description must also get 2 from
				// checkSign, or only a toast is shown and no listener is called.
				if(ResultChecker.checkSign(payDesc) == 2){
					bundle = new Bundle();
					bundle.putString("GameOrderNo", mGameOrder);
					bundle.putString("GyyxOrderNo", mOrderNo);
					bundle.putDouble("RmbYuan", Double.valueOf(mTotalMoney));
					mPayListener.onComplete(bundle);
					Toast.makeText(mContext, "支付成功", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(mContext, "返回结果验签不通过", Toast.LENGTH_SHORT).show();
				}
			} else if("1".equals(result2)){
				Toast.makeText(mContext, "支付处理中", Toast.LENGTH_SHORT).show();
			} else if("2".equals(result2)){
				// Code 2 is the only branch besides 0 that calls the listener.
				mPayListener.onCancel();
			} else if("3".equals(result2)){
				Toast.makeText(mContext, "不支持该种支付方式", Toast.LENGTH_SHORT).show();
			} else if("4".equals(result2)){
				Toast.makeText(mContext, "无效的登陆状态", Toast.LENGTH_SHORT).show();
			}
		}catch(Exception e){
			Log.d("GYYX_SDK","Exception",e);
			mPayListener.onException(e);
			Toast.makeText(mContext, "支付失败", Toast.LENGTH_SHORT).show();
		}
	}

    /** 
     * 创建订单信息 
     */  
    private String createOrderInfo() { 
    	// Turns the yuan string into a whole count of hundredths: "0.29"*100 is
    	// 28.999999999999996, Math.round gives 29, Double.toString gives "29.0", and cutting at
    	// the dot leaves "29".
    	String orderTotal=((Double)(double)Math.round(Double.valueOf(mTotalMoney)*100)).toString();
    	String totalBiNum="1";
    	String totalMoney=orderTotal.substring(0, orderTotal.indexOf("."));
    	Log.d("totalMoney",orderTotal);
		BigDecimal bPrice = new BigDecimal(totalMoney); 
		BigDecimal bNum = new BigDecimal(totalBiNum); 
		BigDecimal multiple=bPrice.multiply(bNum);      
		// 生成订单时间
		Date currentTime = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String orderCreateTime = formatter.format(currentTime);
		
        // Signing form: keys are appended in alphabetical order, and both goods fields hold the
        // bytes from getUTF8toGBKString decoded with the platform default charset.
        StringBuffer orderInfo = new StringBuffer();
        orderInfo.append("currency=").append("1").append("&extra=");
        orderInfo.append("&goods_desc=")
                 .append(new String(getUTF8toGBKString(mGoodsName)))
            .append("&goods_name=")
                .append(new String(getUTF8toGBKString(mGoodsName)))
            .append("&input_charset=")
                .append("1").append("&order_create_time=")
                .append(orderCreateTime)
		        .append("&order_no=").append(mOrderNo)
			    .append("&pay_type=").append("2")
			    .append("&return_url=").append(mNotifyUrl)
			    .append("&service_code=").append("1")
			    .append("&sign_method=").append("1")
			    .append("&sp_no=").append(PartnerConfig.PARTNER_ID)
			    .append("&total_amount=").append(multiple)
			    .append("&version=").append("2");
        
        // Returned form: the same keys and order, but both goods fields are URL-encoded as GBK, so
        // the signature covers different goods text than is sent. An unsupported GBK charset is
        // only printed.
        StringBuffer orderEncode = new StringBuffer();
        orderEncode.append("currency=").append("1").append("&extra=");
        try {
			orderEncode.append("&goods_desc=")
			         .append(URLEncoder.encode(mGoodsName,"GBK"))
			    .append("&goods_name=")
			        .append(URLEncoder.encode(mGoodsName,"GBK"))
			    .append("&input_charset=")
			        .append("1").append("&order_create_time=")
			        .append(orderCreateTime)
			    .append("&order_no=").append(mOrderNo)
			    .append("&pay_type=").append("2")
			    .append("&return_url=").append(mNotifyUrl)
			    .append("&service_code=").append("1")
			    .append("&sign_method=").append("1")
			    .append("&sp_no=").append(PartnerConfig.PARTNER_ID)
			    .append("&total_amount=").append(multiple)
			    .append("&version=").append("2");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        
        // The key is appended only to the MD5 input; the returned string carries just the sign.
        String md5Sign = BaiduMD5.toMD5(orderInfo.toString()+"&key="+PartnerConfig.MD5_PRIVATE);
        
        String str = orderEncode.append("&sign=").append(md5Sign).toString();
        Log.d("GYYX_SDK", str);
        return str;
    }
    
    /**
     * Encodes chars by hand: below 128 gives one byte, any other char gives three bytes in the
     * 1110xxxx 10xxxxxx 10xxxxxx layout. For "a中" (U+4E2D) the first pass counts 1+3=4 bytes and
     * the second writes 61 E4 B8 AD.
     */
    public static byte[] getUTF8toGBKString(String unicodeStr) {    
        int utfByteCount = 0;    
        for (int i = 0; i < unicodeStr.length(); i++) {    
          // 非 ASCII 字符按三个字节编码    
          int chr = unicodeStr.charAt(i);    
          if (chr >= 0 && chr < (1 << 7)) {    
            utfByteCount++;    
          } else {    
            utfByteCount += 3;    
          }    
        }    
        byte[] utfBytes = new byte[utfByteCount];    
        int utfByteIndex = 0;    
        for (int i = 0; i < unicodeStr.length(); i++) {    
          int chr = unicodeStr.charAt(i);    
          if (chr >= 0 && chr < (1 << 7)) {    
            utfBytes[utfByteIndex++] = (byte) chr;    
          } else {    
            utfBytes[utfByteIndex++] = (byte) (0xE0 | (chr >> 12 & 0xF));    
            utfBytes[utfByteIndex++] = (byte) (0x80 | (chr >> 6 & 0x3F));    
            utfBytes[utfByteIndex++] = (byte) (0x80 | (chr & 0x3F));    
          }    
        }    
        if (utfByteIndex < utfBytes.length) {    
          byte[] tmpByteArray = new byte[utfByteIndex];    
          System.arraycopy(utfBytes, 0, tmpByteArray, 0, utfByteIndex);    
          return tmpByteArray;    
        }    
        return utfBytes;    
    }

}
