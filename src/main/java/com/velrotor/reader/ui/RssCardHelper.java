/*
 * Fills an RSS card view holder with one item and turns a tap on that card into opening the
 * article, with an optional asynchronous user check first. bind reads the dim-read-articles flag
 * from resources, fills the card through bindCard, and attaches a click listener that captures the
 * item, the whole list and the holder. bindCard sets the title, the date text, the kiosk icon, and
 * either the image or the HTML description, then ends in applyReadState. That styling depends on
 * the flag set by the latest bind call. One helper is shared by every card it binds, so the flag
 * and the cached grayscale filter are shared too.
 */
package com.velrotor.reader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ValidateUser;
import com.velrotor.reader.activityhelper.ValidationResponse;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.ui.kioskcontent.RssCardViewHolder;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.AspectImageView;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RssCardHelper {

    public static final String TAG = RssCardHelper.class.getSimpleName();

    private final Activity activity;

    /**
     * Re-read from resources on every bind call; it is false until bind first runs, so
     * applyReadState leaves cards unstyled before that.
     */
    private boolean shouldDimReadArticles;

    /**
     * Built once by getDesaturateFilter and then reused for every desaturated image.
     */
    private ColorMatrixColorFilter desaturateFilter;

    public RssCardHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Lazily creates and caches a ColorMatrixColorFilter used to desaturate the images
     * of read RSS cards.
     * @return a saturation-0 filter for use with ImageViews.
     */
    private ColorMatrixColorFilter getDesaturateFilter() {
        if (desaturateFilter == null) {
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            desaturateFilter = new ColorMatrixColorFilter(cm);
        }
        return desaturateFilter;
    }

    /**
     * Starts from rss.getFormattedDate() as a fallback, which is returned unchanged if
     * getDateTime() does not parse. When isDateVisible is false and the item is not from today,
     * the result uses the rssDateFormat resource. In every other case it uses rssTimeFormat. For
     * example, an item from an earlier day with isDateVisible false gets the date pattern, while
     * the same item with isDateVisible true gets only the time pattern.
     */
    private String formatDate(FullRSS rss, boolean isDateVisible) {
        String formattedDate = rss.getFormattedDate();
        SimpleDateFormat rssDate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        try {
            // getDateTime() must match "yyyy-MM-dd HH:mm"; any other text throws ParseException,
            // which is only logged.
            Date date = rssDate.parse(rss.getDateTime());
            String today = DateHelper.getToday();
            String itemDate = rss.getDate();
            // Plain string comparison, so getToday() and getDate() must use the same format.
            if (!isDateVisible && !today.equals(itemDate)) {
                SimpleDateFormat viewFormat = new SimpleDateFormat(Application.getAppResources().getString(R.string.rssDateFormat), Locale.getDefault());
                formattedDate = viewFormat.format(date);
            } else {
                SimpleDateFormat viewFormat = new SimpleDateFormat(Application.getAppResources().getString(R.string.rssTimeFormat), Locale.getDefault());
                formattedDate = viewFormat.format(date);
            }
        } catch (ParseException e) {
            L.error(TAG, "ParseException: " + e.getMessage(), e);
        }
        return formattedDate;
    }

    private void setImageDesaturated(ImageView imageView, boolean desaturate) {
        if (desaturate) {
            imageView.setColorFilter(getDesaturateFilter());
        } else {
            imageView.setColorFilter(null);
        }
    }

    /**
     * Converts the HTML to styled text and cuts anything over 1200 characters down to its first
     * 1199. For example, a 1500-character body keeps characters 0 to 1198.
     */
    private void setHtmlText(TextView textView, String html) {
        Spanned spanned = Html.fromHtml(html);
        if (spanned.length() > 1200) {
            spanned = (Spanned) spanned.subSequence(0, 1199);
        }
        textView.setText(spanned);
    }

    /**
     * A null item hides the whole card; otherwise every view is set again, because the holder may
     * be recycled from another item.
     */
    private void bindCard(RssCardViewHolder holder, FullRSS rss, Provisional issue, boolean showKioskIndicator) {
        if (rss != null) {
            holder.card.setVisibility(View.VISIBLE);
            holder.title.setText(rss.getTitle());
            // The visible-date flag is computed here. With the kiosk indicator on and an issue
            // given, it is true only when the item's date string equals the issue's. Otherwise it
            // equals showKioskIndicator. RssContentAdapter passes false and null, so its cards get
            // the date pattern unless the item is from today.
            String formattedDate = formatDate(rss, showKioskIndicator && issue != null ?
                    rss.getDate().equals(issue.getDate()) : showKioskIndicator);

            holder.timestamp.setText(formattedDate);
            holder.kioskIcon.setVisibility(showKioskIndicator ? View.VISIBLE : View.GONE);
            // Text-only layouts have no image view; in that case the description is always shown.
            if (holder.image != null) {
                if (rss.getImageUrl() != null && rss.getImageUrl().length() > 0) {
                    // Only an AspectImageView takes the item's image ratio; a width or height of
                    // zero or less is logged instead of applied.
                    if (holder.image instanceof AspectImageView) {
                        FullRSS.ImageSize imageSize = rss.getImageSize();
                        if (imageSize.width > 0 && imageSize.height > 0) {
                            ((AspectImageView) holder.image).setAspectRatio(imageSize.width, imageSize.height);
                        } else {
                            L.error(TAG, "Unknown RSS image size " + imageSize.width +
                                            "x" + imageSize.height + " on rss " + rss.getTitle());
                        }
                    }
                    String cacheFileName = rss.getCacheFileName(rss.getImageUrl());
                    Storage cache = Storage.getInstance();
                    if (cache.fileExists(cacheFileName)) {
                        loadImage("file://" + cache.getFile(cacheFileName).getAbsolutePath(), holder.image);
                    } else {
                        loadImage(rss.getImageUrl(), holder.image);
                    }
                    // Cards with an image hide the description, so a card shows either a picture
                    // or body text, never both.
                    holder.image.setVisibility(View.VISIBLE);
                    holder.bodyText.setVisibility(View.GONE);
                } else {
                    // The drawable is cleared so that a recycled holder does not keep showing the
                    // previous item's picture.
                    holder.image.setImageDrawable(null);
                    holder.image.setVisibility(View.GONE);
                    holder.bodyText.setVisibility(View.VISIBLE);
                }
            } else {
                holder.bodyText.setVisibility(View.VISIBLE);
            }
            // The description is only filled when the body is showing; an empty description hides
            // the body too, leaving just title and time.
            if (holder.bodyText != null && holder.bodyText.getVisibility() == View.VISIBLE) {
                String htmlText = rss.getDescription();
                if (htmlText != null && htmlText.length() > 0) {
                    setHtmlText(holder.bodyText, htmlText);
                } else {
                    holder.bodyText.setVisibility(View.GONE);
                }
            }
            // Read-state styling runs last, after all visibility and content changes for this
            // item.
            applyReadState(rss, holder);
        } else {
            holder.card.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing for a null view or an empty URL. Glide is given the application context, so the
     * load is not tied to the activity's lifecycle.
     */
    private void loadImage(String url, ImageView imageView) {
        if (imageView != null && url != null && url.length() > 0) {
            Glide.with(Application.getAppContext()).load(url)
                    .into(imageView);
        }
    }

    /**
     * Only acts when shouldDimReadArticles is set. Read items get 0.5 alpha on the title,
     * timestamp, kiosk icon and body, plus a grayscale image. Unread items get full alpha and no
     * colour filter.
     */
    public void applyReadState(FullRSS rss, RssCardViewHolder holder) {
        if (rss != null) {
            boolean isRead = rss.isRead();
            if (shouldDimReadArticles) {
                holder.title.setAlpha(isRead ? 0.5f : 1f);
                holder.timestamp.setAlpha(isRead ? 0.5f : 1f);
                holder.kioskIcon.setAlpha(isRead ? 0.5f : 1f);
                if (holder.image != null) {
                    setImageDesaturated(holder.image, isRead);
                }
                holder.bodyText.setAlpha(isRead ? 0.5f : 1f);
            }
        }
    }

    /**
     * The flag must be read before bindCard, because bindCard finishes with applyReadState.
     */
    public void bind(FullRSS rss, List<FullRSS> rssList, Provisional issue, RssCardViewHolder holder, boolean showKioskIndicator) {
        shouldDimReadArticles = Application.getAppResources().getBoolean(R.bool.should_dim_read_articles);
        bindCard(holder, rss, issue, showKioskIndicator);
        // A new listener is attached on every bind, so a recycled card always opens the item it
        // currently shows.
        holder.card.setOnClickListener(new RssClickListener(activity, rss, rssList, holder));
    }

    /**
     * Holds the item, list and holder captured at bind time, so a click opens that item even if
     * validation finishes later.
     */
    private class RssClickListener implements View.OnClickListener {

        private final Activity activity;
        private final FullRSS rss;
        private final List<FullRSS> rssList;
        private final RssCardViewHolder holder;

        public RssClickListener(Activity activity, FullRSS rss, List<FullRSS> rssList, RssCardViewHolder holder) {
            this.activity = activity;
            this.rss = rss;
            this.rssList = rssList;
            this.holder = holder;
        }

        /**
         * Routes the validation result. A valid user opens the article. Status NONE means nobody
         * is logged in and shows the login dialog. Any other failure shows the response message as
         * a toast.
         */
        private void handleValidation(ValidationResponse response) {
            if (response.isValid()) {
                openArticle();
            } else {
                if (response.getStatus() == ValidationResponse.ValidationStatus.NONE) {
                    // Show dialog: User not logged in
                    showNotLoggedInDialog();
                } else {
                    Toast.makeText(activity, response.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }

        /**
         * The dialog cannot be cancelled, so its only button is the way out. That button always
         * starts LoginBuyActivity with request code 9001. It passes the same guid and list extras
         * that RssDetailActivity reads.
         */
        private void showNotLoggedInDialog() {
            new AlertDialog.Builder(activity)
                    .setIcon(R.drawable.ic_error_24dp)
                    .setTitle(R.string.login_message_title)
                    .setMessage(R.string.you_are_not_logged_in)
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(activity, LoginBuyActivity.class);
                            i.putExtra("extra_rss_guid", rss.getGuid());
                            // The cast fails at run time unless the list instance itself is
                            // Serializable.
                            i.putExtra("extra_rss_list", (Serializable) rssList);
                            activity.startActivityForResult(i, 9001);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }

        /**
         * There are two paths. If the debug preference asks for the browser and the link is a
         * valid URL, the link opens externally. Otherwise the in-app detail screen is started with
         * request code 1003.
         */
        protected void openArticle() {
            if (DebugPrefsUtil.shouldOpenRssInBrowser() && URLHelper.isValidUrl(rss.getLink())) {
                Intent webBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(rss.getLink()));
                activity.startActivity(webBrowserIntent);
                // Nothing comes back from the browser, so the item is marked read and the card
                // restyled straight away.
                rss.markAsRead();
                applyReadState(rss, holder);
            } else {
                // The loop only checks that the item is in the list; the position is not passed
                // on. RssDetailActivity finds the item again by guid. If no element equals the
                // item, nothing is opened.
                for (int i = 0; i < rssList.size(); i++) {
                    FullRSS rssItem = rssList.get(i);
                    if (rssItem.equals(rss)) {
                        Intent rssIntent = new Intent(activity, RssDetailActivity.class);
                        rssIntent.putExtra("extra_rss_guid", rss.getGuid());
                        rssIntent.putExtra("extra_rss_list", (Serializable) rssList);
                        activity.startActivityForResult(rssIntent, 1003);
                        break;
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Clicks on a card bound to a null item are ignored.
            if (rss != null) {
                // When the rss_should_validate resource is true, the stored credentials are
                // checked before anything opens.
                if (Application.getAppResources().getBoolean(R.bool.rss_should_validate)) {
                    ValidateUser validateUser = new ValidateUser(User.getUsername(), User.getPassword(),
                            User.getSubscriptionNumber(), User.getVoucher(),
                            new ValidateUser.ValidateUserResponse() {
                                @Override
                                public void onValidationResponse(ValidationResponse response) {
                                    handleValidation(response);
                                }
                            });
                    // THREAD_POOL_EXECUTOR lets the check run in parallel with other AsyncTasks
                    // instead of queuing behind them on the default serial executor.
                    validateUser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    openArticle();
                }
            }
        }
    }
}
