/*
 * Base activity whose onCreate sets the subclass layout, forces a sensor-driven orientation, looks
 * up the tv_title TextView and fills it from the subclass's title annotation. The order matters:
 * the title view can only be found after setContentView has inflated the layout, and the
 * annotation step receives that view.
 */
package cn.mividor.mobile.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.TextView;

import cn.mividor.mobile.annotate.RealizeSetTitle;
import cn.mividor.mobile.utils.RHelper;

/**
 * 所有Activity基类
 */
@SuppressLint("InlinedApi")
public abstract class GyAbstractBaseActivity extends Activity
{
	protected TextView title;
	protected Intent intent;
	/**
	 * 屏幕方向
	 */
	public static int orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

	/**
	 * Subclasses inflate their layout here, and it runs before any view lookup in onCreate.
	 */
	abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		intent = getIntent();

		/**
		 * 设置布局
		 */
		setContentView();
		/**
		 * 设置屏幕方向
		 */
		setOrientation();

		/**
		 * 初始化基本View
		 */
		initBaseViews();

		/**
		 * 解析注解
		 */
		setAnnotate();
	}

	/**
	 * 设置屏幕方向
	 */
	private void setOrientation()
	{
		// Either portrait value becomes SENSOR_PORTRAIT and every other value becomes
		// SENSOR_LANDSCAPE; because the field is static, the normalized value carries over to
		// every later activity.
		orientation = orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				|| orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

		setRequestedOrientation(orientation);

	}

	/**
	 * 初始化基本View
	 */
	private void initBaseViews()
	{
		title = (TextView) findViewById(RHelper.getIdResIDByName(this,
				"tv_title"));
	}

	/**
	 * 设置注解
	 */
	private void setAnnotate()
	{
		// 解析自动设置在注解上
		RealizeSetTitle.get(this).AutoSetText(title);
	}
}
