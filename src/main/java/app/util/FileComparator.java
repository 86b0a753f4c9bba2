package app.util;

import java.io.File;
import java.util.Comparator;

/**
 *
 * File name utility for comparition.
 */
public final class FileComparator implements Comparator<File> {
	@Override
	public final int compare(File arg0, File arg1) {
		if (arg0 == null) {
			if (arg1 == null) {
				return 0;
			} else {
				return -1;
			}
		}
		if (arg1 == null) {
			return 1;
		}
		// may files in the same folder.
		return FileUtils.nameComparator.compare(arg0.getAbsolutePath(), arg1.getAbsolutePath());
	}
}
