/*
 * Shows the driver's transactions for a date range, along with the balance and preorder points.
 * Transactions are fetched in pages of limit items starting at offset and appended to
 * transactionsList, which the adapter displays. Scrolling to the end requests the next page. A
 * swipe refresh or a new date range resets offset to 0, so the next page replaces the list.
 * isLoading and isAllLoaded keep requests from overlapping or going past the last page. The
 * balance is fetched separately, and onDestroyView drops both requests.
 */
package com.soltanor.driver.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateFormat;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.leavjenn.smoothdaterangepicker.date.SmoothDateRangePickerFragment;
import com.soltanor.driver.R;
import com.soltanor.driver.activity.ActivityMain;
import com.soltanor.driver.adapters.TransactionsAdapter;
import com.soltanor.driver.api.Api;
import com.soltanor.driver.model.api.OrderTransaction;
import com.soltanor.driver.util.Alert;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscription;

import xyz.truenight.utils.Utils;

public class FragmentTransactions extends Fragment {

    /**
     * If inflating throws InflateException, the view from this instance's previous inflate is
     * returned.
     */
    private View rootView;

    /**
     * The adapter is built over transactionsList in onCreateView, right after the list is
     * replaced, so both refer to the same list.
     */
    TransactionsAdapter adapter;

    ArrayList<OrderTransaction> transactionsList = new ArrayList<>();
    /**
     * Page size. offset counts the transactions received so far and is sent as the start of the
     * next page.
     */
    long limit = 20;
    /**
     * isLoading is true from the start of a page request until it ends. isAllLoaded is set once an
     * empty page arrives.
     */
    private boolean isLoading = false, isAllLoaded = false;
    long offset = 0;
    ProgressBar _progressBar;
    TextView _balance, _preorderPoints;
    SwipeRefreshLayout mSwipeRefreshLayout;
    View _footerView;
    EditText _dateRange;
    SmoothDateRangePickerFragment smoothDateRangePickerFragment;
    /**
     * Sent with every page request. By default they cover the seven days up to the moment the view
     * is created.
     */
    Date dateFrom, dateTo;

    private Subscription transSubscription;
    private Subscription balanceSubscription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getActivity().setTitle(R.string.transactions);

        ((ActivityMain) getActivity()).setNavigationIconMenu();

