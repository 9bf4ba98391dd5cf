/*
 * Exercises the order history tab through the HistoryScreens helpers, checking both what the list
 * draws and which "orders" queries the app sent, as the backend records them for the driver. Each
 * test opens the tab or comes back to it, waits for a row count (headers and footers excluded),
 * then reads row texts and query fields: the default range and limit, paging offsets, a refresh
 * that restarts at offset 0, and a one-day picked range. Holding the backend's monitor in a
 * synchronized block keeps its answers pending, so a test can act while a load is still
 * outstanding.
 */
package com.soltanor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import standin.backend.Backend;

/** The order history tab, its paging, refresh and date range. */
public class HistoryTest extends HistoryScreens {

    @Test
    public void historyShowsTheLastWeekRefreshesAndReloadsForAPickedRange() throws Exception {
        // The newest order's start is moved to an earlier minute that a float cast would turn into
        // another minute, so the HH:mm shown in the row exposes any float step on the way to the
        // display.
        long time = newestOrderOnAMinuteAFloatMisses();
        openTab(R.id.ic_history);
        ListView list = main.findViewById(R.id.list_orders);
        // The default range covers the last week, and four orders fall inside it; row positions
        // count headers, so the newest order is read at position 1.
        waitForRows(list, 4);

        List<String> newest = row(list, 1);
        // The day label depends on whether an hour ago falls on today or yesterday, so both are
        // accepted; the time must be the exact minute set above (seconds times 1000 gives
        // milliseconds).
        assertTrue(newest.get(1), newest.get(1).matches("(Сегодня|Вчера), " + android.text.format.DateFormat.format("HH:mm", time * 1000)));
        newest.remove(1);
        assertEquals(Arrays.asList("№1004", "ул. Тверская, 7", "Ленинградский пр-т, 37", "Выполнен", "320.0р"), newest);
        assertEquals(Color.parseColor("#4CAF50"),
                ((ColorDrawable) list.getAdapter().getView(1, null, list).findViewById(R.id.order_status).getBackground()).getColor());
        assertEquals(main.getString(R.string.by_client_navigation), row(list, 2).get(3));
        // The first query runs from seven days back at 00:00:00 to tomorrow at 23:59:59, with
        // pages of 20.
        assertRange(queries("orders").get(0), day(-7), day(1));
        assertEquals("20", queries("orders").get(0).get("limit"));

        // The count taken before pulling means get(sent) is the first query the refresh sent, and
        // it must start again at offset 0.
        int sent = queries("orders").size();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) list.getParent();
        pullToRefresh(list);
        waitFor("a refresh", () -> !refresh.isRefreshing());
        assertEquals("0", queries("orders").get(sent).get("offset"));
        waitForRows(list, 4);

        // One order's day is used as both ends of the range, so the reload must narrow the list to
        // that order alone.
        Calendar day = secondsToCalendar(order(1002).get("FROM_TIME"));
        EditText range = main.findViewById(R.id.date_range);
        pickRange(range, day, day);
        waitForRows(list, 1);
        assertEquals("№1002", row(list, 1).get(0));
        // The field shows dates as dd-MM-yyyy on both sides, while the query carries yyyy-MM-dd.
        String shown = android.text.format.DateFormat.format("dd-MM-yyyy", day).toString();
        assertEquals(shown + " - " + shown, range.getText().toString());
        assertRange(queries("orders").get(queries("orders").size() - 1), day(day), day(day));
    }

    @Test
    public void pagingLoadsMoreAtTheEndStopsAtAnEmptyPageAndStartsOverOnAFreshView() throws Exception {
        // Together with the seeded orders, 21 more make 25 in the range: a page of 20 at offset 0,
        // 5 at offset 20, and an empty page at offset 25.
        paidStreetOrders(21);
        openTab(R.id.ic_history);
        ListView list = main.findViewById(R.id.list_orders);
        waitForRows(list, 20);

        scrollToEnd(list);
        waitForRows(list, 25);
        scrollToEnd(list);
        waitFor("the empty page", () -> offsets("orders").equals(Arrays.asList("0", "20", "25")));
        // After the empty page, scrolling to the end again must send no query; the offsets stay at
        // three.
        scrollToEnd(list);
        assertEquals(Arrays.asList("0", "20", "25"), offsets("orders"));

        // Another tab and back: the new view pages from the start again, up to the end.
        main.findViewById(R.id.ic_map).performClick();
        settle();
        main.findViewById(R.id.ic_history).performClick();
        settle();
        ListView again = main.findViewById(R.id.list_orders);
        waitForRows(again, 20);
        scrollToEnd(again);
        waitForRows(again, 25);
        // The fresh view's queries follow the first view's three, so indices 3 and 4 must again be
        // offsets 0 and 20.
        assertEquals(Arrays.asList("0", "20"), offsets("orders").subList(3, 5));
    }

    @Test
    public void aLoadDroppedByLeavingTheTabDoesNotBlockTheNextView() {
        leaveBeforeTheAnswerAndComeBack(R.id.ic_history);
        // The first load was dropped together with its view, yet the new view must still receive
        // the four rows.
        waitForRows(main.findViewById(R.id.list_orders), 4);
    }

    @Test
    public void aRefreshWhileALaterPageLoadsShowsTheFirstPage() throws Exception {
        paidStreetOrders(21);
        openTab(R.id.ic_history);
        ListView list = main.findViewById(R.id.list_orders);
        waitForRows(list, 20);
        List<String> first = row(list, 1);
        // Page two is asked for and the refresh is pulled while answers are held; once released,
        // the list must show the 20 first-page rows with the same first row.
        synchronized (backend) {
            scrollToEnd(list);
            pullToRefresh(list);
        }
        waitFor("the refresh", () -> !((SwipeRefreshLayout) list.getParent()).isRefreshing());
        waitForRows(list, 20);
        assertEquals(first, row(list, 1));
    }

    @Test
    public void aFailedLoadStopsTheSpinners() throws Exception {
        openTab(R.id.ic_map);
        // With the backend stopped every request fails, and both the progress bar and the refresh
        // spinner must still end.
        Backend.stop(); // no network
        main.findViewById(R.id.ic_history).performClick();
        settle();
        ListView list = main.findViewById(R.id.list_orders);
        View progress = main.findViewById(R.id.progress_bar);
        waitFor("the progress bar to go", () -> progress.getVisibility() == View.GONE);
        pullToRefresh(list);
        waitFor("the refresh to stop", () -> !((SwipeRefreshLayout) list.getParent()).isRefreshing());
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> order(int id) {
        // Searches the driver's history linearly by ID; a missing ID fails the test with an
        // AssertionError.
        for (Object o : driver().history) {
            if (((Number) ((Map<String, Object>) o).get("ID")).intValue() == id) return (Map<String, Object>) o;
        }
        throw new AssertionError("no order " + id);
    }
}
