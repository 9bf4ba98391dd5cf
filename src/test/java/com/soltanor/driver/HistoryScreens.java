package com.soltanor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.soltanor.driver.activity.ActivityMain;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import standin.backend.Backend;

/** What the history and transactions tests share: the main screen, its lists, the range picker. */
public abstract class HistoryScreens extends AppTestBase {

    protected ActivityMain main;

    /**
     * The main screen of a logged-in driver (with the profile a login stores), in touch mode as a
     * finger leaves it, then a tap on a tab icon.
     */
    protected ActivityMain openTab(int icon) {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        loginVerifiedDriver();
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(icon).performClick();
        settle();
        return main;
    }

    protected Backend.Driver driver() {
        return backend.driver(Backend.DRIVER_PHONE);
    }

    /**
     * Starts the newest order on a whole minute that a float holds only as another minute (near
     * today's times a float keeps steps of 128 s); returns that time in seconds.
     */
    @SuppressWarnings("unchecked")
    protected long newestOrderOnAMinuteAFloatMisses() {
        long t = System.currentTimeMillis() / 1000 - 3600;
        t -= t % 60;
        while ((long) (float) t / 60 == t / 60) t -= 60;
        ((Map<String, Object>) driver().history.get(0)).put("FROM_TIME", t);
        return t;
    }

    /** The queries the app sent to an API method, in order. */
    protected List<Map<String, String>> queries(String method) {
        List<Map<String, String>> q = driver().queries.get(method);
        return q == null ? new ArrayList<>() : q;
    }

    /**
     * Taps the tab, then the map tab before the server answers (it is held meanwhile), then the tab
     * again: the new view must load its list, though the first load was dropped with its view.
     */
    protected void leaveBeforeTheAnswerAndComeBack(int icon) {
        openTab(R.id.ic_map);
        synchronized (backend) {
            main.findViewById(icon).performClick();
            settle();
            main.findViewById(R.id.ic_map).performClick();
            settle();
        }
        main.findViewById(icon).performClick();
        settle();
    }

    /** The offsets of the pages asked from an API method, in order. */
    protected List<String> offsets(String method) {
        List<String> offsets = new ArrayList<>();
        for (Map<String, String> q : queries(method)) offsets.add(q.get("offset"));
        return offsets;
    }

    /** Runs the main looper with the clock moving, so layout passes and animations happen. */
    protected static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Waits until the list holds the given number of rows (headers and footers not counted). */
    protected static void waitForRows(ListView list, int rows) {
        waitFor(rows + " rows", () -> list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == rows);
        settle();
    }

    /** The texts of a row as the list draws it (position counts headers). */
    protected static List<String> row(ListView list, int position) {
        List<String> texts = new ArrayList<>();
        collect(list.getAdapter().getView(position, null, list), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Scrolls the list to its last item, as a finger would, and lets it lay out. */
    protected static void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 1);
        settle();
    }

    /**
     * A finger scrolls the list to its top and pulls it down; the layout's spinner animation, which
     * ends in its refresh listener, does not run under Robolectric, so the listener is called as it would.
     */
    protected static void pullToRefresh(ListView list) throws Exception {
        list.setSelection(0);
        settle();
        SwipeRefreshLayout layout = (SwipeRefreshLayout) list.getParent();
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, 300, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, x, 600, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, 600, 0));
        assertTrue("refreshing", layout.isRefreshing());
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        settle();
    }

    /** Taps the range field and picks start..end in the range picker. */
    protected void pickRange(View rangeField, Calendar start, Calendar end) {
        rangeField.performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<DatePicker> pickers = new ArrayList<>();
        findPickers(dialog.getWindow().getDecorView(), pickers);
        pickers.get(0).updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        pickers.get(1).updateDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static void findPickers(View view, List<DatePicker> pickers) {
        if (view instanceof DatePicker) pickers.add((DatePicker) view);
        else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) findPickers(((ViewGroup) view).getChildAt(i), pickers);
        }
    }

    /** The day the given number of days from now, as the server gets it ("yyyy-MM-dd"). */
    protected static String day(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return day(c);
    }

    protected static String day(Calendar c) {
        return DateFormat.format("yyyy-MM-dd", c).toString();
    }

    protected static Calendar secondsToCalendar(Object seconds) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(((Number) seconds).longValue() * 1000);
        return c;
    }

    protected static void assertRange(Map<String, String> query, String from, String to) {
        assertEquals(from + " 00:00:00", query.get("from"));
        assertEquals(to + " 23:59:59", query.get("to"));
    }

    /** Orders from the street, each paid through the backend's REST methods: an order and a commission each. */
    protected void paidStreetOrders(int count) throws Exception {
        String hash = backend.token(Backend.DRIVER_PHONE);
        for (int i = 0; i < count; i++) {
            post("testOrder?hash=" + hash, "");
            post("orderPayment?hash=" + hash, "finalPrice=100");
        }
    }

    protected static void post(String method, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.example:" + Backend.REST_PORT + "/api/0.1/" + method)
                .openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        assertEquals(method, 200, c.getResponseCode());
        c.getInputStream().close();
    }
}