        try {
            rootView = inflater.inflate(R.layout.fragment_transactions, container, false);
            offset = 0;

            Calendar date = Calendar.getInstance();
            dateTo = date.getTime();
            // 1000 × 60 × 60 × 24 × 7 = 604,800,000 ms, which still fits in an int, so the product
            // does not overflow.
            date.setTimeInMillis(date.getTimeInMillis() - 1000 * 60 * 60 * 24 * 7); // 7 days
            dateFrom = date.getTime();

            _progressBar = rootView.findViewById(R.id.progress_bar);

            transactionsList = new ArrayList<>();
            adapter = new TransactionsAdapter(getActivity(), transactionsList);
            ListView listView = rootView.findViewById(R.id.list_transactions);

            mSwipeRefreshLayout = rootView.findViewById(R.id.refresh);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    offset = 0;
                    isAllLoaded = false;
                    // A later page still loading is dropped, so it cannot arrive as the first page.
                    if (transSubscription != null) transSubscription.unsubscribe();
                    isLoading = false;
                    loadTransactions();
                }
            });

            // Inflated with no parent and kept hidden until a later page is loading.
            _footerView = getActivity().getLayoutInflater().inflate(R.layout.fragment_history_list_footer, null);
            // The footer is added before setAdapter, the order that older ListView versions
            // require.
            listView.addFooterView(_footerView);
            _footerView.setVisibility(View.GONE);
            listView.setAdapter(adapter);

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView view, int scrollState) {}

                public void onScroll(AbsListView view,
                                     int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                    // Fires when the last item is visible. totalItemCount includes the footer:
                    // with 20 rows plus the footer, total is 21, so first 12 with 9 visible
                    // reaches 21 and loads the next page. A total of 0 never triggers.
                    if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                        if (!isLoading) {
                            if (isAllLoaded)
                                return;

                            _footerView.setVisibility(View.VISIBLE);
                            loadTransactions();
                        }
                    }
                }
            });
            // Starts the first page. The later call near the end of this method returns at the
            // isLoading guard while this request is still in flight.
            if (!isLoading) {
                offset = 0;
                isAllLoaded = false;
                loadTransactions();
            }

            _balance = rootView.findViewById(R.id.balance);
            _preorderPoints = rootView.findViewById(R.id.preorder_points);

            _dateRange = rootView.findViewById(R.id.date_range);
            // _dateRange must be bound before showDateRange writes to it.
            showDateRange();

            smoothDateRangePickerFragment = SmoothDateRangePickerFragment.newInstance(
                    new SmoothDateRangePickerFragment.OnDateRangeSetListener() {
                        @Override
                        public void onDateRangeSet(SmoothDateRangePickerFragment view,
                                                   int yearStart, int monthStart,
                                                   int dayStart, int yearEnd,
                                                   int monthEnd, int dayEnd) {
                            // The start date keeps the current time of day, because only year,
                            // month and day are set. MONTH is zero-based, as Calendar uses it.
                            Calendar date = Calendar.getInstance();
                            date.set(Calendar.YEAR, yearStart);
                            date.set(Calendar.MONTH, monthStart);
                            date.set(Calendar.DATE, dayStart);
                            dateFrom = date.getTime();

                            date.set(Calendar.YEAR, yearEnd);
                            date.set(Calendar.MONTH, monthEnd);
                            date.set(Calendar.DATE, dayEnd);
                            // The end is moved to 23:59:59 so the whole last day falls in range;
                            // the milliseconds still come from the current time.
                            date.set(Calendar.HOUR_OF_DAY, 23);
                            date.set(Calendar.MINUTE, 59);
                            date.set(Calendar.SECOND, 59);

                            dateTo = date.getTime();
                            showDateRange();

                            // Resets paging for the new range, drops a page still loading for the
                            // old range and empties the list; the next loadTransactions starts
                            // from offset 0.
                            if (transSubscription != null) transSubscription.unsubscribe();
                            isLoading = false;
                            offset = 0;
                            transactionsList.clear();
                            isAllLoaded = false;
                            adapter.notifyDataSetChanged();
                        }
                    },dateFrom, dateTo);

            _dateRange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getActivity().getFragmentManager() is the framework FragmentManager, the
                    // type this picker's show method takes.
                    smoothDateRangePickerFragment.show(getActivity().getFragmentManager(), "smoothDateRangePicker");
                }
            });

            loadTransactions();
            loadBalance();

        } catch (InflateException e) {

        }
        return rootView;
    }

    public void showDateRange() {
        // Both ends use the same day-month-year pattern with a two-digit day and month, joined by
        // " - ".
        String stringDateFrom = (String) DateFormat.format("dd-MM-yyyy", dateFrom);
        String stringDateTo = (String) DateFormat.format("dd-MM-yyyy", dateTo);
        _dateRange.setText(stringDateFrom + " - " + stringDateTo);
    }

    private void loadTransactions() {
        // The two guards make extra calls harmless: nothing is sent after the last page, and
        // nothing is sent while a page is loading.
        if (isAllLoaded)
            return;

        if (isLoading)
            return;

        isLoading = true;

        // Only later pages show the footer spinner; the first page relies on the progress bar and
        // the refresh indicator.
        if (offset != 0) {
            _footerView.setVisibility(View.VISIBLE);
        }

        transSubscription = Api.rido.transactions(offset, limit, dateFrom, dateTo)
                .doOnTerminate(() -> {
                    _footerView.setVisibility(View.GONE);
                    isLoading = false;
                })
                .subscribe(orderTransactions -> {
                    mSwipeRefreshLayout.setRefreshing(false);
                    _footerView.setVisibility(View.GONE);
                    _progressBar.setVisibility(View.GONE);

                    // On a refresh, the old rows stay visible until the new first page arrives and
                    // replaces them.
                    if (offset == 0) {
                        transactionsList.clear();
                        adapter.notifyDataSetChanged();
                    }

                    // Only a page that Utils.isEmpty reports as empty ends paging. A short page
                    // just moves offset forward: at offset 20, a page of 7 gives 27, and the next
                    // request must come back empty.
                    if (Utils.isEmpty(orderTransactions)) {
                        isAllLoaded = true;
                    } else {
                        offset += orderTransactions.size();
                        transactionsList.addAll(orderTransactions);
                    }

                    adapter.notifyDataSetChanged();
                }, e -> {
                    mSwipeRefreshLayout.setRefreshing(false);
                    _progressBar.setVisibility(View.GONE);
                    if(e instanceof HttpException){
                        HttpException he = (HttpException) e;
                        // A 403 logs the driver out and still shows the error toast, unless the
                        // fragment is already detached.
                        if(he.code() == 403){
                            ActivityMain activity = (ActivityMain) getActivity();
                            if (activity == null) {
                                return;
                            }
                            activity.logout();
                        }
                    }
                    Alert.toast(getActivity(), e);
                });
    }

    public void loadBalance() {
        // The text is green for a positive balance and red for a negative one. A zero balance
        // leaves the color as it was.
        balanceSubscription = Api.rido.balance()
                .subscribe(balance -> {
                    _balance.setText(String.valueOf(balance.getBalance()));

                    if (balance.getBalance() > 0) {
                        _balance.setTextColor(ContextCompat.getColor(getActivity(), R.color.success));
                    } else if (balance.getBalance() < 0) {
                        _balance.setTextColor(ContextCompat.getColor(getContext(), R.color.danger));
                    }

                    _preorderPoints.setText(String.valueOf(balance.getPreorderPoints()));
                }, e -> Alert.toast(getActivity(), e));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping both subscriptions stops late results from touching views that are already
        // destroyed. doOnTerminate does not run then, so the next view may load again.
        if (transSubscription != null) transSubscription.unsubscribe();
        isLoading = false;
        if (balanceSubscription != null) balanceSubscription.unsubscribe();
    }
}
