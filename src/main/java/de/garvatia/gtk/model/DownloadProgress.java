/*
 * Holds a snapshot of a download package's progress as two percentages, weighted 25% and 75% in
 * the overall value. The state checks read the package's current state each time they are called.
 */
package de.garvatia.gtk.model;

import de.garvatia.gtk.data.DownloadPackage;
import de.garvatia.gtk.data.DownloadPackage.DownloadState;

import java.util.List;

public final class DownloadProgress {

	public DownloadPackage item;
	public int percentDone;
	public int percentTotal;
	private boolean paused;
	private boolean stalled;
	private List<String> messages;

	public DownloadProgress(DownloadPackage item, int percentComplete, int percentContentComplete, List<String> messages) {
		this.item = item;
		this.percentDone = percentComplete;
		this.percentTotal = percentContentComplete;
		this.paused = false;
		// The download counts as stalled while either percentage is below 100.
		this.stalled = percentComplete < 100 || percentContentComplete < 100;
		this.messages = messages;
	}

	public DownloadProgress(DownloadPackage item, List<String> messages) {
		this(item, 0, 0, messages);
		// Without percentages the download always counts as stalled.
		this.stalled = true;
		this.paused = false;
	}

	public int getOverallPercent() {
		// For example, 40 and 80 give round(10 + 60) = 70.
		return Math.round((percentDone * 0.25f) + (percentTotal * 0.75f));
	}

	public boolean isDownloading() {
		return isInProgressState() && percentTotal > 0;
	}

	public boolean isInProgressState() {
		try {
			DownloadState state = item.getState();
			if (state.equals(DownloadState.PGDownloadStateInProgressContent) || state.equals(DownloadState.PGDownloadStateInProgressMovie)
					|| state.equals(DownloadState.PGDownloadStateUnziping)) {
				// Even in an active state, the item counts as in progress only until both values
				// reach 100.
				return percentDone < 100 || percentTotal < 100;
			}
		} catch (Throwable t) {
			// Any error while reading the state, such as a null item, gives false.
			t.printStackTrace();
		}
		return false;
	}

	/**
	 * @return {@code true} if this item is in active state {@link DownloadState#PGDownloadStateUnziping}.
	 */
	public boolean isUnzipping() {
		try {
			return item.getState().equals(DownloadState.PGDownloadStateUnziping);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}

}
