/*
 * Holds the web card's views: the card from the item view, and the progress bar and WebView inside
 * it. WebViewCardHelper shows the progress bar until the first page load finishes.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.support.v7.widget.CardView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.velrotor.reader.R;

public class WebCardViewHolder extends ViewHolder {

  public final CardView card;
  public final ProgressBar progress;
  public final WebView webView;

  public WebCardViewHolder(View view) {
    super(view);
    this.card = (CardView) this.itemView.findViewById(R.id.card_web);
    this.progress = (ProgressBar) card.findViewById(R.id.card_webview_progress);
    this.webView = (WebView) card.findViewById(R.id.card_webview);
  }
}
