/*
 * Adapts the GyyxMobile SDK to the extension's common adapter interfaces. A lazily created
 * singleton holds a static GyyxMobile handle, and initGYApp must create that handle before login,
 * logout, recharge or the lifecycle calls use it. Each operation wraps the caller's GyyxListener
 * in a cn.mividor.mobile.GyyxListener that forwards results, in some paths reshaping errors into
 * bundles with "code" and "err_message". Login and recharge move their server calls (uploadToken,
 * getPayID) onto new threads, and recharge and the real-name lookup post their results back
 * through baseHandler. addictionPrevention reuses realNameRegister and judges the returned id
 * number by age.
 */
package cn.mividor.platform.module;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import cn.mividor.extension.common.GyyxConfigParameters;
import cn.mividor.extension.common.GyyxListener;
import cn.mividor.extension.common.GyyxSdkBaseAdapter;
import cn.mividor.extension.common.IAddictionPrevention;
import cn.mividor.extension.common.IRealNameSdkAdapter;
import cn.mividor.extension.common.ISetExtendListener;
import cn.mividor.extension.common.UserInfo;
import cn.mividor.mobile.GyyxError;
import cn.mividor.mobile.GyyxMobile;

import java.util.Map;

import org.json.JSONObject;

public class GyyxSDKExtract extends GyyxSdkBaseAdapter implements
		ISetExtendListener, IRealNameSdkAdapter, IAddictionPrevention {
	/**
	 * Created on the first getInstance call and then kept; the private constructor leaves
	 * getInstance as the only way to make one.
	 */
	private static GyyxSDKExtract gyyxSDKExtract = null;
	/**
	 * Static, so every caller shares one SDK handle; it stays null until initGYApp runs, and every
	 * method below that calls mobile needs that call first.
	 */
	private static GyyxMobile mobile;

	private GyyxSDKExtract() {

	}

  
	/**
	 * synchronized stops two threads from both seeing null and each building an instance.
	 */
	public static synchronized GyyxSDKExtract getInstance() {
		if (gyyxSDKExtract == null) {
			gyyxSDKExtract = new GyyxSDKExtract();
		}
		return gyyxSDKExtract;
	}

	 
	public void initGYApp(final GyyxConfigParameters config,
			Activity activity, final GyyxListener listener) {
		// Replaces any earlier UserInfo, so a new init drops the token and ids stored by earlier
		// login and recharge calls.
		userInfo = new UserInfo();
		mContext = activity;
		// orientation is 1 only for "portrait" in any letter case; any other value, including
		// "landscape" or null, gives 0. For example, "Portrait" gives 1 and "LANDSCAPE" gives 0.
		int orientation = 0;
		if ("portrait".equalsIgnoreCase(config
				.getOriention())) {
			
			orientation = 1;
		}
		mobile = GyyxMobile.getInstance(activity, config.getAppId(),
				config.getPlatformIdMd5(), config.getAppKey(), orientation,
				config.getExtendId());
		// Runs only after the SDK handle exists, and before the listener hears completion.
		uploadStartLog(config, activity);
		// The listener is optional here, and on success it receives null rather than a bundle.
		if (listener != null) {
			listener.onComplete(null);
		}
		
	}
 
	public void loginGYApp(final GyyxConfigParameters config,
			final GyyxListener listener,  Context context) {
		// Delegates with showGiftInfo set to false.
		loginGYApp(config, listener, context, false);	
	}

	  
	public void loginGYApp(final GyyxConfigParameters config,
			final GyyxListener listener,  Context context,
			boolean showGiftInfo) {
		// Recomputed from config on each login, so a changed orientation setting takes effect on
		// the next call.
		int orientation = 0;
		if ("portrait".equalsIgnoreCase(config
				.getOriention())) {
			
			orientation = 1;
		}
		mobile.login(orientation,  new cn.mividor.mobile.GyyxListener() {

			@Override
			public void onException(Exception e) {
				listener.onException(e);

			}

			@Override
			public void onError(GyyxError err) {
				// SDK errors are reshaped into code "1002" plus the SDK's error text, the same
				// shape that recharge uses for SDK failures.
				Bundle bundle = new Bundle();
				bundle.putString("code", "1002");
				bundle.putString("err_message", err.getError());
				listener.onError(bundle);

			}

			@Override
			public void onComplete(final Bundle bundle) {
				// The token is stored before the server check, so userInfo holds it even when
				// uploadToken returns false.
				userInfo.setToken(bundle.getString("token"));
				// uploadToken runs on a new thread, and backSuccess is reached only when
				// uploadToken returns true.
				new Thread() {
					public void run() {
						
						if (uploadToken(config, listener,
								bundle.getString("token"), "")) {
							backSuccess(listener,
									bundle.getString("token"));
						}

					};

				}.start();

			}

			@Override
			public void onCancel() {
				listener.onCancel();

			}

		}, showGiftInfo);

	}

	 
	public void logoutGYApp(GyyxConfigParameters config,
			final GyyxListener listener,  Context activity) {
		Log.i("----->", "in logoutGYApp");
		// The listener is also installed as GyyxMobile's static logout listener, replacing any
		// listener registered through setExtendListener("logout").
		GyyxMobile.logOutlistener = new cn.mividor.mobile.GyyxListener() {

			@Override
			public void onException(Exception e) {
				listener.onException(e);

			}

			@Override
			public void onError(GyyxError err) {
				// The SDK error detail is dropped, and the listener receives a null bundle instead
				// of the code/err_message shape that login uses.
				listener.onError(null);

			}

			@Override
			public void onComplete(Bundle bundle) {
				listener.onComplete(bundle);

			}

			@Override
			public void onCancel() {
				listener.onCancel();

			}

		};

		((Activity) activity).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// This is reached through runOnUiThread, so the context argument must be an
				// Activity, or the cast above throws ClassCastException.
				mobile.logout(new cn.mividor.mobile.GyyxListener() {

					@Override
					public void onException(Exception e) {
						listener.onException(e);

					}

					@Override
					public void onError(GyyxError err) {
						listener.onError(null);

					}

					@Override
					public void onComplete(Bundle bundle) {
						listener.onComplete(bundle);

					}

					@Override
					public void onCancel() {
						listener.onCancel();

					}

				});
			}
		});

	}

	 
	/**
	 * Validates the request, then asks getPayID for a server order on a new thread. On baseHandler
	 * it passes that order to mobile.recharge. The listener gets code "0" if the server result is
	 * not "success".
	 */
	public void rechargeGYApp(final GyyxConfigParameters config,
			final String item, final double price, final int count,
			final String order, final String notifyUrl, final Map obligate,
			final Activity activity, final GyyxListener listener) {
		// When rechargeParamJudge rejects price, count or order, no thread starts and nothing
		// further runs.
		if (rechargeParamJudge(price, count, order, listener)) {
			new Thread(new Runnable() {

				public void run() {
					// serverFlag and description each fall back to "0" when absent. obligate
					// itself must be non-null, because get is called on it directly.
					String serverFlag;
					if (obligate.get("serverFlag") != null) {
						serverFlag = (String) obligate
								.get("serverFlag");
					} else {
						serverFlag = "0";
					}
					String description;
					if (obligate.get("description") != null) {
						description = (String) obligate
								.get("description");
					} else {
						description = "0";
					}

					// The total is count * price as a double. For example, count 3 and price 6.0
					// give "18.0", and String.valueOf(6.0) gives "6.0".
					final JSONObject payID = getPayID(
							config,
							order,
							userInfo.getID(),
							item,
							String.valueOf(count), String.valueOf(price),
							String.valueOf(count * price), notifyUrl, obligate);
					// These are copied into final locals so the inner Runnable can capture them.
					final String f_serverFlag = serverFlag;
					final String f_description = description;

					baseHandler.post(new Runnable() {
						public void run() {
							if (payID != null) {
								Log.i("----->", payID.toString());
							} else {
								return;
							}
							try {
								// getString throws JSONException for any missing key, and the
								// catch below turns that into onException.
								String result = payID
										.getString("result");
								// The user id and name are overwritten from the server reply
								// before the SDK call, so the bundle's "userId" carries the new
								// id.
								userInfo.setID(payID
										.getString("user_id"));
								userInfo.setName(payID
										.getString("user_name"));
								final String order_nolast = payID
										.getString("order_no");
								final String gws_url = payID.getString("gws_url");
								
								if (!result.equals("success")) {
									Bundle bundle = new Bundle();
									bundle.putString("code", "0");
									bundle.putString(
											"err_message",
											"0");
									listener.onError(bundle);
								} else {
									if (order_nolast == null) {
										Bundle bundle = new Bundle();
										bundle.putString("code", "0");
										bundle.putString(
												"err_message",
												"0");
										listener.onError(bundle);
									} else {
										Bundle bundle = new Bundle();
										// The "orientation" key is set only for "portrait" (1) or
										// "landscape" (0); any other value leaves it absent from
										// the bundle.
										if ("portrait".equalsIgnoreCase(config
												.getOriention())) {
											bundle.putInt(
													"orientation",
													1);
										} else if ("landscape"
												.equalsIgnoreCase(config
														.getOriention())) {
											bundle.putInt(
													"orientation",
													0);
										}

										// The SDK receives the server's gws_url here; the
										// notifyUrl argument reaches only getPayID.
										bundle.putString(
												"notify_url",
												gws_url);
										bundle.putString(
												"server_flag",
												f_serverFlag);
										bundle.putString("item", item);
										bundle.putDouble("price", price);
										bundle.putInt("count", count);
										bundle.putString(
												"order_no",
												order_nolast);
										bundle.putString("userId",
												userInfo.getID());
										// "privatedata" carries the obligate "description" value,
										// or "0" when there is none.
										bundle.putString(
												"privatedata",
												f_description);
										mobile.recharge(bundle,
												new cn.mividor.mobile.GyyxListener() {

													@Override
													public void onException(Exception e) {
														listener.onException(e);

													}

													@Override
													public void onError(GyyxError err) {
														Bundle bundle = new Bundle();
														bundle.putString(
																"err_message",
																err.getError());
														bundle.putString(
																"code",
																"1002");
														listener.onError(bundle);

													}

													@Override
													public void onComplete(Bundle bundle) {
														String game_order_no = bundle
																.getString("GameOrderNo");
														String gyyx_order_no = order_nolast;
														String rmb_yuan = bundle.get(
																"RmbYuan")
																.toString();

														// The result is rebuilt with the SDK's game order
														// number, the server's order number, and the amount
														// as text.
														Bundle value = new Bundle();

														value.putString(
																"game_order_no",
																game_order_no);

														value.putString(
																"gyyx_order_no",
																gyyx_order_no);

														value.putString(
																"rmb_yuan",
																rmb_yuan);
														listener.onComplete(value);

													}

													@Override
													public void onCancel() {
														listener.onCancel();

													}
													
												});

									}

								}
							} catch (Exception e) {
								// Any failure in parsing the reply or starting the SDK call is
								// reported through onException on the baseHandler thread.
								listener.onException(e);
								e.printStackTrace();
							}

						}
					});

				}
				
			}).start();
			Bundle bundle = new Bundle();
			if ("portrait".equalsIgnoreCase(config
					.getOriention())) {
				bundle.putInt("orientation", 1);
			} else if ("landscape".equalsIgnoreCase(config
					.getOriention())) {
				bundle.putInt("orientation", 0);
			}
		}
	}

	  
	/**
	 * resume, pause and destroy forward straight to mobile, so each needs initGYApp to have run
	 * first.
	 */
	public void resumeGYApp(Activity activity) {
		mobile.resume(activity);
	}

	  
	public void pauseGYApp() {
		mobile.pause();

	}

	 
	public void destoryGYApp() {
		mobile.destroy();
	}


	 
	/**
	 * Only "logout" and "postive" are recognised; for any other type, the wrapper is built and
	 * discarded. SDK errors reach the listener as a null bundle.
	 */
	public void setExtendListener(String type, final GyyxListener listener) {
		cn.mividor.mobile.GyyxListener temp_listener = new cn.mividor.mobile.GyyxListener() {

			@Override
			public void onException(Exception e) {
				listener.onException(e);

			}

			@Override
			public void onError(GyyxError err) {
				listener.onError(null);

			}

			@Override
			public void onComplete(Bundle bundle) {
				listener.onComplete(bundle);

			}

			@Override
			public void onCancel() {
				listener.onCancel();

			}

		};
		if (type.equals("logout")){
			GyyxMobile.logOutlistener = temp_listener;
		}
		else if (type.equals("postive")){
			GyyxMobile.postivelistener = temp_listener;
		}
	}

	/**
	 * 实名制：平台有该用户的实名信息时 onComplete（real_name、id_number），没有时 onCancel
	 */
	public void realNameRegister(GyyxConfigParameters config, final String userId, final GyyxListener listener) {
		// The lookup runs on a new thread, and every outcome, including an exception, is posted
		// through baseHandler.
		new Thread() {
			public void run() {
				try {
					final JSONObject identity = getUserIdentity(userId);
					baseHandler.post(new Runnable() {
						public void run() {
							if (identity == null) {
								listener.onCancel();
								return;
							}
							Bundle bundle = new Bundle();
							// optString does not throw for a missing key, so a record lacking one
							// field still completes.
							bundle.putString("real_name", identity.optString("real_name"));
							bundle.putString("id_number", identity.optString("id_number"));
							listener.onComplete(bundle);
						}
					});
				} catch (final Exception e) {
					baseHandler.post(new Runnable() {
						public void run() {
							listener.onException(e);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * 防沉迷：按实名信息的出生日期，成年 onComplete，未成年 onError，没有实名信息 onCancel
	 */
	public void addictionPrevention(GyyxConfigParameters config, String userId, final GyyxListener listener) {
		// Only realNameRegister's onComplete is judged here; the other three callbacks pass
		// through unchanged.
		realNameRegister(config, userId, new GyyxListener() {
			@Override
			public void onComplete(Bundle identity) {
				// An age of exactly 18 counts as adult. For example, getAge returning 18 leads to
				// onComplete(null), while 17 leads to onError.
				if (getAge(identity.getString("id_number")) >= 18) {
					listener.onComplete(null);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("err_message", "未成年");
					listener.onError(bundle);
				}
			}

			@Override
			public void onError(Bundle bundle) {
				listener.onError(bundle);
			}

			@Override
			public void onException(Exception e) {
				listener.onException(e);
			}

			@Override
			public void onCancel() {
				listener.onCancel();
			}
		});
	}

	 
	public void exitGYApp(Context context, GyyxListener listener) {
		
		// Completes at once with null; this method makes no SDK call.
		listener.onComplete(null);

	}
	 
}
