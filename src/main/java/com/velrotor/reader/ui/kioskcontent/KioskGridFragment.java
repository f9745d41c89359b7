/*
 * Shows a customer's provisionals as a RecyclerView grid and loads them in background AsyncTasks
 * through Provisional.getProvisionals, using the customer prefix and folder taken from the
 * fragment arguments. When the archive is enabled, GetDatesFromCustomer first fetches the first
 * and last archive dates. It then installs an EndlessScrollListener that loads more entries by
 * key, and wires the floating button to a date or year picker that reloads the list around the
 * chosen day. The adapter and the endless listener share the provisionals list, which
 * addProvisionals deduplicates and keeps sorted newest first by date string. onAttach must see a
 * host implementing OnScrolledListener, onCreate requires arguments, and onCreateView binds the
 * views before any adapter or scroll setup.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velrotor.reader.Application;
import com.velrotor.reader.ArchiveSearchActivity;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.view.EndlessScrollListener;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Scroll events go to the host activity's OnScrolledListener, tagged with this fragment's position
 * argument.
 */
public class KioskGridFragment extends Fragment implements KioskFragment, NotifyKioskContent {
    private final static String LOG_TAG = KioskGridFragment.class.getSimpleName();
    private final String stateKey = "com.velrotor.reader.list_of_provisionals_in_archive_kiosk_fragment";
    /**
     * Set by findPosition when it had to move past the requested day; loadProvisionals reads it to
     * decide whether to show a Snackbar, then clears it.
     */
    private boolean searchingNextDay;
    protected BaseActivity activity;
    private KioskGridAdapter adapter;
    private KioskFragment.OnScrolledListener scrolledListener;
    protected ArrayList<Provisional> provisionals = new ArrayList<>();
    private ProgressBar progressBar;
    /**
     * Comes from the "extra_position" argument, with -1 when that is absent, and is passed to both
     * scroll listeners so the host can tell fragments apart.
     */
    private int position;
    /**
     * Two columns on tablets or in landscape, one otherwise; the span lookup in setupAdapter uses
     * it as the full-row width.
     */
    final int spanCount = ((Screen.isTablet() || Screen.isLandscape()) ? 2 : 1);
    /**
     * Counts the days findPosition has stepped forward; loadProvisionals resets it to 0 before
     * each search so the 366-day cap applies per search.
     */
    private int extraDaysSearched = 0;
    private String folder = "";
    /**
     * Optional inclusive upper bound on provisional date strings; onCreate and addProvisionals
     * drop later entries, and setupEndlessScroll uses it as the end key in place of lastDate.
     */
    private String maxDate = null;
    private String title = Application.getAppResources().getString(R.string.archive);
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private EndlessScrollListener endlessScrollListener;
    /**
     * The day the user selected in the archive; onCreate replaces it with a Copenhagen-zone
     * instance, and both pickers write into it before calling loadProvisionals.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * The archive's date range; firstDate stays null until GetDatesFromCustomer finishes, which
     * keeps the floating button hidden in bindViews and setupFab.
     */
    private Date firstDate;
    private Date lastDate;
    private FloatingActionButton archiveFab;
    private boolean archiveEnabled;
    /**
     * Kept so that loadMinMaxDates starts a new date request only when none is pending.
     */
    private GetDatesFromCustomer datesTask;
    private Resources resources;
    private boolean userVisible;
    private String customerPrefix = "";
    private Provisional demoProvisional;
    private boolean sectionsUnderCover;

    protected class GetDatesFromCustomer extends ArchiveSearchActivity.GetDatesFromCustomer {
        protected GetDatesFromCustomer(String[] args, String folder) {
            super(args, folder);
        }

        @Override
        protected void onPostExecute(Pair<String, String> dates) {
            // The range strings are parsed as yyyy-MM-dd in the Copenhagen time zone, so each
            // bound is midnight of that day, matching the midnight values the date picker compares
            // against.
            super.onPostExecute(dates);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));

