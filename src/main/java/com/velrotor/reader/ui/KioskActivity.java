/*
 * Runs the kiosk screen: a header (toolbar, tab strip and a panning top photo) over a ViewPager of
 * kiosk pages or, in grid layout, one grid fragment. onCreate reads saved state and intent extras,
 * builds the Callable data tasks and a fixed thread pool sized to them, then starts loadKioskData,
 * or loadProvisionals for the grid. loadKioskData runs in an AsyncTask and ORs each step's result
 * into a mask: bit 1 means the provisionals changed, bit 2 means new RSS or YouTube content. On
 * completion it either rebuilds the pager adapter through refreshKiosk or offers a refresh
 * snackbar. Fields written on background threads are copied into a
 * KioskFragmentPagerAdapterArguments snapshot whenever an adapter is created. Scroll callbacks
 * from the visible page drive the header's height, translation, background fade, status bar tint
 * and the photo's parallax.
 */
package com.velrotor.reader.ui;

import okhttp3.Response;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.facebook.device.yearclass.YearClass;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResultCallback;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ArticleDataHolder;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.fragments.dialogs.AlertDialogFragment;
import com.velrotor.reader.layout.NavDrawerItemKiosk;
import com.velrotor.reader.layout.SlidingTabLayout;
import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.model.content.parsers.FullRSSParser;
import com.velrotor.reader.model.content.parsers.StructureParser;
import com.velrotor.reader.model.content.templatepackage.TemplateManifest;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.model.network.GetTeaserContent;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.receivers.CloudMessagingUtilities;
import com.velrotor.reader.ui.kioskcontent.IKioskContentFragment;
import com.velrotor.reader.ui.kioskcontent.KioskFragment;
import com.velrotor.reader.ui.kioskcontent.KioskFragmentAdapter;
import com.velrotor.reader.ui.kioskcontent.KioskFragmentPagerAdapter;
import com.velrotor.reader.ui.kioskcontent.KioskGridFragment;
import com.velrotor.reader.utilities.AdUtility;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.view.HackyViewPager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KioskActivity extends BaseActivity implements SlidingTabLayout.SlidingTabLayoutPageOffsetListener, RegionPickerFragment.RegionPickerCallBack, KioskFragment.OnScrolledListener {
	private static final String logTag = KioskActivity.class.getSimpleName();
	/**
	 * Length of one pan of the top photo, read from a resource in initViews; the animator repeats
	 * and reverses, so a full left-right-left cycle takes twice this.
	 */
	protected static int topPhotoAnimationDuration;
	/**
	 * Filled in initViews from the default display. screenWidth scales the photo's horizontal
	 * shift while swiping to the region picker, and screenHeight is divided in onCreate to get
	 * topPhotoHeight.
	 */
	private static int screenWidth;
	private static int screenHeight;
	/**
	 * Pager index of the first kiosk page when the region picker occupies index 0; picking a
	 * region or tapping the current one jumps here.
	 */
	protected final int kioskTabIndex = 1;
	protected final int archiveTabIndex = 2;
	/**
	 * Bound to the looper of the thread that constructs the activity. Background tasks use it to
	 * post title changes, and it also runs the delayed ad update, photo height animation and
	 * adapter setup.
	 */
	protected final Handler handler;
	/**
	 * Starts from a resource and may be overridden by an intent extra. When true, page 0 is the
	 * picker, so the first content fragment is looked up at index 1 instead of 0.
	 */
	protected boolean showRegionPicker;
	/**
	 * Selects the grid path (loadProvisionals and a single fragment) over the pager, and pins the
	 * header to status bar plus action bar height in setHeaderHeight.
	 */
	protected boolean useGridLayout;
	protected boolean sectionsUnderCoverCard;
	/**
	 * Three states: null means no teaser fetch has finished for the current region, so the teaser
	 * task fetches. Picking a region resets it to null. createTeaserUpdateTask runs only once it
	 * is non-null, and the adapter snapshot reads null as false.
	 */
	protected Boolean hasTeasers;
	/**
	 * The one kiosk load in flight. cancelDataLoad cancels it before a new one starts, and
	 * onResume reads its status to decide whether to reload.
	 */
	protected AsyncTask<Void, Void, Integer> loadDataTask;
	protected KioskFragmentAdapter pagerAdapter;
	protected Toolbar toolbar;
	protected RelativeLayout headerContainer;
	protected SlidingTabLayout tabLayout;
	protected int contentTopMargin;
	/**
	 * Built once in onCreate and run again by every loadKioskData through invokeAll. Each task
	 * returns a value that is ORed into the load's result mask.
	 */
	protected List<Callable<Integer>> dataTasks;
	/**
	 * Sized in onCreate to the number of data tasks (at least one thread), so every task of a load
	 * can run at the same time. onDestroy shuts it down with shutdownNow.
	 */
	protected ExecutorService executorService;
	/**
	 * Set when a load replaces the provisional list and cleared by cancelDataLoad at the start of
	 * each load. The teaser task fetches again while it is set, even if hasTeasers is known.
	 */
	protected boolean provisionalsChanged;
	/**
	 * Shared by the fade-in and fade-out of the header background, so starting one fade cancels a
	 * fade still running.
	 */
	protected ValueAnimator headerAnimator;
	/**
	 * Indefinite snackbar offering a refresh. Scrolling down hides it and scrolling up shows it
	 * again until dismissRefreshSnackbar drops the reference.
	 */
	protected Snackbar refreshSnackbar;
	/**
	 * 1 makes alignTopPhoto pan until the photo's right edge meets the view's right edge; any
	 * other value pans back to x = 0.
	 */
	private int topPhotoAlignment = 1;
	/**
	 * Index of the selected pager page. onScrolled uses it to ignore scrolls from other pages, and
	 * it is saved and restored across recreation.
	 */
	protected int currentPage = 0;
	private HackyViewPager viewPager;
	private ProgressBar downloadProgressBar;
	/**
	 * Set in onCreate as screenHeight divided by the top_photo_height_divider resource; for
	 * example 1920 / 3 = 640 px.
	 */
	private int topPhotoHeight;
	private FrameLayout headerImageContainer;
	private ImageView headerImage;
	/**
	 * Reused by computeTopPhotoBounds to hold the photo's on-screen rectangle after the matrix is
	 * applied.
	 */
	private RectF topPhotoBounds = new RectF();
	/**
	 * Created on the first photo that arrives; null means no photo has been shown yet. The same
	 * instance is passed to the animator listener, which rewrites it on every frame.
	 */
	private Matrix topPhotoMatrix;
	/**
	 * Default only; initViews replaces it with the product of two dimen resources, and
	 * setTopPhotoImage may raise it so the photo covers the header's width.
	 */
	private float topPhotoScale = 2f;
	/**
	 * Negated scroll position of the content, never above 0. The photo container is translated by
	 * 0.8 of it, which gives the parallax effect.
	 */
	private int topPhotoOffset;
	private float topPhotoTranslationY;
	private String currentTopPhotoUrl;
	private ValueAnimator topPhotoAnimator;
	/**
	 * When true, onCreate gives the photo container the full screen height, adapter creation waits
	 * 600 ms, and the photo height is animated down 300 ms after an image arrives.
	 */
	private boolean deferTopPhoto;
	/**
	 * Set in onSaveInstanceState and read in onDestroy, so ArticleDataHolder is not cleared when
	 * the activity is destroyed only to be recreated.
	 */
	private boolean isSavingState;
	protected String customerPrefix = "";
	protected String folderId = "";
	/**
	 * True only when the saved state holds the keep flag and is less than ten seconds old.
	 * setupAdapter uses it once and then clears it.
	 */
	private boolean restoreAdapterState;
	protected String supplementCustomerPrefix = "";
	protected String supplementStripTitle = "";
	/**
	 * Starts as an empty list rather than null, so the size() checks throughout work before the
	 * first load. A load replaces the whole list from a background thread.
	 */
	protected List<Provisional> provisionals = Collections.emptyList();
	protected Provisional demoProvisional = null;
	protected List<FullRSS> rssItems = Collections.emptyList();
	protected List<YoutubeContentItem> youtubeItems = Collections.emptyList();
	protected Edition structure = null;
	protected int teaserVersion = 0;
	/**
	 * True while the header background is faded out. The fade methods and updateHeaderOnScroll
	 * toggle it, and it is saved across recreation.
	 */
	protected boolean headerTransparent = true;
	/**
	 * Starts true, so applyStatusBarTint does nothing until clearStatusBarTint has run once. The
	 * flag stops the status bar colour from being re-animated on every scroll event.
	 */
	private boolean statusBarTinted = true;
	/**
	 * Vertical shift of the header, kept between minus the header height and 0 by
	 * updateHeaderOnScroll.
	 */
	protected int headerTranslationY = 0;
	protected boolean toolbarTextVisible = false;
	private BroadcastReceiver powerSaveReceiver;
	/**
	 * The system's animator duration scale. At 0 the top photo animator is built but never
	 * started; when the setting is missing it defaults to 1.
	 */
	private float animatorDurationScale;
	private AsyncTask updateTeasersTask;
	/**
	 * Set by checkCredentials and cleared in the result callback, so only one credential request
	 * runs per check, whichever path triggers it.
	 */
	private boolean needsCredentials;

	public KioskActivity() {
		super();
		// Created here rather than in onCreate so the final field is set before any lifecycle
		// callback can post to it.
		handler = new Handler();
	}

	private void startTopPhotoAnimation(float start, float end) {
		// Builds an endless linear pan between two x offsets that reverses at each end. The
		// listener takes the current scale and y translation as values, so later changes to
		// topPhotoScale do not affect an animator that is already running.
		topPhotoAnimator = ValueAnimator.ofFloat(start, end);
		topPhotoAnimator.setInterpolator(new LinearInterpolator());
		topPhotoAnimator.addUpdateListener(new TopPhotoAnimatorUpdateListener(topPhotoMatrix, headerImage, topPhotoScale, topPhotoTranslationY));
		topPhotoAnimator.setDuration(topPhotoAnimationDuration);
		topPhotoAnimator.setRepeatCount(ValueAnimator.INFINITE);
		topPhotoAnimator.setRepeatMode(ValueAnimator.REVERSE);
		// With animations disabled in system settings the animator is kept but not started;
		// resumeTopPhotoAnimation checks the same condition.
		if (animatorDurationScale > 0) {
			topPhotoAnimator.start();
		}
	}

	private void handleCredential(Credential credential) {
		// When getId() and getPassword() are both non-empty they are stored as credentials. When
		// only getId() is non-empty, it is stored as the subscription number, and only if the
		// subscription tab is enabled. Otherwise the login state is unchanged.
		if (credential.getId() != null && credential.getId().length() > 0 && credential.getPassword() != null && credential.getPassword().length() > 0) {
			User.setCredentials(credential.getId(), credential.getPassword());
			User.setLoggedIn(true);
		} else if (credential.getId() != null && credential.getId().length() > 0 && resources.getBoolean(R.bool.loginbuy_show_subscription_tab)) {
			User.setSubscriptionNumber(credential.getId());
			User.setLoggedIn(true);
		}
		// Runs in every case, including when neither branch changed the login state.
		updateUserState();
	}

	private void handleCredentialStatus(com.google.android.gms.common.api.Status status) {
		// RESOLUTION_REQUIRED starts a resolution with request code 1001, whose result is handled
		// in onActivityResult.
		if (status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
			try {
				status.startResolutionForResult(this, 1001);
			} catch (IntentSender.SendIntentException e) {
				L.error(logTag, "STATUS: Failed to send resolution.", e);
			}
		} else {
			L.error(logTag, "STATUS: Unsuccessful credential request.");
		}
	}

	/**
	 * Saves the parsed feed on the shared AsyncTask pool, so the RSS data task returns without
	 * waiting for disk I/O. A failed save is only reported; rssItems has already been updated in
	 * memory.
	 */
	private void saveRssItems(final FullRSSParser parser) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					FullRSS.saveParser(parser);
				} catch (IOException e) {
					L.error(logTag, e.getMessage(), e);
				}
				return null;
			}
		};

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The receiver object is always created, but it is registered only on API 21 and later.
	 * onDestroy unregisters under the same version check, so the two conditions must stay the
	 * same.
	 */
	private void registerPowerSaveReceiver() {
		powerSaveReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				L.debug(logTag, "Power save mode changed");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
					boolean powerSaveOff = !powerManager.isPowerSaveMode();
					if (powerSaveOff) {
						resumeTopPhotoAnimation();
					} else {
						pauseTopPhotoAnimation();
					}
				}
			}
		};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			registerReceiver(powerSaveReceiver, new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
		}
	}

	/**
	 * Runs after each kiosk load. If the first provisional's catalog is in the database, all
	 * article data for it is loaded. Otherwise only the template manifest is loaded, and only when
	 * the holder has none or has one for a different customer or folder.
	 */
	protected void loadTemplateManifest() {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... aVoid) {

				Catalog catalog = null;
				if (provisionals != null && provisionals.size() > 0) {
					Provisional firstProvisional = provisionals.get(0);
					catalog = DatabaseHelper.getInstance().getCatalog(customerPrefix, firstProvisional.getCatalogId());
				}

				if (catalog != null) {
					ArticleDataHolder.getInstance().load(customerPrefix, folderId, catalog.getCatalogId(), true, 1, true, true, true, null);
				} else {
					ArticleDataHolder holder = ArticleDataHolder.getInstance();
					if (holder.getTemplateManifest() == null || !customerPrefix.equals(holder.getTemplateManifest().getCustomer()) || !folderId.equals(holder.getTemplateManifest().getFolder())) {
						try {
							TemplateManifest manifest = TemplateManifest.load(customerPrefix, folderId);
							holder.setTemplateManifest(manifest);
							L.debug(logTag, "Loaded template manifest to ArticleDataHolder");
						} catch (FileNotFoundException e) {
							// A missing manifest file is treated as normal and leaves the holder
							// as it was.
							L.debug(logTag, "Template manifest file not found");
						} catch (IOException e) {
							L.error(logTag, "IOException: " + e.getMessage(), e);
						}
					}
				}
				return null;
			}
		};

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Locking on AdUtility.class makes concurrent calls from this activity download ads one after
	 * another. onRegionSelected posts this 3 seconds after a pick.
	 */
	protected void updateAds() {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					synchronized (AdUtility.class) {
						AdUtility.downloadAds(AdUtility.getAdConfiguration());
					}
				} catch (IOException e) {
					L.error(logTag, "Error downloading: " + e.getMessage(), e);
				}
				return null;
			}

		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Must run after setContentView and before any code that touches the views. Scale and
	 * translation are computed first because setTopPhotoImage applies them when the first photo
	 * arrives.
	 */
	protected void initViews() {
		topPhotoScale = computeTopPhotoScale();

		topPhotoTranslationY = computeTopPhotoTranslationY();

		toolbar = getActionBarToolbar();
		toolbar.setBackgroundColor(resources.getColor(R.color.invincible));

		headerContainer = (RelativeLayout) findViewById(R.id.kiosk_header_container);

		tabLayout = (SlidingTabLayout) findViewById(R.id.kiosk_sliding_tabs);
		tabLayout.setCustomTabView(R.layout.kiosk_tab_indicator, android.R.id.text1);
		contentTopMargin = resources.getDimensionPixelSize(R.dimen.top_margin_to_kiosk_content);
		tabLayout.setSelectedIndicatorColors(resources.getColor(R.color.kiosk_tab_selected_strip));
		tabLayout.setPageOffsetListener(this);

		headerImage = (ImageView) findViewById(R.id.header_image);
		headerImageContainer = (FrameLayout) findViewById(R.id.header_image_container);

		topPhotoAnimationDuration = Application.getAppResources().getInteger(R.integer.top_photo_animation_duration);

		// Use a smaller offscreen page limit on devices with less than 128 MB heap
		final long maxMemoryMb = Runtime.getRuntime().maxMemory() / 1024 / 1024;
		// For example, a 134217728-byte heap gives 128 MB and a limit of 2, while a 96 MB heap
		// gives 1.
		int pageLimit = (maxMemoryMb < 128) ? 1 : 2;

		viewPager = (HackyViewPager) findViewById(R.id.kiosk_view_pager);
		viewPager.setOffscreenPageLimit(pageLimit);
		downloadProgressBar = (ProgressBar) findViewById(R.id.kiosk_download_progress_bar);

		// Stored in static fields that later code reads: screenHeight in onCreate for the photo
		// height, and screenWidth in updateTopPhotoTranslationX.
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		screenHeight = size.y;
		screenWidth = size.x;
	}

	/**
	 * Sum of two dimension resources in pixels; the photo matrix is shifted down by this amount.
	 */
	protected float computeTopPhotoTranslationY() {
		return resources.getDimension(R.dimen.top_photo_translation_y)
				+ resources.getDimension(R.dimen.top_photo_extra_translation);
	}

	/**
	 * resolveRefs true follows resource references down to the float values. For example, a scale
	 * of 1.5 with an adjustment of 1.2 gives 1.8.
	 */
	protected float computeTopPhotoScale() {
		TypedValue adjustValue = new TypedValue();
		resources.getValue(R.dimen.top_photo_scale_adjustment, adjustValue, true);
		TypedValue scaleValue = new TypedValue();
		resources.getValue(R.dimen.top_photo_scale, scaleValue, true);

		float scale = scaleValue.getFloat() * adjustValue.getFloat();

		L.debug(logTag, "Top photo scaled by " + scaleValue);

		return scale;
	}

	/**
	 * Builds the grid fragment's argument bundle. Optional keys are left out when their value is
	 * empty or null, so the fragment sees them as absent. The provisional list is copied into an
	 * ArrayList because the Bundle stores it as a Serializable.
	 */
	protected Bundle createFragmentArguments(final String customerPrefix, final String folderName, final List<Provisional> provisionals, final String maxProvisionalDate, boolean enableArchive, Provisional demoProvisional, boolean sectionsUnderCoverCard, int position) {
		final Bundle options = new Bundle();
		options.putString("com.velrotor.areader.customer_prefix_in_grid_kiosk_fragment", customerPrefix);
		options.putSerializable("com.velrotor.areader.kiosk_demo_provisional", demoProvisional);
		options.putBoolean("com.velrotor.areader.enable_archive", enableArchive);
		options.putBoolean("com.velrotor.areader.sections_under_cover_card", sectionsUnderCoverCard);
		options.putInt("extra_position", position);

		if (!TextUtils.isEmpty(folderName)) {
			options.putString("com.velrotor.areader.folder_in_grid_kiosk_fragment", folderName);
		}

		if (!TextUtils.isEmpty(maxProvisionalDate)) {
			options.putString("com.velrotor.reader.archive_kiosk_fragment_max_provisional_date", maxProvisionalDate);
		}

		if (provisionals != null) {
			options.putSerializable("com.velrotor.reader.archive_kiosk_fragment_provisional_list", new ArrayList(provisionals));
		}

		return options;
	}

	@Override
	public void onScrolled(int fragmentPosition, int y, int dy) {
		// Only scroll events from the current page are handled
		if (fragmentPosition == currentPage) {
			onKioskScrolled(y, dy);
		} else {
			L.warning(logTag, "Ignoring scroll from fragment at position " + fragmentPosition);
		}
	}

	@Override
	public void onConnected(Bundle args) {
		// The credential request runs only when checkCredentials set needsCredentials. The flag is
		// cleared in the callback whatever the result, so later reconnections do not request
		// again.
		super.onConnected(args);
		if (needsCredentials) {
			CredentialRequest request = new CredentialRequest.Builder().setPasswordLoginSupported(true).setAccountTypes(new String[] { "http://www.reader.example" }).build();
			com.google.android.gms.auth.api.Auth.CredentialsApi.request(googleApiClient, request).setResultCallback(new ResultCallback<com.google.android.gms.auth.api.credentials.CredentialRequestResult>() {
				@Override
				public void onResult(com.google.android.gms.auth.api.credentials.CredentialRequestResult credentialRequestResult) {
					if (credentialRequestResult.getStatus().isSuccess()) {
						Credential credential = credentialRequestResult.getCredential();
						handleCredential(credential);
						markDemoCatalogDownloaded();
					} else {
						handleCredentialStatus(credentialRequestResult.getStatus());
					}
					needsCredentials = false;
				}
			});
		}
	}

	protected void setTopPhotoImage(com.bumptech.glide.load.resource.drawable.GlideDrawable drawable) {
		headerImage.setImageDrawable(drawable);
		// Only the first photo builds the matrix and starts the pan; later photos reuse the
		// existing matrix.
		if (topPhotoMatrix == null) {
			// At least as wide as the header, on a wide tablet too.
			topPhotoScale = Math.max(topPhotoScale, (float) headerImage.getWidth() / drawable.getIntrinsicWidth());
			topPhotoMatrix = new Matrix();
			topPhotoMatrix.postScale(topPhotoScale, topPhotoScale);
			topPhotoMatrix.postTranslate(0, topPhotoTranslationY);
			headerImage.setScaleType(ImageView.ScaleType.MATRIX);
			headerImage.setImageMatrix(topPhotoMatrix);
			// The pan runs only on devices above the 2010 year class and outside power save mode;
			// before Lollipop power save is treated as off.
			int yearClass = YearClass.get(Application.getAppContext());
			if (YearClass.CLASS_2010 < yearClass) {
				boolean powerSaveOff;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
					powerSaveOff = !powerManager.isPowerSaveMode();
				} else {
					powerSaveOff = true;
				}
				if (powerSaveOff) {
					// Pausing first stops any earlier animator; alignTopPhoto then replaces it
					// with a new one built from the current bounds.
					pauseTopPhotoAnimation();
					alignTopPhoto();
				}
			}
		}
		if (deferTopPhoto) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					animateTopPhotoHeight();
				}
			}, 300);
		}
	}
    /*
     * Region picker callback methods
	 */

	@Override
	public void onRegionSelected(final Edition region) {
		// Stores the chosen region for this drawer item, resets hasTeasers so the teaser task
		// fetches for the new region, and jumps to the kiosk tab. The load that follows passes
		// autoRefresh true and does not refresh the region structure.
		setProgressVisible(true);
		Provisional.setCustomerPrefix(navDrawerItemId, region.getCustomerPrefix());
		Provisional.setFolderId(navDrawerItemId, region.getFolderId());
		customerPrefix = region.getCustomerPrefix();
		folderId = region.getFolderId();
		hasTeasers = null;
		setTitle(region.getTitle());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateAds();
			}
		}, 3000);
		currentPage = kioskTabIndex;

		String rss_url = resources.getString(R.string.rss_url);
		// When the RSS URL contains "customer" or a format placeholder, the last-download key is
		// removed so the feed is fetched again for the new region.
		if (rss_url.contains("customer") || rss_url.contains("%s") || rss_url.contains("%1$s")) {
			ReaderPreferenceUtilities.remove("com.velrotor.reader.full_rss_xml_last_downloaded_key" + FullRSS.getPreferenceKeySuffix());
		}
		registerPushTitles();
		loadKioskData(false, true, false);
	}

    /*
     * Various callback methods
	 */

	protected void openRssDetail(FullRSS rss, ArrayList<FullRSS> all) {
		// In browser mode the item is opened externally and the current fragment reloads at once.
		// Otherwise the detail screen opens only if the item is in rssItems, under request code
		// 1003, which onActivityResult answers with both refreshCurrentFragment and
		// reloadCurrentFragment.
		if (DebugPrefsUtil.shouldOpenRssInBrowser() && URLHelper.isValidUrl(rss.getLink())) {
			Uri uri = Uri.parse(rss.getLink());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			rss.markAsRead();
			reloadCurrentFragment();
		} else {
			for (int i = 0; i < rssItems.size(); i++) {
				if (rssItems.get(i).equals(rss)) {
					Intent intent = new Intent(this, RssDetailActivity.class);
					intent.putExtra("extra_rss_guid", rss.getGuid());
					intent.putExtra("extra_rss_list", all);
					startActivityForResult(intent, 1003);
					break;
				}
			}
		}
	}

	public void loadTopPhoto(String url) {
		// Skips a URL that is already loaded, and skips all loading when the scrim alpha resource
		// is 0 or less. Glide is bound to the application context, so the request is not tied to
		// this activity's lifecycle.
		if ((currentTopPhotoUrl == null || !currentTopPhotoUrl.equals(url)) && ResourcesUtilities.getFloat(R.dimen.top_photo_scrim_alpha) > 0f) {
			currentTopPhotoUrl = url;
			L.debug(logTag, "Loading top photo: " + currentTopPhotoUrl);
			Glide.with(Application.getAppContext())
					.load(currentTopPhotoUrl)
					.into(new SimpleTarget<com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
						@Override
						public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> glideAnimation) {
							setTopPhotoImage(resource);
						}
					});
		}
	}

	/**
	 * Replaces any earlier load. The background part may re-parse the region structure, fetches
	 * provisionals, and runs every data task, ORing their results into a mask. The main-thread
	 * part uses the mask to rebuild the kiosk or offer a refresh, then starts the lower-priority
	 * steps.
	 */
	protected void loadKioskData(final boolean smoothScrollToCurrentItem, final boolean autoRefresh, final boolean refreshRegionContent) {
		cancelDataLoad();

		L.debug(logTag, "executeLoadKioskData, smoothScrollToCurrentItem=" + smoothScrollToCurrentItem + ", autoRefresh=" + autoRefresh + ", refreshRegionContent=" + refreshRegionContent);
		loadDataTask = new AsyncTask<Void, Void, Integer>() {
			boolean hadNetworkError;

			@Override
			protected Integer doInBackground(Void... params) {
				int result = 0;
				hadNetworkError = false;
				if (!isCancelled() && showRegionPicker && refreshRegionContent) {
					// The structure file name comes from an intent extra; without one, an empty
					// name is passed to the parser.
					String regionFileName = "";

					Intent currentIntent = getIntent();
					if (currentIntent != null && currentIntent.getExtras() != null) {
						regionFileName = currentIntent.getExtras().getString("com.velrotor.areader.kiosk.ui.structure_prefix", "");
					}

					try {
						structure = StructureParser.parse(regionFileName);
						// Verify that the current region is part of the structure,
						// otherwise switch to the first one
						List<Edition> sections = structure.getEditions();
						if (sections != null && sections.size() > 0) {
							// When the stored region is not a top-level edition of the parsed
							// structure, the first edition's first sub-edition becomes current, or
							// the edition itself when it has no sub-editions. The page moves to 0
							// and the push titles are stored again.
							if (!isCurrentEdition()) {
								currentPage = 0;
								Edition ed;
								if (sections.get(0).getEditions().size() > 0) {
									ed = sections.get(0).getEditions().get(0);
								} else {
									ed = sections.get(0);
								}
								customerPrefix = ed.getCustomerPrefix();
								folderId = ed.getFolderId();
								Provisional.setCustomerPrefix(navDrawerItemId, ed.getCustomerPrefix());
								Provisional.setFolderId(navDrawerItemId, ed.getFolderId());
								registerPushTitles();
							}
							for (Edition s : sections) {
								if (s != null && s.getCustomerPrefix().equals(customerPrefix) && s.getFolderId().equals(folderId)) {
									final String title = s.getTitle();
									// setTitle touches the toolbar, so it is posted to the handler
									// instead of being called on this pool thread.
									handler.post(new Runnable() {
										@Override
										public void run() {
											setTitle(title);
										}
									});
									break;
								}
							}
						}
					} catch (IOException e) {
						L.error(logTag, e.getMessage(), e);
						hadNetworkError = true;
					}
				}

				if (!isCancelled()) {
					try {
						List<Provisional> provisionals = Provisional.getProvisionals(customerPrefix, folderId, "", Bias.EMPTY);
						// The fetched list replaces the current one when it is non-empty and the
						// current list is empty or differs, when the adapter shows a stale list,
						// or when the adapter's first content page holds a different catalog. An
						// empty fetch never replaces a list.
						if (provisionals.size() > 0 && (KioskActivity.this.provisionals.size() == 0
								|| !areProvisionalsEqual(provisionals, KioskActivity.this.provisionals)
								|| pagerAdapter != null && !areProvisionalsEqual(pagerAdapter.getProvisionals(), KioskActivity.this.provisionals)
								|| pagerAdapter != null && !isFirstFragmentMatching(provisionals))) {

							KioskActivity.this.provisionals = provisionals;
							provisionalsChanged = true;

							result |= 1;
						}
						if (resources.getBoolean(R.bool.use_new_badge_on_first_provisional) && KioskActivity.this.provisionals.size() > 0) {
							Provisional provisional = KioskActivity.this.provisionals.get(0);
							Catalog catalog = DatabaseHelper.getInstance().getCatalog(provisional.getCustomer(), provisional.getCatalogId());
							if (catalog != null) {
								int seenVersion = catalog.getSeenVersion();
								// For example, a seen version of 3 and a provisional version of 5
								// give the New badge. A seen version of 0 means the catalog was
								// never seen, so no badge.
								if (seenVersion > 0 && seenVersion < provisional.getVersion()) {
									provisional.setNew(true);
								}
							}
						}

					} catch (IOException e) {
						L.debug(logTag, "IOException: " + e.getMessage(), e);
						hadNetworkError = true;
					}
				}
				if (!isCancelled()) {
					// Execute all parallel data download tasks
					try {
						// The 30-second limit covers the whole batch. invokeAll cancels tasks that
						// are not done by then, and get() on such a future throws
						// CancellationException, which ends this loop.
						List<Future<Integer>> futures = executorService.invokeAll(dataTasks, 30, TimeUnit.SECONDS);
						for (Future<Integer> future : futures) {
							result |= future.get();
						}
					} catch (InterruptedException | RejectedExecutionException | CancellationException e) {
						L.error(logTag, "Data tasks exception: " + e.getMessage(), e);
					} catch (ExecutionException e) {
						L.error(logTag, "Data tasks ExecutionException: " + e.getMessage(), e);
						if (e.getCause() != null) {
							// The RSS task rethrows its IOException, so a feed failure arrives
							// here and is reported as a network error.
							if (e.getCause() instanceof IOException) {
								hadNetworkError = true;
							}
						}
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (!isCancelled()) {
					if (hadNetworkError) {
						showError(R.string.network_error);
						setProgressVisible(false);
					}
					if (provisionals != null && provisionals.size() > 0) {
						// For example: result 0 with an adapter present does nothing; result 2
						// with autoRefresh false and an adapter present shows the snackbar; result
						// 1 or 3, or no adapter yet, rebuilds at once.
						if (result > 0 || pagerAdapter == null) {
							boolean provisionalsHaveChanged = (result & 1) > 0;

							if (!autoRefresh && !provisionalsHaveChanged && pagerAdapter != null) {
								L.debug(logTag, "Has new data mask is " + result);
								showNewContentSnackbar(smoothScrollToCurrentItem);
							} else {
								refreshKiosk(smoothScrollToCurrentItem);
								setProgressVisible(false);
							}
						} else {
							L.debug(logTag, "No new data");
						}

						KioskFragment firstPage = null;
						if (pagerAdapter != null) {
							// The first content page sits after the region picker when the picker
							// is shown.
							firstPage = (KioskFragment) pagerAdapter.getRegisteredFragment(showRegionPicker ? 1 : 0);
						}

						//if a fragment is highlighted as "tomorrow", but it is still today (i.e. it was cached for the next day), we should refresh.
						if (firstPage != null) {
							String firstTitle = firstPage.getTitle();
							if (resources.getString(R.string.tomorrow).equals(firstTitle) && (DateHelper.getToday()).equals(provisionals.get(0).getDate())) {
								L.debug(logTag, "Recreating adapter due to wrong Tomorrow title in tab");
								refreshKiosk(smoothScrollToCurrentItem);
							}
						}
					} else {
						L.warning(logTag, "Unable to load provisionals");
						setProgressVisible(false);
					}
					L.debug(logTag, "Done loading kiosk data");
				}
				// Lower priority things loaded in order
				if (!isCancelled()) {
					loadTemplateManifest();
					createTeaserUpdateTask();
					showAutoDeleteSuggestion();
				}
			}
		};

		loadDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Callers make sure pagerAdapter is non-null. The result is true unless a registered content
	 * fragment holds a catalog id different from the first provisional's; a missing fragment, a
	 * non-content fragment or an empty list all count as matching.
	 */
	protected boolean isFirstFragmentMatching(List<Provisional> provisionals) {
		boolean isMatching = true;
		Fragment firstFragment = pagerAdapter.getRegisteredFragment(showRegionPicker ? 1 : 0);
		if (firstFragment != null && firstFragment instanceof IKioskContentFragment) {
			Provisional firstProvisional = ((IKioskContentFragment) firstFragment).getProvisional();
			if (provisionals != null && provisionals.size() > 0) {
				if (provisionals.get(0).getCatalogId() != firstProvisional.getCatalogId()) {
					L.debug(logTag, "First fragment did not have first provisional");
					isMatching = false;
				}
			}
		}
		return isMatching;
	}

	/**
	 * The comparison depends on order and works element by element. Customer and folder are
	 * compared only when p1's value is non-null; catalog id and version always are. For example,
	 * equal lists whose second elements have versions 4 and 5 are not equal; two nulls are equal.
	 */
	public boolean areProvisionalsEqual(List<Provisional> p1, List<Provisional> p2) {
		boolean equal = false;
		if (p1 == p2) {
			equal = true;
		} else {
			if (p1 == null || p2 == null || p1.size() != p2.size()) {
				equal = false;
			} else {
				equal = true;
				for (int i = 0; i < p1.size(); i++) {
					Provisional provisional1 = p1.get(i);
					Provisional provisional2 = p2.get(i);

					if ((provisional1.getCustomer() != null && !provisional1.getCustomer().equals(provisional2.getCustomer())) ||
							(provisional1.getFolder() != null && !provisional1.getFolder().equals(provisional2.getFolder())) ||
							provisional1.getCatalogId() != provisional2.getCatalogId() ||
							provisional1.getVersion() != provisional2.getVersion()) {
						equal = false;
						break;
					}
				}
			}
		}
		return equal;
	}

	@Override
	public void onPageOffset(float positionOffset) {
		// The tab strip reports swipe progress here, and it moves the photo sideways between the
		// picker and the first page.
		updateTopPhotoTranslationX(positionOffset);
	}

	@Override
	public String getCustomerName() {
		return customerPrefix;
	}

	@Override
	public String getFolderName() {
		return folderId;
	}

	@Override
	public int getRegionNameResId() {
		// Returns the id of the selected drawer item, not a string resource.
		return getSelectedNavDrawerItem();
	}

	protected KioskFragmentAdapter createPagerAdapter() {
		// The arguments object copies the activity's fields at this moment, so later data reaches
		// the pages only through a new adapter from refreshKiosk.
		return new KioskFragmentPagerAdapter(getSupportFragmentManager(), new KioskFragmentPagerAdapterArguments(), this);
	}

	protected ViewPager.OnPageChangeListener createPageChangeListener() {
		return new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Recorded first so that onScrolled and onSaveInstanceState see the new page.
				currentPage = position;
				// The adapter brings back the header and top photo that the page shown needs.
				pagerAdapter.refreshPage(position);
				pagerAdapter.notifyDataChanged();
				pagerAdapter.clearFragments();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		};
	}

	protected void markDemoCatalogDownloaded() {
		// This one-time flag triggers a single kiosk rebuild the first time a demo is marked
		// downloaded. refreshKiosk requires a non-empty provisional list; before the kiosk data
		// has loaded there is nothing to rebuild, and the first load leaves the demo out.
		if (resources.getBoolean(R.bool.demo_issue) && !ReaderPreferenceUtilities.getBooleanPreference("has_demo_catalog_been_downloaded", false)) {
			ReaderPreferenceUtilities.setBooleanPreference("has_demo_catalog_been_downloaded", true);
			if (provisionals.size() > 0) {
				refreshKiosk(false);
			}
		}
	}

	/**
	 * Asks the visible page to reload; reloadCurrentFragment instead tells it the catalog changed.
	 * Both do nothing when there is no adapter or the page is not a content fragment.
	 */
	protected void refreshCurrentFragment() {
		if (pagerAdapter != null) {
			int currentPosition = viewPager.getCurrentItem();
			Fragment fragment;
			fragment = pagerAdapter.getRegisteredFragment(currentPosition);
			if (fragment != null && fragment instanceof IKioskContentFragment) {
				((IKioskContentFragment) fragment).reload();
			}
		}
	}

	protected void reloadCurrentFragment() {
		if (pagerAdapter != null) {
			int currentPosition = viewPager.getCurrentItem();
			Fragment fragment;
			fragment = pagerAdapter.getRegisteredFragment(currentPosition);
			if (fragment != null && fragment instanceof IKioskContentFragment) {
				((IKioskContentFragment) fragment).onCatalogChanged();
			}
		}
	}

	protected void alignTopPhoto() {
		// Bounds must reflect the current matrix. For example, left 0, right 1500 and a view width
		// of 1080 pan between 0 and -420.
		computeTopPhotoBounds();
		if (topPhotoAlignment == 1) {
			startTopPhotoAnimation(topPhotoBounds.left,
					topPhotoBounds.left - (topPhotoBounds.right - headerImage.getWidth()));
		} else {
			startTopPhotoAnimation(topPhotoBounds.left, 0f);
		}

	}

	public int computeHeaderHeight() {
		// The tab strip counts only while visible; setupAdapter and the grid path hide it. For
		// example, 144 + 72 + 168 = 384 px.
		int tabStripsHeight = tabLayout.getVisibility() == View.VISIBLE ? resources.getDimensionPixelSize(R.dimen.tab_strip_height) : 0;
		return tabStripsHeight + ResourcesUtilities.getStatusBarHeight() + ResourcesUtilities.getActionBarHeight();
	}

	public void collapseHeaderIfScrolled() {
		// For example, with a photo height of 640, an offset of -700 means the photo has scrolled
		// out, so the solid header is brought back.
		if (topPhotoOffset <= -topPhotoHeight) {
			showHeader();
		}
	}

	public void showHeader() {
		fadeInHeaderBackground();
		resetHeaderTranslation();
	}

	protected void fadeOutHeaderBackground() {
		// Animates the alpha of the existing background drawable from 255 to 0 over 250 ms;
		// fadeInHeaderBackground is what sets that drawable.
		if (headerAnimator != null && headerAnimator.isRunning()) {
			headerAnimator.cancel();
		}
		headerAnimator = ValueAnimator.ofInt(255, 0);
		headerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				headerContainer.getBackground().setAlpha((Integer) animation.getAnimatedValue());
			}
		});
		headerAnimator.setDuration(250);
		headerAnimator.start();
		headerTransparent = true;
		applyStatusBarTint();
	}

	protected void applyStatusBarTint() {
		if (!statusBarTinted) {
			// Lollipop and later animate the colour; KitKat switches the translucent-status flag;
			// older versions change nothing and leave the flag false.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				UIHelper.animateStatusBarColor(getWindow(), R.color.theme_primary_dark, R.color.invincible);
				statusBarTinted = true;
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Window window = getWindow();
				if (window != null) {
					window.setFlags(
							WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
							WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
					statusBarTinted = true;
				}
			}
		}
	}

	protected void clearStatusBarTint() {
		if (statusBarTinted) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				UIHelper.animateStatusBarColor(getWindow(), R.color.invincible, R.color.theme_primary_dark);
				statusBarTinted = false;
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Window window = getWindow();
				if (window != null) {
					window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
					statusBarTinted = false;
				}
			}
		}
	}

	protected void setHeaderHeight(int height) {
		if (headerContainer != null) {
			// For example, with contentTopMargin 600 a request for 700 becomes 600. In grid layout
			// any request becomes the status bar plus action bar height.
			if (useGridLayout) {
				height = ResourcesUtilities.getStatusBarHeight() + ResourcesUtilities.getActionBarHeight();
			} else if (height > contentTopMargin) {
				height = contentTopMargin;
			}

			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) headerContainer.getLayoutParams();
			layoutParams.height = height;
			headerContainer.setLayoutParams(layoutParams);

			L.verbose(logTag, "Header height set to " + height);
		}
	}

	public void fadeInHeaderBackground() {
		if (headerTransparent) {
			if (headerAnimator != null && headerAnimator.isRunning()) {
				headerAnimator.cancel();
			}
			// A new solid colour drawable starts at alpha 0, so the fade starts from fully
			// transparent. Toolbar texts are shown at once rather than faded.
			headerContainer.setBackgroundColor(resources.getColor(R.color.theme_primary));
			headerContainer.getBackground().setAlpha(0);
			headerAnimator = ValueAnimator.ofInt(0, 255);
			headerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					headerContainer.getBackground().setAlpha((Integer) animation.getAnimatedValue());
				}
			});
			headerAnimator.setDuration(250);
			headerAnimator.start();
			headerTransparent = false;
			setToolbarTextVisibility(true);
		}
	}

	public void resetHeaderTranslation() {
		if (headerTranslationY != 0) {
			ValueAnimator translationAnimator = ValueAnimator.ofInt(headerTranslationY, 0);
			translationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					headerTranslationY = (Integer) animation.getAnimatedValue();
					headerContainer.setTranslationY(headerTranslationY);
				}
			});
			translationAnimator.setDuration(250);
			translationAnimator.setInterpolator(new DecelerateInterpolator());
			translationAnimator.start();
		}
	}

	protected void animateHeaderToNormalHeight() {
		// Uses the measured height, so it animates nothing when called before layout leaves it
		// already at contentTopMargin.
		final int oldHeight = headerContainer.getHeight();
		if (oldHeight != contentTopMargin) {
			ValueAnimator animator = ValueAnimator.ofInt(oldHeight, contentTopMargin);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					int value = (Integer) animation.getAnimatedValue();
					setHeaderHeight(value);
				}
			});
			animator.setDuration(250);
			animator.setInterpolator(new DecelerateInterpolator());
			animator.start();
		}
	}

	protected void animateTopPhotoHeight() {
		final int currentHeight = headerImageContainer.getHeight();
		if (currentHeight != topPhotoHeight) {
			ValueAnimator heightAnimator = ValueAnimator.ofInt(currentHeight, topPhotoHeight);
			heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					int value = (Integer) animation.getAnimatedValue();
					setTopPhotoHeight(value);
				}
			});
			heightAnimator.setDuration(200);
			heightAnimator.setInterpolator(new DecelerateInterpolator());
			heightAnimator.start();
		}
	}

	protected void setTopPhotoHeight(int height) {
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) headerImageContainer.getLayoutParams();
		// Skipping equal heights avoids a layout pass on every animation frame.
		if (layoutParams.height != height) {
			layoutParams.height = height;
			headerImageContainer.setLayoutParams(layoutParams);
		}
	}

	protected void fadeToolbarTexts() {
		// One animation is shared by all TextView children. Without fillAfter the views return to
		// full alpha when it ends, so the end callback hides them.
		AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
		alphaAnimation.setDuration(400);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				setToolbarTextVisibility(false);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof TextView) {
				toolbar.getChildAt(i).startAnimation(alphaAnimation);
			}
		}
	}

	@Override
	public void onCurrentRegionClicked() {
		currentPage = kioskTabIndex;
		viewPager.setCurrentItem(currentPage, true);
	}

	protected void checkPullNotification() {
		final String deviceID = StringHelper.getDeviceId();
		// An empty device id means no request is made.
		if (deviceID.length() == 0) {
			return;
		}

		final int lastChecked = ReaderPreferenceUtilities.getInt("PULL_NOTIFICATION_ID", 0);
		// On the first check lastChecked is 0 and an empty string takes the id's place in the URL.
		final String url = resources.getString(R.string.url_pull_notification, deviceID, lastChecked > 0 ? lastChecked : "");
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String result = "";
				Response response = null;
				try {
					response = URLHelper.getResponse(url);
					String json = StreamHandling.readString(response.body().byteStream());
					if (json != null && json.length() > 0) {
						JSONObject pull = new JSONObject(json);
						// A missing id falls back to "null", so a missing id and a literal null
						// are both ignored. A valid id is stored and sent with the next request,
						// and the message is returned for display.
						String id = pull.optString("id", "null");
						if (!"null".equalsIgnoreCase(id)) {
							ReaderPreferenceUtilities.putInt("PULL_NOTIFICATION_ID", Integer.parseInt(id));
							result = pull.getString("message");
						}
					}
				} catch (IOException | JSONException e) {
					L.debug(logTag, e.getMessage() + ", url=" + url, e);
				} finally {
					Utils.closeQuietly(response);
				}
				return result;
			}

			@Override
			protected void onPostExecute(String message) {
				// Runs on every onResume; a dialog appears only when the server returned a new
				// message.
				if (message.length() > 0) {
					AlertDialogFragment
							.newInstance(
									"PULL_NOTIFICATION",
									R.string.notification_headline,
									message,
									R.string.ok
							)
							.show(getFragmentManager(), "PULL_NOTIFICATION");
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public boolean isStartTabSelected() {
		return (getSelectedNavDrawerItem() == R.id.nav_drawer_item_start);
	}

	protected String buildNavDrawerTitles() {
		// Joins "customer/folder" for each drawer item that has both stored, separated by commas.
		// For example, items a/b and c/d give "a/b,c/d"; none gives "".
		final StringBuilder titles = new StringBuilder();
		LinearLayout list = (LinearLayout) findViewById(R.id.navdrawer_items_list);
		if (list != null) {
			for (int i = 0; i < list.getChildCount(); i++) {
				View view = list.getChildAt(i);
				if (view instanceof NavDrawerItemKiosk) {
					int id = view.getId();
					String customer = Provisional.getCustomerPrefix(id);
					String folder = Provisional.getFolderId(id);
					if (!TextUtils.isEmpty(customer) && !TextUtils.isEmpty(folder)) {
						titles.append(customer).append("/").append(folder).append(",");
					}
				}
			}
			if (titles.length() > 0) {
				// Removes the trailing comma left by the loop.
				titles.delete(titles.length() - 1, titles.length());
				return titles.toString();
			}
		}
		return "";
	}

	protected void registerPushTitles() {
		ReaderPreferenceUtilities.putString("push_titles", buildNavDrawerTitles());

		// If a cloud messaging token is available, register it
		final String token = CloudMessagingUtilities.getToken();
		if (!TextUtils.isEmpty(token)) {
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					CloudMessagingUtilities.registerToken(token);
					return null;
				}
			};
			// execute() without an executor runs on AsyncTask's serial executor, unlike the other
			// tasks here, which use the thread pool.
			task.execute();
		}
	}

	public void updateTopPhotoTranslationX(float positionOffset) {
		if (showRegionPicker) {
			float translationX;
			if (Screen.isTablet()) {
				// For example, a 1080 px wide screen at offset 0.25 gives 810 on a phone and 267.3
				// on a tablet.
				translationX = (screenWidth - screenWidth * positionOffset) * 0.33f; // 1/3 of the scroll
			} else {
				translationX = screenWidth - screenWidth * positionOffset; // translationX * 1
			}
			// Values under 2 px snap to 0, so a finished swipe leaves the photo exactly aligned.
			headerImageContainer.setTranslationX(translationX < 2f ? 0f : translationX);
		}
	}

	public void onKioskScrolled(int y, int dy) {
		L.verbose(logTag, "Scrolling kiosk content, scrollY=" + y + ", dy=" + dy);
		if (showRegionPicker && viewPager.getCurrentItem() == 0) {
			// Scrolling is ignored while the region picker page is shown
			return;
		}

		if (refreshSnackbar != null) {
			// Positive dy hides the snackbar; any other dy, including 0, shows it again.
			if (dy > 0) {
				refreshSnackbar.dismiss();
			} else {
				refreshSnackbar.show();
			}
		}
		updateTopPhotoTranslationY(y, dy);
		updateHeaderOnScroll(y, dy);
	}

	protected void showNewContentSnackbar(final boolean refresh) {
		String messageString = resources.getString(R.string.new_content_available);

		// The refresh flag goes to refreshKiosk, which passes its negation to setupAdapter as the
		// smooth-scroll flag.
		refreshSnackbar = Snackbar.make(
				findViewById(R.id.main_content),
				messageString,
				Snackbar.LENGTH_INDEFINITE)
				.setAction(R.string.refresh, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						refreshKiosk(refresh);
					}
				});
		refreshSnackbar.show();
	}

	protected KioskGridFragment createGridFragment(Bundle bundle) {
		return KioskGridFragment.newInstance(bundle);
	}

	protected void updateTopPhotoTranslationY(int y, int dy) {
		// For example, y = 500 gives an offset of -500 and a translation of -400. Negative y, from
		// overscroll, is clamped to 0.
		topPhotoOffset = -y;
		if (topPhotoOffset > 0) {
			topPhotoOffset = 0;
		}
		headerImageContainer.setTranslationY(topPhotoOffset * 0.8f);
	}

	@Override
	public void setProgressVisible(boolean show) {
		// The bar is null before initViews runs.
		if (downloadProgressBar != null) {
			int visibility = show ? View.VISIBLE : View.GONE;
			downloadProgressBar.setVisibility(visibility);
		}
	}

	/**
	 * Animates the header height by computing the relative scroll position and the absolute header height
	 */
	public void updateHeaderOnScroll(int y, int dy) {
		// For example, with contentTopMargin 600 and a minimum of 384, y = 100 gives 500: the
		// header is sized to 500, its shift is reset, and a solid header fades out.
		int newHeaderHeight = contentTopMargin - y;
		int currentHeaderHeight = headerContainer.getHeight();
		int minHeaderHeight = computeHeaderHeight();
		if (newHeaderHeight >= minHeaderHeight) {
			if (!headerTransparent) {
				fadeOutHeaderBackground();
				fadeToolbarTexts();
				applyStatusBarTint();
				resumeTopPhotoAnimation();
			}
			setHeaderHeight(newHeaderHeight >= minHeaderHeight ? newHeaderHeight : minHeaderHeight);
			headerTranslationY = 0;
		} else if (newHeaderHeight < minHeaderHeight) {
			int offset = tabLayout.getVisibility() == View.VISIBLE ? resources.getDimensionPixelSize(R.dimen.tab_strip_height) : 0;
			// Below the tab strip plus action bar height, for example 144 + 168 = 312, the header
			// turns solid at once without a fade, and the photo's pan pauses.
			if (newHeaderHeight < (offset + ResourcesUtilities.getActionBarHeight())) {
				clearStatusBarTint();
				if (headerTransparent) {
					if (headerAnimator != null && headerAnimator.isRunning()) {
						headerAnimator.cancel();
					}
					headerContainer.setBackgroundColor(resources.getColor(R.color.theme_primary));
					setToolbarTextVisibility(true);
					headerTransparent = false;
					pauseTopPhotoAnimation();
				}
			}
			// For example, going from 400 to a minimum of 384 first sets the shift to 0 - (384 -
			// 400) = 16; dy = 100 then makes it -84, which the clamps below keep between minus the
			// header height and 0.
			if (currentHeaderHeight != minHeaderHeight) {
				setHeaderHeight(minHeaderHeight);
				if (newHeaderHeight > 0) {
					L.verbose(logTag, "Diff between header height and standard is " + (minHeaderHeight - currentHeaderHeight));
					headerTranslationY = headerTranslationY - (minHeaderHeight - currentHeaderHeight);
				}
			}
			headerTranslationY = headerTranslationY - dy;
			if (headerTranslationY > 0) {
				headerTranslationY = 0;
			}
			if (-headerTranslationY > headerContainer.getHeight()) {
				headerTranslationY = -headerContainer.getHeight();
			}
		}
		headerContainer.setTranslationY(headerTranslationY);
	}

	@Override
	protected void onNetworkStateChanged(boolean networkAvailable) {
		if (!networkAvailable) {
			// Losing the network sends the user to LibraryActivity with a no-network message and
			// closes the kiosk.
			Intent intent = new Intent(this, LibraryActivity.class);
			intent.putExtra("com.velrotor.areader.info.message.to.display.in.kiosk", resources.getString(R.string.no_network));
			startActivity(intent);
			finish();
		}
	}

	public void setupAdapter(boolean smoothScrollToCurrentItem) {
		L.debug(logTag, "Creating new adapter");
		// Each rebuild creates a new adapter with a fresh snapshot of the activity's fields.
		pagerAdapter = createPagerAdapter();
		// A fresh adapter calls notifyDataSetChanged() and resets the photo offset. After a recent
		// configuration change the saved state is used once, and the flag is then cleared.
		if (!restoreAdapterState) {
			L.debug(logTag, "Avoid adapter restore");
			pagerAdapter.notifyDataSetChanged();
			updateTopPhotoTranslationY(0, 0);
		} else {
			L.debug(logTag, "Use adapter restore, due to orientation change");
			restoreAdapterState = false;
		}
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(currentPage, smoothScrollToCurrentItem);

		// Only show the tabs if there is more than one page
		if (pagerAdapter.getCount() > 1) {
			tabLayout.setViewPager(viewPager);
			tabLayout.setFragmentAdapter(pagerAdapter);
			tabLayout.setOnPageChangeListener(createPageChangeListener());
		} else {
			tabLayout.setVisibility(View.GONE);
		}

		setProgressVisible(false);
	}

	protected void refreshKiosk(final boolean smoothScrollToCurrentItem) {
		// Callers check that provisionals is non-empty; get(0) on an empty list throws.
		final Provisional provisional = provisionals.get(0);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
			return;
		}

		try {
			String staticTopPhoto = resources.getString(R.string.top_photo_static_image);
			// A non-empty static photo resource takes priority over the provisional's own photo
			// URL.
			loadTopPhoto(staticTopPhoto.length() == 0 ? provisional.getTopPhotoUrl() : staticTopPhoto);
			dismissRefreshSnackbar();
			if (deferTopPhoto) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Note the negation: loadKioskData(true, ...) from onCreate leads to an
						// adapter change without animation.
						setupAdapter(!smoothScrollToCurrentItem);
					}
				}, 600);
			} else {
				setupAdapter(!smoothScrollToCurrentItem);
			}
		} catch (IllegalStateException e) {
			L.verbose(logTag, e.getMessage(), e);
		}
	}

	public void setToolbarTextVisibility(boolean show) {
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof TextView) {
				// INVISIBLE rather than GONE keeps the toolbar's layout from shifting when titles
				// reappear.
				toolbar.getChildAt(i).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}

	public void restoreTopPhoto(boolean smooth) {
		// Brings the header back to full height and no shift, then animates the photo's offset
		// back to 0 over 250 ms.
		animateHeaderToNormalHeight();
		resetHeaderTranslation();
		if (topPhotoOffset != 0) {
			if (!headerTransparent) {
				// With a solid header the animation starts where the photo's bottom meets the
				// header's bottom. For example, 640 - 384 = 256 gives an offset of -256 and a
				// translation of -204.8.
				topPhotoOffset = -(topPhotoHeight - headerContainer.getHeight());
				headerImageContainer.setTranslationY(topPhotoOffset * 0.8f);
			} else if (topPhotoOffset < -topPhotoHeight) {
				topPhotoOffset = -topPhotoHeight;
				headerImageContainer.setTranslationY(topPhotoOffset * 0.8f);
			}
			final ValueAnimator animator = ValueAnimator.ofInt(topPhotoOffset, 0);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					topPhotoOffset = (Integer) animation.getAnimatedValue();
					headerImageContainer.setTranslationY(topPhotoOffset * 0.8f);
				}
			});
			animator.setDuration(250);
			animator.setInterpolator(new DecelerateInterpolator());
			animator.start();
		}
		// A non-smooth restore, as from onCreate, keeps the solid header.
		if (!headerTransparent && smooth) {
			fadeOutHeaderBackground();
			fadeToolbarTexts();
		}
	}

	private void computeTopPhotoBounds() {
		// Needs both the drawable and the matrix, which setTopPhotoImage sets before alignTopPhoto
		// calls this. For example, a 400x300 photo at scale 2.7 shifted down 50 maps to (0, 50,
		// 1080, 860).
		topPhotoBounds.set(0, 0, headerImage.getDrawable().getIntrinsicWidth(),
				headerImage.getDrawable().getIntrinsicHeight());
		topPhotoMatrix.mapRect(topPhotoBounds);
	}

	private void showPushNotificationDialog() {
		final Intent intent = getIntent();
		String title = "";
		String message = "";
		if (intent != null && intent.getExtras() != null
				&& intent.getExtras().getString("com.velrotor.reader.push_notification_message") != null) {
			// The default title is the resource lowercased with its first letter capitalized.
			String defaultTitle = resources.getString(R.string.google_push_messaging).toLowerCase();
			title = intent.getExtras().getString("com.velrotor.reader.push_notification_title", StringHelper.capitalizeFirst(defaultTitle));
			message = intent.getExtras().getString("com.velrotor.reader.push_notification_message", "");
			// Removing the extra means later onResume calls do not show the same message again.
			intent.removeExtra("com.velrotor.reader.push_notification_message");
		}

		if (message.length() > 0) {
			AlertDialogFragment
					.newInstance(
							"PUSH_NOTIFICATION",
							title,
							message,
							true,
							-1,
							-1,
							R.string.ok
					)
					.show(getFragmentManager(), "PUSH_NOTIFICATION");

			NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(1337);
		}
	}

	private void checkCredentials() {
		needsCredentials = true;
		// Sets the flag first, so the request runs either here when isConnected() is true or later
		// through onConnected(Bundle).
		if (!googleApiClient.isConnected()) {
			googleApiClient.connect();
		} else {
			onConnected(null);
		}
	}

	protected Callable<Integer> createTeaserTask() {
		// Returns 0 in every path, so it adds no bit to the load mask; its findings reach the
		// pages through hasTeasers and teaserVersion the next time an adapter is built.
		return new Callable<Integer>() {
			public Integer call() {
				if (provisionals.size() > 0) {
					if (Thread.currentThread().isInterrupted()) {
						return 0;
					}

					if (hasTeasers == null || provisionalsChanged) {
						Provisional prov = provisionals.get(0);
						GetTeaserContent teaseTask = new GetTeaserContent(prov.getCustomer(), prov.getCatalogId());
						teaseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

						try {
							// Blocks this pool thread for up to 30 seconds while GetTeaserContent
							// runs on the shared AsyncTask pool.
							List<Teaser> teasers = (List<Teaser>) teaseTask.get(30, TimeUnit.SECONDS);
							hasTeasers = (teasers != null && teasers.size() > 0);
							if (teasers != null && teasers.size() > 0) {
								teaserVersion = teasers.get(0).getVersion();
								L.debug(logTag, "Setting teaser version " + teaserVersion);
							}
						} catch (Exception e) {
							L.error(logTag, e.getMessage(), e);
							if (e instanceof InterruptedException) {
								// Catching it cleared the flag; set again, the check below stops the task.
								Thread.currentThread().interrupt();
							}
						}

						if (Thread.currentThread().isInterrupted()) {
							return 0;
						}
						// Fall back to the teasers of the second provisional
						if (hasTeasers == null || !hasTeasers) {
							// The second provisional only decides hasTeasers; teaserVersion keeps
							// the value from the first provisional.
							if (provisionals.size() > 1) {
								prov = provisionals.get(1);
								GetTeaserContent teaseTaskNews = new GetTeaserContent(prov.getCustomer(), prov.getCatalogId());
								teaseTaskNews.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

								try {
									List<Teaser> newsTeasers = (List<Teaser>) teaseTaskNews.get(30, TimeUnit.SECONDS);
									hasTeasers = (newsTeasers != null && newsTeasers.size() > 0);
								} catch (Exception e) {
									L.error(logTag, e.getMessage(), e);
								}
							}
						}
					}
				}
				return 0;
			}
		};
	}

	protected Callable<Integer> createRssUpdateTask() {
		return new Callable<Integer>() {
			public Integer call() throws IOException {
				if (Thread.currentThread().isInterrupted()) {
					return 0;
				}
				int result = 0;
				try {
					FullRSSParser parser = FullRSS.createParser();
					List<FullRSS> newItems = parser.getItems();

					// New content means more items, or a different first guid. For example, 10
					// items before and 10 now with a new first guid counts as new; a shorter list
					// with the same first guid does not.
					if (rssItems.size() < newItems.size()
							|| (newItems.size() > 0 && rssItems.size() > 0 && !newItems.get(0).getGuid().equals(rssItems.get(0).getGuid()))) {
						L.debug(logTag, "Found new RSS items, was: " + rssItems.size() + ", now: " + newItems.size());
						if (newItems.size() > 0 && rssItems.size() > 0) {
							L.debug(logTag, "Found new RSS items, first item was: " + rssItems.get(0).getGuid() + ", now: " + newItems.get(0).getGuid());
						}

						rssItems = newItems;
						saveRssItems(parser);

						result = 2;
					}
				} catch (IOException e) {
					L.debug(logTag, "IOException: " + e.getMessage(), e);
					// Rethrown so the future fails with an ExecutionException, which loadKioskData
					// reports as a network error.
					throw e;
				}
				return result;
			}
		};
	}

	protected Callable<Integer> createYoutubeTask() {
		return new Callable<Integer>() {
			// One loader per task instance, reused by every load, because the task list is built
			// only once.
			private YoutubeContentLoader loader = new YoutubeContentLoader();

			@Override
			public Integer call() {
				if (Thread.currentThread().isInterrupted()) {
					return 0;
				}
				ArrayList<YoutubeContentItem> items = loader.loadItems(null);
				int result = 0;
				// An empty result keeps the old items. Otherwise the items are replaced when there
				// were none before or the first video id differs.
				if (items.size() > 0 && (youtubeItems.size() == 0 || !items.get(0).getVideoId().equals(youtubeItems.get(0).getVideoId()))) {
					L.debug(logTag, "Found new YouTube items, was: " + youtubeItems.size() + ", now: " + items.size());
					youtubeItems = items;
					result = 2;
				}
				return result;
			}
		};
	}

	protected void showAutoDeleteSuggestion() {

		// The flag is removed before the dialog is built, so one setting of the flag shows the
		// dialog once. Both buttons record that the message was shown.
		if (ReaderPreferenceUtilities.getBooleanPreference("auto_delete_suggestion_display_message", false)) {
			ReaderPreferenceUtilities.remove("auto_delete_suggestion_display_message");

			final AlertDialog mAutoDeleteDialog = (new AlertDialog.Builder(this)).create();
			mAutoDeleteDialog.setTitle(StringHelper.capitalizeFirst(resources.getString(R.string.warning_on_number_of_downloads_title, resources.getString(R.string.defaultPublicationsTerm))));
			mAutoDeleteDialog.setCanceledOnTouchOutside(false);
			/* show an alert to the user to advise of the preferences */
			final String catalogsTerm = resources.getString(R.string.defaultPublicationsTerm);
			final int publicationLimit = resources.getInteger(R.integer.auto_delete_suggestion_message_catalog_count);

			mAutoDeleteDialog.setMessage(resources.getString(R.string.warning_on_number_of_downloads, publicationLimit, catalogsTerm, catalogsTerm));
			mAutoDeleteDialog.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.show_me).trim(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mAutoDeleteDialog.dismiss();

					ReaderPreferenceUtilities.setBooleanPreference("auto_delete_suggestion_message_shown", true);

					// start the settings activity showing auto delete prefs
					Intent settingsIntent = new Intent(KioskActivity.this, SettingsActivity.class);
					settingsIntent.putExtra("extra_open_auto_delete", true);
					startActivity(settingsIntent);
				}
			});
			mAutoDeleteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mAutoDeleteDialog.dismiss();

					// save that the message has been shown
					ReaderPreferenceUtilities.setBooleanPreference("auto_delete_suggestion_message_shown", true);

				}
			});
			mAutoDeleteDialog.show();
		}
	}

	protected void createTeaserUpdateTask() {
		// Matches bit 2 of the load mask, so a teaser update counts as new content.
		final int successCode = 2;
		if (provisionals.size() > 0) {
			Provisional top = provisionals.get(0);

			// Runs only once a teaser fetch has set hasTeasers and the top provisional is newer
			// than the teasers. For example, a teaser version of 3 and a top version of 4 start an
			// update.
			if (hasTeasers != null && teaserVersion < top.getVersion()) {
				if (updateTeasersTask != null) {
					updateTeasersTask.cancel(false);
				}
				updateTeasersTask = new AsyncTask<Void, Void, Integer>() {
					@Override
					protected Integer doInBackground(Void... params) {
						int result = 0;
						// The top provisional is read again here because a later load may have
						// replaced the list during the wait.
						if (!isCancelled() && provisionals.size() > 0) {
							Provisional top = provisionals.get(0);
							L.debug(logTag, "UpdateTeasersTask, catalog=" + top.getCatalogId());
							GetTeaserContent teaserContent = new GetTeaserContent(top.getCustomer(), top.getCatalogId());
							try {
								// Waits 2 seconds before updating; cancelling the task during the
								// wait skips the update.
								Thread.sleep(2000);
								if (!isCancelled()) {
									if (teaserContent.updateTeasers(teaserVersion)) {
										Catalog catalog = DatabaseHelper.getInstance().getCatalog(top.getCustomer(), top.getCatalogId());
										if (catalog != null) {
											// Only fully downloaded catalogs are written back,
											// have their content updated, and clear the cached
											// article data.
											if (catalog.getPartialContent() == AbstractCatalogData.PartialContent.Full) {
												if (top.getVersion() > catalog.getVersion()) {
													if (catalog.isDownloaded() && catalog.hasBlankPages()) {
														L.debug(logTag, "Some blank pages removed");
													}
												}
												DatabaseHelper.getInstance().updateCatalog(catalog);
												DownloadManager.updateContent(catalog);
												ArticleDataHolder.getInstance().clear();
											}
										}

										L.debug(logTag, "Teaser data updated from " + teaserVersion + " to " + top.getVersion());
										teaserVersion = top.getVersion();

										result = successCode;
									}
								}
							} catch (JSONException | InterruptedException e) {
								L.error(logTag, e.getMessage(), e);
							}
						}
						return result;
					}

					@Override
					protected void onPostExecute(Integer result) {
						if (!isCancelled()) {
							if (result > 0) {
								L.debug(logTag, "Has new data mask is " + result);
								// Passes false, so a refresh from this snackbar rebuilds the
								// adapter with a smooth scroll.
								showNewContentSnackbar(false);
							} else {
								L.debug(logTag, "No new teasers");
							}
						}
					}
				};
				updateTeasersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	protected void dismissRefreshSnackbar() {
		// Only a shown snackbar is dismissed and forgotten.
		if (refreshSnackbar != null && refreshSnackbar.isShown()) {
			refreshSnackbar.dismiss();
			refreshSnackbar = null;
		}
	}

	protected void cancelDataLoad() {
		// Reset before cancelling so the next load starts without a change recorded.
		provisionalsChanged = false;
		if (loadDataTask != null
				&& loadDataTask.getStatus() != AsyncTask.Status.FINISHED
				&& !loadDataTask.isCancelled()) {
			// cancel(false) lets a running doInBackground finish, but its isCancelled checks skip
			// the remaining steps, and the completion steps are skipped too.
			loadDataTask.cancel(false);
		}
	}

	protected boolean isCurrentEdition() {
		boolean isCurrent = false;
		// Checks only the top-level editions, not sub-editions. Requires structure to be parsed
		// first.
		for (Edition section : structure.getEditions()) {
			if (section.getCustomerPrefix().equals(customerPrefix) && section.getFolderId().equals(folderId)) {
				isCurrent = true;
				break;
			}
		}
		return isCurrent;
	}

	protected void buildDataTasks() {
		dataTasks = new ArrayList<Callable<Integer>>();
		// The start tab gets the YouTube task, the RSS task when both the debug switch and the
		// resource allow it, and the demo task while a demo issue is configured but not yet
		// downloaded. Any tab gets the teaser task when teaser cards are on. The list may end up
		// empty.
		if (isStartTabSelected()) {
			dataTasks.add(createYoutubeTask());
			boolean rssDebug = DebugPrefsUtil.isRssEnabled();
			boolean showRssCards = resources.getBoolean(R.bool.show_rss_cards_in_kiosk);
			if (rssDebug && showRssCards) {
				dataTasks.add(createRssUpdateTask());
			}
			if (resources.getBoolean(R.bool.demo_issue)
					&& !ReaderPreferenceUtilities.getBooleanPreference("has_demo_catalog_been_downloaded", false)) {
				if (demoProvisional == null) {
					dataTasks.add(createDemoTask());
				}
			} else {
				// Without a pending demo, any demo provisional from before is dropped so it is not
				// shown.
				demoProvisional = null;
			}
		}
		if (resources.getBoolean(R.bool.use_teaser_cards_in_kiosk)) {
			dataTasks.add(createTeaserTask());
		}
	}

	protected Callable<Integer> createDemoTask() {
		return new Callable<Integer>() {
			// Returns 0 in every path; its only effect is setting demoProvisional from the first
			// entry of the feed's "items" array.
			public Integer call() {
				Integer addValue = 0;
				if (Thread.currentThread().isInterrupted()) {
					return addValue;
				}

				if (!ReaderPreferenceUtilities.getBooleanPreference("has_demo_catalog_been_downloaded", false)) {
					String demoFeedUrl = resources.getString(R.string.url_demo, resources.getString(R.string.demo_customer));
					Response response = null;
					try {
						response = URLHelper.getResponse(demoFeedUrl);
						String responseString = StreamHandling.readString(response.body().byteStream());
						JSONObject demoJson = new JSONObject(responseString);
						JSONArray demoArray = demoJson.getJSONArray("items");
						if (demoArray != null && demoArray.length() > 0) {
							JSONObject demo = demoArray.getJSONObject(0);
							demoProvisional = new Provisional(demo);
						}
					} catch (IOException | JSONException e) {
						L.debug(logTag, e.getMessage(), e);
					} finally {
						Utils.closeQuietly(response);
					}
				}
				return addValue;
			}
		};
	}

	/**
	 * Grid layout path: fetches provisionals once and places a single grid fragment instead of the
	 * pager.
	 */
	protected void loadProvisionals() {
		new AsyncTask<Void, Void, List<Provisional>>() {

			@Override
			protected List<Provisional> doInBackground(Void... params) {
				List<Provisional> downloadedProvisionals = null;
				// A debug preference can drop the folder so that provisionals for the whole
				// customer are fetched.
				String folder = DebugPrefsUtil.isFolderIgnored() ? "" : folderId;
				try {
					downloadedProvisionals = Provisional.getProvisionals(customerPrefix, folder, "", Bias.EMPTY);
				} catch (IOException e) {
					L.debug(logTag, "IOException: " + e.getMessage(), e);
				}
				if (isStartTabSelected() && (resources.getBoolean(R.bool.demo_issue) && !ReaderPreferenceUtilities.getBooleanPreference("has_demo_catalog_been_downloaded", false))) {
					Callable<Integer> demoTask = createDemoTask();
					try {
						// Called directly, so the demo feed is fetched on this task's thread
						// before the fragment arguments are built.
						demoTask.call();
					} catch (Exception e) {
						L.error(logTag, e.getMessage(), e);
					}
				}
				return downloadedProvisionals;
			}

			@Override
			protected void onPostExecute(List<Provisional> downloadedProvisionals) {
				if (downloadedProvisionals != null && downloadedProvisionals.size() > 0) {
					KioskActivity activity = KioskActivity.this;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
						return;
					}
					try {
						View gridKioskPlaceholder = findViewById(R.id.kiosk_fragment_placeholder);
						if (gridKioskPlaceholder != null) {
							gridKioskPlaceholder.setVisibility(View.VISIBLE);
						}
						viewPager.setVisibility(View.GONE);
						tabLayout.setVisibility(View.GONE);
						// Set correct height for grid fragment padding:
						contentTopMargin = computeHeaderHeight();

						String fragmentTag = "com.velrotor.areader.KIOSK_FRAGMENT_TAG";
						// A fragment already restored under the tag is kept instead of being
						// replaced.
						if (getSupportFragmentManager().findFragmentByTag(fragmentTag) == null) {
							Bundle fragmentArgs = createFragmentArguments(customerPrefix, folderId, downloadedProvisionals, DateHelper.getMaxProvisionalDate(), false, demoProvisional, sectionsUnderCoverCard, 0);
							KioskGridFragment fragment = createGridFragment(fragmentArgs);
							getSupportFragmentManager()
									.beginTransaction()
									.replace(R.id.kiosk_fragment_placeholder, fragment, fragmentTag)
									.commit();
						}
					} catch (IllegalStateException e) {
						L.verbose(logTag, e.getMessage(), e);
					}
				}
				// The progress bar is hidden even when no provisionals arrived.
				setProgressVisible(false);
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected int getNavigationDrawerItemId() {
		return R.id.nav_drawer_item_start;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Opens the provisional or the matching RSS item passed in the result extras, then checks
		// the demo flag. Progress stays visible only when a catalog is opened.
		if (requestCode == 9001) {
			setProgressVisible(true);
			if (resultCode == Activity.RESULT_OK) {
				updateUserState();

				Provisional provisional = (Provisional) intent.getSerializableExtra("catalog_id_key");
				String openFirstArticle = intent.getStringExtra("refid");
				int openPageNumber = intent.getIntExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", 1);
				boolean reorderArticleToFront = intent.getBooleanExtra("extra_reorder_article_to_front", false);
				String rssUuid = intent.getStringExtra("extra_rss_guid");
				ArrayList<FullRSS> rssList = (ArrayList<FullRSS>) intent.getSerializableExtra("extra_rss_list");

				if (provisional != null) {
					openCatalog(provisional, openFirstArticle, reorderArticleToFront, openPageNumber);
				} else if (rssList != null) {
					for (FullRSS one : rssList) {
						if (one.getGuid().equals(rssUuid)) {
							openRssDetail(one, rssList);
						}
					}
					setProgressVisible(false);
				} else {
					setProgressVisible(false);
				}
				markDemoCatalogDownloaded();
			} else {
				setProgressVisible(false);
			}
		}

		// Each request code is checked on its own, so 1003 triggers both the refresh and the
		// reload below.
		if (requestCode == 7001) {
			markDemoCatalogDownloaded();
		}

		if ((requestCode == 1001) && (resultCode == Activity.RESULT_OK)) {
			Credential credential = intent.getParcelableExtra("com.google.android.gms.credentials.Credential");
			handleCredential(credential);
			markDemoCatalogDownloaded();
		}


		if ((requestCode == 1002) || (requestCode == 1003)) {
			refreshCurrentFragment();
		}

		if (requestCode == 1003) {
			reloadCurrentFragment();
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!NetworksUtility.isNetworkAvailable()) {
			L.debug(logTag, getString(R.string.no_network));
			startActivity(new Intent(this, LibraryActivity.class));
			finish();
		}

		// The content is laid out under the status bar, which is why computeHeaderHeight adds the
		// status bar height.
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

		setContentView(R.layout.activity_kiosk);
		overridePendingTransition(0, 0);

		// initViews must come before anything below that uses views or photo values.
		initViews();
		setTitle(getString(R.string.kiosk));

		setProgressVisible(true);

		setToolbarTextVisibility(toolbarTextVisible);

		if (savedInstanceState != null) {
			useGridLayout = savedInstanceState.getBoolean("com.velrotor.areader.kiosk.ui.config_use_grid_layout", false);
			sectionsUnderCoverCard = savedInstanceState.getBoolean("com.velrotor.areader.kiosk.ui.sections_under_cover_card", false);
			if (savedInstanceState.getBoolean("com.velrotor.areader.show.solid.toolbar", false)) {
				fadeInHeaderBackground();
				restoreTopPhoto(false);
			} else {
				int firstVisibleItemOffset = savedInstanceState.getInt("kiosk_first_item_offset");
				int headerHeight = savedInstanceState.getInt("kiosk_header_container_height");
				// For example, contentTopMargin 600, a saved offset of 600 and a saved header
				// height of 300 give 300. Below a minimum of 384 the header is set to 384 and
				// shifted up by 84.
				int currentHeaderHeight = contentTopMargin - firstVisibleItemOffset + headerHeight;
				int minimumHeaderHeight = computeHeaderHeight();

				if (currentHeaderHeight < minimumHeaderHeight) {
					int offset = minimumHeaderHeight - currentHeaderHeight;
					setHeaderHeight(minimumHeaderHeight);
					headerTranslationY -= offset;
					headerContainer.setTranslationY(headerTranslationY);
				} else {
					setHeaderHeight(currentHeaderHeight);
				}
			}
		} else {
			setHeaderHeight(contentTopMargin);
		}


		int topPhotoHeightDivider = resources.getInteger(R.integer.top_photo_height_divider);

		// For example, 1920 / 3 = 640.
		topPhotoHeight = screenHeight / topPhotoHeightDivider;
		setTopPhotoHeight(deferTopPhoto ? screenHeight : topPhotoHeight);

		int translucentColor = UIHelper.getTranslucentColor(resources.getColor(R.color.theme_primary));
		headerImage.setColorFilter(UIHelper.getTintColor(translucentColor));

		// The region comes from the drawer item first; intent extras and saved state may override
		// it below.
		this.customerPrefix = Provisional.getCustomerPrefix(navDrawerItemId);
		this.folderId = Provisional.getFolderId(navDrawerItemId);

		showRegionPicker = resources.getBoolean(R.bool.region_picker);
		supplementStripTitle = resources.getString(R.string.supplement_tab_strip_title);

        /*
         * Restore state if available
         */

		readIntentExtras();

		if (savedInstanceState != null) {
			this.currentPage = savedInstanceState.getInt("kiosk_view_pager_position", this.currentPage);
			long saveTime = savedInstanceState.getLong("kiosk_save_state_time", 0L);

			// Only restore the adapter state if it was saved within the last ten seconds
			if (saveTime > (System.currentTimeMillis() - 10000L)) {
				restoreAdapterState = savedInstanceState.getBoolean("kiosk_keep_adapter_state", this.restoreAdapterState);
			}

			this.customerPrefix = savedInstanceState.getString("com.velrotor.areader.kiosk.ui.customer_prefix", this.customerPrefix);
		} else {
			// A fresh start opens on the kiosk tab. The picker opens instead the first time the
			// start tab is shown, or whenever no region is stored; the preference is then cleared.
			if (this.showRegionPicker) {
				currentPage = kioskTabIndex;
				if ((isStartTabSelected() && ReaderPreferenceUtilities.getBooleanPreference("com.velrotor.areader.show.region.picker.first.start", true))
						|| TextUtils.isEmpty(Provisional.getCustomerPrefix(navDrawerItemId))) {
					currentPage = 0; // Picker is first tab
					showHeader();
					ReaderPreferenceUtilities.setBooleanPreference("com.velrotor.areader.show.region.picker.first.start", false);
				}
			}
		}

		/*
         * Prepare data tasks and kick off initial data load
		 */

		buildDataTasks();
		// Must follow buildDataTasks, since the pool size comes from the task count.
		executorService = Executors.newFixedThreadPool(dataTasks.size() > 0 ? dataTasks.size() : 1);

		if (useGridLayout) {
			loadProvisionals();
		} else {
			// Empty prefix or folder fall back to defaults before the first load.
			if (customerPrefix.length() == 0) {
				customerPrefix = StringHelper.getDefaultCustomerPrefix();
			}
			if (folderId.length() == 0) {
				folderId = StringHelper.getDefaultFolderId();
			}
			// Initial load also refreshes the region content
			loadKioskData(true, true, true);
		}

		// Register power save receiver for API version >= 21
		registerPowerSaveReceiver();
		try {
			// Read here, before any photo can arrive, because startTopPhotoAnimation and
			// resumeTopPhotoAnimation check it.
			animatorDurationScale = Settings.System.getFloat(getContentResolver(), Settings.System.ANIMATOR_DURATION_SCALE);
		} catch (Settings.SettingNotFoundException e) {
			animatorDurationScale = 1f;
		}

		// A user who is not logged in triggers one saved-credential lookup through the Google API
		// client.
		if (!User.isLoggedIn()) {
			checkCredentials();
		}

		// Titles are stored on the first run only; region changes store them again.
		if (ReaderPreferenceUtilities.getString("push_titles", null) == null) {
			registerPushTitles();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Runs after onCreate, so the saved header shift is added to any shift onCreate
			// already applied for the minimum header height.
			topPhotoOffset = savedInstanceState.getInt("kiosk_top_photo_translation");
			headerImageContainer.setTranslationY(topPhotoOffset * 0.8f);
			headerTransparent = savedInstanceState.getBoolean("kiosk_header_container_transparent");
			headerTranslationY = headerTranslationY + savedInstanceState.getInt("kiosk_header_container_translation");
			headerContainer.setTranslationY(headerTranslationY);
			if (!headerTransparent) {
				headerContainer.setBackgroundColor(resources.getColor(R.color.theme_primary));
				setToolbarTextVisibility(true);
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (!isSavingState && !isFinishing()) {
			// Do not clear ArticleDataHolder state on orientation swap
			ArticleDataHolder.getInstance().clear();
		}
		isSavingState = false;

		// Removing the listeners stops further writes to the image view's matrix after
		// destruction.
		if (topPhotoAnimator != null) {
			topPhotoAnimator.removeAllListeners();
			topPhotoAnimator.removeAllUpdateListeners();
		}
		// Same version check as registration, so unregistering never meets a receiver that was not
		// registered.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			unregisterReceiver(powerSaveReceiver);
		}
		if (googleApiClient != null && googleApiClient.isConnected()) {
			googleApiClient.disconnect();
		}
		// shutdownNow interrupts running data tasks; they check the interrupt flag and return 0.
		executorService.shutdownNow();
		L.debug(logTag, "onDestroy called");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The pan and image loading stop while the screen is not in the foreground.
		pauseTopPhotoAnimation();
		Glide.with(this).pauseRequests();

	}

	@Override
	protected void onResume() {
		super.onResume();

		Application.setAppResources(getResources());

		TrackingUtilities.getInstance().trackScreen("Coverflow");

		showPushNotificationDialog();

		checkPullNotification();

		Glide.with(this).resumeRequests();

		resumeTopPhotoAnimation();

		AsyncTask.Status status = loadDataTask != null ? loadDataTask.getStatus() : AsyncTask.Status.FINISHED;
		L.debug(logTag, "Load data task status: " + status);
		L.debug(logTag, "mPagerAdapter exists " + (pagerAdapter != null));
		// With prefix and folder known and no load pending, each resume reloads with autoRefresh
		// false, so content-only changes arrive as a snackbar. A load also starts whenever no
		// adapter exists and no load is running.
		if ((customerPrefix != null && folderId != null && status == AsyncTask.Status.FINISHED)
				|| (status != AsyncTask.Status.RUNNING && pagerAdapter == null)) {
			loadKioskData(false, false, false);
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// store the following state in the bundle
		outState.putInt("kiosk_view_pager_position", currentPage);
		// The keep flag is always written; onCreate honours it only within ten seconds of the
		// stored time.
		outState.putBoolean("kiosk_keep_adapter_state", true);
		outState.putLong("kiosk_save_state_time", System.currentTimeMillis());

		boolean notChangingConfigurations = !isChangingConfigurations();
		// Unless this is a configuration change with an adapter in place, saved fragment and view
		// state is dropped, so the system does not restore pages that a fresh adapter will create
		// anyway.
		if (pagerAdapter == null || notChangingConfigurations) {
			// Remove fragment and view hierarchy state from bundle
			outState.remove("android:support:fragments");
			outState.remove("android:viewHierarchyState");
		}
		outState.putBoolean("kiosk_header_container_transparent", headerTransparent);
		outState.putInt("kiosk_header_container_translation", headerTranslationY);
		outState.putInt("kiosk_header_container_height", headerContainer.getHeight());
		outState.putInt("kiosk_top_photo_translation", topPhotoOffset);
		outState.putInt("kiosk_first_item_offset", contentTopMargin);
		outState.putBoolean("com.velrotor.areader.kiosk.ui.config_use_grid_layout", useGridLayout);
		outState.putBoolean("com.velrotor.areader.kiosk.ui.sections_under_cover_card", sectionsUnderCoverCard);
		// While the picker page is visible, recreation restores a solid header instead of
		// rebuilding it from scroll values.
		if (showRegionPicker && viewPager.getCurrentItem() == 0) {
			outState.putBoolean("com.velrotor.areader.show.solid.toolbar", true);
		}
		outState.putString("com.velrotor.areader.kiosk.ui.customer_prefix", this.customerPrefix);
		isSavingState = true;

	}

	@Override
	protected void onStart() {
		super.onStart();
		Glide.with(this).onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Glide.with(this).onStop();
		// Stops the current load; onResume starts a new one.
		cancelDataLoad();
		setProgressVisible(false);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		L.debug(logTag, "onTrimMemory: " + level);
		Glide.with(this).onTrimMemory(level);
		// At moderate memory pressure and above, the cached article data is released.
		if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
			ArticleDataHolder.getInstance().clear();
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		// Sets only the support action bar's title; the platform's own setTitle is not called.
		android.support.v7.app.ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setTitle(title);
		}
	}

	private void readIntentExtras() {
		// Each extra is applied only when its key is present, so defaults from resources, the
		// drawer item and saved state remain otherwise.
		if (getIntent() != null) {
			Intent intent = getIntent();
			if (intent.getExtras() != null) {
				if (intent.getExtras().containsKey("com.velrotor.areader.kiosk.ui.customer_prefix")) {
					customerPrefix = intent.getExtras().getString("com.velrotor.areader.kiosk.ui.customer_prefix", customerPrefix);
				}

				if (intent.getExtras().containsKey("com.velrotor.areader.kiosk.ui.folder_id")) {
					folderId = intent.getExtras().getString("com.velrotor.areader.kiosk.ui.folder_id", folderId);
				}

				if (intent.getExtras().containsKey("com.velrotor.areader.kiosk.ui.supliment_customer_prefix")) {
					supplementCustomerPrefix = intent.getExtras().getString("com.velrotor.areader.kiosk.ui.supliment_customer_prefix", "");
				}

				if (intent.getExtras().containsKey("com.velrotor.areader.kiosk.ui.supliment_strip_title")) {
					supplementStripTitle = intent.getExtras().getString("com.velrotor.areader.kiosk.ui.supliment_strip_title", "");
				}

				if (intent.getExtras().containsKey("com.velrotor.areader.kiosk.ui.config_region_picker")) {
					showRegionPicker = intent.getExtras().getBoolean("com.velrotor.areader.kiosk.ui.config_region_picker", showRegionPicker);
				}

				if (intent.getExtras().containsKey("com.velrotor.areader.kiosk.ui.config_use_grid_layout")) {
					useGridLayout = intent.getExtras().getBoolean("com.velrotor.areader.kiosk.ui.config_use_grid_layout", false);
				}

				if (intent.getExtras().containsKey("com.velrotor.areader.kiosk.ui.sections_under_cover_card")) {
					sectionsUnderCoverCard = intent.getExtras().getBoolean("com.velrotor.areader.kiosk.ui.sections_under_cover_card", false);
				}

				if (intent.getExtras().containsKey("com.velrotor.areader.kiosk.ui.toolbar_title")) {
					setTitle(intent.getExtras().getString("com.velrotor.areader.kiosk.ui.toolbar_title"));
				}

			}

			// The login-related flags default to their resources when the intent does not carry
			// them.
			supportsLogin = getIntent().getBooleanExtra("com.velrotor.areader.kiosk.supports_login", resources.getBoolean(R.bool.loginbuy_show_login_tab));
			supportsSubscriptionNumber = getIntent().getBooleanExtra("com.velrotor.areader.kiosk.supports_subscription_number", resources.getBoolean(R.bool.loginbuy_show_subscription_tab));
			supportsBuy = getIntent().getBooleanExtra("com.velrotor.areader.kiosk.supports_buy", resources.getBoolean(R.bool.loginbuy_show_buy_tab));
			supportsVoucher = getIntent().getBooleanExtra("com.velrotor.areader.kiosk.supports_voucher", resources.getBoolean(R.bool.loginbuy_show_voucher_tab));
		}
	}

	protected void pauseTopPhotoAnimation() {
		if (topPhotoAnimator != null) {
			// Before KitKat animators cannot pause, so the pan is cancelled and later restarted
			// from its start value.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				topPhotoAnimator.cancel();
			} else {
				topPhotoAnimator.pause();
			}
		}
	}

	protected void resumeTopPhotoAnimation() {
		// A paused animator still reports isRunning, so it is resumed; a cancelled or
		// never-started one is started again.
		if (topPhotoAnimator != null && animatorDurationScale > 0) {
			if (!topPhotoAnimator.isRunning()) {
				topPhotoAnimator.start();
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				topPhotoAnimator.resume();
			}
		}
	}

	/**
	 * Rebuilds the shared matrix on every frame: scale first, then the animated x offset together
	 * with the fixed y shift.
	 */
	private static class TopPhotoAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
		private final Matrix matrix;
		private final ImageView imageView;
		private final float scale;
		private float translationY;

		public TopPhotoAnimatorUpdateListener(Matrix matrix, ImageView imageView, float scale, float translationY) {
			this.matrix = matrix;
			this.imageView = imageView;
			this.scale = scale;
			this.translationY = translationY;
		}

		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			// Reset rather than post-concatenating, so changes do not build up from frame to
			// frame.
			matrix.reset();
			matrix.postScale(scale, scale);
			matrix.postTranslate((Float) animation.getAnimatedValue(), translationY);
			imageView.setImageMatrix(matrix);
		}
	}

	/**
	 * A snapshot of the activity's kiosk fields, taken when an adapter is created. The lists keep
	 * the same references as the activity's fields at that moment, so a later replacement of a
	 * list does not reach an existing adapter.
	 */
	public class KioskFragmentPagerAdapterArguments {
		public final String customerPrefix;
		public final String folderId;
		public final List<Provisional> provisionals;
		public final boolean hasTeasers;
		public final List<FullRSS> rssItems;
		public final List<YoutubeContentItem> youtubeItems;
		public final String supplementCustomerPrefix;
		public final String supplementStripTitle;
		public final boolean showRegionPicker;
		public final Edition structure;
		public final int contentTopMargin;
		public final int currentPage;
		public final Provisional demoProvisional;
		public final boolean sectionsUnderCoverCard;

		public KioskFragmentPagerAdapterArguments() {
			customerPrefix = KioskActivity.this.customerPrefix;
			folderId = KioskActivity.this.folderId;
			provisionals = KioskActivity.this.provisionals;
			// A hasTeasers value still unknown is passed as false.
			hasTeasers = KioskActivity.this.hasTeasers != null ? KioskActivity.this.hasTeasers.booleanValue() : false;
			rssItems = KioskActivity.this.rssItems;
			youtubeItems = KioskActivity.this.youtubeItems;
			supplementCustomerPrefix = KioskActivity.this.supplementCustomerPrefix;
			supplementStripTitle = KioskActivity.this.supplementStripTitle;
			showRegionPicker = KioskActivity.this.showRegionPicker;
			structure = KioskActivity.this.structure;
			contentTopMargin = KioskActivity.this.contentTopMargin;
			currentPage = KioskActivity.this.currentPage;
			demoProvisional = KioskActivity.this.demoProvisional;
			sectionsUnderCoverCard = KioskActivity.this.sectionsUnderCoverCard;
		}

	}

}
