/*
 * Shows a brief, non-interactive banner with an account image and text, then removes it after 2.4
 * seconds. The bitmap is rescaled by a factor derived from the screen's shorter side. The banner's
 * width and left offset come from the current display width, and its top sits at one fifth of the
 * display height. Nothing is shown when the bitmap is null.
 */
package cn.mividor.mobile.view.floating;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mividor.mobile.utils.RHelper;

/**
 * 帐号提示悬浮框
 */
public class GyyxFloatUserAccount {
	/**
	 * Holds the display width from the latest call; it is static and overwritten on each show.
	 */
	private static int currentScreenWidth;
	// 获取屏幕的短边，用于计算悬浮随的缩放大小
	private static int minScreenWidth;

	/**
	 * Must run on a thread with a Looper, because the removal Handler is created on the calling
	 * thread's looper.
	 */
	public static void showUserAccount(Context context, Bitmap bitmap,
			String content) {
		if (bitmap != null) {
			// 创建WindowManger并获取屏幕信息
			final WindowManager wm = (WindowManager) context
					.getApplicationContext().getSystemService(
							Context.WINDOW_SERVICE);

			minScreenWidth = getScreenWidth(wm);

			Matrix matrix = new Matrix();
			// 获取当前屏幕缩放比例，针对不同分辨率的屏幕
			float minScreenScale = 1;

			// Scale examples: a 540-px short side gives 0.75, 1080 gives 2.25 and 1600 gives about
			// 2.67; at 720 the factor jumps from 1 to 1.5.
			if (minScreenWidth < 720) {
				minScreenScale = (float) minScreenWidth / 720;
			} else if (minScreenWidth >= 720 && minScreenWidth <= 1440) {
				minScreenScale = (float) minScreenWidth / 480;
			} else if (minScreenWidth > 1440) {
				minScreenScale = (float) minScreenWidth / 600;
			}

			matrix.postScale(minScreenScale, minScreenScale);
			// createBitmap with the matrix returns a scaled, filtered copy and leaves the source
			// bitmap unchanged.
			Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0,
					bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			final View floatView = LayoutInflater.from(
					context).inflate(
					RHelper.getLayoutResIDByName(context,
							"gy_floatview_user_account"), null);
			ImageView ivAccount = (ImageView) floatView
					.findViewById(RHelper.getIdResIDByName(context,
							"iv_user_account_float"));
			TextView tv = (TextView) floatView
					.findViewById(RHelper.getIdResIDByName(context,
							"tv_user_account_float"));
			tv.setText(content);
			ivAccount.setBackgroundDrawable(new BitmapDrawable(resizeBmp));
			currentScreenWidth = wm.getDefaultDisplay().getWidth();
			// 设置悬浮窗长宽数据
			WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
			// TYPE_SYSTEM_ERROR is a system window type that needs the system alert window
			// permission; with NOT_FOCUSABLE and NOT_TOUCHABLE, input passes to the windows below.
			wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
			wmParams.gravity = Gravity.LEFT | Gravity.TOP;
			wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
			// 根据不同大小的屏幕，分别计算悬浮框的位置和大小
			int mX;
			// Examples: width 720 gives x=120 and width 480, 1080 gives x=270 and width 540, and
			// 1600 gives x=533 and width 533, so each case roughly centers the banner.
			if (currentScreenWidth <= 720) {
				mX = currentScreenWidth / 6;
				wmParams.width = currentScreenWidth * 2 / 3;
			} else if (currentScreenWidth > 720 && currentScreenWidth <= 1440) {
				mX = currentScreenWidth / 4;
				wmParams.width = currentScreenWidth / 2;
			} else {
				mX = currentScreenWidth / 3;
				wmParams.width = currentScreenWidth / 3;
			}
			int mY = wm.getDefaultDisplay().getHeight() / 5;
			wmParams.x = mX;
			wmParams.y = mY;
			wmParams.alpha = 0.8f;
			wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			wmParams.format = PixelFormat.RGBA_8888;
			wm.addView(floatView, wmParams);
			// The delayed removal uses the WindowManager and view captured as finals, so it
			// detaches exactly the view added above.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					wm.removeView(floatView);
				}
			}, 2400);
		}
	}

	/**
	 * 根据WindowManger获得屏幕的短边
	 */
	public static int getScreenWidth(WindowManager wm) {
		// 屏幕长宽
		int width;
		// Returns the shorter of width and height, so the result is the same in portrait and
		// landscape.
		int height = wm.getDefaultDisplay().getHeight();
		width = wm.getDefaultDisplay().getWidth();
		Log.d("GYYX_SDK", width + ":" + height);
		// 获取短边
		if (width > height)
			width = height;
		return width;
	}

}