            try {
                firstDate = dateFormat.parse(dates.first);
                lastDate = dateFormat.parse(dates.second);
            } catch (ParseException | IndexOutOfBoundsException e) {
                L.error(LOG_TAG, e.getMessage(), e);
                // If parsing fails, both bounds fall back to the selected calendar's current time,
                // so the pickers offer only that one day.
                firstDate = calendar.getTime();
                lastDate = calendar.getTime();
            }

            // The endless listener is built before the button is wired, so a picker, which leads
            // to loadProvisionals and its endlessScrollListener.setItems call, can only run once
            // that listener exists.
            setupEndlessScroll();
            setupFab();
        }
    }

    private void setupAdapter() {
        // Passing the list to itself inserts nothing, because every item is already contained, but
        // it does run the descending sort; the adapter is not yet assigned here, so no notify
        // calls are made.
        addProvisionals(provisionals);
        adapter = new KioskGridAdapter(activity, provisionals, demoProvisional, sectionsUnderCover);
        recyclerView.setAdapter(adapter);

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // View type 2 spans the full row
                switch (adapter.getItemViewType(position)) {
                    case 2:
                        return spanCount;
                    default:
                        return 1;
                }
            }
        });
    }

    private void setupScrollListener() {
        RecyclerView.OnScrollListener customListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Forwarding is skipped while the list has no laid-out children, so the listener
                // never gets an offset from an empty view.
                View firstChild = KioskGridFragment.this.recyclerView.getChildAt(0);
                if (firstChild != null) {
                    int verticalOffset = KioskGridFragment.this.recyclerView.computeVerticalScrollOffset();
                    scrolledListener.onScrolled(position, verticalOffset, dy);
                }
            }
        };
        // This plain listener is used only when the archive is disabled; setupEndlessScroll later
        // replaces it through the same single-listener setter.
        if (recyclerView != null)
            recyclerView.setOnScrollListener(customListener);
    }

    private void setupFab() {
        if (archiveFab != null) {
            // A boolean resource picks the dialog: a year picker when true, otherwise a full date
            // picker limited to firstDate through lastDate.
            if (resources.getBoolean(R.bool.archive_year_picker)) {
                archiveFab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showYearPicker();
                    }
                });
            } else {
                archiveFab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDatePicker();
                    }
                });
            }

            // The button appears only on the visible page once the archive range is known.
            if (userVisible && firstDate != null) {
                archiveFab.show();
            } else {
                archiveFab.hide();
            }
        }
    }

    private String getFolderName() {
        // A debug preference can blank the folder so that requests cover the whole customer
        // prefix.
        return DebugPrefsUtil.isFolderIgnored() ? "" : folder;
    }

    private void setupEndlessScroll() {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));

        String startKey = dateFormat.format(firstDate);
        // Example: with maxDate null and lastDate parsed from the range, the listener spans from
        // the first archive day to the last.
        String endKey = maxDate != null ? maxDate : dateFormat.format(lastDate);

        endlessScrollListener = new EndlessScrollListener(layoutManager, provisionals, startKey, endKey, position) {
            public AsyncTask<Void, Void, List<Provisional>> task;

            @Override
            public void onProvisionalChanged(final String key) {
                // At most one load-more request runs at a time; a key that arrives while one is
                // pending is dropped rather than queued.
                if (!isTaskRunning()) {
                    L.debug(LOG_TAG, "onLoadMore " + key);
                    task = new AsyncTask<Void, Void, List<Provisional>>() {

                        @Override
                        protected List<Provisional> doInBackground(Void... voids) {
                            try {
                                // Bias.EMPTY is passed here just as in the other loads in this
                                // fragment.
                                return Provisional.getProvisionals(customerPrefix, getFolderName(), key, Bias.EMPTY);
                            } catch (IOException e) {
                                L.error(LOG_TAG, e.getMessage(), e);
                                return null;
                            }
                        }

                        @Override
                        protected void onPostExecute(List<Provisional> result) {
                            adapter.setLoadingMore(false);
                            progressBar.setVisibility(View.GONE);
                            // On an IOException the result is null, so the loading indicators are
                            // cleared but the list is left as it was.
                            if (result != null) {
                                addProvisionals(result);
                                endlessScrollListener.setItems(provisionals);
                            }
                        }

                        @Override
                        protected void onPreExecute() {
                            adapter.setLoadingMore(true);
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    };
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            public boolean isTaskRunning() {
                // A task counts as running until it finishes or is cancelled, which lets a new
                // load start after either.
                return task != null && task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled();
            }

            @Override
            public void onReachedEnd() {
            }
        };

        // This replaces any listener set by setupScrollListener, and the host's OnScrolledListener
        // is handed on so it still gets scroll events.
        recyclerView.setOnScrollListener(endlessScrollListener);
        endlessScrollListener.setOnScrolledListener(scrolledListener);
    }

    /**
     * Returns the index of the first entry whose date string equals the calendar's yyyy-MM-dd day.
     * Failing that, it moves the passed calendar forward one day and tries again, so the caller's
     * calendar ends on the day that matched. Example: with no entry for the chosen day but one for
     * two days later, the call recurses twice, extraDaysSearched becomes 2, and the later entry's
     * index is returned.
     */
    private int findPosition(Calendar calendar) {
        int index = -1;
        for (int i = 0; i < provisionals.size(); i++) {
            if (provisionals.get(i).getDate().equals(formatDate(calendar))) {
                index = i;
                break;
            }
        }
        // The recursion stops after 366 extra days or when the list is empty; an empty list
        // returns -1 without setting searchingNextDay.
        if (index == -1 && extraDaysSearched <= 365 && provisionals.size() > 0) { // Not found: try the following day, up to 366 more days
            extraDaysSearched++;
            searchingNextDay = true;
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            index = findPosition(calendar);
        }
        return index;
    }

    private void bindViews(View view) {
        layoutManager = new GridLayoutManager(Application.getAppContext(), spanCount);
        recyclerView = (RecyclerView) view.findViewById(R.id.archive_recycler_view);
        archiveFab = (FloatingActionButton) view.findViewById(R.id.archive_fab);
        // firstDate is normally still null here, so the button starts hidden until setupFab runs
        // after the dates arrive.
        if (archiveEnabled && firstDate != null) {
            archiveFab.setVisibility(View.VISIBLE);
        } else {
            archiveFab.setVisibility(View.GONE);
        }
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        recyclerView.setLayoutManager(layoutManager);
        // Only the top padding is replaced; the other sides keep their layout values.
        recyclerView.setPadding(recyclerView.getPaddingLeft(), Application.getAppResources().getDimensionPixelSize(R.dimen.top_margin_to_kiosk_content), recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
    }

    private void loadProvisionals(final boolean showNotFound) {
        // The search works on a copy, so findPosition's day-by-day advance does not move the
        // selected calendar, which is later formatted as the requested date in the message.
        final Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
        cal.setTimeInMillis(calendar.getTimeInMillis());

        activity.setProgressVisible(true);

        AsyncTask<Void, Void, ArrayList<Provisional>> task = new AsyncTask<Void, Void, ArrayList<Provisional>>() {
            @Override
            protected ArrayList<Provisional> doInBackground(Void... voids) {
                ArrayList<Provisional> list = null;
                try {
                    list = new ArrayList<>();
                    list.addAll(Provisional.getProvisionals(customerPrefix, getFolderName(), formatDate(cal), Bias.EMPTY));
                } catch (IOException e) {
                    L.error(LOG_TAG, e.getMessage(), e);
                    list = null;
                }

                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<Provisional> result) {
                activity.setProgressVisible(false);
                if (result != null) {
                    // An empty result leaves the old list in place, so the user still sees content
                    // and the search below runs over it.
                    if (result.size() > 0) {
                        provisionals.clear();
                    }
                    addProvisionals(result);
                    endlessScrollListener.setItems(provisionals);
                    adapter.notifyDataSetChanged();
                    extraDaysSearched = 0;
                    int position = findPosition(cal);
                    if (position > -1) recyclerView.smoothScrollToPosition(position);

                    // searchingNextDay is true only if findPosition had to step past the requested
                    // day, so an exact match shows no message.
                    if (searchingNextDay) {
                        String msg = null;
                        String dateValue = DateHelper.formatDate(formatDate(calendar), resources.getString(R.string.archive_kiosk_date));

                        // Nothing was found within the search window, so the message names only
                        // the requested day.
                        if (position < 0 || position >= provisionals.size()) {
                            msg = resources.getString(R.string.publication_not_found, dateValue);
                        } else if (showNotFound) {
                            String foundDate = provisionals.get(position).getDate();
                            msg = resources.getString(R.string.selected_provisional_not_found, dateValue, DateHelper.formatDate(foundDate, resources.getString(R.string.archive_kiosk_date)));
                        }

                        View view = getView();
                        if (msg != null && view != null)
                            Snackbar.make(view, msg, Snackbar.LENGTH_LONG).show();
                        searchingNextDay = false;
                    }


                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void updateFab() {
        if (archiveFab != null && archiveEnabled) {
            archiveFab.setTranslationY(0f);
            if (userVisible) {
                archiveFab.show();
            } else {
                archiveFab.hide();
            }
        }
    }

    private String formatDate(Calendar calendar) {
        // A new formatter is built on each call rather than shared, and the Copenhagen zone keeps
        // it matched to the picker calendar and the range parsing.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
        return format.format(calendar.getTime());
    }

    public static KioskGridFragment newInstance(Bundle bundle) {
        KioskGridFragment fragment = new KioskGridFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void showContent() {
        if (archiveEnabled) {
            loadMinMaxDates();
        } else {
            setupScrollListener();
        }
        scrollToTop();
    }

    @Override
    public void resetScroll() {
        scrollToTop();
    }

    @Override
    public String getTitle() {
        return title;
    }

    protected void loadMinMaxDates() {
        // A request still pending is reused instead of starting a second one.
        if (datesTask == null || datesTask.getStatus() == AsyncTask.Status.FINISHED) {
            datesTask = new GetDatesFromCustomer(new String[]{customerPrefix}, getFolderName());
            datesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    protected void showDatePicker() {
        DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The calendar carries the Copenhagen zone set in onCreate, so this is midnight
                // there, which is comparable with the midnight range bounds.
                calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // Both bounds are inclusive: picking the first archive day equals firstDate and is
                // accepted.
                if (lastDate.getTime() >= calendar.getTime().getTime() && firstDate.getTime() <= calendar.getTime().getTime()) {
                    loadProvisionals(true);
                } else {
                    Toast.makeText(Application.getAppContext(), R.string.unable_to_pick_date, Toast.LENGTH_LONG).show();
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setMinDate(firstDate.getTime());
        dialog.getDatePicker().setMaxDate(lastDate.getTime());
        dialog.show();
    }

    protected void showYearPicker() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final NumberPicker yearPicker = (NumberPicker) inflater.inflate(R.layout.archive_year_picker, null);
        final Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
        // The picker spans the years of lastDate down to firstDate and starts on the latest year.
        cal.setTime(lastDate);
        yearPicker.setMaxValue(cal.get(Calendar.YEAR));
        yearPicker.setValue(cal.get(Calendar.YEAR));
        cal.setTime(firstDate);
        yearPicker.setMinValue(cal.get(Calendar.YEAR));

        new AlertDialog.Builder(activity).setTitle(R.string.choose_a_year).setView(yearPicker).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cal now holds firstDate, so picking the archive's first year starts at firstDate
                // itself; 1 January of that year could be earlier than the first entry.
                if (yearPicker.getValue() == cal.get(Calendar.YEAR)) {
                    calendar.setTime(firstDate);
                } else {
                    calendar.set(yearPicker.getValue(), Calendar.JANUARY, 1, 0, 0, 0);
                }
                loadProvisionals(false);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();
    }

    public void scrollToTop() {
        if (recyclerView != null) {
            if (isAdded()) {
                L.debug(LOG_TAG, "Fragment " + title + " scrolling to top");
                recyclerView.scrollToPosition(0);
                // The jump is repeated 100 ms later through the view's message queue, after work
                // already queued on the view has run.
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.scrollToPosition(0);
                    }
                }, 100);
            } else {
                L.error(LOG_TAG, "Fragment " + title + " is not added");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.kiosk_grid_fragment, container, false);
        bindViews(view);
        if (archiveEnabled) {
            loadMinMaxDates();
        } else {
            setupScrollListener();
        }
        // With no restored or argument entries and a known customer, the list is fetched first and
        // the adapter is created when the fetch completes; otherwise the adapter is built at once
        // from the current list.
        if (provisionals.size() == 0 && !TextUtils.isEmpty(customerPrefix)) {
            loadInitialProvisionals();
        } else {
            setupAdapter();
        }
        return view;
    }

    protected void loadInitialProvisionals() {
        AsyncTask<Void, Void, List<Provisional>> task = new AsyncTask<Void, Void, List<Provisional>>() {
            @Override
            protected List<Provisional> doInBackground(Void... voids) {
                List<Provisional> list = null;
                try {
                    // An empty key asks for the default set of provisionals, as opposed to the
                    // date keys used by loadProvisionals and the endless listener.
                    list = Provisional.getProvisionals(customerPrefix, getFolderName(), "", Bias.EMPTY);
                } catch (IOException e) {
                    L.error(LOG_TAG, "IOException: " + e.getMessage(), e);
                    // On failure an empty list is returned so that setupAdapter still runs and the
                    // grid is created.
                    list = new ArrayList<>();
                }
                return list;
            }

            @Override
            protected void onPostExecute(List<Provisional> result) {
                provisionals.addAll(result);
                setupAdapter();
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The original exception is replaced by one naming the host that lacks the interface.
            scrolledListener = (OnScrolledListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnScrolledListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (BaseActivity) getActivity();
        resources = Application.getAppResources();
        calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
        // getArguments() is dereferenced without a check, so the fragment must be created through
        // newInstance with a bundle.
        position = getArguments().getInt("extra_position", -1);

        if (getArguments().containsKey("com.velrotor.areader.customer_prefix_in_grid_kiosk_fragment")) {
            customerPrefix = getArguments().getString("com.velrotor.areader.customer_prefix_in_grid_kiosk_fragment");
        }

        if (getArguments().containsKey("com.velrotor.areader.folder_in_grid_kiosk_fragment")) {
            folder = getArguments().getString("com.velrotor.areader.folder_in_grid_kiosk_fragment");
        }

        // The bundle value wins; without it, the debug preference decides whether the archive is
        // enabled.
        archiveEnabled = getArguments().getBoolean("com.velrotor.areader.enable_archive", DebugPrefsUtil.isArchiveEnabled());
        sectionsUnderCover = getArguments().getBoolean("com.velrotor.areader.sections_under_cover_card", false);

        maxDate = getArguments().getString("com.velrotor.reader.archive_kiosk_fragment_max_provisional_date", maxDate);

        // The demo card is passed to the adapter only until the demo catalog has been downloaded.
        if (!ReaderPreferenceUtilities.getBooleanPreference("has_demo_catalog_been_downloaded", false)) {
            demoProvisional = (Provisional) getArguments().getSerializable("com.velrotor.areader.kiosk_demo_provisional");
        }

        // A restored list is used as saved, without the maxDate filter applied to argument lists.
        if (savedInstanceState != null) {
            provisionals = (ArrayList) savedInstanceState.getSerializable(stateKey);
        } else if (getArguments().containsKey("com.velrotor.reader.archive_kiosk_fragment_provisional_list")) {
            ArrayList<Provisional> arr = (ArrayList) getArguments().getSerializable("com.velrotor.reader.archive_kiosk_fragment_provisional_list");
            if (arr != null) {
                for (Provisional p : arr) {
                    // The comparison is a string comparison, inclusive of maxDate; for yyyy-MM-dd
                    // strings this follows date order.
                    if (maxDate != null) {
                        if (p.getDate().compareTo(maxDate) <= 0) {
                            provisionals.add(p);
                        }
                    } else {
                        provisionals.add(p);
                    }
                }
            }
        }

        if (archiveEnabled) {
            // Only lastDate is set here; firstDate stays null, so the archive button stays hidden
            // until the range request completes.
            lastDate = calendar.getTime();
        }
    }

    /**
     * Merges new entries into provisionals, skipping any it already contains and any dated after
     * maxDate. It counts entries newer than the current first item as top inserts and entries
     * older than the current last item as bottom inserts. Entries dated between those two are
     * added but counted in neither. The adapter is notified only of the counted ranges.
     */
    public void addProvisionals(List<Provisional> newItems) {

        List<Provisional> insertedItems = new ArrayList<>(newItems.size());
        int newProvisionalTopCount = 0;
        int newProvisionalBottomCount = 0;
        // The old size is captured before anything is added, so it marks where bottom inserts
        // begin after the sort.
        int position = provisionals.size();

        for (Provisional provisional : newItems) {
            if (!provisionals.contains(provisional)) {
                if(maxDate != null) {
                    if(provisional.getDate().compareTo(maxDate) <= 0) {
                        // With an empty list there is nothing to compare against, so every entry
                        // is added and neither count grows.
                        if (provisionals.size() > 0) {
                            if (provisional.getDate().compareTo(provisionals.get(0).getDate()) > 0) {
                                newProvisionalTopCount += 1;
                            } else if (provisional.getDate().compareTo(provisionals.get(provisionals.size() - 1).getDate()) < 0) {
                                newProvisionalBottomCount += 1;
                            }
                        }
                        insertedItems.add(provisional);
                    }
                } else {
                    if (provisionals.size() > 0) {
                        if (provisional.getDate().compareTo(provisionals.get(0).getDate()) > 0) {
                            newProvisionalTopCount += 1;
                        } else if (provisional.getDate().compareTo(provisionals.get(provisionals.size() - 1).getDate()) < 0) {
                            newProvisionalBottomCount += 1;
                        }
                    }

                    insertedItems.add(provisional);
                }

            }
        }

        // When more than one entry is accepted and the count is odd, one is dropped after sorting
        // newest first. A top insert loses the newest entry; otherwise a bottom insert loses the
        // oldest. Example: three entries all newer than the head give topCount 3; the newest is
        // removed, leaving two entries and a notified range of 0 to 2. A single entry is never
        // trimmed, and an odd batch with neither count set is added whole.
        if (insertedItems.size() > 1 && insertedItems.size() % 2 > 0) {
            Collections.sort(insertedItems, new Comparator<Provisional>() {
                @Override
                public int compare(Provisional lhs, Provisional rhs) {
                    return lhs.getDate().compareTo(rhs.getDate()) * -1; //Descending
                }
            });

            if (newProvisionalTopCount > 0) {
                newProvisionalTopCount -= 1;
                insertedItems.remove(0);
            } else if (newProvisionalBottomCount > 0) {
                newProvisionalBottomCount -= 1;
                insertedItems.remove(insertedItems.size() - 1);
            }
        }

        provisionals.addAll(insertedItems);

        // A full resort keeps the shared list newest first by date string, which both
        // findPosition's first match and the top and bottom insert ranges depend on.
        Collections.sort(provisionals, new Comparator<Provisional>() {
            @Override
            public int compare(Provisional lhs, Provisional rhs) {
                return lhs.getDate().compareTo(rhs.getDate()) * -1; //Descending
            }
        });

        // Nothing is notified until setupAdapter has assigned the adapter, since that first call
        // happens before assignment.
        if (adapter != null) {
            if (newProvisionalTopCount > 0) {
                L.debug(LOG_TAG, "Provisional count inserted at the top: " + newProvisionalTopCount);
                adapter.notifyItemRangeInserted(0, newProvisionalTopCount);
            }
            if (newProvisionalBottomCount > 0) {
                L.debug(LOG_TAG, "Provisional count inserted at the bottom: " + newProvisionalBottomCount);
                // Bottom inserts are reported starting at the old size, because after a descending
                // sort the older entries land after the existing ones.
                adapter.notifyItemRangeInserted(position, newProvisionalBottomCount);
            }
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The host reference is dropped when the fragment detaches.
        scrolledListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole list is saved so onCreate can restore it without refetching.
        outState.putSerializable(stateKey, provisionals);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The flag is stored before updateFab runs, so the button follows the page's visibility;
        // setupFab reads the same flag.
        userVisible = isVisibleToUser;
        updateFab();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the visible page re-shows its button on resume, and updateFab also resets any
        // translation left on the button.
        if (userVisible) {
            updateFab();
        }
    }
}
