/*
 * Runs the main tabbed screen: a ViewPager fed by SectionPagerAdapter shows the home, car
 * selection, my content and dealer sections, and a TabLayout mirrors its pages. Section ids 1 to 4
 * become pager positions by subtracting one. getCount decides whether the fourth, dealer page is
 * shown: always outside China builds, and in China builds only after a background connection
 * check, started while a VPN is active, succeeds and raises pageCount to 4 on the UI thread.
 * Fragment and notification callbacks either open the content activities or insert a package into
 * My Content and switch to that tab. onCreate can also point the content catalogue at a PIB URL
 * taken from a VIEW intent.
 */
package de.garvatia.gtk;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.BaseActivity;
import de.garvatia.gtk.bookmarks.BookmarksManager;
import de.garvatia.gtk.data.ContentPackageManager;
import de.garvatia.gtk.data.ContentStore;
import de.garvatia.gtk.data.DownloadHelper;
import de.garvatia.gtk.data.DownloadPackage;
import de.garvatia.gtk.data.DownloadPackage.DownloadState;
import de.garvatia.gtk.data.PicUrlTask;
import de.garvatia.gtk.data.pib.PibDownloadModelPackage;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants;
import de.garvatia.gtk.model.DownloadProgress;
import de.garvatia.gtk.notification.NotificationListener;
import de.garvatia.gtk.notification.NotificationManager;
import de.garvatia.gtk.util.HttpUtils;
import de.garvatia.gtk.util.StorageManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class MCPActivity extends BaseActivity implements BaseTabFragment.StringFlagCallback, BaseTabFragment.StringCallback, NotificationListener {
	/**
	 * Set once the reachability check has been started in getCount and never reset, so one
	 * activity starts at most one check thread.
	 */
	private boolean dealerChecked = false;

	private static class Section {
		/**
		 * Ids start at 1, and toIndex subtracts one, so HOME is page 0 and DEALER is page 3.
		 */
		static final int HOME = 1, CAR_SELECT = 2, MY_CONTENT = 3, DEALER = 4;
		private static final int[] ALL = {HOME, CAR_SELECT, MY_CONTENT, DEALER};

		static int[] values() {
			// Returns a copy, so callers that index it by pager position cannot change the shared
			// order; for example, values()[2] is MY_CONTENT.
			return ALL.clone();
		}
	}

	/**
	 * Builds every fragment once in its constructor and hands out those same instances, so getItem
	 * never creates new fragments.
	 */
	private class SectionPagerAdapter extends
	FragmentStatePagerAdapter {
		private HomeFragment overviewFragment;
		private MapDealerFragment dealerFragment;
		private TabletDealerSearchFragment dealerSearchFragment;
		private CarSelectionFragment carSelectFragment;
		private MyContentFragment myContentFragment;

		public SectionPagerAdapter(FragmentManager fm) {
			super(fm);
			
			overviewFragment = new HomeFragment();
			carSelectFragment = new CarSelectionFragment();
			myContentFragment = new MyContentFragment();

			// Only one of the two dealer fields is filled; getFragment(DEALER) repeats this same
			// test to pick the one that exists.
			if (GTKApp.isGarvatiaVariant())
				dealerSearchFragment = new TabletDealerSearchFragment();
			else
				dealerFragment = new MapDealerFragment();
		}

		private static int toIndex(int sectionId) {
			return sectionId - 1;
		}
		
		/**
		 * An unknown id throws inside the try, is printed, and falls through to return the home
		 * fragment.
		 */
		public Fragment getFragment(int sectionId) {
			try {
				switch (sectionId) {
				case Section.HOME:
					return overviewFragment;
				case Section.CAR_SELECT:
					return carSelectFragment;
				case Section.MY_CONTENT:
					return myContentFragment;
				case Section.DEALER:
					if (GTKApp.isGarvatiaVariant())
						return dealerSearchFragment;

					return dealerFragment;
				default:
					throw new RuntimeException("Failed to get fragment for position");
				}
				
			} catch (Throwable t) {
				t.printStackTrace();
			}

			return overviewFragment;
		}

		@Override
		public Fragment getItem(int position) {
			// Turns a pager position into a section id, so position 0 becomes HOME (id 1).
			return getFragment(Section.values()[position]);
		}

		@Override
		public int getCount() {
			try {
				// Builds other than China, and China builds whose check already succeeded, always
				// report all four pages.
				if (!GTKApp.isChinaVersion() || pageCount == 4)
					return 4;
	
				// With no active VPN, or once a check has started, the current pageCount is
				// returned, which stays 3 until a check succeeds.
				if (dealerChecked || !HttpUtils.isVpnActive())
					return pageCount;
	
				// Set before the thread starts, so getCount calls made during the check return at
				// once instead of starting more threads.
				dealerChecked = true;
				// The dealer tab is only shown if the map service can be reached
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Socket s = new Socket();
							try {
								InetAddress address = InetAddress.getByName("maps.google.com");
								// Tries a TCP connection to port 80 with a 2000 ms timeout; a
								// thrown IOException means the service counts as unreachable.
								s.connect(new InetSocketAddress(address, 80), 2000);
								
								// The count change and the adapter refresh must run on the UI
								// thread. notifyDataSetChanged makes the pager ask getCount again,
								// which now returns 4. showTabIcons then puts the icons back on
								// the tabs that TabLayout rebuilt.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										pageCount = 4;
										notifyDataSetChanged();
										showTabIcons();
									}
								});
								
							} catch (IOException e) { 
								// On failure pageCount stays at 3, and since dealerChecked is
								// already true, no new check is started.
								Log.d("MCPActivity", "Failed to reach maps.google.com. Will not show dealer search header");
							}
		
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				});
				t.start();

				// Returns the old count at once; the dealer page appears later, only through the
				// UI-thread callback.
				return pageCount;
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// Any exception falls back to showing all four pages.
			return 4;
		}

		/**
		 * Unknown section ids fall back to the dashboard icon.
		 */
		public static int getIconRes(int section) {
			switch (section) {
			case Section.HOME:
				return R.drawable.dashboard_icon;
			case Section.CAR_SELECT:
				return R.drawable.carselect_icon;
			case Section.MY_CONTENT:
				return R.drawable.mycontent_icon;
			case Section.DEALER:
				return R.drawable.locatedealer_icon;
			default:
				return R.drawable.dashboard_icon;
			}
		}

		/**
		 * Unknown section ids get the platform's "untitled" string.
		 */
		public static int getTitleRes(int section) {
			switch (section) {
			case Section.HOME:
				return R.string.title_section1;
			case Section.CAR_SELECT:
				return R.string.title_section2;
			case Section.MY_CONTENT:
				return R.string.title_section3;
			case Section.DEALER:
				return R.string.title_section4;
			default:
				return android.R.string.untitled;
			}
		}
	}
	
	/**
	 * Starts at 3, meaning no dealer page; only the reachability callback raises it to 4. getCount
	 * reads it.
	 */
	private int pageCount = 3;
    /**
     * Set in onCreate and onStart and cleared in onDestroy, so getInstance returns null while no
     * activity is alive.
     */
    private static MCPActivity instance = null;
	protected static void hideView(ImageView view) {
		if (view != null)
			view.setVisibility(View.GONE);
	}

	/**
	 * Provides the fragments for each of the sections.
	 */
	SectionPagerAdapter pagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	ViewPager viewPager;
	TabLayout tabLayout;

	private ImageView favoriteIcon;
	ImageView headerIcon;
	/**
	 * Static, so it covers the whole process: the hi-res picture refetch in onStart runs at most
	 * once per process, even when the activity is recreated.
	 */
	private static boolean pictureRefetchDone = false;
	/**
	 * Sets the action bar title from the package; when modelName is null the title is left as it
	 * is. When garvatiaBuild is set, debug details are appended. For example, the name " Model "
	 * becomes "Model [<wkd label> <wkdCode>]" outside the isGarvatiaVariant() build.
	 */
	private void updateTitle(DownloadPackage pkg) {
		String modelName = pkg.modelName;
		String wkdCode = pkg.wkdCode;

		if (modelName != null) {
			String final_title;

			if (GTKApp.isGarvatiaVariant()) {
				if (GTKApp.garvatiaBuild)
					final_title = modelName.trim() + " [DEV] " + this.getString(R.string.model_year) + " " + pkg.modelYearText
							+ " - " + this.getString(R.string.wkd) + " " + wkdCode;
				else
					final_title = modelName.trim();

			} else {
				if (GTKApp.garvatiaBuild)
					final_title = modelName.trim() + " [" + this.getString(R.string.wkd) + " " + wkdCode + "]";
				else
					final_title = modelName.trim();
			}

			actionBarHelper.setTitle(final_title);
		}
	}
	public static MCPActivity getInstance() {
		return instance;
	}

	@Override
	public final void onNameChosen(String name) {
		try {
			Intent intent;
	
			// These three paths open the movie list; every other path opens the generic content
			// area.
			if (name.equals("/c/videoClips") || name.equals("/c/videoClusters") || name.equals("/vc/cluster00")) {
				// video
				intent = new Intent(MCPActivity.this, MovieListAreaActivity.class);
			} else {
				intent = new Intent(MCPActivity.this, ContentAreaActivity.class);
			}
	
			// MovieListAreaActivity reads "uniqueName" and selects that car again.
			intent.putExtra("path", name);
			GTKApp mcpApp = (GTKApp) AppApplication.getAppContext();
			ContentStore car = mcpApp.getSelectedCar();
			String uName = car.contentId;
			intent.putExtra("uniqueName", uName);
			MCPActivity.this.startActivity(intent);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void onSelected(String uniqueName, boolean isModelSwitch) {
		try {
	    	GTKApp app = (GTKApp)AppApplication.getAppContext();
	    	// The car is selected before the home fragment refreshes, so refreshData sees the new
	    	// selection.
	    	app.setSelectedCar(uniqueName);
	        
			// Only a model switch jumps back to the home page; otherwise the current tab stays.
			if (isModelSwitch) {
				try {
					viewPager.setCurrentItem(SectionPagerAdapter.toIndex(Section.HOME));
				} catch (Throwable t){
					t.printStackTrace();
				}
			}
			
			HomeFragment ov = (HomeFragment)pagerAdapter.getFragment(Section.HOME);
			ov.refreshData();
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the given package in "My Content", if not already visible
	 * @param name Package name
	 */
	public final void showPackage(String name) {
		try {
			MyContentFragment fragment = (MyContentFragment)pagerAdapter.getFragment(Section.MY_CONTENT);
			// The list is only changed once the fragment's items and adapter exist; in every case
			// the pager still switches to My Content at the end.
			if (fragment.items != null && fragment.adapter != null) {
				if (fragment.findItem(name) == null) {
					// Not found, add

					GTKApp app = (GTKApp)AppApplication.getAppContext();
					ContentPackageManager manager = app.getContentManager();

					// Determine position in list in the same sorting as the package list
					List<PibDownloadModelPackage> pibModelPackages = manager.getPackageList();
					// Walks the manager's sorted package list alongside the displayed items.
					// position moves forward each time the next displayed item matches, and the
					// walk stops at the target name or at the end of the items. Example: packages
					// [A,B,C,D], items [A,D], name C: A matches items[0], so position is 1; B does
					// not match; C is the name, so C is inserted at 1, between A and D.
					int position = 0;
					for (PibDownloadModelPackage pkg : pibModelPackages) {
						if (position == fragment.items.size())
							break;
						
						if (pkg.getName().equals(name))
							break;

						if (pkg.getName().equals(fragment.items.get(position).item.name))
							++position;
					}

					DownloadPackage pkg = manager.getPackageByName(name);

					// Progress is built from two separate download ids, one for the content and
					// one for the video.
					DownloadProgress progress = new DownloadProgress(pkg,
							DownloadHelper.getDownloadProgress(pkg.androidDMContentId), 
							DownloadHelper.getDownloadProgress(pkg.androidDMVideoId),
							fragment.installedPackages
					);

					// Insert, notify and scroll all use the same position, so the adapter sees
					// exactly one inserted row.
					fragment.items.add(position, progress);
					fragment.adapter.notifyItemInserted(position);
					fragment.contentList.scrollToPosition(position);
				}

				fragment.updateEmptyState(false, fragment.getView());
			}
			
			// Switches to My Content even when the fragment's list is not ready yet.
			viewPager.setCurrentItem(SectionPagerAdapter.toIndex(Section.MY_CONTENT));

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Returns 0 before onCreate has created the adapter.
	 */
	public final int getPageCount() {
		if (pagerAdapter != null)
			return pagerAdapter.getCount();
		return 0;
	}

	/**
	 * Also recolors the header icon. The favorite icon is visible only while the package has
	 * bookmarks.
	 */
	protected final void updateFavoriteIcon(String uniqueName) {
		updateHeaderColor(uniqueName);
		
		if (favoriteIcon != null) {
			boolean hasBookmarks = BookmarksManager.getInstance().hasBookmarks(uniqueName);

			if (hasBookmarks)
				favoriteIcon.setVisibility(View.VISIBLE);
			else
				favoriteIcon.setVisibility(View.GONE);
		}
	}

	@Override
	public final void onNotificationsReady() {
		try {
	        // getItem returns the fragment instance the pager holds, so this checks which section
	        // is visible; notifications are shown only on the home and car selection tabs.
	        BaseTabFragment fragment = (BaseTabFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
	
	        if (fragment instanceof HomeFragment) {
	            NotificationManager.getInstance().showNotifications(this);
	        
	        } else if (fragment instanceof CarSelectionFragment) {
	            NotificationManager.getInstance().showNotifications(this);
	        }
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	// Header icon is greyed out unless the package has bookmarks
	final void updateHeaderColor(String uniqueName) {
		// A null color filter restores the icon's own colors.
		if (headerIcon != null) {
			if (BookmarksManager.getInstance().hasBookmarks(uniqueName))
				headerIcon.setColorFilter(null);
			else
				headerIcon.setColorFilter(ContextCompat.getColor(AppApplication.getAppContext(), R.color.grey));
		}
	}

	@Override
	public final void onNotificationDismissed(String name) {
		try {
			Log.d("notifications", "onNotificationPackageUpdated: " + name);
			MyContentFragment fragment = (MyContentFragment)pagerAdapter.getFragment(Section.MY_CONTENT);

			ContentPackageManager contentMgr = ((GTKApp) AppApplication.getAppContext()).getContentManager();
			// delete package
			contentMgr.deletePackage(name);
			if (fragment != null)
				fragment.removeItem(name);

			// initiate download
			contentMgr.getPackageByName(name).enqueueDownload(2, DownloadHelper.DownloadType.ContentPackage, -1);
	
			// Open "My Content" tab
			showPackage(name);

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	

	private void showTabIcons() {
		// Tab i gets the icon of section values()[i]; a failure on one tab is printed and the loop
		// goes on.
		for (int i = 0; i < pagerAdapter.getCount(); i++) {
			try {
				TabLayout.Tab tab = tabLayout.getTabAt(i);
				int iconRes = SectionPagerAdapter.getIconRes(Section.values()[i]);
				tab.setIcon(iconRes);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

    @Override
    public void onBackPressed() {
    	try {
	    	// On the first page, back leaves the activity; on any other page it steps back one
	    	// page.
	    	if (viewPager.getCurrentItem() == 0) {
	    		super.onBackPressed();
	    	}
	    	else {
	    		boolean backHandledByDealer = false;
	    		if (viewPager.getAdapter() instanceof SectionPagerAdapter) {
		    		SectionPagerAdapter adapter = (SectionPagerAdapter) viewPager.getAdapter();
		    		// On the dealer page a MapDealerFragment first gets the chance to close a
		    		// sub-screen; when closeSubScreen returns true, the page does not change.
		    		// Other dealer fragment types always step back a page.
		    		if (viewPager.getCurrentItem() == SectionPagerAdapter.toIndex(Section.DEALER)) {
		    			// on dealer page back is handled by the dealer page itself
		    			Fragment fragment = adapter.getFragment(Section.DEALER);
		    			
		    			if (fragment instanceof MapDealerFragment){
		    				if (((MapDealerFragment)fragment).closeSubScreen())
	    						backHandledByDealer = true;
		    			}
		    		}
	    		}
	    		
	    		// show previous page
	    		if (!backHandledByDealer) {
		    		try {
				        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
			        } catch (Throwable t) {
			        	t.printStackTrace();
			        }
	    		}
	    	}
    	} catch (Throwable e) {
    		e.printStackTrace();
    	}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Set first, so getInstance already works while setup runs.
    	instance = this;

    	try {
			applyOrientation();

			super.onCreate(savedInstanceState);

			setContentView(R.layout.activity_mcp);

	        // Handle links pointing to a custom PIB (any server in in-house builds, else only the app's own content server)
	        {
	        	Intent intent = this.getIntent();
	        	String action = intent.getAction();
	        	
	        	// A VIEW link is accepted in the isGarvatiaVariant() build, or when its "server"
	        	// parameter equals the host of the configured PIB URL.
	        	if (Intent.ACTION_VIEW.equals(action) && (GTKApp.isGarvatiaVariant()
	        			|| Uri.parse(ContentPackageManager.getPibUrl()).getHost().equals(intent.getData().getQueryParameter("server")))) {
	        		Uri data = intent.getData();
	        		String pibName = data.getQueryParameter("file");
	        		String pibServer = data.getQueryParameter("server");
	        		
	        		// Boot custom pib stuff
	        		try {
		        		GTKApp app = (GTKApp)AppApplication.getAppContext();
			    	    ContentPackageManager contentMgr = app.getContentManager();
		        		ContentPackageManager.customPibUrl = "https://" + pibServer + "/" + pibName;
			    	    
			    	    contentMgr.updatePib(null);
			    	    
	        		} catch (Exception e) {
	        			
	        		}
	        	}
	        }

	        // Create the adapter that will return a fragment for each of the
	        // primary sections of the app.
	        pagerAdapter = new SectionPagerAdapter(getSupportFragmentManager());

	        // Set up the ViewPager with the sections adapter.
	        viewPager = (ViewPager) findViewById(R.id.pager);
	        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
	        viewPager.setAdapter(pagerAdapter);
	        // setupWithViewPager creates the tabs from the adapter, so the icons can only be added
	        // afterwards, in showTabIcons.
	        tabLayout.setupWithViewPager(viewPager);

			// Only variants that are neither isGarvatiaVariant() nor isStandardVariant() force
			// fixed tabs; the others keep the mode set in the layout.
			if (!GTKApp.isGarvatiaVariant() && !GTKApp.isStandardVariant())
				tabLayout.setTabMode(TabLayout.MODE_FIXED);
	        
	        showTabIcons();

	        GTKApp app = (GTKApp) AppApplication.getAppContext();
    	    // final so the tab listener below can capture it.
    	    final ContentPackageManager contentMgr = app.getContentManager();
	        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
		    	// Both are owned by the listener and cancelled on every tab selection, so a
		    	// pending dealer hint never shows after the user leaves that tab.
		    	private CountDownTimer timer = null;
		    	private Toast toast = null;

				@Override
	            public final void onTabSelected(TabLayout.Tab tab) {
					try {
						if (toast != null)
							toast.cancel();
						if (timer != null)
							timer.cancel();
					} catch (Throwable t) {
						
					}

					try {
						boolean setTitle = true;
						
						// Select correct title for action bar
			        	if (tab.getPosition() == 0) {
				        	// The home tab shows the selected car's title only when some package
				        	// is completed or in its movie download; otherwise the section title
				        	// is used.
				        	if (contentMgr != null && contentMgr.getPackagesByState(DownloadState.PGDownloadStateCompleted, DownloadState.PGDownloadStateInProgressMovie).size() > 0) {
				    	        {
				    	        	GTKApp mcpApp = (GTKApp) AppApplication.getAppContext();
				    	        	ContentStore selectedItem = mcpApp.getSelectedCar();
				    	        	
				    	        	if (selectedItem != null) {
						    	    	ContentPackageManager packageMgr = mcpApp.getContentManager();

						    	        String uname = selectedItem.contentId;
						    	        DownloadPackage pkg = packageMgr.getPackageByName(uname);
						    	        
						    	        updateTitle(pkg);
						    	        setTitle = false;							    	        
						    	        
						    	        updateFavoriteIcon(uname);
				    	        	}
				    	        }
				        	}
			        	} else if (tab.getPosition() == SectionPagerAdapter.toIndex(Section.DEALER)) {
			        		try {
				        		final PreferenceStore prefs = PreferenceStore.getInstance();
					    		// The hint shows when the key is missing, and otherwise only when
					    		// it is stored as true.
					    		boolean showNote = prefs.containsKey("pg.showdealerserachhint") ? prefs.getBoolean("pg.showdealerserachhint", false) : true;

					    		if (showNote) {
						    		// The interval equals the total time, so this is a single
						    		// delay: onFinish runs after 2.5 s.
						    		timer = new CountDownTimer(2500, 2500) {
										@Override
										public void onTick(long millisUntilFinished) { }
	
										@Override
										public void onFinish() {
											try {
												String def = MCPActivity.this.getString(R.string.dealerMaintananceIssues);
												// A message stored in preferences replaces the
												// resource default.
												String note = prefs.containsKey("pg.dealerserachmessage") ? prefs.getString("pg.dealerserachmessage", def) : def;
												toast = Toast.makeText(MCPActivity.this, note, Toast.LENGTH_LONG);
												toast.show();
											} catch (Throwable e) {
												e.printStackTrace();
											}
										}
									};
									timer.start();
					    		}
			        		} catch (Throwable e) {
			        			e.printStackTrace();
			        		}
			        	} else
			        		if (favoriteIcon != null)
			        			favoriteIcon.setVisibility(View.GONE);

						if (setTitle) {
							// The title comes from the tab position mapped to its section, plus "
							// [DEV]" when garvatiaBuild is set.
							String title = getResources().getString(SectionPagerAdapter.getTitleRes(Section.values()[tab.getPosition()]));
							if (GTKApp.garvatiaBuild)
								title = title + " [DEV]";
							
				        	actionBarHelper.setTitle(title);
						}
						actionBarHelper.setBackArrowVisible(false);
						actionBarHelper.setSubtitle(actionBarHelper.getSubtitle());

						EventLogger logger = EventLogger.getInstance();
						
						// The tracking id is chosen by fragment type; an unknown type leaves id at
						// 0, logs an error, and the event is still sent.
						Fragment frag = pagerAdapter.getItem(tab.getPosition());
						int id = 0;
	
						if (frag instanceof HomeFragment) {
							id = TrackingConstants.TrackingTarget.OVERVIEW;
							
						} else if (frag instanceof CarSelectionFragment) {
							id = TrackingConstants.TrackingTarget.CAR_SELECTION;
	
						} else if (frag instanceof MyContentFragment) {
							id = TrackingConstants.TrackingTarget.MY_CONTENT;
	
						} else if (frag instanceof MapDealerFragment || frag instanceof TabletDealerSearchFragment) {
							id = TrackingConstants.TrackingTarget.LOCATE_DEALER;
	
						} else {
							Log.e("Area Enum Selection", "Area Enum not found");
						}
	
						logger.logEvent(TrackingConstants.EventType.Tabbar, TrackingConstants.TrackingAction.Select, id, TrackingConstants.EventLabel.Default, null);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
	
				@Override
				public final void onTabUnselected(TabLayout.Tab tab) {
				}
	
				@Override
				public final void onTabReselected(TabLayout.Tab tab) {
				}
			});

	        // Start on the home section
			try {
				viewPager.setCurrentItem(SectionPagerAdapter.toIndex(Section.HOME));
	        } catch (Throwable t){
	        	t.printStackTrace();
	        }

			// Show the selected car's title if packages are downloaded
	        {
		    	// Repeats the home-tab title logic once at startup, because selecting page 0 here
		    	// may not trigger onTabSelected. Both branches hide the back arrow.
		    	List<DownloadPackage> downloaded = contentMgr.getPackagesByState(DownloadState.PGDownloadStateCompleted, DownloadState.PGDownloadStateInProgressMovie);
		    	if (downloaded.size() == 0) {
		    		actionBarHelper.setBackArrowVisible(false);
		    	} else {
		    		actionBarHelper.setBackArrowVisible(false);
		    		
		        	{
		    	        {
		    	        	GTKApp mcpApp = (GTKApp) AppApplication.getAppContext();
		    	        	ContentStore selectedItem = mcpApp.getSelectedCar();
		    	        	
		    	        	if (selectedItem != null) {
				    	        ContentPackageManager packageMgr = mcpApp.getContentManager();
				    	        String uname = selectedItem.contentId;
				    	        DownloadPackage pkg = packageMgr.getPackageByName(uname);
				    	        
				    	        updateTitle(pkg);
				    	        
				    	        updateFavoriteIcon(uname);
		    	        	}
						}
			        }
				}
	        }
			
	    	// prepare notifications
	        NotificationManager.getInstance().listener = this;
	        
    	} catch (Throwable e) {
    		e.printStackTrace();
    	}
    }

    @Override
    protected void onDestroy() {
    	// Cleared so getInstance stops returning a destroyed activity.
    	instance = null;
    	
		super.onDestroy();
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// When the first requested permission is granted, location updates start on the dealer
		// fragment using its own request and callback; a denial does nothing.
		case 963241: {
			try {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					DealerSearchFragment dealer = (DealerSearchFragment) pagerAdapter.getFragment(Section.DEALER);
					dealer.locationClient.requestLocationUpdates(dealer.locationRequest, dealer.locationCallback, null);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		}
	}

    @Override
    protected void onResume() {
        super.onResume();

    	try {
			applyOrientation();
        } catch (Throwable e) {
        	e.printStackTrace();
        }
    }

    /**
     * Shows the privacy dialog on first start, otherwise refetches missing
     * hi-res pictures if requested
     */
    @Override
    protected void onStart() {
		// Set again on every start, matching the clear in onDestroy.
		instance = this;

        try {
    		PreferenceStore prefs = PreferenceStore.getInstance();

			super.onStart(); 
			
		    // Check if we need to show privacy dialog
        	if (GTKApp.isFirstStart() && prefs.getBoolean("privacySettingsShown", false) == false) {
        		prefs.putBoolean("privacySettingsShown", true);

				FragmentManager fragmentManager = getSupportFragmentManager();
				PrivacyDialogFragment fragment = new PrivacyDialogFragment();
				fragment.show(fragmentManager, "PRIVACY_DIALOG");

        	} else {
		
        
        		// The refetch needs three things: the preference flag set, a network connection,
        		// and no earlier refetch in this process.
        		if (prefs.prefs.getBoolean("PIC-SERVICE-REFETCH", false) && ((GTKApp)AppApplication.getAppContext()).isNetworkConnected() && !MCPActivity.pictureRefetchDone) {
        			
					MCPActivity.pictureRefetchDone = true;
					
					StorageManager storageMgr = StorageManager.getInstance();
					File directory = storageMgr.getPictureServiceDir();
					
			    	try {
				    	if (directory.exists()) {
				    	    //then iterate through the sub directories and check if they have files
				    	    File[] files = directory.listFiles();
				    		    
				    	    // Collects the names of subdirectories that hold no file ending in
				    	    // "_hires.jpeg". For example, dirs A (with A_hires.jpeg) and B (empty)
				    	    // give ["B"].
				    	    FilenameFilter filter = new FilenameFilter() {
				    	    
				    	        @Override
				    	        public boolean accept(File dir, String name) {
				    	            return name.endsWith("_hires.jpeg");	                        	
				    	        }
				    	    };
				    	    //then list the directories that dont have a files in them.
				    	    List<String> uNames = new ArrayList<String>();
				    	    for (File file : files) {
				    	        //check to see whether its a directory not a file as files dont have files!
				    	        if (file.isDirectory()) {
				    	            if (file.list(filter).length == 0)
				    	            {
				    	                uNames.add(file.getName());
				    	            }
				    	        }
				    	    }

				    	    if (uNames.size() >0) {
				    	    	// Copied into an array for execute's varargs.
				    	    	String[] arr = new String[uNames.size()];
				    	    	int counter = 0;
				    	    	for (String s : uNames)
				    	    		arr[counter++] = s;
				    	    	new PicUrlTask().execute(arr);
				    	    }
				    	} else {
				    		System.out.println(directory+" not found");
				    	}
				    	// Cleared whether or not the directory existed or any names were found; it
				    	// stays set only if an exception is thrown before this line.
				    	prefs.setPicServiceRefetch(false);
			    	} catch (Throwable e) {
				    	e.printStackTrace();
				    }
				}
        	}
        } catch (Throwable e) {
        	e.printStackTrace();
        }
    }

   @Override
   protected void onStop() {
   	// Dismisses any notification dialogs still showing when the activity stops.
   	try {
   		super.onStop();

           // remove pending dialogs
           NotificationManager.getInstance().dismissShownDialogs();
           
           System.out.println("Main Activity onStop");

       } catch (Throwable e) {
           e.printStackTrace();
       }
   }
}
