package com.mivorio.dev920356.app1063314;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtils {
    /**
     * Returns null for a null path; otherwise the bytes read are held in memory, and the file
     * stream is closed in finally even when the read fails.
     */
    static ByteArrayInputStream readFileBytes(String path, int maxSize) {
        try {
            ByteArrayInputStream byteArrayInputStream = null;
            if (path != null) {
                FileInputStream fileInputStream = new FileInputStream(path);
                try {
                    byteArrayInputStream = new ByteArrayInputStream(readLimited(fileInputStream, maxSize));
                } finally {
                    fileInputStream.close();
                }
            }
            return byteArrayInputStream;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public static boolean fileExists(String path) {
        if (path == null || path.length() <= 0) {
            return false;
        }
        return new File(path.replaceFirst("file://", "/")).exists();
    }

    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        // These are the values of Environment.MEDIA_MOUNTED and MEDIA_MOUNTED_READ_ONLY, so a
        // read-only mount counts as available but not as writable.
        return "mounted".equals(state) || "mounted_ro".equals(state);
    }

    public static boolean isExternalStorageWritable() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Joins path to the folder of dir. For example, "img.png" with "/data/book/page.html" gives
     * "/data/book/img.png", and file: URIs are returned unchanged. The result is "" for a null
     * path, a null dir, or a dir whose last separator is at index 0 or missing, such as
     * "/page.html".
     */
    public static String resolvePath(String path, String dir) {
        if (path != null) {
            if (isFileUri(path)) {
                return path;
            }
            String parent = "";
            if (dir != null) {
                int separator = dir.lastIndexOf(File.separator);
                if (separator > 0) {
                    parent = dir.substring(0, separator);
                } else {
                    parent = "";
                }
            }
            if (parent != null && parent.length() > 0) {
                return parent + File.separator + path;
            }
        }
        return "";
    }

    public static boolean isFileUri(String uri) {
        // The length check keeps substring(0, 5) in range, and the prefix match ignores case, so
        // "FILE:" also counts.
        return uri != null && uri.length() > 4 && "file:".equalsIgnoreCase(uri.substring(0, 5));
    }

    private static byte[] readLimited(InputStream stream, int maxSize) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] data = new byte[8192];
            while (true) {
                int count = stream.read(data);
                if (count == -1) {
                    break;
                }
                baos.write(data, 0, count);
                // A maxSize of zero or less reads the whole stream. Otherwise reading stops after
                // the chunk that reaches the limit, so the result can exceed it by up to 8191
                // bytes: with maxSize 10000, a large file gives 16384 bytes.
                if (maxSize > 0 && baos.size() >= maxSize) {
                    break;
                }
            }
            return baos.toByteArray();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public static String withTrailingSeparator(String path) {
        if (path == null) {
            return File.separator;
        }
        // An empty string gives -1 on both sides and is returned unchanged, not as a bare
        // separator.
        if (path.lastIndexOf(File.separatorChar) == path.length() - 1) {
            return path;
        }
        return path + File.separator;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so the original exception is thrown as is; the
        // RuntimeException return type exists only so callers can write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
