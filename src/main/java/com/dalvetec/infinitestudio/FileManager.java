package com.dalvetec.infinitestudio;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's folders under its private files: the projects (with the open project in
 * "temp"), archived old projects, exports, patterns, brushes, gradients, palettes, a cache and
 * a folder for extra downloaded or imported files. A path getter makes its folder when it is
 * missing. File access returns null instead of throwing when a file cannot be opened.
 */
public class FileManager {

    private static File root;
    private static File cache;

    /**
     * The folders go under the app's files directory in a folder of the given name, the cache
     * under the app's cache directory.
     */
    public static void init(Context context, String folder) {
        root = new File(context.getFilesDir(), folder);
        cache = new File(context.getCacheDir(), folder);
    }

    private static String folder(File dir) {
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir.getPath();
    }

    public static String getProjectsPath() {
        return folder(new File(root, "Projects"));
    }

    /**
     * The folder of the project being edited.
     */
    public static String getTempProjectPath() {
        return folder(new File(getProjectsPath(), "temp"));
    }

    public static String getOldProjectsPath() {
        return folder(new File(root, "Old Projects"));
    }

    public static String getExportPath() {
        return folder(new File(root, "Exports"));
    }

    public static String getPatternsPath() {
        return folder(new File(root, "Patterns"));
    }

    public static String getBrushesPath() {
        return folder(new File(root, "Brushes"));
    }

    public static String getColorGradientsPath() {
        return folder(new File(root, "Gradients"));
    }

    public static String getColorPalettesPath() {
        return folder(new File(root, "Palettes"));
    }

    public static String getCachePath() {
        return folder(cache);
    }

    public static String getExtraPath() {
        return folder(new File(root, "Extra"));
    }

    public static String getExtraPath(String name) {
        return folder(new File(getExtraPath(), name));
    }

    /**
     * A path in the extra folder where no file is yet. The extension defaults to ".jpg".
     */
    public static String getNewExtraPath(String extension) {
        String dir = getExtraPath();
        return getFilePath(dir, getNewFileName(dir, "image", extension != null ? extension : ".jpg"));
    }

    /**
     * The first of base1+extension, base2+extension ... that is not taken in the folder.
     */
    public static String getNewFileName(String dir, String base, String extension) {
        int i = 1;
        while (new File(dir, base + i + extension).exists()) {
            i++;
        }
        return base + i + extension;
    }

    public static String getFilePath(String dir, String name) {
        return new File(dir, name).getPath();
    }

    public static boolean fileExists(String dir, String name) {
        return new File(dir, name).isFile();
    }

    public static boolean directoryExists(String dir, String name) {
        return new File(dir, name).isDirectory();
    }

    /**
     * Null when the file does not exist or cannot be read.
     */
    public static FileInputStream getFile(String dir, String name) {
        File file = new File(dir, name);
        if (!file.isFile()) return null;
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Makes the folder when needed and replaces the file. Throws when it cannot be opened, so a
     * caller's save fails with an IOException like any other write.
     */
    public static FileOutputStream getFileOutputStream(String dir, String name) throws FileNotFoundException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        return new FileOutputStream(file);
    }

    /**
     * Writes the bytes to the file and returns its path, or null when writing failed.
     */
    public static String save(String dir, String name, byte[] data) {
        FileOutputStream out = null;
        try {
            out = getFileOutputStream(dir, name);
            out.write(data);
            out.close();
            return getFilePath(dir, name);
        } catch (IOException e) {
            e.printStackTrace();
            closeQuietly(out);
            return null;
        }
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void delete(String dir, String name) {
        deleteRecursively(new File(dir, name));
    }

    static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * The names in the folder, sorted; folders are left out unless includeDirectories is set.
     * A missing folder gives an empty array.
     */
    public static String[] getFiles(String dir, boolean includeDirectories) {
        File[] files = new File(dir).listFiles();
        List<String> names = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                if (includeDirectories || file.isFile()) {
                    names.add(file.getName());
                }
            }
        }
        String[] result = names.toArray(new String[0]);
        Arrays.sort(result);
        return result;
    }

    /**
     * The names of the folders in the folder, sorted. Files are left out.
     */
    public static List<String> getDirectories(String dir) {
        File[] files = new File(dir).listFiles();
        List<String> names = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    names.add(file.getName());
                }
            }
        }
        java.util.Collections.sort(names);
        return names;
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Closes each stream that is not null, ignoring a failure to close.
     */
    public static void closeQuietly(Closeable... streams) {
        for (Closeable s : streams) {
            if (s == null) continue;
            try {
                s.close();
            } catch (IOException e) {}
        }
    }

    /**
     * A file name for a URL: the hex MD5 of it.
     */
    public static String hashKeyForDisk(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(key.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            return String.valueOf(key.hashCode());
        }
    }

    /**
     * True when the name cannot be used as a file name.
     */
    public static boolean containsInvalidPathCharacter(String name) {
        String invalid = "/\\:*?\"<>|";
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 32 || invalid.indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets the media scanner add the file, so it shows in gallery apps.
     */
    public static void updateGallery(Activity activity, String path) {
        MediaScannerConnection.scanFile(activity, new String[]{path}, null, null);
    }

    /**
     * Empties the cache folder.
     */
    public static void clearCache() {
        File[] files = new File(getCachePath()).listFiles();
        if (files != null) {
            for (File file : files) {
                deleteRecursively(file);
            }
        }
    }
}
