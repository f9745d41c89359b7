package com.velrotor.reader.utilities;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.velrotor.reader.Application;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves the publications from one storage directory to another, each file to the same path below
 * the new one: renamed where it can be, else copied and deleted. After each file a local
 * broadcast (ACTION_FILE_MOVED) tells how many of how many files have moved.
 */
public class RenameAndMoveFiles {
    public static final String ACTION_FILE_MOVED = "com.velrotor.reader.file.moved.action";

    public void moveFiles(File from, File to) throws IOException {
        List<File> files = new ArrayList<>();
        listFiles(from, files);
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            File target = new File(to, file.getPath().substring(from.getPath().length()));
            target.getParentFile().mkdirs();
            if (!file.renameTo(target)) {
                copy(file, target);
                if (!file.delete()) {
                    throw new IOException("Could not delete " + file);
                }
            }
            LocalBroadcastManager.getInstance(Application.getAppContext()).sendBroadcast(new Intent(ACTION_FILE_MOVED)
                    .putExtra("com.velrotor.areader.moved_files", (long) i + 1)
                    .putExtra("com.velrotor.areader.total_files", (long) files.size()));
        }
    }

    private static void copy(File file, File target) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            Storage.write(in, target);
        } finally {
            in.close();
        }
    }

    private static void listFiles(File directory, List<File> files) {
        File[] children = directory.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            if (children[i].isDirectory()) {
                listFiles(children[i], files);
            } else {
                files.add(children[i]);
            }
        }
    }
}
