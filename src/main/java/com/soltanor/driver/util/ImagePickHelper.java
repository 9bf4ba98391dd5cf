/*
 * Lets a support fragment get an image either from the gallery or from a fresh camera photo
 * through one chooser, then checks the image it gets back. getImage requests storage and camera
 * permission when needed before launching the chooser. The camera's target file name is saved in
 * Storage before launch, so handle, called with the fragment's activity result, can rebuild that
 * file's Uri when the result carries no data. handle returns the Uri only when the image bounds
 * can be read.
 */
package com.soltanor.driver.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.soltanor.driver.App;
import com.soltanor.driver.R;
import com.soltanor.driver.Storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import xyz.truenight.utils.PermissionRequest;

public class ImagePickHelper {
    private static final String IMAGE_SUFFIX = ".png";
    /**
     * Request code that handle matches; results with any other code give null.
     */
    public static final int REQUEST_CODE_GET_PICTURE = 2000;

    public static void getImage(Fragment fragment) {
        if (PermissionRequest.hasAllPermission(fragment,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)) {
            getInternal(fragment);
        } else {
            // On refusal permissionDenied does nothing, so no chooser opens and no file name is
            // saved.
            PermissionRequest.getPermission(fragment, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, new PermissionRequest.Response() {
                @Override
                public void permissionGranted() {
                    getInternal(fragment);
                }

                @Override
                public void permissionDenied() {

                }
            });
        }
    }

    private static void getInternal(Fragment fragment) {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/jpg");

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file name is stored before the camera runs, since the capture result may come back
        // without data and the stored name is the only link to the photo.
        File newFile = newImageFile(System.currentTimeMillis());
        Storage.setSelectFileName(newFile.getName());
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(newFile));

        // The gallery pick is the chooser's main intent and the camera capture is added as an
        // extra initial option, so both show in one dialog.
        Intent chooserIntent = Intent.createChooser(galleryIntent, App.getInstance().getString(R.string.common_pick_take_photo));
        chooserIntent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});

        fragment.startActivityForResult(chooserIntent, REQUEST_CODE_GET_PICTURE);
    }

    /**
     * Returns null for a cancelled result or another request code without touching storage;
     * otherwise the Uri still has to pass isBitmapExist.
     */
    public static Uri handle(int requestCode, int resultCode, Intent data) {
        Uri photoUri = null;
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_GET_PICTURE) {
                if (data == null || data.getData() == null) {
                    // camera result: the photo was written to the file created in getInternal
                    //noinspection ConstantConditions
                    photoUri = Uri.fromFile(new File(Files.DOCUMENTS_DIRECTORY, Storage.getSelectFileName()));
                } else {
                    // A gallery pick reports the chosen image as the result's data Uri.
                    photoUri = data.getData();
                }
            }
        }
        // Also guards the camera path: if the user left the camera after the name was saved, the
        // file is missing, openInputStream throws and the size comes back 0x0.
        return isBitmapExist(photoUri) ? photoUri : null;
    }

    /**
     * Finds a free name in the documents directory: if base.png exists it tries base(1).png, then
     * base(2).png, stopping at the first name not on disk; the file itself is not created.
     */
    @NonNull
    private static File newImageFile(long timestamp) {
        String baseName = formatFileName(timestamp);
        File f = new File(Files.DOCUMENTS_DIRECTORY, baseName + IMAGE_SUFFIX);
        int i = 1;
        while (f.exists()) {
            f = new File(Files.DOCUMENTS_DIRECTORY, baseName + "(" + i + ")" + IMAGE_SUFFIX);
            i++;
        }
        return f;
    }

    private static String formatFileName(long timestamp) {
        Date date = new Date(timestamp);
        // Millisecond precision makes clashes between runs unlikely; formatting uses the device's
        // default locale and time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HHmmssSSS");
        return format.format(date);
    }

    private static boolean isBitmapExist(Uri photoUri) {
        // Compares against the all-zero Point that getBitmapSize returns when the stream cannot be
        // opened.
        return photoUri != null && !getBitmapSize(photoUri).equals(new Point(0, 0));
    }

    private static Point getBitmapSize(Uri uri) {
        try {
            // Accepts both the file Uri from the camera path and the content Uri from the gallery.
            InputStream input = App.getInstance().getContentResolver().openInputStream(uri);
            Point point = getBitmapSize(input);
            if (input != null) {
                input.close();
            }
            return point;
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
            return new Point();
        }
    }

    private static Point getBitmapSize(InputStream input) {
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        // A bounds-only decode reads just the image header, so no pixel memory is allocated and
        // large photos are cheap to check.
        onlyBoundsOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        Point point = new Point();
        point.x = onlyBoundsOptions.outWidth;
        point.y = onlyBoundsOptions.outHeight;
        return point;
    }
}
