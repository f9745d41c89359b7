/*
 * Runs the library screen: it loads the catalogs with full content from the database on a
 * background thread, shows them in a library fragment, and lets the user search articles or select
 * catalogs and delete them. The catalogs list is shared by the loading task, the search tasks and
 * the delete task. The activity is in one StateOfLibrary value at a time, and that value decides
 * the toolbars, the fragment's selection mode and what the back button does. In onCreate the views
 * are bound first, then restoreState either rebuilds state from the bundle or starts loadCatalogs,
 * and only after that are the search listeners attached.
 */
package com.velrotor.reader.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.ui.fragment.LibraryFragment;
import com.velrotor.reader.ui.fragment.LibrarySearchFragment;
import com.velrotor.reader.ui.librarycontent.LibraryItemAdapter;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.android.NotificationHelper;
import com.velrotor.reader.utilities.android.ResourcesUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LibraryActivity extends BaseActivity implements LibraryItemAdapter.LibraryCallBackInterface {
	/**
	 * SQL selection passed to getCatalogs, so that only rows whose partialcontent column holds the
	 * name of PartialContent.Full are loaded.
	 */
	private static final String     catalogFilter = "partialcontent = '" + AbstractCatalogData.PartialContent.Full.name() + "'";
	private static final String     TAG           = LibraryActivity.class.getSimpleName();
	/**
	 * Bundle keys. searchResultsKey and searchQueryKey are written only while searching, and
	 * restoreState treats the presence of searchResultsKey as the sign that search mode should be
	 * re-entered.
	 */
	public final String      searchResultsKey = "search_results";
	public final String      hasArticlesKey = "has_articles";
	public final String      searchQueryKey = "search_query_to_restore";
	/**
	 * Tags let restoreState find the fragments the FragmentManager kept across recreation instead
	 * of creating duplicates.
	 */
	private final String searchFragmentTag = "com.velrotor.areader.SEARCH_FRAGMENT_TAG";
	private final String libraryFragmentTag = "com.velrotor.areader.LIBRARY_FRAGMENT_TAG";
	private SearchView              searchView;
	/**
	 * Filled by loadCatalogs in the background, read by the search task, and shrunk by the delete
	 * task; restoreState replaces it with the list held by the library fragment.
	 */
	private ArrayList<Catalog>      catalogs;
	private Toolbar                 toolbar;
	private Toolbar                 deleteToolbar;
	/**
	 * Maps a catalog id to its article, holding only catalogs whose article has at least one
	 * section and a non-empty headline.
	 */
	private HashMap<Long, Article>  articlesByCatalogId;
	private StateOfLibrary          state;
	private LibraryFragment         libraryFragment;
	private ProgressBar             progressBar;
	/**
	 * The latest search; a new query cancels it if it is still pending or running.
	 */
	private AsyncTask<Void, Void, ArrayList<Article>> searchTask;
	private LibrarySearchFragment   searchFragment;
	/**
	 * Decides whether the search view is shown at all.
	 */
	private boolean                 hasArticles;
	/**
	 * Snapshot of the auto_delete preference; onResume compares it with the current value to see
	 * whether the library must be refreshed.
	 */
	private String                  autoDeleteSetting;
	private DrawerLayout drawerLayout;
	/**
	 * Query whose results have arrived but have not yet been tracked; it is cleared once the focus
	 * listener reports it.
	 */
	private String pendingSearchQuery;
	private ArrayList<Article> searchResults;


	/**
	 * DELETING and LOCKED_DELETING both turn on selection mode and the delete toolbar, but only
	 * DELETING falls back to NORMAL when the selection is cleared.
	 */
	public enum StateOfLibrary {
		NORMAL,
		SEARCHING,
		DELETING,
                LOCKED_DELETING
	}

	/**
	 * Takes the first snapshot of the auto_delete preference, falling back to the default string
	 * resource when it is unset.
	 */
	public LibraryActivity() {
		super();
		catalogs = new ArrayList<Catalog>();
		state = StateOfLibrary.NORMAL;
		autoDeleteSetting = ReaderPreferenceUtilities.getString("auto_delete",
				Application.getAppResources().getString(com.velrotor.reader.R.string.auto_delete_default_value));
	}

	/**
	 * Resets the flag, then stops at the first catalog for which the database reports articles. It
	 * runs queries, so in the shown code it is called only from doInBackground methods.
	 */
	private void updateHasArticles(){
		hasArticles = false;
		DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
		for (Catalog catalog : catalogs) {
			if (databaseHelper.hasArticles(catalog, null)) {
				hasArticles = true;
				break;
			}
		}
	}

	private void loadCatalogs() {
		AsyncTask<Void,Void,Void> asyncTask = new AsyncTask<Void,Void,Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
				// Newest first, and filtered by catalogFilter; the results are appended to
				// catalogs.
				catalogs.addAll(databaseHelper.getCatalogs(null,"published DESC", catalogFilter));
				articlesByCatalogId = new HashMap<Long, Article>(catalogs.size());
				if (Application.hasArticleSupport()) {
					Article article;
					for (Catalog catalog : catalogs) {
						article = DatabaseHelper.getInstance().getArticle(catalog);
						// An article with no sections or an empty headline is skipped, so it
						// neither gets a map entry nor sets hasArticles.
						if (article != null && article.getSections().size() > 0 && !TextUtils.isEmpty(article.getHeadline())) {
							articlesByCatalogId.put(catalog.getId(), article);
							hasArticles = true;
						}
					}
				}
				// When no usable article was found, the flag still becomes true if the database
				// reports articles for any catalog.
				if (!hasArticles) updateHasArticles();
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				// The fragment is built from this same list and map; restoreState later reads the
				// list back through getCatalogs.
				libraryFragment = LibraryFragment.newInstance(catalogs, articlesByCatalogId);
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.replace(com.velrotor.reader.R.id.library_fragment_placeholder, libraryFragment, libraryFragmentTag);
				// Allowing state loss: the activity may have been recreated or stopped meanwhile.
				fragmentTransaction.commitAllowingStateLoss();
				// Search is offered only when there is something to search.
				searchView.setVisibility(hasArticles ? View.VISIBLE : View.GONE);
				setLoading(false);
			}
		};
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void setupSearchView() {
		searchView.setOnSearchClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// An empty title hides the title view and lets the search view fill the toolbar.
				setToolbarTitle("");
				searchView.setQueryHint(ResourcesUtilities.getString(R.string.search_in_library));
				// The search fragment is added over the library fragment on the back stack, so the
				// popBackStack in exitSearch removes it again.
				if (searchFragment == null) searchFragment = LibrarySearchFragment.newInstance(null);
				getFragmentManager().beginTransaction().
						add(R.id.library_fragment_placeholder, searchFragment, searchFragmentTag).
						addToBackStack(searchFragmentTag).
						commit();
				setState(StateOfLibrary.SEARCHING);
				animateSearchMode(true);
			}
		});

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				// Returning true consumes the close, so the SearchView does not collapse itself;
				// search is left through the navigation button or back instead.
				return true;
			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {
				searchView.clearFocus();
				return true;
			}

			@Override
			public boolean onQueryTextChange(final String newText) {
				// Starting a new search task when the search-query changes
				if (newText.length() >= 3) {
					setLoading(true);
					if (searchTask!=null &&
							(searchTask.getStatus() == AsyncTask.Status.RUNNING || searchTask.getStatus() == AsyncTask.Status.PENDING)) {
						// A task cancelled through AsyncTask gets onCancelled instead of
						// onPostExecute, so a stale result cannot overwrite the newer one.
						searchTask.cancel(true);
					}
					searchTask = new AsyncTask<Void, Void, ArrayList<Article>>() {
						@Override
						protected ArrayList<Article> doInBackground(Void... voids) {
							return SearchHelper.search(catalogs, newText, searchTask);
						}

						@Override
						protected void onPostExecute(ArrayList<Article> searchResults) {
							LibraryActivity.this.searchResults = searchResults;
							searchFragment.setArticles(LibraryActivity.this.searchResults);
							// Marks this query for tracking when the search field loses focus.
							pendingSearchQuery = newText;
							setLoading(false);
						}
					};
					searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					return true;
				}
				// Removing the search-results when the search-query is too short
				if (getState() == StateOfLibrary.SEARCHING) searchFragment.clearArticles();
				return false;
			}
		});

		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Reports the query with its result count once; clearing pendingSearchQuery stops
				// further focus changes from reporting it again.
				if (!hasFocus && pendingSearchQuery != null && searchResults != null) {
					TrackingUtilities.getInstance().trackSearch(null, pendingSearchQuery, AbstractTracker.Action.Local, searchResults.size());
					pendingSearchQuery = null;
				}
			}
		});
	}

	private void setToolbarTitle(String title) {
		TextView toolbarTitle = (TextView)toolbar.findViewById(R.id.library_toolbar_title);
		toolbarTitle.setText(title);
		if (TextUtils.isEmpty(title)) {
			toolbarTitle.setVisibility(View.GONE);
			// MATCH_PARENT while the title is hidden and WRAP_CONTENT while it is shown, so the
			// search view never pushes the title out.
			searchView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		} else {
			toolbarTitle.setVisibility(View.VISIBLE);
			searchView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
	}

	private void restoreState(Bundle savedInstanceState) {
		// After recreation the FragmentManager has kept the fragments, so they are looked up by tag
		// rather than rebuilt, and loadCatalogs is skipped by the return below. A recreation before
		// loadCatalogs committed the library fragment finds none, and loads again.
		libraryFragment = (LibraryFragment)getFragmentManager().findFragmentByTag(libraryFragmentTag);
		if (savedInstanceState != null && libraryFragment != null) {
			// The list the fragment was made with, so that search and deletion see the catalogs.
			catalogs = (ArrayList<Catalog>) libraryFragment.getCatalogs();
			// The key exists only if the state was saved while searching, so search mode is
			// rebuilt from it here.
			if (savedInstanceState.containsKey(searchResultsKey)) {
				searchResults = ((ArrayList<Article>) savedInstanceState.
						getSerializable(searchResultsKey));
				searchFragment = (LibrarySearchFragment) getFragmentManager().findFragmentByTag(searchFragmentTag);
				searchView.onActionViewExpanded();
				// setupSearchView runs after restoreState in onCreate, so no query listener is
				// attached yet and restoring the text starts no new search.
				searchView.setQuery(savedInstanceState.getString(searchQueryKey), false);
				animateSearchMode(true);
				setState(StateOfLibrary.SEARCHING);
				setToolbarTitle("");
			}
			// The saved state is applied last, so for example a saved DELETING turns selection
			// mode back on.
			StateOfLibrary state = (StateOfLibrary) savedInstanceState.getSerializable("state_of_library");
			if (state != null) setState(state);
			// Taken from the bundle, which avoids querying the database again.
			hasArticles = savedInstanceState.getBoolean(hasArticlesKey);
			searchView.setVisibility(hasArticles ? View.VISIBLE : View.GONE);
			setLoading(false);
			return;
		}
		loadCatalogs();
	}

	/**
	 * Animates the drawer toggle's slide offset over 500 ms, from 0 to 1 on enter and from 1 to 0
	 * on exit, which morphs the navigation icon. On enter the drawer indicator is hidden only
	 * after the animation ends, and the navigation button is rewired to leave search.
	 */
	private void animateSearchMode(final boolean enter) {
		ValueAnimator valueAnimator;
		if (enter) {
			valueAnimator = ValueAnimator.ofFloat(0f, 1f);
		} else {
			valueAnimator = ValueAnimator.ofFloat(1f, 0f);
			// On exit the indicator is shown before the reverse animation, so the morph back is
			// visible.
			showDrawerIndicator();
		}

		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float)animation.getAnimatedValue();
				getDrawerToggle().onDrawerSlide(drawerLayout, value);
			}
		});
		valueAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (enter) {
					hideDrawerIndicator();
					// While searching, the navigation button leaves search instead of opening the
					// drawer; exitSearch wires it back to the drawer.
					toolbar.setNavigationOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							exitSearch(true);
							animateSearchMode(false);
						}
					});
				}
			}
		});
		valueAnimator.setInterpolator(new DecelerateInterpolator());
		valueAnimator.setDuration(500).start();
	}


	private void exitSearch(final boolean clearSearchViewText) {
		// Both callers in this class pass true.
		if (clearSearchViewText) searchView.onActionViewCollapsed();
		setToolbarTitle(resources.getString(R.string.library));
		// The state becomes NORMAL before the query is cleared, so if the empty text reaches
		// onQueryTextChange it does not clear articles on a fragment about to be popped.
		setState(StateOfLibrary.NORMAL);
		searchView.setQuery("",false);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawerLayout.openDrawer(Gravity.START);
			}
		});
		// Pops the back stack entry added when search was opened, which removes the search
		// fragment.
		getFragmentManager().popBackStack();
	}

	/**
	 * Opens the catalog in SpreadActivity.
	 *
	 * @param catalog The chosen catalog
	 */
	@Override
	@SuppressLint("NewApi")
	public void onCatalogClicked(final Catalog catalog, final ImageView view) {
		// Reads the catalog again from the database by customer and catalog id, then opens
		// SpreadActivity with the stored copy rather than the clicked one.
		AsyncTask<Void,Void,Catalog> asyncTask = new AsyncTask<Void,Void,Catalog>(){
			@Override
			protected Catalog doInBackground(Void... params) {
				DatabaseHelper databaseHelper = DatabaseHelper.getInstance(Application.getAppContext());
				// Reads the catalog again from the database by customer and catalog id before
				// opening it.
				return databaseHelper.getCatalog(catalog.getCustomer(), catalog.getCatalogId());
			}

			@Override
			protected void onPostExecute(Catalog catalog) {
				Intent intent;
				intent = new Intent(LibraryActivity.this, SpreadActivity.class);
				intent.putExtra("com.velrotor.reader.catalog", catalog);
				intent.putExtra("com.velrotor.reader.class_name", LibraryActivity.class.toString());
				startActivityForResult(intent, 0);
			}
		};
		// Plain execute queues the task on AsyncTask's serial executor, unlike the other tasks
		// here, which use the thread pool.
		asyncTask.execute();
	}

	/**
	 * Uses libraryFragment, so it must not be called before the fragment exists.
	 * animateDeleteToolbar ignores a call that would not change the toolbar's visibility, and
	 * invalidateOptionsMenu rebuilds the menu for the new state.
	 */
	@Override
	public void setState(StateOfLibrary state) {
		if ((state == StateOfLibrary.DELETING) || (state == StateOfLibrary.LOCKED_DELETING)) {
			libraryFragment.setSelectionMode(true);
			animateDeleteToolbar(true);
		} else {
			libraryFragment.setSelectionMode(false);
			animateDeleteToolbar(false);
		}
		this.state = state;
		invalidateOptionsMenu();
	}


        public void showInfoDialog(String message) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setTitle(resources.getString(R.string.info))
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                        }
                });
                dialogBuilder.show();
        }

	/**
	 * Deletes each catalog through DownloadManager. A failure is only logged and leaves the
	 * catalog in the list, while a success removes it from catalogs and is tracked.
	 */
	@Override
	public void onCatalogsDeleted(final ArrayList<Catalog> catalogsToDelete) {
		AsyncTask<List<Catalog>,Void,Void> asyncTask = new AsyncTask<List<Catalog>,Void,Void>(){
			@Override
			protected Void doInBackground(List<Catalog>... params) {
				DownloadManager downloadManager = new DownloadManager();
				for (Catalog catalog : params[0] ) {
					final boolean isSuccessful = downloadManager.deleteCatalog(catalog);
					if (!isSuccessful) {
						L.error(TAG, getApplicationContext().getString(R.string.error_deleting_catalog, catalog.getTitle()));
					} else {
						//If the catalog was successfully deleted, remove it from the 'catalogs'-list
						catalogs.remove(catalog);
						TrackingUtilities.getInstance().trackCatalog(catalog, false);
					}
				}
				// Notifications are removed for every catalog passed in, including any whose
				// deletion failed.
				NotificationHelper.removeNotifications(params[0]);
				updateHasArticles();
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				// Hides the progress bar shown by the delete button's click handler.
				setLoading(false);

				// No catalogs are left in the library
				if (catalogs.size() == 0) {
					// With no catalogs left, the empty state is shown and the menu rebuilt.
					libraryFragment.setEmptyStateVisible(true);
					invalidateOptionsMenu();
				}
				searchView.setVisibility(hasArticles ? View.VISIBLE : View.GONE);
				setState(StateOfLibrary.NORMAL);
				// Re-enables the delete button disabled in beginDeletion.
				endDeletion();
			}
		};
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, catalogsToDelete);
	}

	/**
	 * The shown toolbar's translationY runs from minus its height to 0. For a height of 56 the
	 * delete toolbar slides from -56 into place, and the main toolbar is hidden at the end. Hiding
	 * runs from 0 to -56, shows the main toolbar at the start and makes the delete toolbar
	 * INVISIBLE at the end. The visibility checks make a repeated call do nothing.
	 */
	public void animateDeleteToolbar(boolean shouldShow){
		if (shouldShow) {
			if (deleteToolbar.getVisibility() == View.INVISIBLE) {
				ValueAnimator valueAnimator = ValueAnimator.ofFloat(deleteToolbar.getHeight(), 0f);
				valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						float value = (Float)animation.getAnimatedValue();
						deleteToolbar.setTranslationY(-value);
					}
				});
				valueAnimator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						toolbar.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationStart(Animator animation) {
						super.onAnimationStart(animation);
						deleteToolbar.setTranslationY(deleteToolbar.getHeight());
						deleteToolbar.setVisibility(View.VISIBLE);
					}
				});
				valueAnimator.setDuration(100).start();
			}
		} else {
			if (deleteToolbar.getVisibility() == View.VISIBLE) {
				ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, deleteToolbar.getHeight());
				valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						float value = (Float)animation.getAnimatedValue();
						deleteToolbar.setTranslationY(-value);
					}
				});
				valueAnimator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						deleteToolbar.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onAnimationStart(Animator animation) {
						super.onAnimationStart(animation);
						toolbar.setVisibility(View.VISIBLE);
					}
				});
				valueAnimator.setDuration(100).start();
			}
		}
	}

	public void setLoading(boolean isLoading) {
		progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
	}

	/**
	 * The delete button stays off while a deletion runs, so the same issues are not deleted twice.
	 */
	private void beginDeletion() {
		findViewById(R.id.library_delete_icon).setEnabled(false);
	}

	/**
	 * Called when a deletion has finished, from the delete task's onPostExecute.
	 */
	private void endDeletion() {
		findViewById(R.id.library_delete_icon).setEnabled(true);
	}

	public StateOfLibrary getState() {
		return state;
	}

	@Override
	protected int getNavigationDrawerItemId() {
		return R.id.nav_drawer_item_library;
	}

	@Override
	public void onSelectionCleared() {
		if (getState() == StateOfLibrary.DELETING)
	            setState(StateOfLibrary.NORMAL);
	}

	public void clearSearchFocus() {
		// Losing focus fires the focus listener, which reports any pending search.
		if (searchView != null) searchView.clearFocus();
	}

	/**
	 * When the back-button is pressed, depending on the state-of-the-library,
	 * what shall be done is different:
	 * Normal state - Library-activity will be closed
	 * Deleting state - State will be changed to Normal
	 * Search state - Search will be closed and the state changed to Normal
	 */
	@Override
	public void onBackPressed() {
		// Checking what to do, depending on the current state
		if (getState() == StateOfLibrary.SEARCHING) {
			exitSearch(true);
			animateSearchMode(false);
		} else if (getState() == StateOfLibrary.DELETING || getState() == StateOfLibrary.LOCKED_DELETING) {
			setState(StateOfLibrary.NORMAL);
		} else {
			super.onBackPressed();
		}
		// Disabling the transition
		overridePendingTransition(0, 0);
	}

	/**
	 * Creates an instance of the library.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The views must be bound before restoreState, which uses the search view, the toolbars
		// and the progress bar.
		setContentView(R.layout.activity_library);

		// Disabling the transition
		overridePendingTransition(0, 0);
		progressBar = (ProgressBar) findViewById(R.id.library_progress_bar);
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

		searchView = (SearchView) findViewById(R.id.search_button_library);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		toolbar = getActionBarToolbar();
		deleteToolbar = (Toolbar) findViewById(com.velrotor.reader.R.id.toolbar_library_delete);
		ImageButton buttonDone = (ImageButton) findViewById(R.id.library_done_with_edit);
		ImageButton buttonDelete = (ImageButton) findViewById(R.id.library_delete_icon);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		buttonDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setState(StateOfLibrary.NORMAL);
			}
		});

		buttonDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The progress bar and the disabled button are reset in onCatalogsDeleted once the
				// deletion finishes.
				setLoading(true);
				beginDeletion();
				libraryFragment.deleteSelected();
			}
		});

		// Must come before setupSearchView, so that restoring the query does not trigger the
		// listeners.
		restoreState(savedInstanceState);
		setupSearchView();

		// Check if there is a message to display
		if (getIntent() != null && getIntent().getExtras() != null &&
				getIntent().getExtras().containsKey("com.velrotor.areader.info.message.to.display.in.kiosk")) {
			showInfoDialog(getIntent().getStringExtra("com.velrotor.areader.info.message.to.display.in.kiosk"));
			// Removed after it is shown, so the same intent does not show the message again.
			getIntent().removeExtra("com.velrotor.areader.info.message.to.display.in.kiosk");
		}

		DownloadManager downloadManager = new DownloadManager();
		downloadManager.checkPendingDownloads();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing focus here makes a pending search be tracked when the screen is left.
		clearSearchFocus();
	}

	@Override
	protected void onResume() {
		super.onResume();
		TrackingUtilities.getInstance().trackScreen("Library");

		// If the preference changed since the last snapshot, the fragment is refreshed and the
		// snapshot updated. While libraryFragment is null the snapshot is kept, so the check
		// repeats on the next resume.
		if (!autoDeleteSetting.equals(ReaderPreferenceUtilities.getString("auto_delete",
				resources.getString(R.string.auto_delete_default_value))) && libraryFragment != null) {
			libraryFragment.refresh();
			autoDeleteSetting = ReaderPreferenceUtilities.getString("auto_delete",
					resources.getString(R.string.auto_delete_default_value));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Query and results are saved only in search mode, which is the condition restoreState
		// tests through searchResultsKey.
		if (getState() == StateOfLibrary.SEARCHING) {
			outState.putString(searchQueryKey, searchView.getQuery().toString());
			outState.putSerializable(searchResultsKey, searchResults);
		}
		outState.putSerializable("state_of_library", getState());
		outState.putBoolean(hasArticlesKey, hasArticles);
	}
}
