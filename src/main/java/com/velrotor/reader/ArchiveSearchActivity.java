/*
 * Runs the archive search screen: a submitted query becomes a search URL, is fetched and parsed
 * off the main thread, and fills a recycler view whose scroll listener fetches more pages at the
 * loaded-item offset. A calendar button opens a popup with "from" and "to" date fields. The
 * archive's oldest date is fetched once by GetDatesFromCustomer, then bounds the pickers and fills
 * an empty "from" date in the URL. Tapping a result goes through openProvisional, which downloads
 * or resumes the catalog and opens it, or sends the user to login and resumes in onActivityResult.
 */
package com.velrotor.reader;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.ArchiveSearchParser;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.DownloadInfo;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.ui.ToolTip;
import com.velrotor.reader.ui.ToolTipRelativeLayout;
import com.velrotor.reader.ui.ToolTipView;
import com.velrotor.reader.ui.parser.ArchiveSearchXMLParser;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.network.OkHttpClientFactory;
import com.velrotor.reader.view.EndlessScrollListenerWithItemCount;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements ToolTipView.ViewGoneCallback so the tooltip layout can report through hideTooltip
 * that the date popup is gone; the activity itself is passed as that callback when the popup is
 * shown.
 */
public class ArchiveSearchActivity extends BaseActivity implements ToolTipView.ViewGoneCallback {
    private final static String TAG = ArchiveSearchActivity.class.getSimpleName();
    private SearchView searchView;
    private RecyclerView recyclerView;
    private ArchiveSearchAdapter resultsAdapter;
    private ProgressBar progressBar;
    private EndlessScrollListenerWithItemCount endlessScrollListener;
    private ToolTipRelativeLayout tooltipLayout;
    private ToolTipView tooltipView;
    private ImageButton calendarButton;
    /**
     * Holds only the latest search, so that a new search or onDestroy can cancel it and its late
     * result is dropped.
     */
    private AsyncTask<Void, Void, ArchiveSearchResultSet> searchTask;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; each key must stay
     * identical in both places or the value silently restores to its default.
     */
    private final String KEY_DATE_FROM = "com.velrotor.areader"+"archive_search_date_from";
    private final String KEY_DATE_TO = "com.velrotor.areader"+".archive_search_date_to";
    private final String KEY_MIN_DATE_FOR_CUSTOMER = "com.velrotor.areader"+".archive_search_min_date_for_customer";
    private final String KEY_RESULTS = "com.velrotor.areader.archive_search_results";
    private final String KEY_POPUP_VISIBLE = "com.velrotor.areader.archive_popup_visible";
    private final String KEY_TOTAL_ITEMS = "com.velrotor.areader.archive_amount_of_items_total";
    private final String KEY_QUERY = "com.velrotor.areader.archive_search_query";
    private final String KEY_MIN_CALENDAR_DATE = "com.velrotor.areader.min_calender_date";

    /**
     * Both calendars use the Copenhagen zone and supply each picker's start date and the other
     * picker's bound; fromCalendar is moved to minDate once the oldest archive date is known.
     */
    private Calendar fromCalendar;
    private Calendar toCalendar;
    private TextView fromDateView;
    private TextView toDateView;
    private ImageButton clearFromDateButton;
    private ImageButton clearToDateButton;
    /**
     * Saved with the instance state so that onCreate can reopen the popup after recreation.
     */
    private boolean popupVisible = false;
    private String query = "";
    /**
     * Total hit count from the first page of the current search; the scroll listener uses it to
     * tell when every item is loaded.
     */
    private int totalItems = 0;
    /**
     * Every page loaded for the current search, in load order. A new search replaces it, load-more
     * appends to it, and it is serialized on save so results survive recreation.
     */
    private ArrayList<SearchResultSet> resultSets = new ArrayList<>();
    /**
     * The upper bound of the "to" picker, set to the current time in onCreate and again each time
     * the popup is bound.
     */
    private long maxDateMillis;
    /**
     * fromDate and toDate hold the field text in the display pattern; an empty string means no
     * bound, and buildSearchUrl then uses the oldest archive date or today.
     */
    private String fromDate = "";
    private String toDate = "";
    /**
     * Earliest date the "from" picker allows. It starts at the current time and is replaced by the
     * oldest archive date once loadDateRange parses it, or by the saved value.
     */
    private Date minDate;
    /**
     * Oldest archive date in the display pattern. Empty means it has not been fetched, which makes
     * loadDateRange start the network fetch.
     */
    private String minDateForCustomer = "";
    /**
     * Returns how far the device zone is ahead of Copenhagen at this instant, in milliseconds;
     * both offsets are taken at the current time, so daylight saving is included. A device on UTC
     * while Copenhagen is at UTC+1 gives 0 - 3,600,000 = -3,600,000.
     */
    private long getTimeZoneOffsetDiff() {
        long now = System.currentTimeMillis();
        TimeZone tz = TimeZone.getTimeZone("Europe/Copenhagen");
        int cphOffset = tz.getOffset(now);

        TimeZone deviceTz = TimeZone.getDefault();
        int deviceCurrentOffset = deviceTz.getOffset(now);

        return deviceCurrentOffset - cphOffset;

    }

