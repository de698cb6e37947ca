/*
 * Stand-in for the platform's account (passport), SMS, pay, customer-service and log servers that the SDK calls at
 * fixed URLs; stubs/hosts points their names at 127.0.0.1. It routes by path, keeps its state in memory and is the
 * SMS gateway: tests read a sent code from it as a person reads the phone.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {

	// 已登记的应用：client_id -> client key（与AndroidManifest的appId/appKey一致）
	private static final Map<String, String> CLIENTS = new HashMap<String, String>();
	static {
		CLIENTS.put("zw1001", "zwkey1234567890a");
	}

	private static final SecureRandom RANDOM = new SecureRandom();

	// 状态只用java.*类型，放在系统属性里：Robolectric每个沙箱各有一份本类，也共用同一个服务器和状态
	private static List<Map<String, String>> accounts;
	private static Map<String, Map<String, String>> tokens;
	private static Map<String, String> codes;
	private static Map<String, String> devices;
	private static List<Map<String, String>> logs;
	private static List<Map<String, String>> orders;
	private static AtomicLong seq;
	private static Map<String, Map<String, String>> cards;

	/**
	 * 启动80(http)与443(https)端口，每个JVM只启动一次
	 */
	@SuppressWarnings("unchecked")
	public static void start() {
		synchronized (System.getProperties()) {
			Object[] state = (Object[]) System.getProperties().get("stubs.server");
			if (state == null) {
				state = new Object[] { new ArrayList<Map<String, String>>(), new HashMap<String, Map<String, String>>(),
						new HashMap<String, String>(), new HashMap<String, String>(), new ArrayList<Map<String, String>>(),
						new ArrayList<Map<String, String>>(), new AtomicLong(10000), new HashMap<String, Map<String, String>>() };
				try {
					StubServer handler = new StubServer();
					HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
					http.createContext("/", handler);
					http.start();
					char[] pass = System.getProperty("stubs.pass").toCharArray();
					KeyStore ks = KeyStore.getInstance("PKCS12");
					InputStream in = new FileInputStream(System.getProperty("stubs.keystore"));
					ks.load(in, pass);
					in.close();
					KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
					kmf.init(ks, pass);
					SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
					ssl.init(kmf.getKeyManagers(), null, null);
					HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
					https.setHttpsConfigurator(new HttpsConfigurator(ssl));
					https.createContext("/", handler);
					https.start();
				} catch (Exception e) {
					throw new RuntimeException("stub server failed to start", e);
				}
				System.getProperties().put("stubs.server", state);
			}
			accounts = (List<Map<String, String>>) state[0];
			tokens = (Map<String, Map<String, String>>) state[1];
			codes = (Map<String, String>) state[2];
			devices = (Map<String, String>) state[3];
			logs = (List<Map<String, String>>) state[4];
			orders = (List<Map<String, String>>) state[5];
			seq = (AtomicLong) state[6];
			cards = (Map<String, Map<String, String>>) state[7];
		}
	}

	/**
	 * 发到该手机的最后一条短信验证码（如同看手机），没有则为null
	 */
	public static String lastSmsCode(String phone) {
		synchronized (accounts) {
			return codes.get(phone);
		}
	}

	/**
	 * 最后一次生成的图形验证码
	 */
	public static String lastCaptcha() {
		synchronized (accounts) {
			return codes.get("captcha");
		}
	}

	/**
	 * 收到的日志，每条带kind（start/login/register/phone/sms/feedback）和请求的全部参数
	 */
	public static List<Map<String, String>> logs() {
		synchronized (accounts) {
			return new ArrayList<Map<String, String>>(logs);
		}
	}

	/**
	 * 直接建账号，type如custom/phone/auto/findcode（findcode时password为找回码），phone为绑定手机（可为null）；返回user_id
	 */
	public static String addAccount(String name, String password, String type, String phone) {
		synchronized (accounts) {
			boolean findcode = "findcode".equals(type);
			Map<String, String> acc = create(name, password == null || findcode ? null : md5(password), type, phone);
			acc.put("find_code", findcode ? password : null);
			return acc.get("id");
		}
	}

	/**
	 * 加一张充值卡：kind为gcard（官宝卡）或pcard（手机充值卡），value为面值（元）
	 */
	public static void addCard(String kind, String number, String password, double value) {
		synchronized (accounts) {
			Map<String, String> card = new HashMap<String, String>();
			card.put("pwd", password);
			card.put("value", String.valueOf(value));
			cards.put(kind + "|" + number, card);
		}
	}

	/**
	 * 平台掌握的实名记录（真实姓名、18位身份证号），/api/UserIdentity/ 原样答复
	 */
	public static void setIdentity(String userId, String realName, String idNumber) {
		synchronized (accounts) {
			Map<String, String> acc = byId(userId);
			acc.put("real_name", realName);
			acc.put("id_number", idNumber);
		}
	}

	/**
	 * 平台为该游戏订单号下的最后一单的订单号，没有则为null
	 */
	public static String orderOf(String gameOrderNo) {
		synchronized (accounts) {
			String no = null;
			for (Map<String, String> order : orders) {
				if (gameOrderNo.equals(order.get("game_order_no"))) {
					no = order.get("order_no");
				}
			}
			return no;
		}
	}

	/**
	 * 已发出的设备号（/Device/Gmdi）
	 */
	public static List<String> deviceIds() {
		synchronized (accounts) {
			return new ArrayList<String>(devices.values());
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		form(p, ex.getRequestURI().getRawQuery());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;) {
			body.write(buf, 0, n);
		}
		form(p, body.toString("UTF-8"));
		String path = ex.getRequestURI().getPath().toLowerCase().replaceAll("/+$", "");
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		Object[] reply;
		try {
			synchronized (accounts) {
				reply = answer(path, p, auth, ex);
			}
		} catch (Exception e) {
			reply = new Object[] { 500, json("error", "server_error", "error_description", String.valueOf(e)) };
		}
		byte[] out = reply[1] instanceof byte[] ? (byte[]) reply[1] : ((String) reply[1]).getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type",
				reply[1] instanceof byte[] ? "image/png" : "application/json; charset=utf-8");
		ex.sendResponseHeaders((Integer) reply[0], out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private Object[] answer(String path, Map<String, String> p, String auth, HttpExchange ex) throws Exception {
		Map<String, String> acc;
		String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : p.get("token");
		// 图形验证码：4位数字，Cookie标识本次验证码
		if (path.equals("/oauth2/captcha/create")) {
			String code = String.valueOf(1000 + RANDOM.nextInt(9000));
			String cookie = "captcha=" + UUID.randomUUID().toString().replace("-", "");
			codes.put("captcha", code);
			codes.put(cookie, code);
			ex.getResponseHeaders().add("Set-Cookie", cookie + "; path=/");
			return new Object[] { 200, png(code) };
		}
		// 账号图片（登录、注册后的浮窗）
		if (path.equals("/oauth2/user/accountpng")) {
			acc = tokens.get(p.get("access_token"));
			return acc == null ? reply(401, "error", "invalid_token", "error_description", "登录已失效，请重新登录")
					: new Object[] { 200, png(acc.get("name")) };
		}
		// 账号登录
		if (path.equals("/oauth2/token/login")) {
			acc = find(p.get("username"));
			// 要显示验证码时（见isshowverify），带验证码的请求须带对验证码和取验证码时的Cookie；不带验证码的只核对账号密码
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			if (acc != null && Integer.parseInt(acc.get("fails")) >= 3 && !(empty(p.get("verify_code")) && empty(cookie))
					&& !useCode(cookie, p.get("verify_code"))) {
				return reply(400, "error", "invalid_verify_code", "isshow", "true", "description", "验证码错误");
			}
			if (acc == null || acc.get("pwd") == null || !acc.get("pwd").equalsIgnoreCase(p.get("password"))) {
				if (acc != null) {
					acc.put("fails", String.valueOf(Integer.parseInt(acc.get("fails")) + 1));
				}
				return reply(400, "error", "invalid_grant", "isshow", "true", "description", "用户名或密码错误");
			}
			acc.put("fails", "0");
			return reply(200, "access_token", newToken(acc), "login_log_code", String.valueOf(seq.incrementAndGet()));
		}
		// 连续登录失败3次后显示验证码
		if (path.equals("/oauth2/authforsdk/isshowverify")) {
			acc = find(p.get("user_flag"));
			return reply(200, "isshow", acc != null && Integer.parseInt(acc.get("fails")) >= 3);
		}
		// 设备快速登录：取本设备（mac+imei）最后注册的账号
		if (path.equals("/oauth2/v2/token/anonymouslogin")) {
			acc = byDevice(p.get("mac_address") + "|" + p.get("imei"));
			if (acc == null) {
				return reply(404, "error", "not_found", "error_description", "该设备还没有账号");
			}
			return reply(200, "access_token", newToken(acc));
		}
		// 游客登录：本设备没有账号时建一个auto账号
		if (path.equals("/oauth2/token/anonymouslogin")) {
			acc = byDevice(p.get("unique_id"));
			if (acc == null) {
				acc = create("G" + (seq.get() + 1), null, "auto", null);
				acc.put("device", p.get("unique_id"));
			}
			return reply(200, "access_token", newToken(acc));
		}
		// 注册（账号、手机、找回码）与游客转正
		if (path.equals("/oauth2/v2/token/customregister") || path.equals("/oauth2/token/positivereg")
				|| path.equals("/oauth2/token/phoneregister") || path.equals("/oauth2/token/positivephonereg")
				|| path.equals("/oauth2/v2/token/findcoderegister")) {
			boolean positive = path.contains("positive");
			boolean phone = path.contains("phone");
			boolean findcode = path.contains("findcode");
			String name = findcode ? p.get("auto_account") : p.get("username");
			acc = positive ? tokens.get(token) : null;
			if (positive && acc == null) {
				return reply(401, "error", "invalid_token", "error_description", "登录已失效，请重新登录");
			}
			if (positive && !isGuest(acc)) {
				return reply(400, "error", "not_guest", "error_description", "该账号已是正式账号");
			}
			if (empty(name) || (findcode ? empty(p.get("find_code")) : empty(p.get("password")))) {
				return reply(400, "error", "invalid_request", "error_description", "账号和密码不能为空");
			}
			if (find(name) != null) {
				List<String> free = new ArrayList<String>();
				for (int i = 1; free.size() < 3; i++) {
					if (find(name + i) == null) {
						free.add(name + i);
					}
				}
				return reply(400, "error", "account_repeated", "error_description", phone ? "该手机号已注册" : "该账号已被注册",
						"recommend_usernames", phone || findcode ? null : String.join(",", free));
			}
			if (phone && !useCode(name, p.get("verify_code"))) {
				return reply(400, "error", "invalid_verify_code", "error_description", "短信验证码错误");
			}
			String type = phone ? "phone" : findcode ? "findcode" : "custom";
			if (positive) {
				acc.put("name", name);
				acc.put("pwd", p.get("password"));
				acc.put("type", type);
			} else {
				acc = create(name, p.get("password"), type, null);
			}
			if (phone) {
				acc.put("phone", name);
			}
			if (findcode) {
				acc.put("find_code", p.get("find_code"));
				acc.put("device", p.get("mac_address") + "|" + p.get("imei"));
			}
			return reply(200, "access_token", newToken(acc));
		}
		// 账号+找回码换token
		if (path.equals("/oauth2/v2/token/findcodechecker")) {
			acc = find(p.get("auto_account"));
			if (acc == null || acc.get("find_code") == null || !acc.get("find_code").equals(p.get("find_code"))) {
				return reply(400, "error", "invalid_grant", "error_description", "账号或找回码错误");
			}
			return reply(200, "access_token", newToken(acc));
		}
		// 用户信息（v1读小写的code/type/account，v2读其余字段，各路径同一答复）
		if (path.equals("/oauth2/user/basic") || path.equals("/oauth2/v2/user/basic") || path.equals("/oauth2/v2/user")) {
			acc = tokens.get(token);
			if (acc == null) {
				return reply(401, "error", "invalid_token", "error_description", "登录已失效，请重新登录");
			}
			String name = acc.get("name");
			String phone = acc.get("phone");
			return reply(200, "code", acc.get("id"), "type", acc.get("type"), "account", name, "Type", acc.get("type"),
					"Account", name, "AccountMask", mask(name, 2, 2), "RegEntry", acc.get("type"), "AccountDigest",
					md5(name).substring(0, 8).toUpperCase(), "AuthInfo",
					phone == null ? null : new Raw(json("PhoneNumberMask", mask(phone, 3, 4))));
		}
		// 发短信验证码：按手机号，或按token（改密码）、按账号（找回密码）发到绑定手机
		if (path.equals("/sending")) {
			String phone = p.get("phone");
			if (p.containsKey("token")) {
				acc = tokens.get(p.get("token"));
				phone = acc == null ? null : acc.get("phone");
			} else if (p.containsKey("account")) {
				acc = find(p.get("account"));
				if (acc == null) {
					return reply(400, "ShowMessage", "账号不存在", "Message", "账号不存在");
				}
				phone = acc.get("phone");
			}
			if (empty(phone)) {
				String m = p.containsKey("phone") ? "手机号不能为空" : "该账号没有绑定手机";
				return reply(400, "ShowMessage", m, "Message", m);
			}
			codes.put(phone, String.valueOf(100000 + RANDOM.nextInt(900000)));
			return reply(202, "Countdown", 60);
		}
		// 已登录账号绑定手机（手机号AES加密）
		if (path.startsWith("/user/authphone/")) {
			acc = tokens.get(path.substring("/user/authphone/".length()));
			String key = CLIENTS.get(p.get("client_id"));
			if (acc == null || key == null) {
				return reply(401, "Message", "登录已失效，请重新登录");
			}
			String phone = decrypt(p.get("phoneno"), key);
			if (!useCode(phone, p.get("checkcode"))) {
				return reply(400, "Message", "短信验证码错误");
			}
			acc.put("phone", phone);
			return reply(200, "Message", "success");
		}
		// 身份信息+短信验证码绑定手机；身份信息+新密码设置密码
		if (path.equals("/oauth2/v2/user/authphone") || path.equals("/oauth2/v2/user/newpassword")) {
			acc = tokens.get(token);
			if (acc == null) {
				return reply(401, "message", "登录已失效，请重新登录");
			}
			boolean bind = path.endsWith("authphone");
			if (bind && !useCode(p.get("phone_num"), p.get("verify_code"))) {
				return reply(400, "message", "短信验证码错误");
			}
			// 客户端发来摘要：明文实名记录按其摘要核对（邮箱有记录才核对）；没有记录的账号首次提交的摘要另存，以后按它核对
			String[][] keys = { { "cert_no", "id_number" }, { "true_name", "real_name" }, { "mail", "mail" } };
			for (String[] k : keys) {
				String kept = acc.get(k[1]) != null ? md5(acc.get(k[1])) : acc.get("md5_" + k[0]);
				if (kept != null && !kept.equals(p.get(k[0]))) {
					return reply(400, "message", "身份信息不正确");
				}
			}
			if (acc.get("id_number") == null) {
				for (String[] k : keys) {
					acc.put("md5_" + k[0], p.get(k[0]));
				}
			}
			acc.put(bind ? "phone" : "pwd", bind ? p.get("phone_num") : p.get("new_password"));
			return reply(200, "message", "success");
		}
		// 绑定手机收短信改密码
		if (path.equals("/oauth2/token/newpassword")) {
			acc = tokens.get(token);
			if (acc == null) {
				return reply(401, "error", "invalid_token", "error_description", "登录已失效，请重新登录");
			}
			if (!useCode(acc.get("phone"), p.get("verify_code"))) {
				return reply(400, "error", "invalid_verify_code", "error_description", "短信验证码错误");
			}
			acc.put("pwd", p.get("password"));
			return reply(200, "access_token", newToken(acc));
		}
		// 找回密码：账号+绑定手机收到的验证码+新密码
		if (path.equals("/oauth2/pwdforsdk/findpwd")) {
			acc = find(p.get("account"));
			if (acc == null) {
				return reply(400, "isshow", "true", "description", "账号不存在");
			}
			if (!useCode(acc.get("phone"), p.get("verify_code"))) {
				return reply(400, "isshow", "true", "description", "短信验证码错误");
			}
			acc.put("pwd", p.get("password"));
			return reply(200, "description", "success");
		}
		// 客服反馈
		if (path.equals("/mobilecustomerservice/customerservice")) {
			if (empty(p.get("phone")) || empty(p.get("feedBack"))) {
				return reply(400, "ErrorMessage", "手机号和问题不能为空");
			}
			log("feedback", p);
			return reply(200, "ErrorMessage", "提交成功，我们会尽快回复您");
		}
		// 设备号，每个(mac, imei)固定
		if (path.equals("/device/gmdi")) {
			String key = p.get("macAddress") + "|" + p.get("imei");
			if (devices.get(key) == null) {
				devices.put(key, UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase());
			}
			return reply(200, "Values", devices.get(key));
		}
		// 官宝卡、手机充值卡充值：面值加到余额，卡用过即作废
		if (path.equals("/user/gcardcharge") || path.equals("/user/pcardcharge")) {
			acc = tokens.get(token);
			if (acc == null) {
				return reply(401, "ResultMessage", "登录已失效，请重新登录");
			}
			Map<String, String> card = cards.get(path.substring(6, 11) + "|" + p.get("card_no"));
			if (card == null || !card.get("pwd").equals(p.get("card_pwd"))) {
				return reply(400, "ResultMessage", "卡号或密码错误");
			}
			if (card.get("used") != null) {
				return reply(400, "ResultMessage", "该卡已使用");
			}
			card.put("used", acc.get("id"));
			double balance = Double.parseDouble(acc.get("balance")) + Double.parseDouble(card.get("value"));
			acc.put("balance", String.format("%.2f", balance));
			return reply(200, "ResultMessage", "success", "RmbYuan", Double.parseDouble(card.get("value")), "UserMoneycount", balance);
		}
		// 余额
		if (path.equals("/user/balance")) {
			acc = tokens.get(token);
			if (acc == null) {
				return reply(401, "ResultMessage", "Invalid_Token");
			}
			return reply(200, "RmbYuan", acc.get("balance"));
		}
		// 各支付方式下单
		if (path.endsWith("/createorder")) {
			acc = tokens.get(token);
			String seg = path.substring(1, path.length() - "/createorder".length());
			if (acc == null) {
				return reply(401, "ResultMessage", "登录已失效，请重新登录", "IsShow", true);
			}
			if (!(Double.parseDouble(p.get("rmb")) > 0)) {
				return reply(400, "ResultMessage", "充值金额错误", "IsShow", true);
			}
			String no = order(acc.get("id"), p.get("game_order_no"), p.get("rmb"), p.get("notify_url"), seg);
			String callback = "http://api.pay.example/" + seg + "/callback/";
			if (seg.equals("alipaydirect")) {
				return reply(200, "GyyxOrderNo", no, "BandCallBackUrl", callback);
			}
			if (seg.equals("weixindirect")) {
				String nonce = UUID.randomUUID().toString().replace("-", "");
				String time = String.valueOf(System.currentTimeMillis() / 1000);
				String appId = "wx" + md5(p.get("client_id")).substring(0, 16);
				return reply(200, "result", "success", "app_id", appId, "partner_id", "1" + p.get("client_id"), "prepay_id",
						"wx" + no, "nonce_str", nonce, "package_value", "Sign=WXPay", "time_stamp", time, "sign",
						md5(appId + nonce + no + time).toUpperCase());
			}
			if (seg.equals("tenpaydirect")) {
				return reply(200, "result", "success", "message", "", "token_id", md5(no + seq.get()));
			}
			if (seg.equals("unionpaydirect")) {
				return reply(200, "union_order_no", "U" + no, "order_no", no);
			}
			if (seg.equals("lianlianpaydirect") || seg.equals("baifudirect")) {
				return reply(200, "order_no", no, "notify_url", callback);
			}
			return reply(404, "ResultMessage", "不支持的支付方式", "IsShow", true);
		}
		// SDK核心：上传token换用户
		if (path.equals("/api/uploadtoken")) {
			acc = tokens.get(p.get("access_token"));
			if (acc == null) {
				return reply(401, "error", "invalid_token", "error_description", "登录已失效，请重新登录");
			}
			return reply(200, "result", "success", "user_id", acc.get("id"), "user_name", acc.get("name"));
		}
		// SDK核心：游戏下单
		if (path.equals("/api/payorder")) {
			acc = byId(p.get("user_id"));
			if (acc == null) {
				return reply(200, "result", "fail", "user_id", "", "user_name", "", "order_no", "", "gws_url", "");
			}
			String no = order(acc.get("id"), p.get("game_order_no"), p.get("total"), p.get("notify_url"), "api");
			return reply(200, "result", "success", "user_id", acc.get("id"), "user_name", acc.get("name"), "order_no", no,
					"gws_url", p.get("notify_url"));
		}
		// 实名信息
		if (path.equals("/api/useridentity")) {
			acc = byId(p.get("user_id"));
			if (acc == null || acc.get("id_number") == null) {
				return reply(404, "error", "not_found", "error_description", "没有实名信息");
			}
			return reply(200, "user_id", acc.get("id"), "real_name", acc.get("real_name"), "id_number", acc.get("id_number"));
		}
		// 只记录的日志
		String kind = path.equals("/api/startlog") ? "start" : path.equals("/api/loginlog") ? "login"
				: path.equals("/api/gameregister/postgameregisterinforecord") ? "register"
						: path.startsWith("/oauth2/inforecord/phoneinfo") ? "phone" : path.equals("/sms/receiveno") ? "sms" : null;
		if (kind != null) {
			log(kind, p);
			return reply(200, "result", "success");
		}
		return reply(404, "error", "not_found", "error_description", "no such path: " + path);
	}

	/**
	 * 文字画成PNG：每个字符一格竖条（不用字体）
	 */
	private static byte[] png(String text) throws IOException {
		BufferedImage img = new BufferedImage(20 * text.length(), 30, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < 30; y++) {
				img.setRGB(x, y, (x % 20) < (text.charAt(x / 20) % 10) * 2 ? 0x333333 : 0xEEEEEE);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static Map<String, String> create(String name, String pwd, String type, String phone) {
		Map<String, String> acc = new HashMap<String, String>();
		acc.put("id", String.valueOf(seq.incrementAndGet()));
		acc.put("name", name);
		acc.put("pwd", pwd);
		acc.put("type", type);
		acc.put("phone", phone);
		acc.put("fails", "0");
		acc.put("balance", "0.00");
		accounts.add(acc);
		return acc;
	}

	private static Map<String, String> find(String nameOrPhone) {
		for (Map<String, String> acc : accounts) {
			if (nameOrPhone != null && (nameOrPhone.equals(acc.get("name")) || nameOrPhone.equals(acc.get("phone")))) {
				return acc;
			}
		}
		return null;
	}

	private static Map<String, String> byId(String id) {
		for (Map<String, String> acc : accounts) {
			if (acc.get("id").equals(id)) {
				return acc;
			}
		}
		return null;
	}

	private static Map<String, String> byDevice(String device) {
		Map<String, String> found = null;
		for (Map<String, String> acc : accounts) {
			if (device != null && device.equals(acc.get("device"))) {
				found = acc;
			}
		}
		return found;
	}

	private static boolean isGuest(Map<String, String> acc) {
		return "auto".equals(acc.get("type")) || "findcode".equals(acc.get("type"));
	}

	private static String newToken(Map<String, String> acc) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, acc);
		return token;
	}

	/**
	 * 校验以该键（手机号，或图形验证码的Cookie）存下的验证码，用过即作废
	 */
	private static boolean useCode(String key, String code) {
		if (key == null || code == null || !code.equals(codes.get(key))) {
			return false;
		}
		codes.remove(key);
		return true;
	}

	private static String order(String userId, String gameOrderNo, String rmb, String notifyUrl, String kind) {
		Map<String, String> order = new HashMap<String, String>();
		order.put("order_no", String.format("%tY%<tm%<td%08d", new Date(), seq.incrementAndGet()));
		order.put("user_id", userId);
		order.put("game_order_no", gameOrderNo);
		order.put("rmb", rmb);
		order.put("notify_url", notifyUrl);
		order.put("kind", kind);
		orders.add(order);
		return order.get("order_no");
	}

	private static void log(String kind, Map<String, String> p) {
		Map<String, String> entry = new LinkedHashMap<String, String>();
		entry.put("kind", kind);
		entry.putAll(p);
		logs.add(entry);
	}

	/**
	 * 客户端：AES/ECB/PKCS5Padding（密钥为client key的MD5摘要）后Base64，"/"->"_"、"+"->"-"、去掉"="
	 */
	private static String decrypt(String phoneno, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8")), "AES"));
		return new String(cipher.doFinal(Base64.getUrlDecoder().decode(phoneno)), "UTF-8");
	}

	private static String mask(String s, int head, int tail) {
		return s.length() <= head + tail ? s : s.substring(0, head) + "****" + s.substring(s.length() - tail);
	}

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void form(Map<String, String> p, String s) throws IOException {
		if (s == null || s.length() == 0) {
			return;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
					i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
	}

	private static Object[] reply(int status, Object... kv) {
		return new Object[] { status, json(kv) };
	}

	/**
	 * 小JSON：键值交替；String加引号转义，数字/布尔/null/Raw原样
	 */
	private static String json(Object... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			sb.append(i == 0 ? "" : ",").append(quote(kv[i])).append(":");
			Object v = kv[i + 1];
			sb.append(v instanceof String ? quote(v) : String.valueOf(v));
		}
		return sb.append("}").toString();
	}

	private static String quote(Object s) {
		return "\"" + s.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	private static class Raw {
		private final String text;

		Raw(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}
}
