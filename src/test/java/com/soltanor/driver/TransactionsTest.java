/*
 * Checks the balance tab: the transactions list with its paging, refresh and date range, and the
 * balance and preorder points, against the backend's driver data. HistoryScreens helpers open
 * tabs, wait for rows, read them, and list the query parameters the backend received. The first
 * test follows the default last-week load, a pull to refresh, a picked day and a pick made while
 * an earlier one loads; the others cover paging to an empty page, a load dropped by leaving the
 * tab, a negative balance and a token rejected after logout.
 */
package com.soltanor.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.soltanor.driver.activity.LoginActivity;

import org.junit.Test;

import standin.backend.Backend;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** Transactions with paging, refresh and date range; the balance and preorder points. */
public class TransactionsTest extends HistoryScreens {

    @Test
    public void transactionsAndBalanceShowTheLastWeekRefreshAndReloadForAPickedRange() throws Exception {
        openTab(R.id.ic_balance);
        ListView list = main.findViewById(R.id.list_transactions);
        waitForRows(list, 4);
        // Row 0 is an order charge, shown negative in the danger colour; row 1 is a top-up in the
        // success colour.
        assertEquals(Arrays.asList("Заказ 1004", date(0), "-32"), row(list, 0));
        assertEquals(color(R.color.danger), value(list, 0).getCurrentTextColor());
        assertEquals(Arrays.asList("Пополнение баланса", date(1), "1000"), row(list, 1));
        assertEquals(color(R.color.success), value(list, 1).getCurrentTextColor());
        TextView balance = main.findViewById(R.id.balance);
        waitFor("the balance", () -> balance.length() > 0);
        assertEquals("1250.5", balance.getText().toString());
        assertEquals(color(R.color.success), balance.getCurrentTextColor());
        assertEquals("12.0", ((TextView) main.findViewById(R.id.preorder_points)).getText().toString());
        // The first load asks for the week from seven days ago up to today.
        assertRange(queries("transactions").get(0), day(-7), day(0));

        // Taking the count before the refresh makes the query at that index the refresh's own,
        // which must restart at offset 0.
        int sent = queries("transactions").size();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) list.getParent();
        pullToRefresh(list);
        waitFor("a refresh", () -> !refresh.isRefreshing());
        assertEquals("0", queries("transactions").get(sent).get("offset"));
        waitForRows(list, 4);

        // The day of the top-up only: the end day picked is the last day sent and shown.
        Calendar day = secondsToCalendar(transaction(1).get("DATE"));
        EditText range = main.findViewById(R.id.date_range);
        pickRange(range, day, day);
        waitForRows(list, 1);
        assertEquals("Пополнение баланса", row(list, 0).get(0));
        String shown = android.text.format.DateFormat.format("dd-MM-yyyy", day).toString();
        // The field shows the picked day twice, formatted dd-MM-yyyy and joined by " - ".
        assertEquals(shown + " - " + shown, range.getText().toString());
        assertRange(queries("transactions").get(queries("transactions").size() - 1), day(day), day(day));

        // Another day picked while the page of a day picked before it is still loading.
        synchronized (backend) {
            // While the backend's monitor is held here neither pick is answered, so both are
            // pending and only the later day's row may end up in the list.
            Calendar before = secondsToCalendar(transaction(2).get("DATE"));
            pickRange(range, before, before);
            pickRange(range, day, day);
        }
        waitForRows(list, 1);
        assertEquals("Пополнение баланса", row(list, 0).get(0));
    }

    @Test
    public void pagingLoadsMoreAtTheEndAndStopsAtAnEmptyPage() throws Exception {
        // 21 more transactions on top of the driver's 4 make 25: a first page of 20, a second of
        // 5, then an empty page at offset 25.
        paidStreetOrders(21);
        openTab(R.id.ic_balance);
        ListView list = main.findViewById(R.id.list_transactions);
        waitForRows(list, 20);
        scrollToEnd(list);
        waitForRows(list, 25);
        scrollToEnd(list);
        waitFor("the empty page", () -> offsets("transactions").equals(Arrays.asList("0", "20", "25")));
        scrollToEnd(list);
        // A scroll after the empty page sends no further query, so the offsets stay the same
        // three.
        assertEquals(Arrays.asList("0", "20", "25"), offsets("transactions"));
    }

    @Test
    public void aLoadDroppedByLeavingTheTabDoesNotBlockTheNextView() {
        leaveBeforeTheAnswerAndComeBack(R.id.ic_balance);
        waitForRows(main.findViewById(R.id.list_transactions), 4);
    }

    @Test
    public void aNegativeBalanceIsRed() {
        // The balance is changed on the backend before the tab opens, so its first load returns
        // -75.5.
        driver().balance.put("BALANCE", -75.5);
        openTab(R.id.ic_balance);
        TextView balance = main.findViewById(R.id.balance);
        waitFor("the balance", () -> balance.length() > 0);
        assertEquals("-75.5", balance.getText().toString());
        assertEquals(color(R.color.danger), balance.getCurrentTextColor());
    }

    @Test
    public void aRejectedHashLogsOut() throws Exception {
        openTab(R.id.ic_map);
        // The driver's hash stops working on the server (logged out elsewhere).
        post("logout?hash=" + backend.token(Backend.DRIVER_PHONE), "");
        // The balance tab's request is the one rejected, which sends the app to the login screen
        // with the token cleared.
        main.findViewById(R.id.ic_balance).performClick();
        waitFor("the login screen", () -> {
            Intent next = shadowOf(main).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(LoginActivity.class.getName());
        });
        assertFalse(Storage.containsToken());
        assertTrue(main.isFinishing());
    }

    private int color(int id) {
        return ContextCompat.getColor(main, id);
    }

    private static TextView value(ListView list, int position) {
        // A fresh row is built with no view to reuse, so its text colour is what the adapter sets
        // for that position.
        return list.getAdapter().getView(position, null, list).findViewById(R.id.value);
    }

    /** A start transaction's date as the row shows it. */
    private String date(int index) {
        long seconds = ((Number) transaction(index).get("DATE")).longValue();
        // Seconds become milliseconds for Date and are formatted in the default time zone as
        // dd.MM.yyyy HH:mm.
        return new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm").format(new java.util.Date(seconds * 1000));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> transaction(int index) {
        return (Map<String, Object>) driver().transactions.get(index);
    }
}
