package app.util;

import android.text.TextUtils;

import java.util.Comparator;

/**
 * Orders by base name ignoring case, then numerically, so "f2" sorts before "f10", then by
 * extension, then by the whole text.
 */
public final class NameComparator implements Comparator<String> {

	@Override
	public final int compare(String arg0, String arg1) {
		if (TextUtils.isEmpty(arg0)) {
			if (TextUtils.isEmpty(arg1)) {
				return 0;
			}
			return -1;
		}
		if (TextUtils.isEmpty(arg1)) {
			return 1;
		}
		FileUtils.FileNameParts nameParts1 = new FileUtils.FileNameParts(arg0);
		FileUtils.FileNameParts nameParts2 = new FileUtils.FileNameParts(arg1);

		int result = nameParts1.baseName.compareToIgnoreCase(nameParts2.baseName);
		if (result != 0) {
			return result;
		}
		// Numbers lie in -1..999999999, so the difference cannot overflow.
		result = nameParts1.number - nameParts2.number;
		if (result > 0) {
			return 1;
		}
		if (result < 0) {
			return -1;
		}
		result = nameParts1.extension.compareToIgnoreCase(nameParts2.extension);
		if (result != 0) {
			return result;
		}

		return arg0.compareToIgnoreCase(arg1);
	}
}
