/*
 * Path-string and file helpers for reading the name and extension from a path, rebuilding a path
 * with a new extension, checking and deleting files, and copying a stream into a file. The static
 * nameComparator orders names by base name, trailing number and extension, using FileNameParts to
 * split each name. Failures inside file operations are caught, logged through the shared DzCommon
 * logger and reported as false rather than thrown.
 */
package app.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;

public final class FileUtils {

	// APIs.
	//////////////////////////////////////////////////////////////////////////

	public static String getExtension(String path) {
		// The result keeps the dot; for "dir/a.tar.gz" the last dot gives ".gz". A name with no
		// dot gives an empty string, and a null or empty path is returned as it is.
		String name = getFileName(path);
		if (TextUtils.isEmpty(name)) {
			return name;
		}
		int pos = name.lastIndexOf(DOT);
		if (pos < 0) {
			return "";
		}
		return name.substring(pos);
	}

	/**
	 * Keeps the directory up to and including the last separator, strips the last extension from
	 * the name and appends extension; a null extension keeps the current one, so "d/x.txt" with
	 * ".bak" gives "d/x.bak".
	 */
	public static String replaceName(String path, String baseName, String extension) {
		if (path == null) {
			return null;
		}

		String dir;
		if (TextUtils.isEmpty(path)) {
			dir = path;
		} else {
			int pos = path.lastIndexOf(File.separator);
			if (pos < 0) {
				dir = "";
			} else {
				dir = path.substring(0, pos + 1);
			}
		}
		if (extension == null) {
			extension = getExtension(path);
		}
		String name = getFileName(path);
		if (!TextUtils.isEmpty(name)) {
			int pos = name.lastIndexOf(DOT);
			if (pos >= 0) {
				name = name.substring(0, pos);
			}
		}
		return dir + name + extension;
	}

	/**
	 * Exceptions from the existence or type check, such as a SecurityException, are logged and
	 * reported as false.
	 */
	public static boolean isRegularFile(File fileInfo) {
		boolean exists = false;
		try {
			exists = fileInfo.exists();
			if (!exists) {
				return false;
			}
			return fileInfo.isFile();
		} catch (Exception e) {
			log.logErrorFormat("DzFile.exists(%s) failed for %s", fileInfo.getName(), e.toString());
			return false;
		}
	}

	/**
	 * Deletes a file, or deletes a directory after its children; without recursive, only an empty
	 * directory is removed. Returns false at the first child that cannot be removed and leaves the
	 * remaining entries in place.
	 */
	public static boolean deleteRecursive(File fileInfo, boolean recursive) {
		try {
			if (!fileInfo.exists()) {
				return false;
			}
			if (fileInfo.isFile()) {
				return fileInfo.delete();
			}
			if (!fileInfo.isDirectory()) {
				return false;
			}
			File[] files = fileInfo.listFiles();
			// listFiles returns null on an I/O error; both that case and an empty listing fall
			// through to deleting the directory itself.
			if (files == null || files.length == 0) {
				return fileInfo.delete();
			}
			if (files.length > 0 && !recursive) {
				return false;
			}
			for (File file : files) {
				if (!deleteRecursive(file, recursive)) {
					return false;
				}
			}
			return fileInfo.delete();
		} catch (Exception e) {
			log.logErrorFormat("DzFile.delete(%s) failed for %s", fileInfo.getPath(), e.toString());
			return false;
		}
	}

	/**
	 * With no separator the whole path is the name, and a path ending in a separator yields an
	 * empty name.
	 */
	public static String getFileName(String path) {
		if (TextUtils.isEmpty(path)) {
			return path;
		}
		int pos = path.lastIndexOf(File.separator);
		if (pos < 0) {
			return path;
		}
		return path.substring(pos + 1);
	}

	public static boolean isExistingFile(String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		return isRegularFile(new File(path));
	}

	public static boolean deleteQuietly(File fileInfo) {
		try {
			return deleteRecursive(fileInfo, true);
		} catch (Exception e) {
			log.logErrorFormat("DzFile.delete(%s) failed for %s", fileInfo.getName(), e.toString());
			return false;
		}
	}

	public static boolean deletePath(String path) {
		try {
			return deleteQuietly(new File(path));
		} catch (Exception e) {
			log.logErrorFormat("DzFile.delete(%s) failed for %s", path, e.toString());
			return false;
		}
	}

	public static boolean writeStreamToFile(InputStream inputStream, String path) {
		return writeStreamToPath(inputStream, path, true);
	}

	/**
	 * FileOutputStream creates or truncates the file. The output stream is closed in the finally
	 * block, while the input stream stays open for the caller to close.
	 */
	public static boolean writeStreamToPath(InputStream inputStream, String fileName, boolean overwrite) {
		if (inputStream == null) {
			return false;
		}
		if (TextUtils.isEmpty(fileName)) {
			return false;
		}
		OutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(fileName);
			return copyStream(inputStream, outputStream);
		} catch (FileNotFoundException e) {
			log.logErrorFormat("DzFile.copy(.., %s) failed for %s", fileName, e.toString());
			return false;
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static boolean copyStream(InputStream inputStream, OutputStream outputStream) {
		if (inputStream == null || outputStream == null) {
			return false;
		}
		try {
			byte[] buffer = new byte[4096];
			int length;
			// read returns -1 at end of stream, which ends the loop; each chunk written is at most
			// 4096 bytes.
			while ((length = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, length);
			}
			outputStream.flush();
			return true;
		} catch (IOException e) {
			log.logErrorFormat("DzFile.copy(.., ..) failed for %s", e.toString());
			return false;
		}
	}

	public static DzLogger log = DzLogger.getLogger("DzCommon");

	public static final Comparator<String> nameComparator;

	static {
		new FileComparator();
		nameComparator = new NameComparator();
	}

	private static final char DOT = '.';

	/** Describes a file name with number. */
	public static final class FileNameParts {
		public final String baseName;
		public final int number;
		public final String extension;

		/**
		 * Splits a name such as "photo(12).jpg": the extension is first ".jpg" with base
		 * "photo(12)", then the closing bracket moves into the extension to give ").jpg", leaving
		 * "photo(" as the base and 12 as the number. Any directory part stays in the base, and an
		 * empty path gives number -1.
		 */
		public FileNameParts(String path) {
			if (TextUtils.isEmpty(path)) {
				baseName = "";
				number = -1;
				extension = "";
				return;
			}

			String extension = FileUtils.getExtension(path);
			String baseName = FileUtils.replaceName(path, null, "");

			// moves a trailing bracket into the extension.
			if (baseName.length() > 0) {
				char c = baseName.charAt(baseName.length() - 1);
				if (c == ')' || c == ']' || c == '}') {
					extension = c + extension;
					baseName = baseName.substring(0, baseName.length() - 1);
				}
			}

			// finds out ending digits.
			int digitLength = 0, maxDigits = 9;
			// At most 9 trailing digits are taken, which keeps Integer.parseInt within int range;
			// "file1234567890" yields number 234567890 and base "file1".
			while (digitLength < maxDigits) {
				if (digitLength >= baseName.length()) {
					break;
				}
				char c = baseName.charAt(baseName.length() - digitLength - 1);
				if (Character.isDigit(c)) {
					digitLength++;
					continue;
				}
				break;
			}
			if (digitLength > 0) {
				this.baseName = baseName.substring(0, baseName.length() - digitLength);
				this.number = Integer.parseInt(baseName.substring(baseName.length() - digitLength, baseName.length()));
			} else {
				this.baseName = baseName;
				this.number = -1;
			}

			this.extension = extension;
		}
	}
}
