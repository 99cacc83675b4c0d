/*
 * Turns dealer-search JSON responses into lists of PlaceInfo, with one static parser for each of
 * two response shapes. Both parsers pass text fields through trimOrNull. An instance only holds a
 * country-to-region table together with fixed region codes and service addresses.
 */
package de.garvatia.gtk.data;

import android.util.Log;

import de.garvatia.gtk.model.PlaceInfo;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses dealer lists returned by the dealer search services.
 */
public class DealerParser {
	/**
	 * The values "no", "dk", "usa", "can" and "china" also appear as region values in
	 * regionByCountry.
	 */
	private final String norwayCode = "no";
    private final String denmarkCode = "dk";
    private final String usaCode = "usa";
    private final String canadaCode = "can";
    private final String chinaCode = "china";

	/**
	 * Maps lowercase two-letter country codes to region keys and is filled by an instance
	 * initializer of an anonymous HashMap subclass. Several countries share one region; for
	 * example, both "hk" and "cn" map to "china". The map is public and can be changed by callers.
	 */
	public Map<String, String> regionByCountry = new HashMap<String, String>() {
		{
			put("au","australia");
			put("bn","pap");
			put("kh","pap");
			put("dk","dk");
			put("ee","eastern-europe");
			put("gr","eastern-europe");
			put("gb","uk");
			put("hk","china");
			put("id","pap");
			put("il","eastern-europe");
			put("lk","pap");
			put("my","pap");
			put("mn","pap");
			put("no","no");
			put("ph","pap");
			put("pl","eastern-europe");
			put("pt","portugal");
			put("ru","russia");
			put("ch","swiss");
			put("sg","pap");
			put("sk","eastern-europe");
			put("sv","eastern-europe");
			put("kr","pap");
			put("za","middle-east");
			put("tw","pap");
			put("th","pap");
			put("cz","eastern-europe");
			put("tr","eastern-europe");
			put("ua","eastern-europe");
			put("hu","eastern-europe");
			put("vn","pap");
			put("fr","france");
			put("de","germany");
			put("cn","china");
            put("us","usa");
            put("ca","can");
		}
	};

	private final String dealerServiceUrl = "http://www.brand.example/all/DealerAppService/Enquiry.asmx/GetDealers?searchMode=proximity&_locationType=centre";
	private final String dealerConfigUrl = "http://content.example/p/dealers_?.json";
	private final String dealerLocatorUrl = "http://dealers.example/PD/connector/hook.php?action=getDealersLoc";

	public DealerParser() {

	}

	/**
	 * Parses dealers from the "dealerSearchResult" array.
	 *
	 * @param dealerJsonObj
	 * @return
	 */
    public static List<PlaceInfo> parseDealerSearchResult(final JSONObject dealerJsonObj) {
        // Each element of dealerSearchResult becomes one PlaceInfo, read through the keys "mail",
        // "lat", "long" and "postCode", which differ from parseDealerArray. A null object gives an
        // empty list.
        List<PlaceInfo> places = new LinkedList<PlaceInfo>();

        if (dealerJsonObj != null) {
            try {
                final JSONArray resultArray = dealerJsonObj.getJSONArray("dealerSearchResult");
                for (int i = 0; i < resultArray.length(); i++) {
                    final JSONObject currentObj = resultArray.getJSONObject(i);
                    final PlaceInfo pi = new PlaceInfo();
                    pi.city = trimOrNull(currentObj.getString("city"));
                    pi.email = trimOrNull(currentObj.getString("mail"));
                    pi.latitude = currentObj.getDouble("lat");
                    pi.longitude = currentObj.getDouble("long");
                    pi.name = trimOrNull(currentObj.getString("name"));
                    pi.phone = trimOrNull(currentObj.getString("phone"));
                    pi.street = trimOrNull(currentObj.getString("street"));
                    pi.website = trimOrNull(currentObj.getString("url"));
                    pi.zip = trimOrNull(currentObj.getString("postCode"));
                    places.add(pi);
                }
            } catch (final JSONException je) {
                Log.e(DealerParser.class.toString(), "Error parsing dealers", je);
            }
        }
        return places;
    }

	/**
	 * Parses dealers from the "array" element, which holds arrays of dealer objects.
	 * 
	 * @param dealerJsonObj
	 * @return
	 */
    public static List<PlaceInfo> parseDealerArray(final JSONObject dealerJsonObj) {
        // The "array" element is a list of lists and is flattened in order; for example,
        // [[a,b],[c]] yields a, b, c. A null object gives an empty list.
        List<PlaceInfo> places = new LinkedList<PlaceInfo>();

        if (dealerJsonObj != null) {
            try {
                final JSONArray mainArray = dealerJsonObj.getJSONArray("array");
                for (int i = 0; i < mainArray.length(); i++) {
                    final JSONArray currentObjects = mainArray.getJSONArray(i);
                    for (int j = 0; j < currentObjects.length(); j++) {
                        final JSONObject currentObj = currentObjects
                                .getJSONObject(j);
                        final PlaceInfo pi = new PlaceInfo();
                        pi.zip = trimOrNull(currentObj.getString("dealerZip"));
                        pi.city = trimOrNull(currentObj.getString("dealerCity"));
                        pi.website = trimOrNull(currentObj.getString("hostName"));
                        pi.email = trimOrNull(currentObj.getString("dealerEmail"));
                        pi.street = trimOrNull(currentObj.getString("dealerAddress"));
                        pi.latitude = currentObj.getDouble("latitude");
                        pi.longitude = currentObj.getDouble("longitude");
                        pi.phone = trimOrNull(currentObj.getString("dealerPhone"));
                        pi.name = trimOrNull(currentObj.getString("dealerName"));
                        places.add(pi);
                    }
                }
            } catch (final JSONException je) {
                Log.e(DealerParser.class.toString(), "Error parsing dealers", je);
            }
        }
        return places;
    }

    /**
     * Trims surrounding whitespace and passes null through unchanged.
     */
    private static String trimOrNull(String source) {
        return source != null ? source.trim() : null;
    }
}
