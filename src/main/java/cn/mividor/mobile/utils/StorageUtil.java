/*
 * Writes a bitmap to a file as PNG and logs IO failures instead of throwing them; cacheBitmap does
 * the same thing under another name.
 */
package cn.mividor.mobile.utils;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 把Bitmap存为PNG文件
 */
public class StorageUtil {

	public static void saveBmpToSdCard(File file, Bitmap bitmap) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			Log.e("----->", "save bitmap failed: " + file, e);
		}
	}

	public static void cacheBitmap(File file, Bitmap bitmap) {
		saveBmpToSdCard(file, bitmap);
	}
}
