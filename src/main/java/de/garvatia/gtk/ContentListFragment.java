/*
 * Shows the selected car's content tree in an expandable list and marks and reveals the entry for
 * the file passed as CONTENT_FILE. onCreate captures the selected car and the file path.
 * onCreateView builds and filters the tree once and wires up the adapter and listeners,
 * onActivityCreated sets up the host activity's tips card, and onResume sets the content area
 * title. Only one group is open at a time, and group taps are logged with the package id and the
 * group title. The fragment must live in a ContentAreaActivity, because the tips click casts its
 * activity to that type.
 */
package de.garvatia.gtk;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.gtk.adapter.TopLevelAdapter;
import de.garvatia.gtk.data.ContentStore;
import de.garvatia.gtk.data.DownloadPackage;
import de.garvatia.gtk.gui.view.GTKCardView;
import de.garvatia.gtk.logging.EventLogger;
import de.garvatia.gtk.logging.TrackingConstants;
import de.garvatia.gtk.model.TreeItem;

import java.util.List;

public class ContentListFragment extends BaseTabFragment {

    /**
     * Tips button found in the host activity's layout, not in this fragment's own view.
     */
    private GTKCardView tipsCard;

    /**
     * Tree built on the first onCreateView and then kept, so a recreated view reuses it without
     * reloading the entries.
     */
    private TreeItem rootNode = null;

    /**
     * Selected car captured in onCreate; the later steps read its content id, entries and titles
     * from here.
     */
    private ContentStore packageData = null;

    private String filePath = null;


    /**
     * Depth-first, case-insensitive search on file paths that checks a node before its children
     * and returns the first match; a null or empty name yields null. An error while checking a
     * node is printed, and that node's search returns null.
     */
    private TreeItem findNode(String name, TreeItem tr) {
        if (name != null && !name.isEmpty()) {
            try {
                if (name.toUpperCase().equals(tr.file.toUpperCase())) {
                    return tr;
                }

                for (final TreeItem ti : tr.children) {
                    TreeItem found = findNode(name, ti);
                    if (found != null)
                        return found;
                }
            } catch (Throwable e) {e.printStackTrace();}
        }
        return null;
    }

    //
    // Construction / view created

    public ContentListFragment() {
        super();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);

            GTKApp app = (GTKApp) AppApplication.getAppContext();
            DownloadPackage pack = app.getContentManager().getPackageByName(packageData.contentId);

