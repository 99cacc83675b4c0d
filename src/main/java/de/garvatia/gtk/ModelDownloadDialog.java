/*
 * Shows a dialog where the user picks a package version for one model and then downloads or opens
 * it. onCreate reads the model and car-view placement from the arguments. onCreateView binds the
 * views, fills the version picker from the application's catalog, subscribes to the catalog and
 * asks it to update. A download tap goes through openSelectedPackage and checkDownloadAllowed
 * (network, roaming, space, WiFi), then showDisclaimer; the disclaimer OK button runs
 * startModelDownload with the static downloadMode chosen on the way. onDestroyView drops the
 * catalog subscription.
 */
package de.garvatia.gtk;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.gtk.adapter.CarModelAdapter;
import de.garvatia.gtk.data.ContentPackageManager;
import de.garvatia.gtk.data.DownloadHelper;
import de.garvatia.gtk.data.DownloadPackage;
import de.garvatia.gtk.gui.view.CarView;
import de.garvatia.gtk.gui.view.CarImageHideListener;
import de.garvatia.gtk.gui.view.PackageVersionPicker;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants;
import de.garvatia.gtk.model.CarSelection;
import de.garvatia.gtk.model.NumberedItem;
import de.garvatia.gtk.util.StorageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class ModelDownloadDialog extends DialogFragment implements PackageVersionPicker.OnPositionChangedListener, Observer {

    /**
     * Model key from the "model" argument; it selects which catalog packages are listed and which
     * display name is shown.
     */
    private String modelId;
    private CarView carModelView;
    private CarSelection carSelection;
    /**
     * Assigned only when the layout contains the car view; the how-to area hides and restores this
     * view.
     */
    private View mainContent;
    private FrameLayout howToFindArea;
    private TextView modelTitle;
    private ImageView howToImage;
    private ImageView howToImageOverlay;
    private PackageVersionPicker versionPicker;
    private TextView downloadButton;
    private TextView helpButton;
    private ViewGroup disclaimerArea;
    private TextView disclaimerOkButton;
    private WebView disclaimerWebView;
    private ViewGroup infoArea;

    /**
     * Fetched in onCreateView before the first buildVersionItems call, which reads it, so no
     * method that uses it may run earlier.
     */
    private ContentPackageManager catalog = null;

    // Mode passed to the package download: 2 by default, 3 once a download without WiFi was accepted.
    private static int downloadMode;

    /**
     * Rebuilds the picker items. If the catalog holds no packages at all (for any model), it shows
     * a toast and returns an empty list. Otherwise it maps each package of modelId to one item.
     * The toast appears on every call, including refreshes from update and the updatePib callback.
     * Items are later resolved back to packages by passing their key to getPackageByName.
     */
    private List<NumberedItem> buildVersionItems() {
        List<DownloadPackage> pkgs = null;
        List<NumberedItem> items = new ArrayList<>();

        if (this.catalog.packagesByName.size() == 0) {
            Toast.makeText(this.getActivity(), this.getResources().getString(R.string.no_downloads_for_model), Toast.LENGTH_SHORT).show();

            return items;
        }

        pkgs = catalog.getPackagesForModel(modelId);

        for (DownloadPackage pkg : pkgs) {
            items.add(new NumberedItem(pkg.name, pkg.modelYearText, pkg.wkdCode, pkg.sublabel));
        }
        return items;
    }

    /**
     * Non-cancelable alert whose single OK button only closes it.
     */
    private void showAlert(int titleResId, int messageResId) {
        String title = this.getResources().getString(titleResId);
        String message = this.getResources().getString(messageResId);
        new AlertDialog.Builder(this.getActivity()).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(this.getResources().getString(R.string.OK), null).create().show();
    }

    /**
     * Loads the package's local disclaimer page into the web view and puts it where the info area
     * was. The disclaimer area takes the info area's current width and height before the info area
     * is set to GONE, so it fills the same space.
     */
    private void showDisclaimer(final DownloadPackage pkg) {
        final String disclaimerPath = pkg.getDisclaimerPath();

        disclaimerWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    super.onPageFinished(view, url);
                    // Runs after the default page-finished handling; a failure here is only
                    // printed, so the disclaimer stays shown.
                    WebViewHelper.onPageLoaded(view);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

            }
        });
        disclaimerWebView.loadUrl("file:///" + disclaimerPath);

        disclaimerArea.getLayoutParams().width = infoArea.getWidth();
        disclaimerArea.getLayoutParams().height = infoArea.getHeight();
        disclaimerArea.setVisibility(View.VISIBLE);
        infoArea.setVisibility(View.GONE);
    }

    /**
     * Returns true only when a network is connected, there is no roaming, the package's directory
     * has enough usable space and WiFi is connected; that case sets downloadMode to 2. Every other
     * case shows a dialog and returns false. Without WiFi the user is asked: OK sets mode 3 and
     * shows the disclaimer from inside the dialog callback, so the caller must not show it again;
     * Cancel sets mode 2.
     */
    private boolean checkDownloadAllowed(final DownloadPackage pkg) {
        try {
            // Roaming blocks the download even when a network is connected, and its message wins
            // over the no-internet message.
            if ((!((GTKApp) AppApplication.getAppContext()).isNetworkConnected()) || (((GTKApp) AppApplication.getAppContext()).isRoaming())) {
                if (((GTKApp) AppApplication.getAppContext()).isRoaming()) {
                    showAlert(R.string.roaming_title, R.string.roaming_body);
                } else {
                    showAlert(R.string.no_internet_title, R.string.no_internet_body);
                }
                return false;
            }

            // Compares usable bytes on the package's directory with the bytes the package needs.
            boolean hasSpace = StorageManager.getInstance().getSubDir(pkg.name).getUsableSpace() >= pkg.getRequiredSpace();
            if (!hasSpace) {
                String title = this.getResources().getString(R.string.no_free_space_title);
                // Both sizes are whole megabytes by integer division, e.g. 157286400 bytes gives
                // "150 MB" and 1992294 bytes gives "1 MB". The format string receives the required
                // size first, then the usable size.
                String message = String.format(this.getResources().getString(R.string.no_free_space_body), (pkg.getRequiredSpace() / 1024 / 1024) + " MB", (StorageManager.getInstance().getSubDir(pkg.name).getUsableSpace() / 1024 / 1024) + " MB");

                new AlertDialog.Builder(this.getActivity()).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(this.getResources().getString(R.string.OK), null).create().show();
            } else if (((GTKApp) AppApplication.getAppContext()).isWifiConnected()) {
                downloadMode = 2;
                return true;
            } else {
                new AlertDialog.Builder(this.getActivity()).setTitle(this.getResources().getString(R.string.noWifiConnectionTitle)).setMessage(this.getResources().getString(R.string.warning_no_wifi)).setCancelable(false).setNegativeButton(this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            downloadMode = 2;
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }).setPositiveButton(this.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            downloadMode = 3;
                            showDisclaimer(pkg);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }).create().show();
            }
            // Reached after the space alert or after the WiFi prompt, whose buttons decide later.
            return false;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Acts on the picker's current selection and does nothing without one. An Available package
     * goes through the download checks to the disclaimer. A package whose movie zip is missing
     * closes the dialog and is handed to the host activity, which must implement
     * BaseTabFragment.StringFlagCallback for the cast to work. Any other state does nothing here.
     * An unknown key is only logged.
     */
    private void openSelectedPackage() {
        NumberedItem item = this.versionPicker.getSelectedElement();
        if (item == null) {
            return;
        }

        String id = item.key;

        DownloadPackage pkg = this.catalog.getPackageByName(id);
        if (pkg != null) {

            if (pkg.getState().equals(DownloadPackage.DownloadState.PGDownloadStateAvailable)) {
                if (checkDownloadAllowed(pkg)) {
                    showDisclaimer(pkg);
                }
            } else if (pkg.isMovieZipMissing()) {
                this.dismiss();
                Log.i(ModelDownloadDialog.class.toString(), "Opening model: " + id);
                ((BaseTabFragment.StringFlagCallback) this.getActivity()).onSelected(id, true);
            }
        } else {
            Log.w(ModelDownloadDialog.class.toString(), "Package " + id + " not found");
        }
    }

    /**
     * Switches from the car view to the how-to area. Images load only when their view is empty;
     * hideHowToFind clears them, so each show loads them again. The same animation zooms both
     * images from 1x to 2x over 3000 ms around their bottom-left corner, and fillAfter keeps them
     * zoomed when it ends.
     */
    private void showHowToFind() {
        if (howToImage.getDrawable() == null) {
            try {
                howToImage.setImageResource(R.drawable.help_photo_base);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        if (howToImageOverlay.getDrawable() == null) {
            try {
                howToImageOverlay.setImageResource(R.drawable.help_photo_overlay);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        mainContent.setVisibility(View.INVISIBLE);
        howToFindArea.setVisibility(View.VISIBLE);

        Animation animation = new ScaleAnimation(1f, 2f, 1f, 2f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f);
        animation.setDuration(3000);
        animation.setInterpolator(new LinearInterpolator());
        animation.setFillAfter(true);

        howToImage.startAnimation(animation);
        // The listener goes on the animation object that both image views share; its end callback
        // fades the overlay's alpha from 0 to 0.6.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    ObjectAnimator.ofFloat(howToImageOverlay, "alpha", new float[]{0f, 0.6f}).start();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        howToImageOverlay.startAnimation(animation);

    }

    /**
     * Restores the main content and releases both images. The overlay's alpha goes back to 0, so
     * the next fade starts from transparent.
     */
    private void hideHowToFind() {
        mainContent.setVisibility(View.VISIBLE);
        howToFindArea.setVisibility(View.INVISIBLE);
        howToImageOverlay.setAlpha(0);
        howToImageOverlay.setImageDrawable(null);
        howToImage.setImageDrawable(null);
    }

    /**
     * Expects a selected item and a known package; there is no null check here. Both buttons are
     * disabled before the download is queued, so a second tap cannot reach enqueueDownload before
     * the dialog closes. The mode comes from the last checkDownloadAllowed or WiFi prompt.
     * Afterwards the host activity, which must be an MCPActivity, is told to show the package.
     */
    private void startModelDownload() {
        NumberedItem item = this.versionPicker.getSelectedElement();
        final String id = item.key;
        DownloadPackage pkg = this.catalog.getPackageByName(id);
        Log.i(ModelDownloadDialog.class.toString(), "Starting download model: " + pkg.name);
        downloadButton.setEnabled(false);
        disclaimerOkButton.setEnabled(false);
        pkg.enqueueDownload(downloadMode, DownloadHelper.DownloadType.ContentPackage, -1);
        this.dismiss();
        ((MCPActivity) this.getActivity()).showPackage(pkg.name);
    }

    /**
     * Runs when the picker moves to index i; indexes at or past the adapter's item count are
     * ignored. A known package makes the button clickable and labels it "download", or "open" when
     * its movie zip is missing. An unknown package leaves the label unchanged but makes the button
     * not clickable until a known one is selected.
     */
    @Override
    public void onPositionChanged(int i) {
        try {
            if (versionPicker.getVersionSelectionAdapter().getItemCount() > i) {
                NumberedItem item = this.versionPicker.getVersionSelectionAdapter().getItem(i);
                if (item != null) {
                    String id = item.key;

                    DownloadPackage pkg = this.catalog.getPackageByName(id);
                    if (pkg != null) {
                        String label = this.getResources().getString(R.string.download);
                        downloadButton.setClickable(true);
                        downloadButton.setText(label);
                        if (pkg.isMovieZipMissing()) {
                            label = this.getResources().getString(R.string.open);
                            downloadButton.setText(label);
                        }


                    } else {
                        Log.w(ModelDownloadDialog.class.toString(), "Package " + id + " not found");
                        downloadButton.setClickable(false);
                    }
                }
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Reads the required arguments. Missing int keys read as 0 and a missing "margin" as 0f, and
     * null arguments would throw here. The "margin" value is stored as the selection's scale. The
     * x position set here is replaced by the root width in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        this.modelId = args.getString("model");
        this.carSelection = new CarSelection(this.modelId, args.getString("name"), args.getInt("picId"),
                args.getInt("grayId"), args.getInt("videoId"));
        Point point = new Point();
        point.x = args.getInt("screenX");
        point.y = args.getInt("screenY");
        this.carSelection.position = point;

        this.carSelection.scale = args.getFloat("margin");
    }

    /**
     * Removes the title bar and sets the dim behind the dialog to 0.2; a failure setting the dim
     * keeps the default.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            dialog.getWindow().setDimAmount(0.2f);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return dialog;
    }

    /**
     * Binds the views and fetches the catalog first, since buildVersionItems and the listeners
     * read them. If anything throws, the dialog gets a single TextView with the localized error
     * text instead, or with the exception message if even that fails.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            final View root = inflater.inflate(R.layout.car_model_download, container, false);

            this.infoArea = (ViewGroup) root.findViewById(R.id.modelsInfoArea);

            this.carModelView = (CarView) root.findViewById(R.id.carModelImage);
            this.howToFindArea = (FrameLayout) root.findViewById(R.id.howToFindArea);
            this.howToImage = (ImageView) root.findViewById(R.id.howToImage);
            this.howToImageOverlay = (ImageView) root.findViewById(R.id.howToImageOverlay);
            this.modelTitle = (TextView) root.findViewById(R.id.textViewModel);
            this.versionPicker = (PackageVersionPicker) root.findViewById(R.id.wkdChooser);
            this.helpButton = (TextView) root.findViewById(R.id.helpButton);
            this.downloadButton = (TextView) root.findViewById(R.id.downloadOpenModel);
            this.disclaimerArea = (ViewGroup) root.findViewById(R.id.disclaimerArea);
            this.disclaimerWebView = (WebView) root.findViewById(R.id.disclaimerWebView);
            this.disclaimerOkButton = (TextView) root.findViewById(R.id.disclaimerOk);
            this.catalog = ((GTKApp) AppApplication.getAppContext()).getContentManager();

            if (this.carModelView != null) {
                this.mainContent = this.carModelView;
                try {
                    // Posted so it runs after the root has been laid out and reports its real
                    // width, which becomes the selection's x position.
                    this.carModelView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                carSelection.position.x = root.getWidth();
                                carModelView.setCarSelectionBean(carSelection);
                                // Posted a second time so the car view has processed the new
                                // selection before the cross-fade starts.
                                carModelView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            CarView view = carModelView;
                                            // A leftover fade-out from an earlier dismissal is
                                            // cleared before the car view is reset to visible.
                                            if (view.animatingOut) {
                                                view.clearAnimations();
                                            }
                                            view.animatingOut = false;
                                            view.fadeEnabled = true;
                                            view.carImage.setVisibility(View.VISIBLE);
                                            if (view.carImageOverlay != null) {
                                                view.carImageOverlay.setVisibility(View.INVISIBLE);
                                            }
                                            // Cross-fade from the car image to the animation view
                                            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                                            // Both fades last 2500 ms, so the car image and the
                                            // video view swap in step; the fade-out's end goes to
                                            // CarImageHideListener.
                                            fadeOut.setDuration(2500);
                                            fadeOut.setAnimationListener(new CarImageHideListener(view));
                                            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                                            fadeIn.setDuration(2500);
                                            view.carImage.startAnimation(fadeOut);
                                            view.videoView.startAnimation(fadeIn);
                                            view.videoView.setVisibility(View.VISIBLE);
                                            view.videoView.openVideo();
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // Title and picker are filled only after the catalog has been fetched above.
            this.modelTitle.setText(this.catalog.getModelDisplayName(this.modelId));

            // Final so the updatePib callback can compare its item count and replace its items.
            final CarModelAdapter adapter = new CarModelAdapter(this.getActivity(), buildVersionItems());
            this.versionPicker.setAdapter(adapter);
            this.versionPicker.setOnItemSelectedListener(this);

            this.howToFindArea.setVisibility(View.GONE);
            this.catalog.addObserver(this);
            // A successful update rebuilds the items but swaps them in only when their count
            // changed; a list with the same count and different entries is not refreshed here.
            // Both failure callbacks do nothing, so the list stays as first built.
            this.catalog.updatePib(new ContentPackageManager.PibUpdateListener() {

                @Override
                public void onSuccess() {
                    final List<NumberedItem> items = buildVersionItems();
                    if (adapter.getItemCount() != items.size()) {
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onFailure() {
                }

                @Override
                public void onLegalPackageFailed() {
                }
            });

            // The field is static and shared by all instances, so each new view resets it to the
            // default mode.
            downloadMode = 2;

            // Runs openSelectedPackage first and then logs the tap. The package lookup is not
            // null-checked; an unknown key ends in the catch. The start-download event is logged
            // even when a later check stops the download.
            downloadButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        openSelectedPackage();
                        NumberedItem item = versionPicker.getSelectedElement();
                        if (item != null) {
                            String strId = item.key;
                            DownloadPackage pkg = catalog.getPackageByName(strId);

                            EventLogger logger = EventLogger.getInstance();
                            if (pkg.isMovieZipMissing()) {
                                logger.logEvent(TrackingConstants.EventType.ModelChooser, TrackingConstants.TrackingAction.Select, TrackingConstants.TrackingTarget.ModelDialog, TrackingConstants.EventLabel.ModelInfo, "'\"packageid\":\"" + pkg.name + "\"'");
                            } else {
                                // ContentLost counts only for this log entry; openSelectedPackage
                                // acts only on the Available state.
                                boolean downloadAllowed = pkg.downloadState == DownloadPackage.DownloadState.PGDownloadStateAvailable || pkg.downloadState == DownloadPackage.DownloadState.PGDownloadStateContentLost;
                                if (downloadAllowed) {
                                    logger.logEvent(TrackingConstants.EventType.ModelChooser, TrackingConstants.TrackingAction.StartDL, TrackingConstants.TrackingTarget.ModelDialog, TrackingConstants.EventLabel.ModelInfo, "'\"packageid\":\"" + pkg.name + "\"'");
                                }
                            }
                        }

                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

            });

            // The button's own text holds the toggle state: text equal to helpCap (ignoring case)
            // shows the how-to area and switches the text to back; any other text hides the area
            // and restores helpCap.
            this.helpButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        if (helpButton.getText().toString().equalsIgnoreCase(getResources().getString(R.string.helpCap))) {
                            showHowToFind();
                            EventLogger logger = EventLogger.getInstance();
                            logger.logEvent(TrackingConstants.EventType.ModelChooser, TrackingConstants.TrackingAction.Select, TrackingConstants.TrackingTarget.ModelDialog, TrackingConstants.EventLabel.ModelInfo, "'\"wkdselect\":\"" + catalog.getModelDisplayName(modelId) + "\",\"content\":\"wkdhelp\"'");
                            helpButton.setText(getResources().getString(R.string.simpleBack));
                        } else {
                            hideHowToFind();
                            helpButton.setText(getResources().getString(R.string.helpCap));
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });

            // Wired only when the layout contains the button; this is the only path to
            // startModelDownload.
            if (this.disclaimerOkButton != null) {
                this.disclaimerOkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            startModelDownload();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            return root;
        } catch (Throwable e) {
            // A garbage collection is requested before the fallback view is built.
            System.gc();
            e.printStackTrace();
            try {
                Context context = this.getContext();
                TextView textView = new TextView(context);
                CharSequence msg = context.getText(R.string.techErrorOnViewCreate);
                textView.setText(msg);
                return textView;
            } catch (Throwable t) {
                t.printStackTrace();
                TextView textView = new TextView(this.getContext());
                textView.setText(e.getMessage());
                return textView;
            }
        }
    }

    /**
     * Removes the observer added in onCreateView, so the catalog stops calling update after this
     * view is gone.
     */
    @Override
    public void onDestroyView() {
        try {
            super.onDestroyView();
            this.catalog.deleteObserver(this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Fades the car view out and reports result code 1338 with the activity's intent to the target
     * fragment, when there is one and the dialog is still attached, before the default dismissal.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            if (this.carModelView != null) {
                try {
                    this.carModelView.animateVisibility(false);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            if ((this.getTargetFragment() != null) && (this.getActivity() != null)) {
                this.getTargetFragment().onActivityResult(this.getTargetRequestCode(), 1338, this.getActivity().getIntent());
            }
            super.onDismiss(dialog);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reacts only to notifications from this dialog's catalog. The rebuild runs on the UI thread
     * because it touches the picker's adapter. Unlike the updatePib callback, it always replaces
     * the items, whatever their count.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (observable == this.catalog) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final List<NumberedItem> items = buildVersionItems();
                        versionPicker.getVersionSelectionAdapter().setItems(items);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
