/*
 * Hosts the region picker: newInstance packs an edition into the arguments, onCreate reads it
 * back, and onCreateView builds a RegionAdapter from it and the host activity. The host must
 * implement RegionPickerCallBack, or attaching throws. The list scrolls to the adapter's current
 * position once before its first draw, and again whenever the fragment becomes visible to the
 * user.
 */
package com.velrotor.reader.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.ui.kioskcontent.KioskFragment;
import com.velrotor.reader.ui.kioskcontent.NotifyKioskContent;
import com.velrotor.reader.view.DividerItemDecoration;

/**
 * Fragment for selecting the current edition via a region picker.
 */
public class RegionPickerFragment extends Fragment implements KioskFragment, NotifyKioskContent {
    private static final String TAG = RegionPickerFragment.class.getSimpleName();

    /**
     * Implemented by the host activity: the adapter reads the current customer, folder and
     * region-name resource from it, and reports either a changed pick or a click on the current
     * one.
     */
    public interface RegionPickerCallBack {
        String getCustomerName();
        String getFolderName();
        int getRegionNameResId();
        void onRegionSelected(Edition edition);
        void onCurrentRegionClicked();
    }

    private Resources resources;
    private Edition edition;
    private RecyclerView recyclerView;
    private RegionAdapter adapter;

    private RegionPickerCallBack callBack;

    public static RegionPickerFragment newInstance(Edition edition) {
        RegionPickerFragment instance = new RegionPickerFragment();

        Bundle arguments = new Bundle();
        // This key must match the one read back in onCreate(Bundle).
        arguments.putSerializable("com.velrotor.areader.structure_element", edition);
        instance.setArguments(arguments);

        return instance;
    }

    /*
    * MISC
    */

    @Override
    public String getTitle() {
        return Application.getAppResources().getString(R.string.toregion);
    }

    /**
     * Both kiosk hooks do nothing for this fragment.
     */
    @Override
    public void showContent() {}

    @Override
    public void resetScroll() {}

    /*
     * ON-METHODS
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.regionpicker_fragment, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.regionpicker_recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(container.getContext()));

        // applyTopPadding reads resources, which only onCreate(Bundle) assigns, so that must have
        // run before this.
        applyTopPadding();

        // Add a default divider
        recyclerView.addItemDecoration(new DividerItemDecoration(container.getContext(), DividerItemDecoration.VERTICAL));

        // The RegionAdapter handles loading in regions
        adapter = new RegionAdapter(edition, callBack);
        recyclerView.setAdapter(adapter);

        // The listener removes itself on its first call, so the scroll to the current position
        // happens once, after the list has been laid out.
        recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                recyclerView.smoothScrollToPosition(adapter.getCurrentPosition());
                return true;
            }
        });

        return view;
    }

    /**
     * The margin is added on top of the existing top padding, so each call pushes the list down
     * again.
     */
    public void applyTopPadding() {
        final int topMargin = resources.getDimensionPixelSize(R.dimen.top_margin_to_kiosk_content);
        recyclerView.setPadding(recyclerView.getPaddingLeft(), topMargin + recyclerView.getPaddingTop(),recyclerView.getPaddingRight(),recyclerView.getPaddingBottom());
    }

    /**
     * Both onAttach overloads set callBack and throw a RuntimeException at once if the host does
     * not implement the interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof RegionPickerCallBack) {
            callBack = (RegionPickerCallBack) activity;
        } else {
            throw new RuntimeException(activity.toString() + " must implement RegionPickerCallBack");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof RegionPickerCallBack) {
            callBack = (RegionPickerCallBack) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RegionPickerCallBack");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resources = Application.getAppResources();

        Bundle arguments = getArguments();
        // A missing argument bundle leaves edition null, and the adapter then lists only a debug
        // custom region, if one is set.
        edition = arguments != null ? (Edition) arguments.getSerializable("com.velrotor.areader.structure_element") : null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment drops the detached host; the adapter still holds its own final
        // reference to it.
        callBack = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // This can run before onCreateView has built the list, hence the null checks; no scroll
        // happens until the list and adapter exist.
        if (isVisibleToUser && recyclerView != null && adapter != null) {
            recyclerView.smoothScrollToPosition(adapter.getCurrentPosition());
        }
    }
}
