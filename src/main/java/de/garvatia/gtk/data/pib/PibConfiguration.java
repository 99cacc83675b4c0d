package de.garvatia.gtk.data.pib;

import android.support.annotation.Keep;

/**
 *  This class is used to be able to deserialize JSON into an Object
 */
@Keep
public class PibConfiguration {

	private String psaBackendURL;

	private String dealerSearchInfoMessage;

	private String faqURL;

	private String analyticsURL;

	/**
	 * Defaults to true, so the hint shows when the flag is absent unless deserialization
	 * overwrites field defaults.
	 */
	private boolean showDealerSearchHint = true;

	public String getAnalyticsURL() {
		return analyticsURL;
	}

	public String getDealerSearchInfoMessage() {
		return dealerSearchInfoMessage;
	}

	public String getFaqURL() {
		return faqURL;
	}

	public String getPsaBackendURL() {
		return psaBackendURL;
	}

	public boolean hasShowDealerSearchHint() {
		return showDealerSearchHint;
	}
}
