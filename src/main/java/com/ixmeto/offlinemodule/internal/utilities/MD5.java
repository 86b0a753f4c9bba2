/*
 * Computes MD5 digests as lowercase hex strings or raw bytes from streams, files, file paths or
 * byte arrays. File and path overloads open a FileInputStream and delegate to the stream
 * overloads. Those overloads digest either the whole stream or a window of offset and length,
 * optionally followed by extra bytes. Errors, missing files and invalid sizes produce null rather
 * than an exception. closeQuietly is the shared cleanup that swallows close failures.
 */
package com.ixmeto.offlinemodule.internal.utilities;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.zip.ZipFile;

/**
 * 获取MD5值的类
 */
public final class MD5 {

    private MD5() {
    }

    /**
     * Same windowed digest as getMD5ExtendBytes, with no trailing bytes appended.
     */
    public static String getMD5(final InputStream is, final int cacheSize, final int offset, final int length) {
        return getMD5ExtendBytes(is, cacheSize, offset, length, null);
    }

    /**
     * Only getMessageDigest uses this table; the other methods build hex with Integer.toString.
     */
    private static char[] hexDigits = {'0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static String getMD5(final InputStream is, final int cacheSize) {
        if (null == is || cacheSize <= 0) {
            return null;
        }

        try {
            final MessageDigest digester = MessageDigest.getInstance("MD5");
            final StringBuilder sb = new StringBuilder(32);
            final byte[] tempBytes = new byte[cacheSize];
            int length;
            // Reads until end of stream, so the digest covers everything remaining in the stream;
            // the caller keeps ownership of the stream.
            while ((length = is.read(tempBytes)) != -1) {
                digester.update(tempBytes, 0, length);
            }

            byte[] digest = digester.digest();

            for (int i = 0; i < digest.length; i++) {
                // Adding 0x100 forces three hex digits, and substring(1) keeps the last two. For
                // example, byte 0x0a gives 10+256=266, which is "10a" and becomes "0a", so every
                // byte contributes exactly two characters.
                sb.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
            }

            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getMD5(final String file) {
        if (file == null)
            return null;

        final File f = new File(file);

        return (f.exists()) ? getMD5(f) : null;
    }

    public static String getMD5(final File file) {
        // Hashes the whole file using at most a 100 KiB read buffer.
        return getMD5(file, 100 * 1024);
    }

    public static String getMD5ExtendBytes(final File file, final int offset, final int length, final byte[] extendBytes) {
        if (file == null || !file.exists() || offset < 0 || length <= 0) {
            return null;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            final String md5 = getMD5ExtendBytes(fis, 100 * 1024, offset, length, extendBytes);
            fis.close();
            return md5;
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(fis);
        }
    }

    public static String getMD5(final File file, final int maxLength) {
        if (file == null || maxLength <= 0) {
            return null;
        }

        if (!file.exists()) {
            return null;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // The buffer shrinks to the file size for small files. An empty file gives a buffer
            // size of 0, which the stream overload rejects, so the result is null.
            final String md5 = getMD5(fis, (maxLength > file.length()) ? (int) file.length() : maxLength);
            fis.close();
            return md5;
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(fis);
        }
    }

    public static String getMD5(String file, int offset, int length) {
        if (file == null)
            return null;

        File f = new File(file);

        return (f.exists()) ? getMD5(f, offset, length) : null;
    }

    public static String getMD5(File file, int offset, int length) {
        if (file == null || !file.exists() || offset < 0 || length <= 0) {
            return null;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);

            // The file variant uses a 100 KiB buffer and no trailing bytes.
            final String md5 = getMD5(fis, 100 * 1024, offset, length);
            fis.close();
            return md5;
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(fis);
        }
    }

    /**
     * 获取MD5
     *
     * @param cacheSize   每次读取的数据
     * @param offset      开始读取的相对于其实的偏移
     * @param length      读取的长度
     * @param extendBytes 需要额外添加到末尾的数据
     * @return MD5 十六进制字符串，失败时为 null
     */
    public static String getMD5ExtendBytes(final InputStream is, final int cacheSize, final int offset, final int length, final byte[] extendBytes) {
        if (null == is || cacheSize <= 0 || offset < 0 || length <= 0) {
            return null;
        }

        try {
            // If fewer than offset bytes were skipped in one call, the result is null instead of
            // hashing from the wrong position.
            if (is.skip(offset) < offset) {
                return null;
            }

            MessageDigest digester = MessageDigest.getInstance("MD5");

            StringBuilder sb = new StringBuilder(32);

            int currentLength = 0;
            int readLenght;
            byte[] tempBytes = new byte[cacheSize];
            // Only the first length bytes after offset are digested. For example, with length 150
            // and a 100-byte buffer, the first read adds 100 bytes. The second read brings the
            // total to 200, so only 150-(200-100)=50 bytes are used and currentLength is capped at
            // 150. If the stream ends early, the digest covers what was read.
            while ((readLenght = is.read(tempBytes)) != -1 && currentLength < length) {
                currentLength += readLenght;
                if (currentLength <= length) {
                    digester.update(tempBytes, 0, readLenght);
                } else {
                    readLenght = length - (currentLength - readLenght);
                    digester.update(tempBytes, 0, readLenght);
                    currentLength = length;
                }
            }

            // Extra bytes are hashed after the window, so the result equals the MD5 of the window
            // followed by extendBytes.
            if (extendBytes != null && extendBytes.length > 0) {
                digester.update(extendBytes);
            }

            byte[] digest = digester.digest();

            for (int i = 0; i < digest.length; i++) {
                sb.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
            }

            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 返回 十六进制字符串
     */
    public static String getMessageDigest(byte[] buffer) {
        try {
            MessageDigest mdTemp = MessageDigest.getInstance("MD5");
            mdTemp.update(buffer);

            byte[] md = mdTemp.digest();
            int j = md.length;
            char str[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte digestByte = md[i];
                // Each byte becomes two characters, high nibble then low. For example, byte 0xf3
                // yields "f3", because the mask drops the bits spread by sign extension.
                str[k++] = hexDigits[digestByte >>> 4 & 0xf];
                str[k++] = hexDigits[digestByte & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the 16 digest bytes without hex encoding, or null if the digest fails.
     */
    public static byte[] getRawDigest(byte[] buffer) {
        try {
            MessageDigest mdTemp = MessageDigest.getInstance("MD5");
            mdTemp.update(buffer);

            byte[] md = mdTemp.digest();

            return md;
        } catch (Exception e) {
            return null;
        }
    }

    public static void closeQuietly(final Object o) {
        if (o != null) {
            try {
                // Closeable is tried first, then AutoCloseable. Any Throwable thrown while closing
                // is ignored, so it is safe in a finally block after an earlier close.
                if (o instanceof Closeable) {
                    ((Closeable) o).close();
                } else if (o instanceof AutoCloseable) {
                    ((AutoCloseable) o).close();
                } else if (o instanceof ZipFile) {
                    ((ZipFile) o).close();
                }
            } catch (Throwable e) {
                /* DO NOTHING */
            }
        }
    }

}
