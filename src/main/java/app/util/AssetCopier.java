package app.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a font bundled under assets/fonts to the app's files, where a Typeface can load it.
 */
public final class AssetCopier {

	/**
	 * Gives the path of the copied font, or null when no such font is bundled. A copy shorter than
	 * minSize bytes is taken as broken and copied again.
	 */
	public static String getFontFile(String fontName, int minSize) {
		Context context = DzApplication.getContext();
		if (context == null || fontName == null) {
			return null;
		}
		File file = new File(new File(context.getFilesDir(), "fonts"), fontName);
		if (file.isFile() && file.length() >= minSize) {
			return file.getAbsolutePath();
		}
		file.getParentFile().mkdirs();
		try (InputStream in = context.getAssets().open("fonts/" + fontName);
			 OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
		} catch (Throwable e) {
			file.delete();
			return null;
		}
		return file.getAbsolutePath();
	}
}