            // Without a package or a connect URL the tips card is hidden instead of wired up.
            if (pack == null || !pack.hasConnectUrl())
                try {
                    View v = getActivity().findViewById(R.id.contentTipsBtn);
                    if (v != null)
                        v.setVisibility(View.GONE);
                } catch (Throwable e) {e.printStackTrace();}
            else {
                tipsCard = (GTKCardView) getActivity().findViewById(R.id.contentTipsBtn);
                if (tipsCard != null)
                    tipsCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                EventLogger.getInstance().logEvent(TrackingConstants.EventType.USER_ACTION,
                                        TrackingConstants.TrackingAction.Select,
                                        TrackingConstants.TrackingTarget.TIPS,
                                        TrackingConstants.EventLabel.TIPS,
                                        "'" + "\"packageid\":\"" + packageData.contentId + "\"'");

                                Bundle bun = new Bundle();
                                bun.putString("type", "DYK");
                                bun.putString("packageid", packageData.contentId);

                                // The first phone entry whose path contains dyk names the tips
                                // component; its slashes are removed, so /dyk/ becomes dyk.
                                List<TreeItem> items = packageData.loadComponentEntries("phone");
                                for (final TreeItem p : items) {
                                    if (p.file.contains("dyk")) {
                                        bun.putString("DYK", p.file.replaceAll("/",""));
                                        break;
                                    }
                                }

                                ContentAreaActivity activity = (ContentAreaActivity) getActivity();
                                activity.openPackageView(bun);
                                // The content area is finished after handing off, so pressing back
                                // from the opened view does not return to it.
                                getActivity().finish();
                            } catch (Throwable e) {e.printStackTrace();}
                        }

            });
        }
        } catch (Throwable e) {e.printStackTrace();}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GTKApp app = (GTKApp) AppApplication.getAppContext();
        packageData = app.getSelectedCar();
        // Without this argument filePath stays null, and no node is marked or revealed.
        if (getArguments() != null && getArguments().containsKey("CONTENT_FILE")) {
            filePath = getArguments().getString("CONTENT_FILE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            View root = super.onCreateView(inflater, container, savedInstanceState);

            if (rootNode == null) {
                // skip pc, dyk and index entries
                List<TreeItem> items = packageData.loadComponentEntries("phone");
                rootNode = new TreeItem();

                for (final TreeItem p : items) {
                    // Entries are dropped by substring, so any path that contains /pc, dyk or
                    // index anywhere, even in a folder name, is left out.
                    if (!p.file.contains("/pc") && !p.file.contains("dyk") && !p.file.contains("index"))
                        rootNode.addChild(p);
                }

                // Flat Root - If we have only one "top-level" node then we skip it.
                if (rootNode.children.size() == 1) {
                    // Flattening makes the single node's children the top-level groups; it runs
                    // once, with the tree, so a recreated view keeps the same groups.
                    rootNode = rootNode.children.get(0);
                }
            }

            // File selection list
            final ExpandableListView eclView = (ExpandableListView) root.findViewById(R.id.eclView);

            String fileFix = filePath;

            if (fileFix != null && fileFix.contains("#"))
                fileFix = fileFix.substring(0, filePath.indexOf("#"));

            final TreeItem curNode = findNode(fileFix, rootNode);

            if (curNode != null) {
                curNode.setSelected(true);
            }

            // implement the adapter for expandable list view
            final TopLevelAdapter adp = new TopLevelAdapter(
                    getActivity(), rootNode.children, curNode);
            eclView.setAdapter(adp);
            eclView.setGroupIndicator(null); // default arrows not wanted in group rows
            eclView.setDivider(null);
            eclView.setDividerHeight(0); //remove the small line between items
            eclView.setFocusableInTouchMode(false); //block the item from being focused

            // Make the requested element visible.
            if (curNode != null) {
                boolean selFound = false;
                int idxChild = 0;
                int idxGroup = 0;

                // Finds the group (idxGroup) and child (idxChild) that contain curNode; if none
                // matches, idxGroup ends at the group count.
                while (idxGroup < rootNode.children.size() && !selFound) {
                    final TreeItem group = rootNode.children.get(idxGroup);
                    if (group.containsItem(curNode)) {
                        int pos = 15;
                        eclView.smoothScrollToPositionFromTop(pos, 0); //scroll towards the header
                        idxChild = 0;

                        while (idxChild < group.children.size() && !selFound) {
                            if (group.children.get(idxChild).containsItem(curNode)) {
                                selFound = true;
                            }

                            if (!selFound)
                                ++ idxChild;
                        }
                    }

                    if (!selFound)
                        ++idxGroup;
                }

                // With group 0 holding two children and curNode under child 1 of group 1, the loop
                // ends with groupPosition 1 and childPosition 1.
                final int groupPosition = idxGroup;
                final int childPosition = idxChild;

                // Expansion is delayed until the layout pass completes.
                ViewTreeObserver vto = eclView.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Removing the listener first makes the expand and scroll run once, on the
                        // first layout pass, rather than on every later one.
                        eclView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        eclView.expandGroup(groupPosition);
                        // Flat list position of the child: with only this group expanded, each
                        // group before it takes one row, so group 1 child 1 sits at 1 + 1 + 1 = 3.
                        eclView.smoothScrollToPositionFromTop(groupPosition + childPosition + 1, 0);

                    }
                });
            }

            eclView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

                //remembers the previously expanded group
                int previousGroup = -1;

                @Override
                public void onGroupExpand(int groupPosition) {
                    try {
                        // previousGroup starts at -1, so the first expansion has no open group to
                        // collapse; expanding the same group again leaves it as it is.
                        if (groupPosition != previousGroup)
                            eclView.collapseGroup(previousGroup);
                        previousGroup = groupPosition;
                    } catch (Throwable e) {e.printStackTrace();}
                }
            });

            eclView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    String groupTitle;
                    try {
                        EventLogger logger = EventLogger.getInstance();
                        GTKApp app = (GTKApp) AppApplication.getAppContext();

                        String packageID = app.getSelectedCar().contentId;

                        TreeItem item = (TreeItem) adp.getGroup(groupPosition);
                        groupTitle = item.title;


                        logger.logEvent(TrackingConstants.EventType.USER_ACTION,
                                TrackingConstants.TrackingAction.Select,
                                TrackingConstants.TrackingTarget.NAVIGATION,
                                TrackingConstants.EventLabel.NAVIGATION,
                                "'"+"\"packageid\":\"" + packageID+"\",\"navigation\":\"" + groupTitle+"\"'");
                    } catch (Throwable e) {e.printStackTrace();}
                    // Returning false leaves the click unhandled, so after logging the list still
                    // expands or collapses the group itself.
                    return false;
                }
            });

            // Return the root view
            return root;
        } catch (final Throwable t) {
            // Any failure while building the view is replaced by a plain TextView with a technical
            // error text, so the screen still shows something.
            System.gc();

            t.printStackTrace();

            try {
                final Context context = getContext();

                final TextView te = new TextView(context);
                te.setText(context.getText(R.string.techErrorOnViewCreate));

                return te;
            } catch (Throwable e) {
                e.printStackTrace();
                // If the resource text also fails, the original error's message is shown instead.
                final TextView te = new TextView(getContext());
                te.setText(t.getMessage());
                return te;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The title comes from the package's main component each time the fragment resumes.
            getGuiController().setContentAreaTitle(packageData.getComponentTitle("main"));
        } catch (Throwable e) {e.printStackTrace();}
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
