/*
 * Adds the values the device keeps for a package to the server's package description: three
 * androidDM ids and local paths for content and video, each with a getter and setter.
 */
package de.garvatia.gtk.data.pib;

import android.support.annotation.Keep;

/**
 *  This class is used to be able to deserialize JSON into an Object
 */
@Keep
public class DownloadModelPackage extends PibDownloadModelPackage {

	/**
	 * A boxed Long, so null means no id is stored; the same holds for the other two ids.
	 */
	private Long androidDMContentId;

	private Long androidDMVideoId;

	private Long androidDMConnectServiceId;

	/**
	 * Kept as a plain string; nothing here checks that the path exists.
	 */
	private String androidPathContent;

	private String androidPathVideo;

	public Long getAndroidDMConnectServiceId() {
		return androidDMConnectServiceId;
	}

	public Long getAndroidDMContentId() {
		return androidDMContentId;
	}

	public Long getAndroidDMVideoId() {
		return androidDMVideoId;
	}

	public String getAndroidPathContent() {
		return androidPathContent;
	}

	public String getAndroidPathVideo() {
		return androidPathVideo;
	}

	public void setAndroidDMConnectServiceId(Long androidDMConnectServiceId) {
		this.androidDMConnectServiceId = androidDMConnectServiceId;
	}

	public void setAndroidDMContentId(Long androidDMContentId) {
		this.androidDMContentId = androidDMContentId;
	}

	public void setAndroidDMVideoId(Long androidDMVideoId) {
		this.androidDMVideoId = androidDMVideoId;
	}

	public void setAndroidPathContent(String androidPathContent) {
		this.androidPathContent = androidPathContent;
	}

	public void setAndroidPathVideo(String androidPathVideo) {
		this.androidPathVideo = androidPathVideo;
	}
}
