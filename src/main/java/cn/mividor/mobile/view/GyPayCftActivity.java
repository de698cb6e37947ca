/*
 * Runs a payment in a WebView opened with the caller's tokenId, and reports the result through the
 * static payListener. Success is detected when the current URL starts with cftPaySuccess. That can
 * happen on a back press, or when the page calls the JavaScript bridge registered as "CftPay".
 * Back with no history, or back on the gateway's first page, reports a cancel instead. payListener
 * must be set before this activity starts, since it is called without a null check.
 */
package cn.mividor.mobile.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cn.mividor.mobile.GyyxListener;
import cn.mividor.mobile.utils.RHelper;

import java.util.HashMap;
import java.util.Map;

public class GyPayCftActivity extends GyAbstractBaseActivity {
	private WebView mWebView;
	private ProgressBar pbLoading;
	/**
	 * Static, so it is shared by every instance and assigned from outside before launch.
	 */
	public static GyyxListener payListener;
	private Bundle bundle;
	private String tokenId;
	private Handler mHandler;
	private String cftPayFirstUrl = "https://www.tenpay.com/v2/html5/basic/paycenter/default/fast/login.shtml";
	private String cftPaySuccess = "https://pay.vendor.example/html/t_success_android.html";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tokenId = getIntent().getStringExtra("tokenId");
		bundle = new Bundle();
		initView();
		mHandler = new Handler();
		// Exposes WebAppInterface to page scripts under the name "CftPay", so a page can call
		// CftPay.cftPaySuccess(...).
		mWebView.addJavascriptInterface(new WebAppInterface(this), "CftPay");
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {						
				super.onPageStarted(view, url, favicon);
				pbLoading.setVisibility(View.VISIBLE);
			};
            @Override
            public void onPageFinished(WebView view, String url) {
            	super.onPageFinished(view, url);
            	pbLoading.setVisibility(View.INVISIBLE);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
    			System.out.println("url:"+url);
    			// Loads every link in this same WebView instead of handing it to another app.
    			view.loadUrl(url);
            	return true;
            }
        });
		mWebView.loadUrl("https://wap.tenpay.com/cgi-bin/wappayv2.0/wappay_gate.cgi/?token_id="+tokenId);
		pbLoading.setVisibility(View.VISIBLE);
	}
	public void initView(){
		pbLoading=(ProgressBar)findViewById(RHelper.getIdResIDByName(this, "recharge_pb_loading"));
		mWebView=(WebView)findViewById(RHelper.getIdResIDByName(this, "wv_pay_cft"));
		WebSettings webSettings=mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Under WebSettings, a null user agent selects the system default.
		webSettings.setUserAgentString(null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			System.out.println("urlback:"+mWebView.getUrl());
			// Leaving from the first page, or from a page with no history, counts as cancelling
			// the payment.
			if(!mWebView.canGoBack() || cftPayFirstUrl.equals(mWebView.getUrl())){
				finish();
				notifyGamePayCancel();
			}else{
				if (mWebView.getUrl().startsWith(cftPaySuccess)) {
					notifyGamePaySuccess(mWebView.getUrl());
					finish();
				}
				mWebView.goBack();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void notifyGamePayCancel() {
		payListener.onCancel();
	}
	public void notifyGamePaySuccess(String url) {
		Log.d("cft_url_param", url);
		// Reads the query string. For example, "?total_fee=1500&x" gives total_fee "1500" and x
		// "", and RmbYuan becomes 15.0. A URL with no '?' sends no callback at all.
		int position = url.indexOf("?");
		if (position != -1) {
			String arg = url.substring(position + 1);
			String[] parmsArr = arg.split("&");
			Map<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < parmsArr.length; i++) {
				String[] single = parmsArr[i].split("=");
				map.put(single[0], (single.length >= 2) ? single[1] : "");
			}
			String gameOrder=getIntent().getStringExtra("gameOrder");
			bundle.putString("GameOrderNo", gameOrder);
			// Both order numbers are filled from the same "gameOrder" extra.
			bundle.putString("GyyxOrderNo", gameOrder);
			bundle.putDouble("RmbYuan", Double.valueOf(map.get("total_fee")) / 100);
			bundle.putString("privatedata", getIntent().getStringExtra("privatedata"));
			payListener.onComplete(bundle);
		}
	}
	public class WebAppInterface {
	    Context mContext;
	    WebAppInterface(Context c) {
	        mContext = c;
	    }
	    @JavascriptInterface
	    public void cftPaySuccess(String info){
	    	// Bridge methods are called on a WebView background thread. Posting to mHandler,
	    	// created on the main thread in onCreate, moves the URL check and finish onto the UI
	    	// thread.
	    	mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mWebView.getUrl().startsWith(cftPaySuccess)) {
						finish();
						notifyGamePaySuccess(mWebView.getUrl());
					}
				}
			});
	    }
	}
	@Override
	void setContentView() {
		setContentView(RHelper.getLayoutResIDByName(this, "gy_activity_recharge_cft"));
	}
}
