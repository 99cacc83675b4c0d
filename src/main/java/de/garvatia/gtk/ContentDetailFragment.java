/*
 * Shows one page of the selected content package in a WebView and keeps the surrounding screen in
 * step with it. onCreate reads the starting file, title and scroll offset from the arguments, and
 * onCreateView loads that file and installs a WebViewClient that routes taps. Tapped .html links
 * load in place while the title and the list fragment in R.id.list_frag follow them, and video and
 * ipic links open a player activity or a viewer instead. A static linkPending flag is set when an
 * .html link is followed and cleared on other links or back, and it tells onPageFinished to
 * refresh the bookmark button for the new page. The back key steps WebView history and the list
 * back stack together, and finishes the activity when no history is left.
 */
package de.garvatia.gtk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.gtk.bookmarks.BookmarkModel;
import de.garvatia.gtk.bookmarks.BookmarksManager;
import de.garvatia.gtk.data.ContentStore;
import de.garvatia.gtk.data.DownloadPackage;
import de.garvatia.gtk.data.MovieItem;
import de.garvatia.gtk.ipic.IpicDialogFragment;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants;
import de.garvatia.gtk.movieplayer.VideoPlayerActivity;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for showing the content for some topic
 */
public final class ContentDetailFragment extends BaseTabFragment {
  /**
   * Relative path of the first page, from CONTENT_FILE; an empty string when absent, which hides
   * the bookmark button in onViewCreated.
   */
  String contentFile;
  private String contentTitle;
  /**
   * Offset from CONTENT_SCROLLY, 0 when absent; only positive values are applied, and
   * onPageFinished zeroes it after the first finished page.
   */
  private Integer scrollY;
  private WebView webView;
  String logTag = "ShowContentFragment";
  /**
   * Static, so it is shared by all instances of this fragment; it is true only between following
   * an .html link and the next onPageFinished.
   */
  private static boolean linkPending = false;
  ContentStore contentStore = null;
  BookmarksManager bookmarks = null;
  private String packageId;
  /** Title last set by a shown page, read by the host after it swaps the page */
  private static String currentTitle = null;

  public static String getCurrentTitle() {
    return currentTitle;
  }

