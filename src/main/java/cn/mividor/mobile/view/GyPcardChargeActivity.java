/*
 * Android builds it through this no-argument constructor, which hands the parent its own layout,
 * path and message codes.
 */
package cn.mividor.mobile.view;

import cn.mividor.mobile.module.GyyxConfig;

/**
 * 手机充值卡充值页面: 同官宝卡充值, 换用自己的布局, 接口和返回码
 */
@Deprecated
public class GyPcardChargeActivity extends GyGcardChargeActivity {

	public GyPcardChargeActivity() {
		super("gy_activity_pcardcharge", "/user/pcardcharge/", GyyxConfig.PCARD_CHARGE_SUCCESS, GyyxConfig.PCARD_CHARGE_FAIL);
	}
}
