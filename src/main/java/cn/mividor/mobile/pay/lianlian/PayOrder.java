/*
 * Collects lianlian order fields as named string entries in params, which BaseHelper reads
 * directly for the JSON output and for the string to sign; each setter overwrites any earlier
 * value for its key.
 */
package cn.mividor.mobile.pay.lianlian;

import java.util.TreeMap;

/**
 * 连连支付订单, 参数按名称排序保存
 */
public class PayOrder {
	/**
	 * Package-private so BaseHelper can read it; because sortParam skips sign, storing the sign
	 * after computing it leaves the signed string unchanged.
	 */
	final TreeMap<String, String> params = new TreeMap<String, String>();

	public void setBusi_partner(String busi_partner) {
		params.put("busi_partner", busi_partner);
	}

	public void setNo_order(String no_order) {
		params.put("no_order", no_order);
	}

	public void setDt_order(String dt_order) {
		params.put("dt_order", dt_order);
	}

	public void setName_goods(String name_goods) {
		params.put("name_goods", name_goods);
	}

	public void setNotify_url(String notify_url) {
		params.put("notify_url", notify_url);
	}

	public void setSign_type(String sign_type) {
		params.put("sign_type", sign_type);
	}

	public void setUser_id(String user_id) {
		params.put("user_id", user_id);
	}

	public void setMoney_order(String money_order) {
		params.put("money_order", money_order);
	}

	public void setFlag_modify(String flag_modify) {
		params.put("flag_modify", flag_modify);
	}

	public void setRisk_item(String risk_item) {
		params.put("risk_item", risk_item);
	}

	public void setOid_partner(String oid_partner) {
		params.put("oid_partner", oid_partner);
	}

	public void setSign(String sign) {
		params.put("sign", sign);
	}
}