  private void scrollToAnchor(String url) {
    // Strips everything up to the end of the store root, which ends with a separator, and any
    // anchor, so the lookup key is relative. For example root "/r/" and url
    // "file:///r/ch1/a.html#s2" give "ch1/a.html".
    final int rootPos = url.indexOf(contentStore.rootPath);
    final int startPos = rootPos >= 0? rootPos + contentStore.rootPath.length(): 0;
    final int length = url.length();
    // lastIndexOf is used, so only the final '#' ends the path.
    final int anchorPos = url.lastIndexOf('#');
    final int endPos = anchorPos >= 0? anchorPos: length;

    final String relPath = url.substring(startPos, endPos);
    final String chapterTitle = contentStore.getTitleForFile(relPath);
    // Files without a known title leave both the static title and the title bar unchanged.
    if (chapterTitle != null && chapterTitle.length() > 0) {
      currentTitle = chapterTitle;
      getGuiController().setTitle(chapterTitle);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    // getArguments must be non-null here or this throws; missing keys fall back to empty strings
    // and 0.
    contentFile = args.getString("CONTENT_FILE", "");
    contentTitle = args.getString("CONTENT_TITLE", "");
    scrollY = args.getInt("CONTENT_SCROLLY", 0);

    this.contentStore = ((GTKApp) AppApplication.getAppContext()).getSelectedCar();
    this.bookmarks = BookmarksManager.getInstance();
    // Fixed at creation; it is the key under which this package's bookmarks are looked up and
    // stored.
    this.packageId = this.contentStore.contentId;

    Log.i(this.logTag, "onCreate with Args(" + this.contentTitle + ", " + this.contentFile + ")");
  }

  /**
   * Toggles the bookmark of one page. active is the state when the listener was made, and after
   * each click it installs a new listener with the opposite flag, so the button alternates between
   * remove and add.
   */
  private final class BookmarkClickListener implements View.OnClickListener {
    private final boolean active;
    private final String uniqueName;
    private final String path;
    private final String title;

    /**
     * Creates the listener
     * @param active    Flag indicating if the bookmark is currently active
     * @param uniqueName Unique name for bookmark
     * @param path        The path of the bookmark
     * @param title        The title of the bookmark
     */
    public BookmarkClickListener(boolean active, String uniqueName, String path, String title) {
      this.active = active;
      this.uniqueName = uniqueName;
      this.path = path;
      this.title = title;
    }

    @Override
    public void onClick(View v) {
      try {
        TrackingConstants.TrackingAction trackingAction = null;
        if (active) {
          Log.d(logTag, "Bookmark active, file:" + contentFile + " uniqueName:" + packageId);
          // Removal: the button is shown inactive and the callback, if set, gets the affected
          // path.
          bookmarks.removeBookmark(uniqueName, path);
          getGuiController().setBookmarkActive(false);
          if (bookmarks.callback != null) {
            bookmarks.callback.onItemSelected(path);
          }
          trackingAction = TrackingConstants.TrackingAction.DelBookmark;
        } else {
          Log.d(logTag, "Bookmark inactive, file:" + path + " uniqueName:" + uniqueName + " scrollY:" + webView.getScrollY());
          BookmarkModel bookmark = new BookmarkModel(path, title, webView.getScrollY());
          try {
            // Adds only when the path is not bookmarked yet, so adding the same page twice leaves
            // the stored data as it is.
            if (!bookmarks.hasBookmark(uniqueName, bookmark.path)) {
              // bookmarks of a package are stored as one JSON object keyed by path
              String stored = bookmarks.loadString(uniqueName, "");
              String json;
              // Existing text is parsed, any entry for the path is replaced, and the new one is
              // added. For example, path "ch2/b.html" with title "T" and scrollY 120 adds
              // "ch2/b.html":{"title":"T","originalTitle":...,"scrollY":120} next to the entries
              // already there.
              if (!"".equals(stored)) {
                JSONObject allBookmarks = new JSONObject(stored);
                if (allBookmarks.has(bookmark.path)) {
                  allBookmarks.remove(bookmark.path);
                }
                JSONObject entry = new JSONObject();
                entry.put("title", bookmark.title);
                entry.put("originalTitle", bookmark.originalTitle);
                entry.put("scrollY", bookmark.scrollY);
                allBookmarks.put(bookmark.path, entry);
                json = allBookmarks.toString();
              } else {
                JSONObject allBookmarks = new JSONObject();
                JSONObject entry = new JSONObject();
                entry.put("title", bookmark.title);
                entry.put("originalTitle", bookmark.originalTitle);
                entry.put("scrollY", bookmark.scrollY);
                allBookmarks.put(bookmark.path, entry);
                json = allBookmarks.toString();
              }
              bookmarks.saveString(uniqueName, json);
            }
          } catch (JSONException e) {
            Log.w("BookmarksManager",
                "Error adding bookmark with params:" + uniqueName + "-" + bookmark.toString() + " error:" + e.getMessage());
          }
          getGuiController().setBookmarkActive(true);
          if (bookmarks.callback != null) {
            bookmarks.callback.onDismiss();
          }
          trackingAction = TrackingConstants.TrackingAction.SetBookmark;
        }
        // The package id is read again from the application, not taken from the captured
        // uniqueName.
        final String packageId = ((GTKApp) AppApplication.getAppContext()).getSelectedCar().contentId;
        String eventDetail = path;
        // The anchor is cut for the log: "ch1/a.html#s2" is reported as "ch1/a.html".
        if (path.contains("#"))
          eventDetail = path.substring(0, path.indexOf("#"));
        EventLogger.getInstance().logEvent(TrackingConstants.TrackingCategory.CONTENT, trackingAction,
            TrackingConstants.TrackingOrigin.CONTENT_VIEW, TrackingConstants.TrackingDetail.CONTENT,
            "'\"packageid\":\"" + packageId + "\",\"filepath\":\"" + eventDetail + "\",\"bookmarktitle\":\"" + title + "\"'");
        // The listener is swapped only after all the steps above succeed; a throwable before this
        // point leaves the old listener in place.
        getGuiController().setBookmarkClickListener(new BookmarkClickListener(!active, uniqueName, path, title));
      } catch(Throwable t) {
        t.printStackTrace();
      }
    }
  }

  /**
   * Reaches fragment state only through the controller reference it was built with.
   */
  private static class ContentWebViewClient extends android.webkit.WebViewClient {
    private ContentDetailFragment controller;

    public ContentWebViewClient(ContentDetailFragment controller) {
      super();
      this.controller = controller;
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
      try {
        super.onPageFinished(view, url);

        WebViewHelper.onPageLoaded(view);

        // The saved offset is applied again once the first page is there, since its load resets
        // a scroll set before; later pages start at the top.
        if (this.controller.scrollY > 0) {
          view.setScrollY(this.controller.scrollY);
          this.controller.scrollY = 0;
        }

        // Only pages reached through a followed .html link update the bookmark button and log a
        // Select event; onViewCreated sets the button for the first page.
        if (linkPending) {
          if (!"".equals(url) && url.lastIndexOf(".html") != -1) {
            final int fileNamePos = url.lastIndexOf("/") + 1;
            final String targetFileNameWithExt = url.substring(fileNamePos);
            final String targetFileName = targetFileNameWithExt.substring(0, targetFileNameWithExt.indexOf(".html") + 5);
            int filePathPos = url.lastIndexOf("/");
            final String chapter = url.substring(0, filePathPos);
            filePathPos = chapter.lastIndexOf("/");
            final String chapterName = chapter.substring(filePathPos + 1);  // the path of the chapter
            final String filePath = chapterName + "/" + targetFileName;  // the relative path of the target file

            final String chapterTitle = this.controller.contentStore.getChapterTitleForFile(filePath);
            this.controller.updateBookmarkState(this.controller.packageId, filePath, chapterTitle);

            final String packageId = ((GTKApp) AppApplication.getAppContext()).getSelectedCar().contentId;
            EventLogger.getInstance().logEvent(TrackingConstants.TrackingCategory.CONTENT,
                TrackingConstants.TrackingAction.Select, TrackingConstants.TrackingOrigin.CONTENT_VIEW,
                TrackingConstants.TrackingDetail.CONTENT,
                "'\"packageid\":\"" + packageId + "\",\"link\":\"" + filePath + "\",\"filepath\":\"" + this.controller.contentFile + "\",\"targetpath\":\"" + targetFileNameWithExt + "\"'");
          }
        }
        // Cleared after every finished page, whether or not it was used.
        linkPending = false;
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
      try {
        if (url != null) {
          // The match ignores case, so ".HTML" counts as well; Locale.US keeps the lower-casing
          // independent of the device locale.
          if (url.toLowerCase(Locale.US).indexOf(".html") >= 0) {
            this.controller.scrollToAnchor(url);

            // keep the navigation list in sync with the shown page
            final FragmentManager fragmentManager = this.controller.getFragmentManager();
            final ContentListFragment contentListFragment = (ContentListFragment) fragmentManager.findFragmentById(R.id.list_frag);
            if (contentListFragment != null) {
              int filePos = url.lastIndexOf("/") + 1;
              final String fileWithExt = url.substring(filePos);
              filePos = url.lastIndexOf("/");
              String chapter = url.substring(0, filePos);
              filePos = chapter.lastIndexOf("/");
              chapter = chapter.substring(filePos + 1);
              final String file = chapter + "/" + fileWithExt;
              final Fragment newListFragment = new ContentListFragment();
              Bundle args = new Bundle(1);
              args.putString("CONTENT_FILE", file);
              newListFragment.setArguments(args);

              final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
              fragmentTransaction.replace(R.id.list_frag, newListFragment);
              // Each followed link pushes one back-stack entry, which the back key handler pops as
              // it steps WebView history back.
              fragmentTransaction.addToBackStack(null);
              // commitAllowingStateLoss lets the commit go through even after state was saved; the
              // change is then lost if that saved state is restored.
              fragmentTransaction.commitAllowingStateLoss();
            }
            linkPending = true;

            return super.shouldOverrideUrlLoading(webView, url);
          } else if (url.startsWith("pg:///videos/") || url.startsWith("pg:///clips/")) {
            // These links are handled without loading a page, so no onPageFinished would clear the
            // flag, and it is cleared here.
            linkPending = false;
            controller.openVideo(url);
            return true;
          } else if (url.startsWith("pg:///ipic/")) {
            linkPending = false;
            controller.openIpic(url);
            return true;
          }
        }
      } catch (Throwable t) {
        t.printStackTrace();
      }
      return true;
    }
  }

  private boolean openIpic(String path) {
    try {
      final DownloadPackage pack = ((GTKApp) AppApplication.getAppContext()).getContentManager().getPackageByName(contentStore.contentId);
      if (pack != null) {
        final DialogFragment ipicDialogFragment = new IpicDialogFragment();
        Bundle args = new Bundle(1);
        args.putString("IPIC_THUMB_DEST", path.substring(6));
        ipicDialogFragment.setArguments(args);

        // Tablets get a floating dialog whose target is this fragment, with request code 1337.
        // Other devices replace the whole R.id.fragmentLayout with it and add a back-stack entry.
        if (GTKApp.isTablet()) {
          // show as dialog with this fragment as target
          ipicDialogFragment.setTargetFragment(this, 1337);
          ipicDialogFragment.show(getFragmentManager(), "View iPic");
        } else {
          FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
          FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
          fragmentTransaction.replace(R.id.fragmentLayout, ipicDialogFragment).addToBackStack(null);
          fragmentTransaction.commitAllowingStateLoss();
        }

        final String packageId = ((GTKApp) AppApplication.getAppContext()).getSelectedCar().contentId;
        EventLogger.getInstance().logEvent(
            TrackingConstants.TrackingCategory.CONTENT, TrackingConstants.TrackingAction.Select,
            TrackingConstants.TrackingOrigin.CONTENT_VIEW, TrackingConstants.TrackingDetail.IPIC,
            "'\"packageid\":\"" + packageId + "\",\"ipicfile\":\"" + args.getString("IPIC_THUMB_DEST") + "\"'");
      }
      return true;
    } catch (Throwable t) {
      t.printStackTrace();
      return false;
    }
  }

  /**
   * Starts VideoPlayerActivity for a clip when the package is completely downloaded, and otherwise
   * shows a notice that cannot be cancelled. It returns true only when the activity was started.
   */
  private boolean openVideo(String url) {
    final String contentId = contentStore.contentId;
    final DownloadPackage pack = ((GTKApp) AppApplication.getAppContext()).getContentManager().getPackageByName(contentId);
    if (pack != null && pack.isCompleted()) {
      try {
        Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
        final EventLogger eventLogger = EventLogger.getInstance();
        MovieItem clip;
        // Normal packages look the link up as an item id; clip-only packages look it up by target
        // name.
        if (!contentStore.isClipOnly()) {
          String videoFile = url.substring(13);
          clip = contentStore.findItemById(videoFile);
          eventLogger.logEvent(
              TrackingConstants.TrackingCategory.CONTENT, TrackingConstants.TrackingAction.Select,
              TrackingConstants.TrackingOrigin.CONTENT_VIEW, TrackingConstants.TrackingDetail.CONTENT,
              "'\"packageid\":\"" + contentId + "\",\"vidfile\":\"" + clip.file.toString().substring(clip.file.toString().lastIndexOf("/")) + "\",\"filepath\":\"" + clip.target + "\",\"cliptitle\":\"" + clip.title + "\"'");
        } else {
          String videoFile = url.substring(12);
          videoFile = videoFile.substring(0, videoFile.indexOf('?'));
          int leadingEnd = videoFile.lastIndexOf('/');
          if (leadingEnd >= 0) {
            videoFile = videoFile.substring(leadingEnd + 1, videoFile.length());
          }
          int trailingStart = videoFile.lastIndexOf('.');
          if (trailingStart >= 0) {
            videoFile = videoFile.substring(0, trailingStart);
          }
          clip = contentStore.findItemByTarget(videoFile);
          eventLogger.logEvent(
              TrackingConstants.TrackingCategory.CONTENT, TrackingConstants.TrackingAction.OpenVideoClip,
              TrackingConstants.TrackingOrigin.CONTENT_VIEW, TrackingConstants.TrackingDetail.VIDEO_CLIP,
              "'\"packageid\":\"" + contentId + "\",\"vidfile\":\"" + videoFile + "\",\"filepath\":\"" + clip.target + "\",\"cliptitle\":\"" + clip.title + "\"'");
        }

        // The player receives the clip, the package id and a flag that it was opened from content.
        intent.putExtra("pgMovieClip", clip);
        intent.putExtra("package", contentStore.contentId);
        intent.putExtra("fromContent", true);
        getActivity().startActivity(intent);
        return true;
      } catch (Throwable t) {
        t.printStackTrace();
        return false;
      }
    } else {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
          .setTitle(getResources().getString(R.string.cfVideoNotDownloadedTitle))
          .setMessage(getResources().getString(R.string.cfVideoNotDownloadedText))
          .setCancelable(false)
          .setPositiveButton(getResources().getString(R.string.OK), null);
      final AlertDialog alertDialog = builder.create();
      alertDialog.show();
      return false;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    try {
      final View rootView = inflater.inflate(R.layout.contentlist_webview, container, false);

      webView = (WebView) rootView.findViewById(R.id.clWebView);
      // JavaScript is enabled for the content pages, and the client installed next decides which
      // links load.
      webView.getSettings().setJavaScriptEnabled(true);
      webView.setWebViewClient(new ContentWebViewClient(this));

      // The content store resolves the relative file name into a filesystem path.
      final File contentFile = new File(contentStore.getContentFilePath(ContentDetailFragment.this.contentFile));

      webView.loadUrl("file:///" + contentFile.getPath());
      // The scroll position is set right after loadUrl is called, before the page has finished
      // loading; onPageFinished sets it again on the loaded page.
      if (scrollY > 0) {
        webView.setScrollY(scrollY);
      }

      // Every key event returns true, whether it was used or not; false comes back only when a
      // throwable is caught.
      rootView.setOnKeyListener(new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
          try {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
              switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                  //its pressed by user
                  EventLogger eventLogger = EventLogger.getInstance();
                  String targetFile = "";
                  if (webView.canGoBack()) {
                    // Reads the entry before the current one, so the title can be set from its URL
                    // before going back.
                    int index = webView.copyBackForwardList().getCurrentIndex();
                    String nextUrl = webView.copyBackForwardList().getItemAtIndex(index - 1).getUrl();
                    scrollToAnchor(nextUrl);

                    // Going back is not a followed link, so the next onPageFinished must leave the
                    // bookmark button alone.
                    linkPending = false;
                    webView.goBack();
                    targetFile = webView.getUrl().substring(webView.getUrl().lastIndexOf("/"));

                    // remove last element from local history
                    getFragmentManager().popBackStackImmediate();
                  } else {
                    // With no page history left, back closes the whole activity.
                    getActivity().finish();
                  }
                  eventLogger.logEvent(TrackingConstants.TrackingCategory.CONTENT,
                      TrackingConstants.TrackingAction.Select, TrackingConstants.TrackingOrigin.CONTENT_VIEW,
                      TrackingConstants.TrackingDetail.CONTENT,
                      "'\"packageid\":\"" + packageId + "\",\"button\":\"back\",\"filepath\":\"" + ContentDetailFragment.this.contentFile +
                          "\",\"targetpath\":\"" + targetFile + "\"'");
                  break;
              }
            }
          } catch (Throwable t) {
            t.printStackTrace();
            return false;
          }
          return true;
        }
      });

      return rootView;
    } catch (Throwable t) {
      System.gc();
      t.printStackTrace();

      try {
        final Context c = getContext();
        TextView v = new TextView(c);
        v.setText(c.getText(R.string.techErrorOnViewCreate));
        return v;
      } catch (Throwable e) {
        e.printStackTrace();
        TextView tv = new TextView(getContext());
        tv.setText(t.getMessage());
        return tv;
      }
    }
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // contentFile does not contain the store root, so scrollToAnchor keeps it whole except for any
    // anchor and sets the title from it.
    this.scrollToAnchor(this.contentFile);
    String filePath = this.contentFile;
    if ("".equals(filePath)) {
      getGuiController().setBookmarkVisible(false);
    } else {
      this.updateBookmarkState(this.packageId, filePath, this.contentTitle);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.i(logTag, "onDestroy");
  }

  /**
   * Used by onViewCreated for the first page and by onPageFinished for followed links. It checks
   * whether the page is bookmarked, shows the button in that state and installs a matching
   * listener.
   */
  private void updateBookmarkState(String uniqueName, String path, String title) {
    boolean active = this.bookmarks.hasBookmark(uniqueName, path);
    getGuiController().setBookmarkActive(active);
    getGuiController().setBookmarkVisible(true);
    getGuiController().setBookmarkClickListener(new BookmarkClickListener(active, uniqueName, path, title));
  }
}
