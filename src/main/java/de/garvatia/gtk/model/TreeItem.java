package de.garvatia.gtk.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One item within the tree for the navigation.
 */
public final class TreeItem {

	/** title. */
	public String title = "";
	
	/** the target / subfolder name. */
	public String target = "";
	
	/** the filename of the related file. */
	public String file = "";
	
	/** Indicator if this item defines a leaf or have children. */
	public boolean leaf = true;
	
	/** index of this item within its parent. */
	public int indexInParent = -1;
	
	/** integer index of that item which includes a child expand. */
	private int expandedChildIndex = -1;
	
	/** indicates if this node is expanded and its content should be shown. */
	public boolean expanded = false;
	
	/** Is this item currently selected. */
	public boolean selected = false;
	
	/**
	 * If selected, this item is defining the selected subchild.
	 */
	private TreeItem selectedDescendant = null;
	
	/** children items. */
	public List<TreeItem> children;
	
	/** parent node. */
	public TreeItem parent = null;

	/**
	 * Create tree item.
	 */
	public TreeItem() {
		super();
		this.title = "";
		this.target = "";
		this.file = "";
		// The no-argument item is a branch, not a leaf, unlike the field default of true.
		this.leaf = false;
		this.children = new ArrayList<TreeItem>();
	}

	/**
	 * @param titleCP the title for this item.
	 * @param url the subfolder or filename.
	 * @param isLeaf is this item defining a file item.
	 */
	public TreeItem(final String titleCP, final String url, final boolean isLeaf) {
		this.title = titleCP;
		this.leaf = isLeaf;
		// Only one of file and target is filled; the other is set to the empty string.
		if (isLeaf) {
			this.file = url;
			this.target = "";
		} else {
			this.file = "";
			this.target = url;
		}
		this.children = new ArrayList<TreeItem>();
	}

	/**
	 * @param item new child item.
	 */
	public void addChild(final TreeItem item) {
		item.parent = this;
		// indexInParent is the child's position in its parent's list, so children are always appended at
		// the end.
		item.indexInParent = this.children.size();
		this.children.add(item.indexInParent, item);
	}
	
	/**
	 * Update selection status and handle other items to be unselected.
	 * @param isSelected prepare for selected = true.
	 */
	public void setSelected(final boolean isSelected) {
		if (isSelected) {
			// Walk up to the root, which remembers the one selected descendant for the whole tree.
			TreeItem mainParent = this;
			while (mainParent.parent != null) {
				mainParent = mainParent.parent;
			}
			// Selecting a new item first deselects the previous one, so at most one non-root item
			// stays selected. Selecting the root itself skips this bookkeeping.
			if (mainParent != this) {
				if (mainParent.selectedDescendant != null) {
					mainParent.selectedDescendant.setSelected(false);
				}
				mainParent.selectedDescendant = this;
			}
		}
		this.selected = isSelected;
	}
	
	/**
	 * @return check if this item is a child of an expended parent item.
	 */
	public boolean isInsideExpanded() {
		// Expanded items and the root always return false.
		if (parent != null && !expanded) {
			return parent.hasExpandedChild();
		}
		return false;
	}
	
	/** Expand this item and store its index as the parents expanded child index. */
	public void expand() {
		this.expanded = true;
		if (this.parent != null) {
			// The parent keeps the index of its expanded child so that collapse can reach it.
			this.parent.expandedChildIndex = this.indexInParent;
		}
	}

	/**
	 * Iterate over all children and search if a certain instance of {@link TreeItem} is contained.
	 * @param other the item to search for.
	 * @return true if the item is a child or subsubchild of this instance.
	 */
	public boolean containsItem(final TreeItem other) {
		if (this == other) {
			return true;
		}
		
		for (TreeItem item : children) {
			if (item.containsItem(other)) {
				return true;
			}
		}
		
		return false;
	}
	
	/** @return {@code true} if this item does have a child item with {@code expanded=true}.*/
	public boolean hasExpandedChild() {
		for (TreeItem item : children) {
			if (item.expanded) {
				return true;
			}
		}
		return false;
	}

	/** Collapse this item and also collapse its expanded child if this item has an active child. */
	public void collapse() {
		// Clearing the parent's index only while expanded avoids wiping a sibling's index when a
		// collapsed child is collapsed.
		if (this.expanded && this.parent != null) {
			this.parent.expandedChildIndex = -1;
		}
		
		if (this.expandedChildIndex >= 0) {
			// Collapsing recurses down the chain of expanded children.
			children.get(expandedChildIndex).collapse();
		}
		this.expanded = false;
	}
	
	/** class to string.
	 * @return {@inheritDoc} */
	public String toString() {
		if (leaf) {
			return new StringBuilder("clItem[title:").append(title).append("|file:").append(file).append("|isLeaf]").toString();
		} else {
			return new StringBuilder("clItem[title:").append(title).append("|target:").append(target).append("|hasChildren:").append(children.size()).append("]").toString();
		}
	}
	
}
