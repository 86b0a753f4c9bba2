package app.util;

import java.io.File;
import java.util.Comparator;

/**
 *
 * File name utility for comparition.
 */
public final class FileComparator implements Comparator<File> {
	@Override
	public final int compare(File file1, File file2) {
		if (file1 == null) {
			if (file2 == null) {
				return 0;
			} else {
				return -1;
			}
		}
		if (file2 == null) {
			return 1;
		}
		// may files in the same folder.
		return FileUtils.nameComparator.compare(file1.getAbsolutePath(), file2.getAbsolutePath());
	}
}
