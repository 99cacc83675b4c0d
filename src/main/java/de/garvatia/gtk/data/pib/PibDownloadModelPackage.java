/*
 * Describes one downloadable model package: identifying data such as model name, year and wkd,
 * display text, the connect, content, movie and marketing clip URLs, a type, a sublabel and
 * optional version, display size and notice. Each field has exactly one getter and one setter and
 * no other logic, so a value changes only through its setter or whatever fills the fields
 * directly.
 */
package de.garvatia.gtk.data.pib;

import android.support.annotation.Keep;

/**
 *  This class is used to be able to deserialize JSON into an Object
 */
@Keep
public class PibDownloadModelPackage {

	private String modelName;

	/**
	 * A primitive int, so a missing year reads as 0 rather than null, unlike version and
	 * displaySize.
	 */
	private int modelYear;

	private String wkd;

	private String name;

	private String displayTitle;

	/**
	 * Held as the raw string; nothing in this class parses it as a date.
	 */
	private String lastModified;

	private String connectURL;

	private String contentURL;

	private String movieURL;

	private String marketingClipsURL;

	private String type;

	private String sublabel;

	/**
	 * A boxed Integer: null means no version was given, and unboxing it to int without a null
	 * check throws a NullPointerException.
	 */
	private Integer version;

	private Integer displaySize;

	private PibDownloadModelPackageNotice notice;

	/**
	 * Stored as given; nothing in this class compiles or applies it as a pattern.
	 */
	private String pictureServiceVINPattern;

	/**
	 * False unless set; it is read through hasPsaSupport, not a get method.
	 */
	private boolean psaSupport;

	public String getConnectURL() {
		return connectURL;
	}

	public String getContentURL() {
		return contentURL;
	}

	public Integer getDisplaySize() {
		return displaySize;
	}

	public String getDisplayTitle() {
		return displayTitle;
	}

	public String getLastModified() {
		return lastModified;
	}

	public String getMarketingClipsURL() {
		return marketingClipsURL;
	}

	public String getModelName() {
		return modelName;
	}

	public int getModelYear() {
		return modelYear;
	}

	public String getMovieURL() {
		return movieURL;
	}

	public String getName() {
		return name;
	}

	public PibDownloadModelPackageNotice getNotice() {
		return notice;
	}

	public String getPictureServiceVINPattern() {
		return pictureServiceVINPattern;
	}

	public String getSublabel() {
		return sublabel;
	}

	public String getType() {
		return type;
	}

	public Integer getVersion() {
		return version;
	}

	public String getWkd() {
		return wkd;
	}

	public boolean hasPsaSupport() {
		return psaSupport;
	}

	public void setConnectURL(String connectURL) {
		this.connectURL = connectURL;
	}

	public void setContentURL(String contentURL) {
		this.contentURL = contentURL;
	}

	public void setDisplaySize(Integer displaySize) {
		this.displaySize = displaySize;
	}

	public void setDisplayTitle(String displayTitle) {
		this.displayTitle = displayTitle;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public void setMarketingClipsURL(String marketingClipsURL) {
		this.marketingClipsURL = marketingClipsURL;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public void setModelYear(int modelYear) {
		this.modelYear = modelYear;
	}

	public void setMovieURL(String movieURL) {
		this.movieURL = movieURL;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNotice(PibDownloadModelPackageNotice notice) {
		this.notice = notice;
	}

	public void setPictureServiceVINPattern(String pictureServiceVINPattern) {
		this.pictureServiceVINPattern = pictureServiceVINPattern;
	}

	public void setPsaSupport(boolean psaSupport) {
		this.psaSupport = psaSupport;
	}

	public void setSublabel(String sublabel) {
		this.sublabel = sublabel;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public void setWkd(String wkd) {
		this.wkd = wkd;
	}
}
