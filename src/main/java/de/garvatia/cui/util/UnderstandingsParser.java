/*
 * Deserializes JSON from the reader into an UnderstandingsWrapper with Gson and returns its
 * understandings array; if parsing or reading throws, including on the null result Gson gives for
 * empty input, it returns an empty array instead.
 */
package de.garvatia.cui.util;

import com.google.gson.Gson;

import de.garvatia.cui.bean.Understanding;
import de.garvatia.cui.bean.UnderstandingsWrapper;

import java.io.Reader;

public final class UnderstandingsParser {

    public static Understanding[] parseUnderstandings(Reader data) {
        try{
            Gson gson = new Gson();
            UnderstandingsWrapper wrapper = gson.fromJson(data, UnderstandingsWrapper.class);
            return wrapper.getUnderstandings();
        }catch (Throwable t){
            t.printStackTrace();
        }
        return new Understanding[0];
    }
}
