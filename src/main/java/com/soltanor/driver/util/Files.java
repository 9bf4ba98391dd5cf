/*
 * Holds the external-storage directories for app images and documents, which the static block
 * creates on first class load. The results of mkdirs are ignored, so a directory can still be
 * missing if creation fails.
 */
package com.soltanor.driver.util;

import android.os.Environment;

import java.io.File;

public class Files {
    public static final File IMAGE_DIRECTORY = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Rido");
    public static final File DOCUMENTS_DIRECTORY = new File(Environment.getExternalStorageDirectory(), "Android/data/com.soltanor.driver/Documents");

    static {
        if (!IMAGE_DIRECTORY.exists()) {
            IMAGE_DIRECTORY.mkdirs();
        }
        if (!DOCUMENTS_DIRECTORY.exists()) {
            DOCUMENTS_DIRECTORY.mkdirs();
        }
    }

    private Files() {
    }
}
