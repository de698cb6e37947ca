/*
 * Captures an activity's window as a bitmap, draws one bitmap over another, and writes the result
 * as a PNG under the external storage's DCIM/Camera folder. After writing, saveBitmapToSD asks the
 * media scanner to pick up the new file so the gallery can list it, then shows a toast.
 */
package cn.mividor.mobile.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * 截屏、合成Bitmap并保存
 */
public class BitmapHelper {

	/**
	 * 截图屏幕
	 */
	public static Bitmap screenShot(Activity activity) {
		View screenShotView = activity.getWindow().getDecorView();
		// Enables the decor view's drawing cache so getDrawingCache returns a rendering of the
		// whole window, including its decorations.
		screenShotView.setDrawingCacheEnabled(true);
		screenShotView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
		Bitmap bitmap = screenShotView.getDrawingCache();
		return bitmap;
	}

	/**
	 * 合成Bitmap
	 */
	public static Bitmap composeBitmap(Bitmap gameBgBitmap,
			Bitmap accountBitmap) {
		// The output takes the background's size in ARGB_8888, and the overlay is drawn at the
		// top-left corner, so a larger overlay is clipped and a smaller one leaves the background
		// showing around it.
		Bitmap afterBitmap = Bitmap.createBitmap(gameBgBitmap.getWidth(),
				gameBgBitmap.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(afterBitmap);

		// The background is drawn first with an identity matrix, so the second bitmap ends up on
		// top.
		canvas.drawBitmap(gameBgBitmap, new Matrix(), new Paint());
		canvas.drawBitmap(accountBitmap, 0, 0, new Paint());

		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();

		return afterBitmap;

	}

	/**
	 * 保存Bitmap到SD卡
	 */
	public static void saveBitmapToSD(Activity activity, Bitmap afterBitmap) {
		String rootDirectroy = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		File saveDirectoryFile = new File(rootDirectroy + "/DCIM/Camera/");
		if(saveDirectoryFile != null && !saveDirectoryFile.exists()){
			saveDirectoryFile.mkdirs();
		}
		// The name is the current epoch milliseconds plus .png, so two saves in the same
		// millisecond target the same file.
		File screenShotBitmapFile = new File(saveDirectoryFile,
				System.currentTimeMillis() + ".png");
		if(screenShotBitmapFile != null && !screenShotBitmapFile.exists()){
			try {
				// A failed createNewFile is only printed, and the write below still runs.
				screenShotBitmapFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		StorageUtil.saveBmpToSdCard(screenShotBitmapFile, afterBitmap);

		// Scanning and the toast happen only when the file exists after the write.
		if (screenShotBitmapFile != null && screenShotBitmapFile.exists()) {

			// Below API 17 all of external storage is rescanned through a mount broadcast;
			// otherwise only the new file goes to the media scanner.
			if (DeviceInfo.getApiLevel(activity) < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
						Uri.parse("file://"
								+ Environment.getExternalStorageDirectory())));
			} else {

				MediaScannerConnection
						.scanFile(
								activity,
								new String[] { screenShotBitmapFile.getPath() },
										null,
										null);			
			}
			Toast.makeText(activity, "保存成功", Toast.LENGTH_LONG).show();

		}
	}
}
