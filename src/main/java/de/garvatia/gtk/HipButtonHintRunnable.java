/*
 * Builds a queue holding one hint, anchored on the home fragment's voice assistant button, with
 * title and message from string resources and the key Hip_VA_BUTTON5, then calls showNext on it.
 * The queue also receives the preference store singleton. Any failure is printed and swallowed, so
 * the thread running this continues.
 */
package de.garvatia.gtk;

import android.view.View;
import android.view.ViewGroup;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.gui.view.HipView;

final class HipButtonHintRunnable implements Runnable {
    private final HomeFragment hf;
    private final ViewGroup container;

    HipButtonHintRunnable(HomeFragment hf, ViewGroup container){
        this.hf = hf;
        this.container = container;
    }

    public void run(){
        try{
            HipView.HipViewQueue queue = new HipView.HipViewQueue(this.hf.getContext(), this.container, PreferenceStore.getInstance());
            // The four arrays are read together by index, so the loop bound must match their
            // length of one.
            View[] target = new View[]{
                    this.hf.views.voiceAssistantButton,
            };
            String[] hipTitle = new String[]{this.hf.getString(R.string.hipPsaButtonTitle)};
            String[] hipMsg = new String[]{this.hf.getString(R.string.hipPsaButton)};
            String[] hipKey = new String[]{"Hip_VA_BUTTON5"};
            for(int i = 0; i <= 0; i++){
                queue.items.add(queue.new Item(target[i], hipTitle[i], hipMsg[i], hipKey[i], (byte) 0));
            }
            queue.showNext();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