    /**
     * Wires the search view to the activity's searchable configuration and handles submits
     * directly.
     */
    private void setupSearchView() {
        searchView = (SearchView) findViewById(R.id.archive_search_view);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submissions under three characters are ignored, yet true is still returned, so
                // the view treats the submit as handled and sends no search intent of its own; no
                // search runs.
                if (s.length() >= 3) {
                    query = s;
                    startSearch();
                    searchView.clearFocus();
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Returning false leaves text changes to the view's default handling; searching
                // happens only on submit.
                return false;
            }
        });
        // Focus goes to the search field when the screen opens.
        searchView.requestFocus();
    }

    private void setupCalendarButton() {
        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // popupVisible is set on every press, including the press that removes an open
                // popup.
                popupVisible = true;
                tooltipLayout.setVisibility(View.VISIBLE);
                // The button toggles: an existing popup is removed, otherwise a new one is
                // inflated and shown.
                if (tooltipView != null) {
                    tooltipView.remove();
                    tooltipView = null;
                } else {
                    // The popup is inflated with no parent because the tooltip takes it as its
                    // content view.
                    View popup = LayoutInflater.from(view.getContext()).inflate(R.layout.archive_search_popup_placeholder, null);
                    ToolTip toolTip = new ToolTip()
                            .withContentView(popup)
                            .withDefaultStyle()
                            .withColor(getResources().getColor(R.color.white))
                            .withAnimationType(ToolTip.AnimationType.FROM_TOP);
                    // The activity is passed as the ViewGoneCallback, so hideTooltip runs when the
                    // tooltip goes away.
                    tooltipView = tooltipLayout.showToolTipForView(toolTip, findViewById(R.id.archive_search_calendar_button), ArchiveSearchActivity.this);
                    tooltipView.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                        @Override
                        public void onToolTipViewClicked(ToolTipView toolTipView) {
                            // Clicking the tooltip drops the reference, so the next button press
                            // builds a new popup instead of trying to remove this one.
                            tooltipView = null;
                        }
                    });

                    // bindPopupViews points the date fields at this popup's views, so the date
                    // fields always refer to the latest popup.
                    bindPopupViews(popup);
                }
            }
        });
    }

    /**
     * Starts a first-page search (offset 0) for the current query and date range; the result
     * replaces any earlier results and adapter.
     */
    private void startSearch() {
        setProgressVisible(true);
        String url = buildSearchUrl(0);
        L.debug(TAG, "Searching url: " + url);
        try {
            // cancel(false) does not interrupt the worker, so a superseded search may still
            // finish; the isCancelled check in onPostExecute then drops its result.
            if (searchTask != null) {
                searchTask.cancel(false);
            }
            searchTask = new ArchiveSearchXMLParser(url) {
                @Override
                protected void onPostExecute(ArchiveSearchResultSet resultSet) {
                    super.onPostExecute(resultSet);
                    // Skipping all UI work for a cancelled task keeps an old search from
                    // overwriting a newer one or touching views after onDestroy.
                    if (!isCancelled()) {
                        if (resultSet != null) {
                            resultSet.setSearchQuery(query);
                            totalItems = resultSet.getTotalCount();
                            // The scroll listener gets the total so it can stop asking for more
                            // pages once that many items are loaded.
                            endlessScrollListener.setTotalItemCount(totalItems);
                            String nbrOfItems = Application.getAppResources().getString(R.string.search_results, totalItems);
                            Snackbar.make(findViewById(R.id.main_content), nbrOfItems, Snackbar.LENGTH_LONG).show();
                            // A fresh list and adapter mean paging starts again from the first
                            // item for the new query.
                            resultSets = new ArrayList<>();
                            resultSets.add(resultSet);
                            resultsAdapter = new ArchiveSearchAdapter(ArchiveSearchActivity.this);
                            resultsAdapter.addResultSet(resultSet);
                            recyclerView.setAdapter(resultsAdapter);
                        }
                        setProgressVisible(false);
                        TrackingUtilities.getInstance().trackSearch(null, query, AbstractTracker.Action.Archive, totalItems);
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

                        // Hides the tooltip if it exists
                        if (tooltipView != null) {
                            tooltipView.remove();
                            tooltipView = null;
                        }
                        // The empty state is hidden after every completed search, even when the
                        // result was null.
                        setEmptyStateVisible(false);
                    }
                }
            };
            searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (XmlPullParserException | IOException e) {
            L.error(TAG, e.getMessage(), e);
            setProgressVisible(false);
        }
    }

    /**
     * Returns today's date in Copenhagen as yyyy-MM-dd. The formatter's zone decides the day: at
     * 23:30 UTC while Copenhagen is at UTC+2 it is 01:30 there, so the next calendar day is
     * returned.
     */
    private String getTodayString() {
        Calendar calendar = Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone("Europe/Copenhagen");
        calendar.setTimeZone(tz);
        Date now = calendar.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        simpleDateFormat.setTimeZone(tz);
        return simpleDateFormat.format(now);
    }

    /**
     * Display pattern of the date fields; fromDate, toDate and minDateForCustomer use it, and
     * buildSearchUrl converts from it to yyyy-MM-dd.
     */
    private String getDateFormatPattern() {
        return resources.getString(R.string.archive_datepicker_date_format);
    }

    /**
     * Uses the debug customer list split on commas when it is set, otherwise the single default
     * customer prefix. Parts are not trimmed, so "a, b" yields "a" and " b".
     */
    private String[] getCustomerIds() {
        String incomingCustomerIds = DebugPrefsUtil.getDebugCustomers();
        if (incomingCustomerIds.length() > 0) {
            return incomingCustomerIds.split(",");
        } else {
            return new String[]{StringHelper.getDefaultCustomerPrefix()};
        }
    }

    /**
     * Fetches the folder structure for each customer and returns the oldest and newest folder
     * dates across all of them as yyyy-MM-dd strings, optionally limited to one folder id.
     */
    public static class GetDatesFromCustomer extends AsyncTask<Void, Void, Pair<String, String>> { // First min date, second max date
        private String[] customerIds;
        private String catalogId = "";
        
        /**
         * Maps each date kind to the JSON key read from a folder object.
         */
        public enum DateFormatFromStructure {
            OLDEST_DATE("min_date"),
            NEWEST_DATE("max_date");

            final String jsonKey;

            private DateFormatFromStructure(String key) {
                this.jsonKey = key;
            }

            public String getJsonKey() {
                return this.jsonKey;
            }

        }

        public GetDatesFromCustomer(String[] customerIds, String catalogId) {
            this.customerIds = customerIds;
            this.catalogId = catalogId;
        }

        /**
         * Fetches one customer's structure JSON and returns its oldest and newest dates. A
         * network, HTTP-status or JSON failure is logged and leaves both values as empty strings.
         */
        private Pair<String, String> fetchDateRange(String customerId, String catalogId) {
            Resources resources = Application.getAppResources();
            String url;
            int redownloadPeriod = resources.getInteger(R.integer.structure_xml_redownload_period);
            int version = resources.getInteger(R.integer.structure_custom_version);
            // A version of 3 adds "&version=3" to the URL; a version of 0 adds nothing.
            String versionParam = (version != 0) ? String.format("&version=%d", version) : "";
            url = resources.getString(R.string.url_structure_json_source, customerId, versionParam);
            L.debug(TAG, "Get dates: " + url);
            String minDate = "";
            String maxDate = "";
            OkHttpClient client = OkHttpClientFactory.getClient();
            // The period is integer-divided from milliseconds to seconds, so a value of 3,600,000
            // allows a cached response up to 3600 seconds old or stale, and any value under 1000
            // gives 0.
            Request request = new Request.Builder()
                    .cacheControl(new CacheControl.Builder()
                        .maxAge(redownloadPeriod / 1000, TimeUnit.SECONDS)
                        .maxStale(redownloadPeriod / 1000, TimeUnit.SECONDS)
                    .build())
                    .url(url)
                    .build();
            String response = "";
            Response okHttpResponse = null;
            try {
                okHttpResponse = client.newCall(request).execute();
                // A non-success status is turned into an IOException, so it is handled by the
                // catch below like any network failure.
                if (!okHttpResponse.isSuccessful()) throw new IOException("Unexpected code " + okHttpResponse);
                response = okHttpResponse.body().string();
                JSONObject mainJSONObject = new JSONObject(response);
                JSONArray foldersArray = mainJSONObject.getJSONArray("folders");
                minDate = findExtremeDate(foldersArray, DateFormatFromStructure.OLDEST_DATE, true, catalogId);
                maxDate = findExtremeDate(foldersArray, DateFormatFromStructure.NEWEST_DATE, false, catalogId);
                L.debug(TAG, "Min date is " + minDate);
                L.debug(TAG,"Max date is " + maxDate);
                // Only the first ten characters are kept, the yyyy-MM-dd part that loadDateRange
                // later parses; no match anywhere gives an empty string.
                if (minDate != null) { minDate = minDate.substring(0, 10); } else { minDate ="";}

                if (maxDate != null) { maxDate = maxDate.substring(0, 10); } else { maxDate =""; }
            } catch (IOException e) {
                L.error(TAG, "IOException: " + e.getMessage(), e);
            } catch (JSONException e) {
                L.error(TAG, "JSONException: " + e.getMessage() + "\n" + response, e);
            }
            finally {
                Utils.closeQuietly(okHttpResponse);
            }
            // Returned on every path, so callers always get a pair even after a failure.
            return new Pair<>(minDate, maxDate);
        }

        /**
         * Searches a folder array recursively and returns the smallest or largest date string, or
         * null when none matches. Dates are compared as strings, which orders them correctly only
         * while all use the same zero-padded year-first form.
         */
        private String findExtremeDate(JSONArray folders, DateFormatFromStructure dateType, boolean findMinDate, String catalogId) {
            String extremeDate = null;
            for (int fi = 0; fi < folders.length(); fi++) {
                try {
                    JSONObject folderObject = folders.getJSONObject(fi);
                    String folderId = folderObject.optString("id");
                    String folderDateString = folderObject.optString(dateType.getJsonKey());
                        // A folder counts when it has a non-empty date and either no catalog id is
                        // given or its id equals that id.
                        if ((folderDateString != null && folderDateString.length() > 0) && (TextUtils.isEmpty(catalogId) || catalogId.equals(folderId))) {
                            // With findMinDate true, a string is taken when it sorts before the
                            // current one: among "B", "A" and "C" the result is "A"; with false it
                            // is "C".
                            if (extremeDate == null
                                    || (findMinDate && folderDateString.compareTo(extremeDate) < 0)
                                    || (!findMinDate && folderDateString.compareTo(extremeDate) > 0)) {
                                extremeDate = folderDateString;
                            }
                        } else {
                            // A folder that does not count, including one with a date but a
                            // different id, is searched through its nested folders, and their best
                            // date competes with this level's.
                            JSONArray nestedFolders = folderObject.optJSONArray("folders");
                            if (nestedFolders != null && nestedFolders.length() > 0) {
                                folderDateString = findExtremeDate(nestedFolders, dateType, findMinDate, catalogId);
                                if (folderDateString != null) {
                                    if (extremeDate == null
                                            || (findMinDate && folderDateString.compareTo(extremeDate) < 0)
                                            || (!findMinDate && folderDateString.compareTo(extremeDate) > 0)) {
                                        extremeDate = folderDateString;
                                    }
                                }
                            }
                        }
                } catch (JSONException e) {
                    // A malformed entry is logged and skipped, and the scan carries on with the
                    // next folder.
                    L.warning(TAG, e.getMessage(), e);
                }
            }
            return extremeDate;
        }

        @Override
        protected Pair<String, String> doInBackground(Void... voids) {
            // Locking on the class lets only one instance run its fetches at a time, even on the
            // thread pool.
            synchronized (GetDatesFromCustomer.class) {
                String minDate = null;
                String maxDate = null;
                for (String customerId : customerIds) {
                    Pair<String, String> datePair = fetchDateRange(customerId, catalogId);
                    // Merges per-customer ranges by string order. An empty string from a failed
                    // fetch never replaces a date that another customer gave.
                    if (minDate == null || minDate.isEmpty() || !datePair.first.isEmpty() && datePair.first.compareTo(minDate) < 0)
                        minDate = datePair.first;
                    // An empty string sorts before any non-empty one, so a failed fetch's ""
                    // cannot replace a real maximum; "" then a non-empty value yields the
                    // non-empty value.
                    if (maxDate == null || datePair.second.compareTo(maxDate) > 0)
                        maxDate = datePair.second;
                }
                // With no customer ids the loop never runs and both values are null.
                return new Pair<>(minDate, maxDate);
            }
        }

    }

    /**
     * This dialog edits the "to" date. It writes toCalendar, toDateView and
     * toDate, and it is opened from toDateView. Its allowed range is the current "from" date up to
     * maxDateMillis.
     */
    private DatePickerDialog createToDatePicker(final SimpleDateFormat format) {
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
              @Override
              public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                  // The picked day is stored as midnight in the calendar's Copenhagen zone.
                  toCalendar.set(year, month, dayOfMonth, 0, 0, 0);
                  // A date outside the picker's bounds is rejected with a toast, and the field
                  // text and stored string are left as they were. The date is shifted as the
                  // bounds are.
                  long picked = toCalendar.getTime().getTime() - getTimeZoneOffsetDiff();
                  if (view.getMinDate() > picked || view.getMaxDate() < picked) {
                      Toast.makeText(getApplicationContext(), R.string.invalid_date_selected, Toast.LENGTH_LONG).show();
                      return;
                  }
                  // Formatting uses the shared display format in the Copenhagen zone, so the field
                  // shows the day that was picked.
                  toDateView.setText(format.format(toCalendar.getTime()));
                  clearToDateButton.setVisibility(View.VISIBLE);
                  // toDate is copied from the field text so it stays in the display pattern that
                  // buildSearchUrl converts back.
                  toDate = toDateView.getText().toString();
              }
          }, toCalendar.get(Calendar.YEAR), toCalendar.get(Calendar.MONTH), toCalendar.get(Calendar.DAY_OF_MONTH));
        // Subtracting the device-minus-Copenhagen difference turns each Copenhagen instant into
        // the same wall-clock time in the device zone, so the picker, which shows days in the
        // device zone, offers the Copenhagen calendar days.
        long offset = getTimeZoneOffsetDiff();
        dialog.getDatePicker().setMinDate(fromCalendar.getTime().getTime() - offset);
        // The "to" date cannot go past maxDateMillis, the time the popup was last bound.
        dialog.getDatePicker().setMaxDate(maxDateMillis - offset);
        return dialog;
    }

    /**
     * Shows the date fields once the oldest archive date is known: the first time it is fetched in
     * the background, later it comes from minDateForCustomer.
     */
    private void loadDateRange(final ProgressBar progressbar, final GridLayout gridLayout) {
        if (TextUtils.isEmpty(minDateForCustomer)) {
            new GetDatesFromCustomer(getCustomerIds(), getCustomerFilter()) {
                @Override
                protected void onPostExecute(Pair<String, String> dates) {
                    super.onPostExecute(dates);
                    // The fetched yyyy-MM-dd date is converted to the display pattern; it becomes
                    // the "from" hint and buildSearchUrl's fallback "from" date.
                    minDateForCustomer = DateHelper.reformat(dates.first, "yyyy-MM-dd", getDateFormatPattern());
                    fromDateView.setHint(minDateForCustomer);
                    progressbar.setVisibility(View.GONE);
                    gridLayout.setVisibility(View.VISIBLE);
                    // Parsing in the Copenhagen zone gives Copenhagen midnight of the oldest day;
                    // an empty result from a failed fetch throws ParseException, which is logged
                    // and leaves minDate as it was.
                    try {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
                        minDate = simpleDateFormat.parse(dates.first);
                        // Moving fromCalendar makes the "from" picker open on the oldest day.
                        fromCalendar.setTime(minDate);
                    } catch (ParseException e) {
                        L.error(TAG, e.getMessage(), e);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Cached branch: no fetch, the controls are shown at once.
            progressbar.setVisibility(View.GONE);
            fromDateView.setHint(minDateForCustomer);
            gridLayout.setVisibility(View.VISIBLE);
        }
        // The "to" hint is today's date, set straight away on both branches.
        toDateView.setHint(DateHelper.reformat(getTodayString(), "yyyy-MM-dd", getDateFormatPattern()));
    }

    /**
     * This dialog edits the "from" date. It writes fromCalendar, fromDateView
     * and fromDate, and it is opened from fromDateView. Its allowed range is minDate up to the
     * current "to" calendar.
     */
    private DatePickerDialog createFromDatePicker(final SimpleDateFormat format) {
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                fromCalendar.set(year, month, dayOfMonth, 0, 0, 0);
                long picked = fromCalendar.getTime().getTime() - getTimeZoneOffsetDiff();
                // Same check as the "to" picker: a day outside the bounds gives a toast and keeps
                // the old text and fromDate.
                if (view.getMaxDate() < picked || view.getMinDate() > picked) {
                    Toast.makeText(getApplicationContext(), R.string.invalid_date_selected, Toast.LENGTH_LONG).show();
                    return;
                }
                // A valid pick shows the date and reveals the clear button.
                fromDateView.setText(format.format(fromCalendar.getTime()));
                clearFromDateButton.setVisibility(View.VISIBLE);
                fromDate = fromDateView.getText().toString();
            }
        }, fromCalendar.get(Calendar.YEAR), fromCalendar.get(Calendar.MONTH), fromCalendar.get(Calendar.DAY_OF_MONTH));
        // minDate is the current time (set in onCreate) until loadDateRange or restored state
        // replaces it with the oldest archive date. The bounds are shifted as the "to" picker's.
        long offset = getTimeZoneOffsetDiff();
        dialog.getDatePicker().setMinDate(minDate.getTime() - offset);
        dialog.getDatePicker().setMaxDate(toCalendar.getTime().getTime() - offset);
        return dialog;
    }

    /**
     * Binds a newly inflated popup: finds its views, starts loading the date range, restores any
     * chosen dates, and wires the pickers and clear buttons.
     */
    private void bindPopupViews(View popup) {
        fromDateView = (TextView) popup.findViewById(R.id.archive_date_from);
        toDateView = (TextView) popup.findViewById(R.id.archive_date_to);
        clearFromDateButton = (ImageButton) popup.findViewById(R.id.archive_clear_date_from);
        clearToDateButton = (ImageButton) popup.findViewById(R.id.archive_clear_date_to);
        ProgressBar progressbar = (ProgressBar) popup.findViewById(R.id.archive_search_popup_spinner);
        GridLayout gridLayout = (GridLayout) popup.findViewById(R.id.archive_search_hidden_layout);
        // The spinner stays until loadDateRange hides it and reveals the date grid.
        progressbar.setVisibility(View.VISIBLE);
        loadDateRange(progressbar, gridLayout);
        // The popup is new each time, so dates chosen earlier are copied back from the string
        // fields.
        if (fromDate.length() > 0) {
            fromDateView.setText(fromDate);
            clearFromDateButton.setVisibility(View.VISIBLE);
        }
        if (toDate.length() > 0) {
            toDateView.setText(toDate);
            clearToDateButton.setVisibility(View.VISIBLE);
        }

        // The "to" bound is reset to the current time each time a popup opens.
        Calendar calendar = Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone("Europe/Copenhagen");
        calendar.setTimeZone(tz);
        maxDateMillis = calendar.getTime().getTime();
        // One formatter, in the display pattern and Copenhagen zone, is shared by both pickers so
        // their text matches the stored strings.
        final SimpleDateFormat format = new SimpleDateFormat(getDateFormatPattern(), Locale.getDefault());
        format.setTimeZone(tz);

        fromDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is built on each tap so its bounds use the current "to" date and
                // minDate.
                DatePickerDialog fromDatePickerDialog = createFromDatePicker(format);
                fromDatePickerDialog.show();
            }
        });

        toDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Built on each tap so its lower bound follows the current "from" calendar.
                DatePickerDialog toDatePicker = createToDatePicker(format);
                toDatePicker.show();
            }
        });

        clearFromDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing empties both the field and the stored string, so buildSearchUrl falls
                // back to the oldest archive date.
                fromDateView.setText("");
                fromDate = "";
                clearFromDateButton.setVisibility(View.INVISIBLE);
            }
        });

        clearToDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing makes buildSearchUrl fall back to today.
                toDateView.setText("");
                toDate = "";
                clearToDateButton.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Asks before downloading on mobile data; OK starts the download, Cancel only hides the
     * spinner.
     */
    private void showMobileNetworkWarning (final Provisional catalog, final String refId, final int pageToOpen, final SearchResultSet searchResultSet) {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_error_24dp)
                .setTitle(R.string.login_message_title)
                .setMessage(R.string.warning_download_on_mobile_network)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        downloadAndOpen(catalog, refId, pageToOpen, searchResultSet);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        setProgressVisible(false);
                    }
                })
                .show();
    }

    // Result codes: 1 downloaded, 0 already downloaded, -1 login required, -2 network error, -3 download failed
    private void downloadAndOpen(final Provisional catalog, final String refId, final int pageToOpen, final SearchResultSet searchResultSet) {
        new AsyncTask<Void, Void, Integer>(){

            @Override
            protected Integer doInBackground(Void... voids) {
                // The catalog is looked up by its customer and catalog id; with no record it has
                // to be authenticated and downloaded from scratch.
                Catalog databaseCatalog = DatabaseHelper.getInstance().getCatalog(catalog.getCustomer(), catalog.getCatalogId());
                if (databaseCatalog == null) {
                    return authenticateAndDownload(catalog);
                } else {
                    // An already downloaded catalog returns 0 and opens without any network work.
                    if (databaseCatalog.isDownloaded()) {
                        return 0;
                    }
                    return downloadCatalog(databaseCatalog);
                }
            }

            // Resumes an existing download where one is recorded; a missing record or a status of
            // 200 starts over through authentication.
            private Integer downloadCatalog(Catalog catalog) {
                DownloadManager downloadManager = new DownloadManager();
                DownloadInfo download = downloadManager.getDownloadInfo(catalog.getCustomer(), catalog.getCatalogId());
                if (download == null || download.status == 200) {
                    return authenticateAndDownload(catalog);
                }
                boolean downloadSuccess = downloadManager.restartDownload(catalog);
                return (downloadSuccess) ? 1 : -3;
            }

            private Integer authenticateAndDownload(AbstractCatalogData catalog) {
                DownloadManager manager = new DownloadManager();
                try {
                    AuthenticateResponse authenticateResponse = Authenticate.authenticate(catalog);
                    // Authentication counts as successful only with a response and no error;
                    // otherwise the user is sent to login.
                    boolean authenticated = (
                            authenticateResponse != null && authenticateResponse.getError() == null);
                    if (authenticated)
                        return manager.startDownload(catalog, authenticateResponse, false, true) ? 1 : -3;
                    else {
                        return -1;
                    }
                } catch (IOException e) {
                    L.error(TAG, e.getMessage(), e);
                    return -2;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                // 1 and 0 both open the catalog; it is read back from the database because the
                // download may have just created the record.
                if (result == 1 || result == 0) {
                    Catalog downloadedCatalog = DatabaseHelper
                            .getInstance(getApplicationContext())
                            .getCatalog(catalog.getCustomer(), catalog.getCatalogId());
                    if (downloadedCatalog != null) {
                        downloadedCatalog.setProvisional(catalog);
                        // A reference id opens the article view; without one the catalog opens as
                        // a spread at pageToOpen with the search results.
                        if (refId != null) {
                            Intent intent = new Intent(ArchiveSearchActivity.this, DynamicArticleActivity.class);
                            intent.putExtra("extra_customer", catalog.getCustomer());
                            intent.putExtra("extra_catalog_id", catalog.getCatalogId());
                            intent.putExtra("extra_type", 1);
                            intent.putExtra("extra_article_ref", refId);
                            setProgressVisible(false);
                            startActivity(intent);
                        } else {
                            SpreadActivity.open(ArchiveSearchActivity.this, downloadedCatalog, pageToOpen, searchResultSet);
                            setProgressVisible(false);
                        }
                    }
                } else if (result == -1) {
                    setProgressVisible(false);
                    Intent intent = new Intent(ArchiveSearchActivity.this, LoginBuyActivity.class);
                    intent.putExtra("catalog_id_key", catalog);
                    intent.putExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", pageToOpen);
                    intent.putExtra("com.velrotor.reader.search_result_set", searchResultSet);
                    if (refId != null) intent.putExtra("refid", refId);
                    startActivityForResult(intent, 9001);
                } else if (result == -2) {
                    setProgressVisible(false);
                } else if (result == -3) {
                    setProgressVisible(false);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Builds the search URL for one page starting at offset. Empty date fields fall back to today
     * and the oldest archive date, both sent as yyyy-MM-dd.
     */
    private String buildSearchUrl(int offset) {
        // The keyword is trimmed, lower-cased and URI-encoded before it goes into the URL.
        String keyword = Uri.encode(this.query.trim().toLowerCase());
        String debugCustomers = DebugPrefsUtil.getDebugCustomers();
        // Debug customers, when set, replace the default customer and drop the category filter.
        String customer = debugCustomers.length() > 0 ? debugCustomers : StringHelper.getDefaultCustomerPrefix();
        String categories = debugCustomers.length() > 0 ? "" : StringHelper.getDefaultFolderId();
        String dateFilter = StringHelper.getDateFilter();
        String fromDate = "";
        String toDate = "";
        if (this.toDate.length() > 0) {
            toDate = DateHelper.reformat(this.toDate, getDateFormatPattern(), "yyyy-MM-dd");
        } else {
            toDate = getTodayString();
        }
        if (this.fromDate.length() > 0) {
            fromDate = DateHelper.reformat(this.fromDate, getDateFormatPattern(), "yyyy-MM-dd");
        } else {
            // minDateForCustomer is in the display pattern, so it is converted like a chosen date;
            // it stays empty until the date range has loaded.
            fromDate = DateHelper.reformat(this.minDateForCustomer, getDateFormatPattern(), "yyyy-MM-dd");
        }
        // The URL template takes nine arguments; the fourth and fifth are passed as empty strings.
        return resources.getString(R.string.url_search, keyword, fromDate, toDate, "", "", offset, customer, categories, dateFilter);
    }

    /**
     * No folder filter with debug customers, otherwise the default folder id; GetDatesFromCustomer
     * uses it to limit the date search.
     */
    public String getCustomerFilter() {
        String incomingCustomerIds = DebugPrefsUtil.getDebugCustomers();
        return incomingCustomerIds.length() > 0 ? "" : StringHelper.getDefaultFolderId();
    }

    /**
     * Checks connectivity before opening: with no network, a toast. On mobile data, the preference
     * decides between downloading, a warning dialog or a refusal toast.
     */
    public void openProvisional (Provisional catalog, String refId, int pageToOpen, SearchResultSet searchResultSet) {
        L.debug(TAG, "Opening provisional " + catalog.getCatalogId());
        if (NetworksUtility.isNetworkAvailable()) {
            boolean downloadOnMobile = ReaderPreferenceUtilities.getBooleanPreference("download_on_mobile_network", false);
            // Any connection other than mobile, or mobile with download allowed, downloads
            // straight away.
            if (NetworksUtility.getConnectionType() != ConnectivityManager.TYPE_MOBILE || downloadOnMobile) {
                downloadAndOpen(catalog, refId, pageToOpen, searchResultSet);
            }
            else {
                // The warning is shown unless the user has turned it off, in which case the
                // download is refused outright.
                boolean showWarning = ReaderPreferenceUtilities.getBooleanPreference("see_mobile_network_dialog", true);
                if (showWarning) {
                    showMobileNetworkWarning(catalog, refId, pageToOpen, searchResultSet);
                } else {
                    Toast.makeText(this, R.string.download_not_start_on_mobile_network, Toast.LENGTH_SHORT).show();
                    setProgressVisible(false);
                }
            }
        } else {
            // Each path that does not download hides the spinner itself.
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            setProgressVisible(false);
        }
    }

    /**
     * Shows either the empty-state layout or the result list, never both.
     */
    public void setEmptyStateVisible(boolean visible) {
        View emptyStateLayout = findViewById(R.id.search_empty_state_layout);
        emptyStateLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void hideTooltip() {
        tooltipLayout.setVisibility(View.GONE);
        popupVisible = false;
    }

    @Override
    protected int getNavigationDrawerItemId() {
        return R.id.nav_drawer_item_archive_search;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the login request started by downloadAndOpen is handled; any other request code
        // goes straight to the superclass.
        if (requestCode == 9001) {
            setProgressVisible(true);
            if (resultCode == Activity.RESULT_OK) {
                // The user state is refreshed before the retry so that the new login is used.
                updateUserState();
                Provisional catalog = (Provisional) data.getSerializableExtra("catalog_id_key");
                String refId = data.getStringExtra("refid");
                // The page defaults to 1 if the extra is missing.
                int spreadToOpen = data.getIntExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", 1);
                SearchResultSet searchResultSet = (SearchResultSet) data.getSerializableExtra("com.velrotor.reader.search_result_set");
                openProvisional(catalog, refId, spreadToOpen, searchResultSet);
            } else {
                setProgressVisible(false);
            }
        }
        // The superclass is called for every request code, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Passing 0 for both animations closes the screen without a transition.
        overridePendingTransition(0,0);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive_search);
        getActionBarToolbar();
        recyclerView = (RecyclerView) findViewById(R.id.archive_recycler_view);
        progressBar = (ProgressBar) findViewById(R.id.archive_search_spinner);
        tooltipLayout = (ToolTipRelativeLayout) findViewById(R.id.archive_search_tooltip_layout);
        calendarButton = (ImageButton) findViewById(R.id.archive_search_calendar_button);
        // The screen opens on the empty state until a search completes or saved results are
        // restored.
        setEmptyStateVisible(true);
        setupSearchView();
        setupCalendarButton();
        setupResultsScroll();
        setProgressVisible(false);
        // Both picker calendars use the Copenhagen zone, like every date computed on this screen.
        fromCalendar = Calendar.getInstance();
        fromCalendar.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
        toCalendar = Calendar.getInstance();
        toCalendar.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
        // Until the oldest date loads, minDate and maxDateMillis are both the current time.
        maxDateMillis = calendar.getTime().getTime();
        minDate = calendar.getTime();

        // Tapping the tooltip layout removes an open popup.
        tooltipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tooltipView != null) {
                    tooltipView.remove();
                    tooltipView = null;
                }
            }
        });

        if (savedInstanceState != null) {
            fromDate = savedInstanceState.getString(KEY_DATE_FROM, "");
            toDate = savedInstanceState.getString(KEY_DATE_TO, "");
            minDateForCustomer = savedInstanceState.getString(KEY_MIN_DATE_FOR_CUSTOMER, "");
            query = savedInstanceState.getString(KEY_QUERY, "");
            totalItems = savedInstanceState.getInt(KEY_TOTAL_ITEMS);

            // minDateForCustomer is restored before the click, so loadDateRange takes the cached
            // branch and skips the network fetch.
            if (savedInstanceState.getBoolean(KEY_POPUP_VISIBLE)) {
                calendarButton.performClick();
            }

            // minDate is saved whenever it is set, so after recreation the "from" picker keeps its
            // loaded lower bound.
            if (savedInstanceState.containsKey(KEY_MIN_CALENDAR_DATE)) {
                minDate = (Date) savedInstanceState.getSerializable(KEY_MIN_CALENDAR_DATE);
                fromCalendar.setTime(minDate);
            }

            // Saved pages are rebuilt into a new adapter on a worker thread; the adapter is
            // attached and the views switched only in onPostExecute, on the main thread.
            if (savedInstanceState.containsKey(KEY_RESULTS)) {
                setProgressVisible(true);
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        resultSets = (ArrayList<SearchResultSet>) savedInstanceState.getSerializable(KEY_RESULTS);
                        resultsAdapter = new ArchiveSearchAdapter(ArchiveSearchActivity.this);
                        for (SearchResultSet searchResultSet : resultSets) {
                            resultsAdapter.addResultSet(searchResultSet);
                        }
                        // Restoring the saved total lets paging continue from where it stopped.
                        endlessScrollListener.setTotalItemCount(totalItems);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void s) {
                        super.onPostExecute(s);
                        recyclerView.setAdapter(resultsAdapter);
                        setEmptyStateVisible(false);
                        setProgressVisible(false);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling makes the pending search skip its UI work in onPostExecute once the activity
        // is gone.
        if (searchTask != null) {
            searchTask.cancel(false);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Search intents start a search at once, with no minimum query length.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            searchView.setQuery(query, false);
            this.query = query;
            startSearch();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!TextUtils.isEmpty(fromDate)) {
            outState.putString(KEY_DATE_FROM, fromDate);
        }
        if (!TextUtils.isEmpty(toDate)) {
            outState.putString(KEY_DATE_TO, toDate);
        }
        if (!TextUtils.isEmpty(minDateForCustomer)) {
            outState.putString(KEY_MIN_DATE_FOR_CUSTOMER, minDateForCustomer);
        }
        // The loaded pages are serialized so that the list can be rebuilt without searching again.
        if (!resultSets.isEmpty()) {
            outState.putSerializable(KEY_RESULTS, resultSets);
        }

        if (!TextUtils.isEmpty(query)) {
            outState.putString(KEY_QUERY, query);
        }

        if (totalItems > 0) {
            outState.putInt(KEY_TOTAL_ITEMS, totalItems);
        }

        if (minDate != null) {
            outState.putSerializable(KEY_MIN_CALENDAR_DATE, minDate);
        }
        // popupVisible is always written, so a closed popup restores as closed.
        outState.putBoolean(KEY_POPUP_VISIBLE, popupVisible);
    }

    /**
     * Sets up a vertical list whose scroll listener fetches the next page at the current
     * loaded-item count until the total is reached.
     */
    private void setupResultsScroll() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        endlessScrollListener = new EndlessScrollListenerWithItemCount(linearLayoutManager) {
            @Override
            public void onLoadMore() {
                // The adapter is told more items are coming while the page loads.
                resultsAdapter.setAllItemsLoaded(false);
                new AsyncTask<Void, Void, ArchiveSearchResultSet>() {

                    @Override
                    protected ArchiveSearchResultSet doInBackground(Void... voids) {
                        Response response = null;
                        try {
                            // The offset is the number of items already loaded, so each request
                            // continues right after the last item shown.
                            response = URLHelper.getResponse(buildSearchUrl(resultsAdapter.getLoadedItemCount()));
                            InputStream xmlStream = response.body().byteStream();
                            ArchiveSearchParser parser = new ArchiveSearchParser(xmlStream, com.velrotor.reader.Application.getAppContext());
                            ArchiveSearchResultSet resultSet = parser.parse();
                            // The query is trimmed and lower-cased here, as buildSearchUrl does
                            // for the keyword.
                            resultSet.setSearchQuery(query.trim().toLowerCase());
                            return resultSet;
                        } catch (IOException e) {
                            L.warning(TAG, e.getMessage(), e);
                        } finally {
                            Utils.closeQuietly(response);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(ArchiveSearchResultSet result) {
                        // A failed page (null) adds nothing.
                        if (result != null) {
                            // The page is also added to resultSets so it is included in the saved
                            // state.
                            resultSets.add(result);
                            resultsAdapter.addResultSet(result);
                            resultsAdapter.notifyResultsChanged();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void onAllItemsLoaded() {
                // Tells the adapter that no further pages will load.
                resultsAdapter.setAllItemsLoaded(true);
            }
        };

        // The scroll listener drives paging for this list.
        recyclerView.setOnScrollListener(endlessScrollListener);
    }
}
