/*
 * Adds argument-free check and uncheck shortcuts to the platform RadioButton; the two-argument
 * constructor lets layout XML inflate it.
 */
package cn.mividor.mobile.module;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 充值页的支付方式选项, 由充值页自己控制选中状态
 */
public class RadioButton extends android.widget.RadioButton {

	public RadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setChecked() {
		setChecked(true);
	}

	public void setUnChecked() {
		setChecked(false);
	}
}
