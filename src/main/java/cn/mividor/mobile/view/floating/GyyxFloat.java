/*
 * Keeps one draggable floating logo in the host activity's window layer, with a two-sided menu of
 * five buttons beside it. The constructor inflates the layout, reads the saved position from
 * shared preferences and prepares the window parameters, but nothing appears until
 * showFloatingButton adds the view. Dragging the logo moves the window, snaps it to the nearer
 * side edge on release and saves the position. A quick release toggles the menu, opening the half
 * that matches the tap's side of the screen. A delayed handler message dims the logo after a quiet
 * period, and menu clicks close the menu and then hand off to GyyxMobile.
 */
package cn.mividor.mobile.view.floating;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.mividor.mobile.GyyxMobile;
import cn.mividor.mobile.utils.RHelper;
import cn.mividor.mobile.utils.SharePrefHelper;

/**
 * One instance per process; destroy clears the static reference so the next getInstance builds a
 * fresh view for a new activity.
 */
public class GyyxFloat implements View.OnClickListener {
	// 单例
	private static GyyxFloat gyyxFloat;

	// 上下文
	private Activity activity;
	// 手势识别装置
	private GestureDetector mGestureDector;
	// 隐藏/显示按钮开关
	private boolean isButtonShowing;
	// 隐藏/显示菜单开关
	private boolean isMenuShowing;
	// 手指是否按下
	private boolean fingerDown;
	// 延时
	Handler mHandler;
	/**
	 * Delay in milliseconds (5000) before a queued message fires and drops the logo background to
	 * alpha 60 of 255.
	 */
	private int time;

	/**
	 * Time of the latest ACTION_DOWN; a release within 150 ms of it counts as a tap that toggles
	 * the menu.
	 */
	private long downTime;
	/**
	 * Root view that is added to and removed from the window manager; every position update
	 * targets this view.
	 */
	private LinearLayout floatView;
	/**
	 * llMenu is shown when the tap is on the left half of the display and llMenuLeft when it is on
	 * the right half; at most one of them is visible at a time.
	 */
	private LinearLayout llMain, llMenu, llMenuLeft;
	/**
	 * Each menu item exists twice, one set per side, and each matching pair triggers the same
	 * action in onClick.
	 */
	private ImageView ivLogo, iv1, iv2, iv3, iv4, iv5, iv1Left, iv2Left,
			iv3Left, iv4Left, iv5Left;
	// 悬浮Button的零时坐标
	private int leftSpace, topSpace;

	private WindowManager wm;
	/**
	 * Shared by dragging, snapping and addView; because gravity is LEFT|TOP, x and y are offsets
	 * from the screen's top-left corner.
	 */
	private WindowManager.LayoutParams wmParams;

	/**
	 * The activity argument is used only on the first call; later calls return the existing
	 * instance bound to that first activity until destroy is called.
	 */
	public static GyyxFloat getInstance(Activity activity) {
		if (gyyxFloat == null) {
			gyyxFloat = new GyyxFloat(activity);
		}
		return gyyxFloat;
	}

	private GyyxFloat(Activity activity) {
		this.activity = activity;
		mGestureDector = new GestureDetector(new GyyxGestureDector());// 手势初始化
		isButtonShowing = false;
		isMenuShowing = false;
		// Bound to the main looper so the dimming runs on the UI thread; any message dims the
		// logo, whatever its what value.
		mHandler = new Handler(activity.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				ivLogo.getBackground().setAlpha(60);
			}
		};
		time = 5000;

		// Inflated with a null parent, so the view takes its layout from wmParams when it is added
		// to the window.
		floatView = (LinearLayout) LayoutInflater.from(activity).inflate(
				RHelper.getLayoutResIDByName(activity,
						"gy_dialog_float_menu"), null);

		initViews(floatView);

