/*
 * Binds a card that shows a titled vertical list of RSS items, giving its RecyclerView a fresh
 * RssListAdapter on every bind. The expanded or collapsed state lives only in that adapter, so
 * callers pass the state into bindCard each time. refreshAdapter re-renders only the adapter that
 * the last bindCard installed on that holder.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.view.DividerItemDecoration;

import java.util.List;

public class RssListCardHelper {

  private BaseActivity activity;
  private final Provisional provisional;
  private final List<FullRSS> rssItems;
  private LinearLayoutManager layoutManager;

  public RssListCardHelper(BaseActivity activity, Provisional provisional, List<FullRSS> rssItems) {
    this.activity = activity;
    this.provisional = provisional;
    this.rssItems = rssItems;
  }

  public void refreshAdapter(CategoryListCardViewHolder holder) {
    // Requires bindCard to have run on this holder first, since otherwise the RecyclerView has no
    // adapter to notify.
    holder.recyclerView.getAdapter().notifyDataSetChanged();
  }

  public void bindCard(CategoryListCardViewHolder holder, boolean expanded) {

    String title = Application.getAppResources().getString(R.string.rss);

    // The title view is hidden when the string resource resolves to empty.
    if (!TextUtils.isEmpty(title)) {
      holder.title.setVisibility(View.VISIBLE);
      holder.title.setText(title);
      holder.title.setBackgroundColor(Application.getAppResources().getColor(R.color.breaking_news));
    } else {
      holder.title.setVisibility(View.GONE);
    }

    // A new layout manager is made per bind. The field keeps only the most recent one, across all
    // holders this helper binds.
    layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
    holder.recyclerView.setLayoutManager(layoutManager);
    if (holder.recyclerView.getItemDecorationCount() == 0) {
      // A recycled holder's list already has its divider
      holder.recyclerView.addItemDecoration(new DividerItemDecoration(Application.getAppContext(), DividerItemDecoration.VERTICAL));
    }
    // A new adapter is built on every bind, so any toggle made inside the previous adapter is lost
    // unless the caller passes it back as expanded.
    holder.recyclerView.setAdapter(new RssListAdapter(activity, provisional, rssItems, expanded));
  }
}
