/*
 * Orders names naturally: empty or null names sort first, then base names are compared ignoring
 * case, then trailing numbers numerically, so "img2" comes before "img10". Ties go to the
 * extension, and finally to a full case-insensitive comparison.
 */
package app.util;

import android.text.TextUtils;

import java.util.Comparator;

public final class NameComparator implements Comparator<String> {

	@Override
	public final int compare(String name1, String name2) {
		if (TextUtils.isEmpty(name1)) {
			if (TextUtils.isEmpty(name2)) {
				return 0;
			}
			return -1;
		}
		if (TextUtils.isEmpty(name2)) {
			return 1;
		}
		FileUtils.FileNameParts nameParts1 = new FileUtils.FileNameParts(name1);
		FileUtils.FileNameParts nameParts2 = new FileUtils.FileNameParts(name2);

		int result = nameParts1.baseName.compareToIgnoreCase(nameParts2.baseName);
		if (result != 0) {
			return result;
		}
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

		return name1.compareToIgnoreCase(name2);
	}
}
