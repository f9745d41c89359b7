package com.velrotor.reader.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.ui.RssDetailActivity;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * One RSS item's page in a web view, at the text size last chosen in RssDetailActivity. The item
 * counts as read once its page is the one shown.
 */
public class RssDetailFragment extends Fragment {

    private WebView webView;

    public static RssDetailFragment newInstance(FullRSS rss) {
        RssDetailFragment fragment = new RssDetailFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("extra_rss", rss);
        fragment.setArguments(arguments);
        return fragment;
    }

    private FullRSS getRss() {
        return (FullRSS) getArguments().getSerializable("extra_rss");
    }

    public WebView getWebView() {
        return webView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_rss_detail, container, false);
        webView = (WebView) v.findViewById(R.id.rss_web_view);
        // Links open in this web view rather than in the browser
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setTextZoom(ReaderPreferenceUtilities.getInt("com.velrotor.areader.web.view.text.zoom_value", 100));
        ((RssDetailActivity) getActivity()).registerWebView(webView);
        FullRSS rss = getRss();
        FileInputStream in = null;
        try {
            // The page kept in Storage for offline reading
            in = new FileInputStream(Storage.getInstance().getFile(rss.getUrl()));
            webView.loadDataWithBaseURL(rss.getLink(), StreamHandling.readString(in), "text/html", "UTF-8", null);
        } catch (IOException e) {
            // Not kept yet: from the server
            webView.loadUrl(rss.getLink());
        } finally {
            Utils.closeQuietly(in);
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        ((RssDetailActivity) getActivity()).unregisterWebView(webView);
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            getRss().markAsRead();
        }
    }

    /**
     * Offers the item's title and link to the apps that share text.
     */
    public void share() {
        FullRSS rss = getRss();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, rss.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, rss.getLink());
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    /**
     * Goes back in the web view's history; false when there is none, so the screen closes.
     */
    public boolean handleBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
