/*
 * Lets a subclass upload one image, either freshly taken with the camera or picked from the
 * gallery, as a multipart POST, and keeps decoded bitmaps in a memory cache. onCreateFragment must
 * run first, because it builds the cache and the output directory that generateFileUri and the
 * upload callbacks use. onDialogResult starts the camera (writing to a new file under Pictures) or
 * the gallery picker. onActivityResult then turns the result into a local file path and runs
 * FileUploadTask, which reads the file, streams the multipart body and hands the raw response to
 * onAfterUpload. The camera file path lives in filePath between those two calls and is saved in
 * instance state so it survives recreation.
 */
package com.soltanor.driver.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import com.soltanor.driver.R;
import com.soltanor.driver.Rido;
import com.soltanor.driver.Storage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FragmentUploadImage extends Fragment {

    /**
     * generateFileUri only builds a file for this type.
     */
    final int TYPE_PHOTO = 1;
    /**
     * Request codes let onActivityResult tell camera results from gallery results.
     */
    final int REQUEST_CODE_PHOTO = 1;
    final int REQUEST_CODE_GALLERY = 2;

    /**
     * Canonical path of the pending camera output file, set by generateFileUri and read when the
     * camera returns RESULT_OK.
     */
    private String filePath;
    /**
     * Keyed by the server thumb path from an upload response, or by the relative image path in
     * HttpImageAsyncTask.
     */
    private LruCache<String, Bitmap> mMemoryCache;

    File directory;

    public void onCreateFragment() {

        // Capacity is in kilobytes: one eighth of the maximum heap, e.g. a 256 MB heap gives
        // 262144 KB and a 32768 KB cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Entry size is in KB to match the capacity units above.
                return bitmap.getByteCount() / 1024;
            }
        };

        // The directory must exist before generateFileUri names a file inside it.
        createDirectory();
    }

    /**
     * Null bitmaps (failed decodes) are skipped, since LruCache rejects null values, and an
     * existing entry for the id is kept rather than replaced.
     */
    public void addBitmapToMemoryCache(String id, Bitmap bitmap) {
        if (bitmap != null && getBitmapFromMemCache(id) == null) {
            mMemoryCache.put(id, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String id) {
        return mMemoryCache.get(id);
    }

    public static Uri handleImageUri(Uri uri) {
        Pattern pattern = Pattern.compile("(content://media/.*\\d)");
        if (uri.getPath().contains("content")) {
            Matcher matcher = pattern.matcher(uri.getPath());
            if (matcher.find())
                return Uri.parse(matcher.group(1));
            else
                throw new IllegalArgumentException("Cannot handle this URI");
        }
        return uri;
    }

    /**
     * Resolves a picked image Uri to a file-system path through the MediaStore DATA column.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        String filePath = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Cursor cursor = null;
            // Any failure here (the unwrap throwing, no row, no column) is swallowed and leaves
            // filePath null.
            try {
                Uri uri = handleImageUri(contentUri);
                String[] column = {MediaStore.Images.Media.DATA};
                cursor = getActivity().getContentResolver().query(uri, column, null, null, null);
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                filePath = cursor.getString(columnIndex);
            } catch (Exception e) {

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            if (filePath == null) {
                filePath = contentUri.getPath();
            }

            if (filePath != null) {
                Log.d("uploadImage", filePath);
            }
            else {
                Log.d("uploadImage", filePath);
            }

        } else {
            // Before KitKat the CursorLoader is run synchronously on the calling thread.
            CursorLoader loader = new CursorLoader(getActivity(), contentUri, proj, null, null, null);
            Cursor cursor = loader.loadInBackground();
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            filePath = cursor.getString(column_index);
            cursor.close();
        }
        return filePath;
    }

    private void createDirectory() {
        directory = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "Rido");

        if (!directory.exists())
            directory.mkdirs();
    }

    private Uri generateFileUri(int type) {

        File file = null;
        Log.d("imim", directory.getPath() + "/photo_" + System.currentTimeMillis() + ".jpg");

        switch (type) {
            case TYPE_PHOTO:
                // The file is only named here; the camera app creates it through EXTRA_OUTPUT.
                file = new File(directory.getPath() + "/photo_"
                        + System.currentTimeMillis() + ".jpg");
                break;
            default:
                break;
        }
        try {
            // Stored for onActivityResult, which uploads this path once the camera reports
            // success.
            filePath = file.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Uri.fromFile(file);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the camera target path if the fragment was recreated while the camera was
            // open.
            filePath = savedInstanceState.getString("filePath");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("filePath", filePath);
    }

    public void onDialogResult(DialogInterface dialog, int which) {
        // Choice 0 is the camera; any other choice opens the gallery picker.
        if (which == 0) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // generateFileUri also sets filePath as a side effect, before the camera starts.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, generateFileUri(TYPE_PHOTO));
            startActivityForResult(intent, REQUEST_CODE_PHOTO);
        }
        else {
            Intent gallery = new Intent(Intent.ACTION_PICK);
            gallery.setType("image/*");
            startActivityForResult(gallery, REQUEST_CODE_GALLERY);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, String.valueOf(requestCode));

        if (requestCode == REQUEST_CODE_GALLERY) {
            // The gallery result Uri arrives in data; without data there is nothing to upload.
            if (data == null) {
                return;
            }

            // The result code is not checked here; a non-null data is enough to upload.
            String realPath = getRealPathFromURI(data.getData());

            new FileUploadTask().execute(realPath);
        }
        else
        if (requestCode == REQUEST_CODE_PHOTO) {

            // The camera returns the image in the file at filePath, not in data.
            if (resultCode == Activity.RESULT_OK) {
                new FileUploadTask().execute(filePath);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.d(TAG, "Canceled");
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private static final String TAG = "tag";

    /**
     * Shared by the task callbacks: created in onPreExecute, advanced in onProgressUpdate,
     * dismissed in onPostExecute.
     */
    private ProgressDialog dialog;

    /**
     * Appended to the API path in the upload URL.
     */
    public abstract String getUploadMethod();

    /**
     * Used as both the form field name and the file name of the image part.
     */
    public abstract String getAttachmentName();

    /**
     * Called before the image part so it can write extra multipart fields; writing continues on
     * the stream it returns.
     */
    public abstract OutputStream setHttpParams(OutputStream os) throws IOException;

    /**
     * Receives the raw response body, or an empty string if the upload threw.
     */
    public abstract void onAfterUpload(String response);

    /**
     * Runs with a single argument, the local file path, and returns the response body as a string.
     */
    private class FileUploadTask extends AsyncTask<String, Integer, String> {

        /**
         * Kept so onPostExecute can decode the same local file for the cache.
         */
        String realPath;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getResources().getString(R.string.loading));
            dialog.setIndeterminate(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setProgress(0);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String jsonString = "";
            try {
                File imageFile = new File(params[0]);
                realPath = params[0];
                Log.d("file length", String.valueOf(imageFile.length()));

                FileInputStream fileInputStream = new FileInputStream(imageFile);
                int fileLength = (int) imageFile.length();
                // The whole file is loaded into memory before sending.
                byte[] buffer = new byte[fileLength];
                fileInputStream.read(buffer);
                fileInputStream.close();

                // The stored session token goes in the hash query parameter.
                String hash = Storage.getToken();

                URL url;
                url = new URL("http://api.app.example:8888/api/0.1/" + getUploadMethod() + "?hash=" + hash);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");

                // The boundary declared here must match the separators written into the body
                // below.
                urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + Rido.boundary);

                OutputStream outputStream = urlConnection.getOutputStream();
                outputStream = setHttpParams(outputStream);
                outputStream.write((Rido.twoHyphens + Rido.boundary + Rido.crlf).getBytes());
                String attachmentName = getAttachmentName();

                // Part header, then a blank line (the extra CRLF) before the raw image bytes.
                String connstr = "Content-Disposition: form-data; name=\"" + attachmentName + "\";filename=\"" + attachmentName + "\"" + Rido.crlf;
                outputStream.write(connstr.getBytes());
                outputStream.write(Rido.crlf.getBytes());

                int bufferSize = 1024;

                int transferedBytes = 0;

                // Sends 1024-byte chunks and reports the percentage before each one. For 2500
                // bytes it reports 0, 40, 81 while writing 1024, 1024 and 452 bytes, then 100.
                for (int i = 0; i < buffer.length; i += bufferSize) {
                    publishProgress((int) (((float) transferedBytes / buffer.length) * 100));
                    if ((buffer.length - transferedBytes) >= bufferSize) {
                        outputStream.write(buffer, transferedBytes, bufferSize);
                    } else {
                        outputStream.write(buffer, transferedBytes,
                                buffer.length - transferedBytes);
                    }

                    transferedBytes += bufferSize;
                }

                publishProgress(100);

                outputStream.write(Rido.crlf.getBytes());
                // The closing boundary carries trailing hyphens to end the multipart body.
                outputStream.write((Rido.twoHyphens + Rido.boundary +
                        Rido.twoHyphens + Rido.crlf).getBytes());

                outputStream.close();
                outputStream.flush();

                // Reading the input stream completes the request; response lines are joined
                // without newlines.
                InputStream responseStream = urlConnection.getInputStream();

                BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));

                String line = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((line = responseStreamReader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                String response = stringBuilder.toString();

                responseStream.close();

                jsonString = response;
            }
            catch (MalformedURLException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            return jsonString;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            dialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            Log.d("imageUpload", result);

            try {
                // Expects {"result":{"thumb":...}}. The thumb path becomes the cache key, so a
                // later lookup by that server path finds the local bitmap. A parse failure is only
                // logged, and onAfterUpload runs either way.
                JSONObject json = new JSONObject(result);
                String resultPath = json.getJSONObject("result").getString("thumb");
                addBitmapToMemoryCache(resultPath, BitmapFactory.decodeFile(realPath));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            onAfterUpload(result);
        }
    }


    /**
     * Downloads an image by a server-relative path under the panel host, caches it under that
     * relative path and shows it. On any failure the bitmap is null, nothing is cached and the
     * view is cleared.
     */
    public class HttpImageAsyncTask extends AsyncTask<String, Void, Bitmap> {
        ImageView _imageView;
        String url;

        public HttpImageAsyncTask (ImageView imageView) {
            _imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // The field keeps the relative path for the cache key; the local url below shadows it.
            url = params[0];

            Bitmap bitmap = null;

            String path = "http://panel.app.example" + params[0];

            URL url = null;
            try {

                url = new URL(path);
                InputStream stream = url.openStream();
                bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            addBitmapToMemoryCache(url, bitmap);
            _imageView.setImageBitmap(bitmap);
        }
    }
}
