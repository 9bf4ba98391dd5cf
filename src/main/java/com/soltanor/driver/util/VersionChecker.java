package com.soltanor.driver.util;

import android.os.AsyncTask;

import com.soltanor.driver.App;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the newest published version of the app from its store page. Returns null when the page
 * cannot be had within a few seconds or shows no version.
 */
public class VersionChecker extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... params) {
        try {
            URL url = new URL("https://play.google.com/store/apps/details?hl=en&id="
                    + App.getInstance().getPackageName());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                String page = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
                Matcher matcher = Pattern.compile("itemprop=\"softwareVersion\">\\s*(\\d+(?:\\.\\d+)*)").matcher(page);
                return matcher.find() ? matcher.group(1) : null;
            }
        } catch (Exception e) {
            return null;
        }
    }
}
