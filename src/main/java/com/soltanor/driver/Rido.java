/*
 * Holds shared pieces for a multipart photo upload and a formatter that labels dates relative to
 * the current day.
 */
package com.soltanor.driver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Rido {

    // Multipart form-data pieces for the photo upload.
    public static final String boundary = "RidoBoundary" + System.currentTimeMillis();
    public static final String twoHyphens = "--";
    public static final String crlf = "\r\n";

    /**
     * "Сегодня, HH:mm" for today, "Вчера, HH:mm" for yesterday, otherwise "dd.MM.yyyy HH:mm".
     */
    public static String smartDate(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        Calendar today = Calendar.getInstance();
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
        if (sameDay(day, today)) return "Сегодня, " + time;
        // Moves the reference back one day so the same check finds yesterday. Calendar.add rolls
        // over the year, so 1 January becomes 31 December of the year before.
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(day, today)) return "Вчера, " + time;
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(date);
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        // Both fields are compared because DAY_OF_YEAR alone repeats every year.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
