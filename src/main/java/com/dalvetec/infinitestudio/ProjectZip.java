package com.dalvetec.infinitestudio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Stores a project folder of the projects path as one archive, <name><suffix>, beside it in the
 * projects path, and unpacks such an archive into a project folder again. Both sides go through
 * a temporary file or folder first, so a failed save keeps the previous archive and a damaged
 * archive leaves the project folder as it was.
 */
public class ProjectZip {

    public static String suffix = ".zip";

    /**
     * Zips the project folder into <name><suffix>, replacing an older archive of that name.
     * Returns false when nothing was stored.
     */
    public static synchronized boolean save(String folder, String name) {
        File source = new File(FileManager.getProjectsPath(), folder);
        File archive = new File(FileManager.getProjectsPath(), name + suffix);
        File part = new File(archive.getPath() + ".part");
        if (!source.isDirectory()) {
            // Nothing to store; an older archive of that name is kept.
            return false;
        }
        ZipOutputStream zip = null;
        try {
            zip = new ZipOutputStream(new FileOutputStream(part));
            addFolder(zip, source, "");
            zip.close();
            zip = null;
            if (archive.exists()) archive.delete();
            if (!part.renameTo(archive)) {
                throw new IOException("Could not replace " + archive);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException ignored) {
                }
            }
            part.delete();
            return false;
        }
    }

    private static void addFolder(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            String entryName = prefix + file.getName();
            if (file.isDirectory()) {
                zip.putNextEntry(new ZipEntry(entryName + "/"));
                zip.closeEntry();
                addFolder(zip, file, entryName + "/");
            } else {
                zip.putNextEntry(new ZipEntry(entryName));
                InputStream in = new FileInputStream(file);
                try {
                    FileManager.copyStream(in, zip);
                } finally {
                    in.close();
                }
                zip.closeEntry();
            }
        }
    }

    /**
     * Unzips <name><suffix> into the project folder, which it replaces. Returns false, and leaves
     * the folder untouched, when the archive is missing or damaged.
     */
    public static synchronized boolean load(String name, String folder) {
        File archive = new File(FileManager.getProjectsPath(), name + suffix);
        File target = new File(FileManager.getProjectsPath(), folder);
        File staging = new File(new File(FileManager.getProjectsPath()).getParentFile(), "unzip_" + folder);
        FileManager.deleteRecursively(staging);
        staging.mkdirs();
        try {
            int entries = unzip(archive, staging);
            if (entries == 0) {
                throw new IOException(archive + " holds no project");
            }
            FileManager.deleteRecursively(target);
            if (!staging.renameTo(target)) {
                throw new IOException("Could not move the project to " + target);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            FileManager.deleteRecursively(staging);
            return false;
        }
    }

    private static int unzip(File archive, File dir) throws IOException {
        int entries = 0;
        String base = dir.getCanonicalPath() + File.separator;
        ZipInputStream zip = new ZipInputStream(new FileInputStream(archive));
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(dir, entry.getName());
                // An entry that would land outside the folder means the archive is not ours.
                if (!file.getCanonicalPath().startsWith(base)) {
                    throw new IOException("Bad entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        FileManager.copyStream(zip, out);
                    } finally {
                        out.close();
                    }
                }
                zip.closeEntry();
                entries++;
            }
        } finally {
            zip.close();
        }
        return entries;
    }
}
