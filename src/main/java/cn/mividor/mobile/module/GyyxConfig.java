/*
 * Collects the numeric codes passed as Message.what between request classes and their Handlers,
 * the error strings sent as message objects, the signature type name and one mutable flag. Most
 * request kinds have a complete/failed pair. GUserInfo compares its complete argument with
 * LOGIN_USER_INFO_COMPLETE to switch into login mode. Every int code here is distinct, so one
 * Handler can dispatch on all of them. A new code must avoid existing values; 15 and 66 to 69 are
 * still free.
 */
package cn.mividor.mobile.module;

public class GyyxConfig
{
	/**
	 * Not final. GSMSStat sends the current value as sign_type, while the signature itself is
	 * always computed with MD5.
	 */
	public static String SIGN_TYPE = "MD5";

	//获取access_token返还值

	public static final int ACCESS_TOKEN_COMPLETE = 10;

	public static final int ACCESS_TOKEN_FAILED = 11;

	//获取用户信息返还值

	public static final int USER_INFO_COMPLETE = 12;

	public static final int USER_INFO_FAILED = 13;

	public static final int USER_INFO_TOKEN_NOTFOUND = 14;

	//手机号登陆返还值

	public static final int PHONE_COMPLETE = 9;

	public static final int AUTH_PHONE_COMPLETE = 16;

	public static final int AUTH_PHONE_FAILED = 17;

	//发送短信成功失败返还值

	public static final int SEND_SMS_COMPLETE = 18;

	public static final int SEND_SMS_FAILED = 19;

	//短信验证码验证返还值

	public static final int VERIFY_SMS_COMPLETE = 20;

	public static final int VERIFY_SMS_FAILED = 21;

	//登陆使用的获取认证手机信息返还值，包括是否需要验证码

	public static final int GET_AUTH_PHONE_COMPLETE = 22;

	public static final int GET_AUTH_PHONE_FAILED = 23;

	//支付使用的用户信息返还值

	public static final int PAY_USER_INFO_COMPETE = 24;

	public static final int PAY_USER_INFO_FAILED = 25;

	//支付使用的登陆密码验证返还值

	public static final int POSIVITE_USER_INFO_COMPLETE = 26;

	public static final int POSIVITE_USER_INFO_FAILED = 27;

	//支付使用的获取认证手机号返还值，包括是否需要验证码验证

	public static final int AUTH_PHONE_USER_INFO_COMPLETE = 28;

	public static final int AUTH_PHONE_USER_INFO_FAILED = 29;

	//手机号码不存在
	public static final int GET_AUTH_PHONE_NOT_FOUND = 30;

	//登录中获取用户信息
	public static final int LOGIN_USER_INFO_COMPLETE = 31;

	//判断是否请求短信验证
	public static final int IS_SHOW_VERIFY = 32;

	//普通登录
	public static final int NORMAL_LOGIN = 33;

	//短信验证登录
	public static final int NORMAL_VERIFY = 34;

	//调用登录的标示
	public static final int LOGIN_USER_LOGIN_ERROR = 35;

	public static final int LOGIN_USER_LOGIN_SUCCESS = 36;

	//找回密码中用户信息找回
	public static final int GET_AUTH_PHONE_FAILED_FINDPWD = 37;

	public static final int GET_AUTH_PHONE_FINDPWD = 38;

	//找回密码成功失败
	public static final int FINDPWD_SUCCESS = 39;

	public static final int ON_SEND_PWD_SUCCESS = 40;

	public static final int ON_SEND_PWD_FAIL = 41;

	public static final int FINDPWD_FAILD = 42;

	//标示登录失败请check重新登录
	public static final int LOGIN_USER_LOGIN_FAIL = 43;

	//找回密码错误标识
	public static final int FINDPWD_ERROR = 44;

	//充值中是否需比对验证号码
	public static final int CHARGE_VERIFY = 45;

	public static final int CHARGE_FAILED = 46;

	public final static int CREATE_ORDER_SUCCESS = 52;

	public final static int CREATE_ORDER_FAIL = 53;

	public final static int CREATE_WXORDER_SUCCESS = 64;

	public final static int CREATE_CFTORDER_SUCCESS = 65;
	public final static int CREATE_YLORDER_SUCCESS = 71;
	public final static int CREATE_ORDER_FAIL_WX = 70;

	/**
	 * Unlike most pairs, the card-charge codes put success above failure: 50/49 and 48/47.
	 */
	public final static int PCARD_CHARGE_SUCCESS = 50;

	public final static int PCARD_CHARGE_FAIL = 49;

	public final static int GCARD_CHARGE_SUCCESS = 48;

	public final static int GCARD_CHARGE_FAIL = 47;

	public final static int GET_BALANCE_SUCCESS = 54;

	public final static int GET_BALANCE_FAIL = 55;

	public final static int PAY_USER_INFO_TO_CHARGE = 56;

	public final static int PAY_UPADTE = 57;

	public final static int LOGIN_GETTOKEN = 58;
	
	public final static int CREATE_ORDER_FAIL_EMTEY = 59;
	
	public final static int CHARGE_USER_INFO_COMPETE = 51;
	
	public final static int REGISTRATION_PHONE_COMPLETE = 60;
	
	public final static int REGISTRATION_PHONE_FAIL = 61;
	//创建订单并成功的返回码
	public final static int CREATE_BFBORDER_SUCCESS = 73;

	public final static int POSTIVE_PHONE_COMPLETE = 62;

	public final static int POSTIVE_PHONE_FAIL = 63;

	public final static int CREATE_LLORDER_SUCCESS = 72;
	//获取OrderID返回值

	public static final int ORDER_INFO = 1;

	public static final int ORDER_INFO_FAILED = 2;

	public static final int PAY_COMPLETE = 3;

	public static final int PAY_FAILED = 4;

	public static final int QUICKLOGIN_COMPLETE = 7;

	public static final int QUICKLOGIN_FAILED = 8;

	/**
	 * Public mutable static flag shared by all users of this class.
	 */
	public static boolean isRegistrationLogin=false;

	//常量配置
	public static final String ERROR_NO_NETWORK = "error_no_network";
	/**
	 * GUserInfo sends this when the reply body is not valid JSON or has no "error" field.
	 */
	public static final String ERROR_DATA_FORMAT = "error_data_format";
	/**
	 * GUserInfo sends this when the reply has no body at all.
	 */
	public static final String ERROR_REQUEST = "error_request";
	/**
	 * These fixed strings share the "error_" prefix with the codes GUserInfo builds from a server
	 * error name, so a receiver can handle both kinds alike.
	 */
	public static final String ERROR_AMOUNT = "error_amount";
	public static final String ALI_ERROR_SIGN = "0000";

	// 支付宝支付信息返回码
	public static final int ALI_PAY_RESULT = 5;
	/**
	 * Codes 5 and 6 fill the gap between the order/pay codes 1–4 and the quick-login codes 7–8.
	 */
	public static final int ALI_PAY_SERVICE = 6;

}