		// 屏幕管理
		wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		// 参数设置
		wmParams = new WindowManager.LayoutParams();
		// type
		wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
		// 格式
		wmParams.format = PixelFormat.RGBA_8888;
		// gravity
		wmParams.gravity = Gravity.LEFT | Gravity.TOP;
		// 交互
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		// 起点位置
		// 以屏幕左上角为原点，设置x、y初始值
		int x = SharePrefHelper.getIntFromSp(activity, "TokenPref",
				"float_menu_x");
		int y = SharePrefHelper.getIntFromSp(activity, "TokenPref",
				"float_menu_y");
		wmParams.x = x;
		// A stored y of 0 is treated as unset and replaced by 150, so a button saved at the very
		// top reopens 150 px down, while an x of 0 is kept as the left edge.
		wmParams.y = y == 0 ? 150 : y;
		wmParams.alpha = 0.8f;
		wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
	}

	/**
	 * Resolves views by resource name through RHelper and wires their listeners; the show, menu
	 * and click methods all dereference these fields, so this must run first.
	 */
	public void initViews(View v) {
		llMain = (LinearLayout) v.findViewById(RHelper.getIdResIDByName(
				activity, "ll_float_all"));
		llMenu = (LinearLayout) v.findViewById(RHelper.getIdResIDByName(
				activity, "ll_float_menu"));
		llMenuLeft = (LinearLayout) v.findViewById(RHelper.getIdResIDByName(
				activity, "ll_float_menu_left"));
		ivLogo = (ImageView) v.findViewById(RHelper.getIdResIDByName(activity,
				"iv_float_menu_logo"));

		// Large and extra-large screens get a pad-specific logo drawable; other screens keep the
		// layout's default background.
		if (isPad()) {
			ivLogo.setBackgroundResource(RHelper.getDrawableResIDByName(
					activity, "float_logo_pad"));
		}
		iv1 = (ImageView) v.findViewById(RHelper.getIdResIDByName(activity,
				"iv_float_menu_first"));
		iv2 = (ImageView) v.findViewById(RHelper.getIdResIDByName(activity,
				"iv_float_menu_second"));
		iv3 = (ImageView) v.findViewById(RHelper.getIdResIDByName(activity,
				"iv_float_menu_third"));
		iv4 = (ImageView) v.findViewById(RHelper.getIdResIDByName(activity,
				"iv_float_menu_fourth"));
		iv5 = (ImageView) v.findViewById(RHelper.getIdResIDByName(activity,
				"iv_float_menu_fifth"));
		iv1Left = (ImageView) v.findViewById(RHelper.getIdResIDByName(activity,
				"iv_float_menu_first_left"));
		iv2Left = (ImageView) v.findViewById(RHelper.getIdResIDByName(activity,
				"iv_float_menu_second_left"));
		iv3Left = (ImageView) v.findViewById(RHelper.getIdResIDByName(activity,
				"iv_float_menu_third_left"));
		iv4Left = (ImageView) v.findViewById(RHelper.getIdResIDByName(activity,
				"iv_float_menu_fourth_left"));
		iv5Left = (ImageView) v.findViewById(RHelper.getIdResIDByName(activity,
				"iv_float_menu_fifth_left"));
		iv1.setOnClickListener(this);
		iv2.setOnClickListener(this);
		iv3.setOnClickListener(this);
		iv4.setOnClickListener(this);
		iv5.setOnClickListener(this);
		iv1Left.setOnClickListener(this);
		iv2Left.setOnClickListener(this);
		iv3Left.setOnClickListener(this);
		iv4Left.setOnClickListener(this);
		iv5Left.setOnClickListener(this);

		// Returning true consumes every event, so the logo itself handles both the drag and the
		// tap.
		ivLogo.setOnTouchListener(new View.OnTouchListener() {
			float startX, startY, moveX, moveY;

			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					System.out.println("down");
					if (!fingerDown) {
						downTime = System.currentTimeMillis();
						fingerDown = true;
					}
					// 获取相对屏幕的坐标， startX, startY
					leftSpace = wmParams.x;
					topSpace = wmParams.y;
					// The window offset and the raw screen point at down form the baseline, and
					// each move adds the finger's total displacement to that offset instead of
					// summing per-event deltas.
					startX = event.getRawX();
					startY = event.getRawY();
					downTime = System.currentTimeMillis();
					break;
				case MotionEvent.ACTION_MOVE:
					// 如果位移过大，隐藏菜单
					moveX = event.getRawX();
					moveY = event.getRawY();
					// A drag of more than 20 px from the down point closes the menu; moving 12 px
					// right and 16 px down gives exactly 20, so the menu stays open.
					if (Math.sqrt((moveX - startX) * (moveX - startX)
							+ (moveY - startY) * (moveY - startY)) > 20) {
						hideMenu();
					}

					// Example: with the window at x=0 and the down at rawX 30, moving to rawX 130
					// gives x = 0 + 100 = 100.
					wmParams.x = leftSpace + (int) (moveX - startX);
					wmParams.y = topSpace + (int) (moveY - startY);
					// 刷新
					wm.updateViewLayout(floatView, wmParams);
					break;
				case MotionEvent.ACTION_UP:
					startX = event.getRawX();
					startY = event.getRawY();
					floatViewToSide(startX, startY);
					// The position is saved after snapping, so the stored x is either 0 or the
					// right-edge value.
					storePosition();
					// Only releases within 150 ms of the last down toggle the menu; longer presses
					// just move and snap the button.
					if (System.currentTimeMillis() - downTime < 150) {
						menuControl(event);
						fingerDown = false;
					}
					break;
				default:
					break;
				}
				return true;
			}
		});
	}

	/**
	 * The constructor reads these values back the next time an instance is built.
	 */
	private void storePosition() {
		SharePrefHelper.writeIntToSp(activity, "TokenPref",
				"float_menu_x", wmParams.x);
		SharePrefHelper.writeIntToSp(activity, "TokenPref",
				"float_menu_y", wmParams.y);
	}

	// 将悬浮按钮贴靠到较近的屏幕左右边缘
	private void floatViewToSide(float releaseX, float releaseY) {
		// Example: on a 1080-px-wide display, a release at x=600 sets x to 1080 minus the logo
		// width, and a release at x=500 sets x to 0.
		if (releaseX < wm.getDefaultDisplay().getWidth() / 2) {
			wmParams.x = 0;
		} else {
			wmParams.x = wm.getDefaultDisplay().getWidth() - ivLogo.getWidth();
		}
		wm.updateViewLayout(floatView, wmParams);
		// Re-showing here restores full opacity and restarts the dim timer after every drag.
		showFloatingButton();
	}

	/**
	 * 显示悬浮窗
	 */
	public void showFloatingButton() {
		// The showFloatWindow preference defaults to true; when it is false the call does nothing
		// and leaves any existing window and timer as they are.
		boolean showFloatWindow = activity.getSharedPreferences(
				"TokenPref", Context.MODE_PRIVATE).getBoolean(
				"showFloatWindow", true);
		if (showFloatWindow) {
			// Any pending dim is cancelled first, so only one dim message is queued at a time.
			if (mHandler.hasMessages(1)) {
				mHandler.removeMessages(1);
			}
			// addView runs only while isButtonShowing is false, which keeps the same view from
			// being added twice; otherwise only opacity and the timer are refreshed.
			if (isButtonShowing) {
				ivLogo.getBackground().setAlpha(255);
				mHandler.sendMessageDelayed(mHandler.obtainMessage(1), time);
			} else {
				wm.addView(floatView, wmParams);
				isButtonShowing = true;
				mHandler.sendMessageDelayed(mHandler.obtainMessage(1), time);
			}
		}
	}

	public void hideFloatingButton() {
		// Removing only when the view was added keeps removeView away from a view the window
		// manager does not hold.
		if (isButtonShowing && floatView != null) {
			wm.removeView(floatView);
			isButtonShowing = false;
		}
	}

	public void setLogoutVisibility(int i) {
	}

	/**
	 * 显示菜单
	 */
	private void showMenu(MotionEvent e) {
		// The dim is cancelled and the logo made opaque while the menu is open; hideMenu queues
		// the dim again.
		mHandler.removeMessages(1);
		ivLogo.getBackground().setAlpha(255);
		if (!isMenuShowing) {
			// The tap's screen x picks the side, so the two menu halves are set to opposite
			// visibilities.
			if (e.getRawX() < wm.getDefaultDisplay().getWidth() / 2) {
				llMenuLeft.setVisibility(View.GONE);
				llMenu.setVisibility(View.VISIBLE);
			} else {
				llMenu.setVisibility(View.GONE);
				llMenuLeft.setVisibility(View.VISIBLE);
			}
			isMenuShowing = true;
		}
	}

	/**
	 * 隐藏菜单
	 */
	private void hideMenu() {
		// Acts only while the menu is open, so repeated large drag moves do not queue extra dim
		// messages.
		if (isMenuShowing) {
			llMenu.setVisibility(View.GONE);
			llMenuLeft.setVisibility(View.GONE);
			isMenuShowing = false;
			mHandler.sendMessageDelayed(mHandler.obtainMessage(1), time);
		}
	}

	/**
	 * Routes confirmed single taps to menuControl.
	 */
	class GyyxGestureDector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			menuControl(e);
			return super.onSingleTapConfirmed(e);
		}
	}

	/**
	 * Only clears the static reference; a showing button stays attached to the window unless
	 * hideFloatingButton is called.
	 */
	public void destroy() {
		// 游戏 activity 销毁后，下次用新的 activity 重建
		gyyxFloat = null;
	}

	/**
	 * 切换菜单显示
	 */
	public void menuControl(MotionEvent e) {
		// showFloatingButton runs first so the button is attached and its timer reset; showMenu
		// then cancels that timer while the menu is open.
		showFloatingButton();
		if (isMenuShowing) {
			hideMenu();
		} else {
			showMenu(e);
		}

	}

	@Override
	public void onClick(View v) {
		// The menu closes before the action starts, and items are matched by view id, so each left
		// and right pair makes the same call.
		hideMenu();
		int id = v.getId();
		if (id == iv1.getId()) {
			// getInstance is called once for the receiver and again to read its orientation field
			// for the argument.
			GyyxMobile
					.getInstance(activity, "", "", "", GyyxMobile.md5_extend_id)
					.positive(
							GyyxMobile.getInstance(activity, "", "", "",
									GyyxMobile.md5_extend_id).orientation,
							GyyxMobile.postivelistener);
		} else if (id == iv2.getId()) {
			GyyxMobile
					.getInstance(activity, "", "", "", GyyxMobile.md5_extend_id)
					.authPhone(
							GyyxMobile.getInstance(activity, "", "", "",
									GyyxMobile.md5_extend_id).orientation);
		} else if (id == iv3.getId()) {
			GyyxMobile
					.getInstance(activity, "", "", "", GyyxMobile.md5_extend_id)
					.modifyPwd(
							GyyxMobile.getInstance(activity, "", "", "",
									GyyxMobile.md5_extend_id).orientation);
		} else if (id == iv4.getId()) {
			GyyxMobile
					.getInstance(activity, "", "", "", GyyxMobile.md5_extend_id)
					.getCustomer().intentToView();
		} else if (id == iv5.getId()) {
			GyyxMobile
					.getInstance(activity, "", "", "", GyyxMobile.md5_extend_id).logout(
							GyyxMobile.logOutlistener);
		} else if (id == iv1Left.getId()) {
			GyyxMobile
					.getInstance(activity, "", "", "", GyyxMobile.md5_extend_id)
					.positive(
							GyyxMobile.getInstance(activity, "", "", "",
									GyyxMobile.md5_extend_id).orientation,
							GyyxMobile.postivelistener);
		} else if (id == iv2Left.getId()) {
			GyyxMobile
					.getInstance(activity, "", "", "", GyyxMobile.md5_extend_id)
					.authPhone(
							GyyxMobile.getInstance(activity, "", "", "",
									GyyxMobile.md5_extend_id).orientation);
		} else if (id == iv3Left.getId()) {
			GyyxMobile
					.getInstance(activity, "", "", "", GyyxMobile.md5_extend_id)
					.modifyPwd(
							GyyxMobile.getInstance(activity, "", "", "",
									GyyxMobile.md5_extend_id).orientation);
		} else if (id == iv4Left.getId()) {
			GyyxMobile
					.getInstance(activity, "", "", "", GyyxMobile.md5_extend_id)
					.getCustomer().intentToView();
		} else if (id == iv5Left.getId()) {
			GyyxMobile
					.getInstance(activity, "", "", "", GyyxMobile.md5_extend_id).logout(
							GyyxMobile.logOutlistener);
		}

	}

	/**
	 * 判断是不是平板设备
	 */
	private boolean isPad() {
		// Masks the size bits of screenLayout; both LARGE and XLARGE compare at or above
		// SCREENLAYOUT_SIZE_LARGE, so both count as a pad.
		boolean pad = (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		Log.d("GYYX_SDK", "ispad:" + pad);

		return pad;
	}
}
