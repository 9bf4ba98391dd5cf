/*
 * Paged list of the driver's past orders within a date range, with pull-to-refresh and more pages
 * loaded on scroll. loadHistory requests limit orders starting at offset. The first page replaces
 * the list and later pages are appended. isLoading blocks overlapping requests, and isAllLoaded
 * stops paging after an empty page. A refresh, a new date range and onDestroyView each cancel the
 * pending subscription and reset isLoading, so a stale page cannot land in the list. A header row
 * shows the range and opens a range picker, and a footer spinner appears while later pages load.
 */
package com.soltanor.driver.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateFormat;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.leavjenn.smoothdaterangepicker.date.SmoothDateRangePickerFragment;
import com.soltanor.driver.R;
import com.soltanor.driver.activity.ActivityMain;
import com.soltanor.driver.adapters.HistoryAdapter;
import com.soltanor.driver.api.Api;
import com.soltanor.driver.model.api.OrderHistory;
import com.soltanor.driver.util.Alert;
import com.soltanor.driver.util.RxUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import rx.Subscription;

import xyz.truenight.utils.Utils;

public class FragmentHistory extends Fragment {

    /**
     * Kept by this instance. It is detached from its old parent before a new view is inflated.
     */
    private View cachedView;
    ProgressBar _progressBar;
    View _headerView;
    View _footerView;
    EditText  _dateRange;
    SmoothDateRangePickerFragment smoothDateRangePickerFragment;
    Date dateFrom,dateTo;

    HistoryAdapter adapter;
    ArrayList<OrderHistory> ordersList = new ArrayList<>();

    /**
     * Number of orders received so far for the current range. It is sent as the next request's
     * offset, and zero marks the first page.
     */
    long offset = 0;
    /**
     * Page size sent with each request.
     */
    long limit = 20;

    /**
     * isLoading blocks a second request while one is pending. isAllLoaded is set once a page comes
     * back empty.
     */
    private boolean isLoading = false, isAllLoaded = false;

    SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.order_history);
        ((ActivityMain)getActivity()).setNavigationIconMenu();

        if (cachedView != null) {
            ViewGroup parent = (ViewGroup) cachedView.getParent();
            if (parent != null){
                parent.removeView(cachedView);
            }
        }

        try {
            cachedView = inflater.inflate(R.layout.fragment_history, container, false);

            // A fresh view starts paging over from the first page.
            offset = 0;
            isAllLoaded = false;

            Calendar cal = Calendar.getInstance();
            // Default range: dateTo is one day from now, and dateFrom is eight days before that,
            // i.e. seven days ago. The product 24*60*60*1000*8 is 691,200,000 ms, which still fits
            // in an int.
            cal.setTimeInMillis(cal.getTimeInMillis() + 24* 60 * 60 * 1000);
            dateTo = cal.getTime();
            cal.setTimeInMillis(cal.getTimeInMillis() - 24* 60 * 60 * 1000 * 8);
            dateFrom = cal.getTime();

            // A new list and a new adapter are made each time, so the new ListView does not share
            // rows with the previous one.
            ordersList = new ArrayList<>();
            adapter = new HistoryAdapter(getActivity(), ordersList);

            mSwipeRefreshLayout = cachedView.findViewById(R.id.refresh);

            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    offset = 0;
                    isAllLoaded = false;
                    // A later page still loading is dropped, so it cannot arrive as the first page.
                    RxUtils.unsubscribe(subscription);
                    isLoading = false;
                    loadHistory();
                }
            });

            _progressBar = cachedView.findViewById(R.id.progress_bar);

            ListView listView = cachedView.findViewById(R.id.list_orders);

            // The footer holds the spinner for later pages and stays hidden until loadHistory
            // requests a page past the first.
            _footerView = getActivity().getLayoutInflater().inflate( R.layout.fragment_history_list_footer, null );
            _footerView.setVisibility(View.GONE);
            listView.addFooterView(_footerView);

            _headerView = getActivity().getLayoutInflater().inflate( R.layout.fragment_history_list_header, null );
            _dateRange = _headerView.findViewById(R.id.date_range);
            showDateRange();

            listView.addHeaderView(_headerView);

            listView.setAdapter(adapter);

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                // Requests the next page when the last row becomes visible, unless a request is
                // pending or all pages are loaded. The row count includes the header and footer
                // rows.
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {

                    // if loaded last item
                    if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0)
                        if (!isLoading && !isAllLoaded) {
                            loadHistory();
                        }
                }
            });

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ActivityMain activity = (ActivityMain) getActivity();

                    // Positions count the header row as 0, so order i sits at position i+1. A
                    // click on the header is raised to 1, i.e. the first order. A null item is
                    // skipped.
                    if (position < 1)
                        position = 1;
                    OrderHistory orderHistory = Utils.get(ordersList,position-1);
                    if (orderHistory != null) {
                        activity.openHistoryDetail(orderHistory);
                    }
                }
            });

            // Starts the first page. The main progress bar stays visible until the first response
            // or error.
            loadHistory();

            smoothDateRangePickerFragment = SmoothDateRangePickerFragment.newInstance(
                    new SmoothDateRangePickerFragment.OnDateRangeSetListener() {
                        @Override
                        public void onDateRangeSet(SmoothDateRangePickerFragment view,
                                                   int yearStart, int monthStart,
                                                   int dayStart, int yearEnd,
                                                   int monthEnd, int dayEnd) {
                            // The calendar starts at the current time, so both dates keep the
                            // present time of day and only year, month and day change.
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(Calendar.YEAR,yearStart);
                            calendar.set(Calendar.MONTH,monthStart);
                            calendar.set(Calendar.DATE,dayStart);

                            dateFrom = calendar.getTime();

                            calendar.set(Calendar.YEAR,yearEnd);
                            calendar.set(Calendar.MONTH,monthEnd);
                            calendar.set(Calendar.DATE,dayEnd);
                            dateTo = calendar.getTime();

                            showDateRange();

                            // Only resets the paging state, drops a page still loading for the
                            // old range and empties the list. No request is started here.
                            RxUtils.unsubscribe(subscription);
                            isLoading = false;
                            ordersList.clear();
                            offset = 0;
                            isAllLoaded = false;
                            adapter.notifyDataSetChanged();
                        }
                    },dateFrom,dateTo);

            _dateRange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    smoothDateRangePickerFragment.show(getActivity().getFragmentManager(), "smoothDateRangePicker");
                }
            });
        } catch (InflateException e) {
            /* inflation failed, return the previously cached view */
        }

        return cachedView;
    }

    public void showDateRange(){
        // Formats both dates as day-month-year with dashes and joins them with " - ".
        _dateRange.setText(
                (DateFormat.format("dd-MM-yyyy",(dateFrom)))+" - "+(DateFormat.format("dd-MM-yyyy", (dateTo)))
        );
    }

    private Subscription subscription;

    /**
     * Called from view setup, from refresh and from scrolling. It returns at once while a request
     * is pending.
     */
    private void loadHistory() {
        if (isLoading) return;
        isLoading = true;

        // The footer spinner shows only for later pages. The first page uses the main progress bar
        // or the refresh indicator.
        if (offset != 0) _footerView.setVisibility(View.VISIBLE);

        subscription = Api.rido.orders(offset, limit, dateFrom, dateTo)
                .doOnTerminate(() -> {
                    _footerView.setVisibility(View.GONE);
                    isLoading = false;
                }).subscribe(objects -> {
                    mSwipeRefreshLayout.setRefreshing(false);
                    _progressBar.setVisibility(View.GONE);
                    // Offset 0 means this response is the first page, so it replaces the old rows,
                    // as after a refresh.
                    if (offset == 0) {
                        ordersList.clear();
                        adapter.notifyDataSetChanged();
                    }
                    // Example with limit 20: pages of 20 and then 7 move offset to 20 and then 27.
                    // The next empty page sets isAllLoaded, and scrolling stops requesting.
                    if (Utils.isEmpty(objects)) {
                        isAllLoaded = true;
                    } else {
                        ordersList.addAll(objects);
                        offset += objects.size();
                    }
                    adapter.notifyDataSetChanged();
                }, RxUtils.safe(error -> {
                    // On error, offset and isAllLoaded stay unchanged, so scrolling to the end
                    // again requests the same page.
                    mSwipeRefreshLayout.setRefreshing(false);
                    _progressBar.setVisibility(View.GONE);
                    Alert.toast(getActivity(), error);
                }));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops a pending request whose callbacks would otherwise touch views of the destroyed
        // layout. Its doOnTerminate does not run then, so the next view may load again.
        RxUtils.unsubscribe(subscription);
        isLoading = false;
    }
}
