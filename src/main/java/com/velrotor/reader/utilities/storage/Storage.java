package com.velrotor.reader.utilities.storage;

import android.content.Context;
import android.os.StatFs;

import com.velrotor.reader.Application;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's files in one storage location: "INTERNAL" (app files directory), "EXTERNAL" (first
 * external files directory) or "SD_CARD" (second external files directory). Names may contain
 * slashes; they are paths below the location's directory.
 */
public class Storage {
    private final String location;

    private Storage(String location) {
        this.location = location;
    }

    /**
     * The location chosen in the settings ("storage_location", EXTERNAL by default).
     */
    public static Storage getInstance() {
        return forLocation(ReaderPreferenceUtilities.getString("storage_location", "EXTERNAL"));
    }

    public static Storage forLocation(String location) {
        return new Storage(location);
    }

    public static long getAvailableBytes(StatFs stat) {
        return stat.getAvailableBytes();
    }

    public File[] getExternalFilesDirs() {
        return Application.getAppContext().getExternalFilesDirs(null);
    }

    /**
     * The location's directory, or the named directory in it; null when the location is missing
     * (no SD card, say).
     */
    public File getDirectory(String name) {
        File root;
        if ("INTERNAL".equals(location)) {
            root = Application.getAppContext().getFilesDir();
        } else {
            File[] dirs = getExternalFilesDirs();
            int index = "SD_CARD".equals(location) ? 1 : 0;
            root = dirs.length > index ? dirs[index] : null;
        }
        return root == null || name == null ? root : new File(root, name);
    }

    public File getFile(String name) {
        return new File(getDirectory(null), name);
    }

    public boolean fileExists(String name) {
        return getFile(name).exists();
    }

    /**
     * Writes the stream to the named file, creating its directories. The stream is left open.
     */
    public void save(InputStream in, String name) throws IOException {
        File file = getFile(name);
        file.getParentFile().mkdirs();
        write(in, file);
    }

    /**
     * Writes the stream to the file. The stream is left open.
     */
    public static void write(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    public boolean delete(String name) {
        return getFile(name).delete();
    }
}
