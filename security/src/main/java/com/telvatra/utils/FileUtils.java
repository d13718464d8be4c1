/*
 * Static file helpers: closing with a logged warning instead of an exception, opening every
 * matching file of a folder as streams, whole-file reads and writes through java.nio, and copying
 * one stream into another through a fixed buffer. The package-private readFully(InputStream)
 * collects a stream into a byte array by way of the two-stream copy, and HttpUtils uses it to read
 * a response body.
 */
package com.telvatra.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.telvatra.log.Logger;

/**
 * Утилиты работы с файлами.
 */
public final class FileUtils {

    private static final Logger LOG = Logger.getLogger(FileUtils.class);

    private FileUtils() {
    }

    public static void safeClose(Closeable closeable, String name) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // A failure to close is only logged under the given name and never thrown, so
                // cleanup code cannot replace an exception already in flight.
                LOG.warn("Failed to close {}: {}", name, e.getMessage());
            }
        }
    }

    /** Opens every file of the folder whose name ends with the extension, keyed by its path. */
    public static Map<String, InputStream> readDirectory(String dir, String extension) throws FileNotFoundException {
        File[] files = new File(dir).listFiles();
        // listFiles returns null when the path is not a folder or cannot be read, and that is
        // reported as a missing file rather than as an empty map.
        if (files == null) {
            throw new FileNotFoundException(dir);
        }
        Map<String, InputStream> result = new HashMap<String, InputStream>();
        for (File file : files) {
            // Only the file name is lowercased, so the extension must be given in lower case:
            // "cer" matches "ROOT.CER", but ".CER" matches nothing.
            if (file.isFile() && file.getName().toLowerCase().endsWith(extension)) {
                // Each stream is opened here and left open, so the caller owns every value of the
                // map and must close it.
                result.put(file.getPath(), new FileInputStream(file));
            }
        }
        return result;
    }

    public static boolean isFileExist(String fileName) {
        return new File(fileName).exists();
    }

    public static void createDir(String dir) {
        new File(dir).mkdirs();
    }

    public static void removeFiles(String dir, FileFilter filter) {
        // A null from listFiles, meaning no readable folder, is treated as nothing to remove.
        File[] files = new File(dir).listFiles(filter);
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public static void saveToFile(byte[] data, String fileName) throws IOException {
        Files.write(new File(fileName).toPath(), data);
    }

    public static byte[] readFile(String fileName) throws IOException {
        return Files.readAllBytes(new File(fileName).toPath());
    }

    public static void readFully(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // read returns -1 only at end of stream, and each shorter read is written at its real
        // length. Neither stream is closed here.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        readFully(in, out);
        return out.toByteArray();
    }
}
