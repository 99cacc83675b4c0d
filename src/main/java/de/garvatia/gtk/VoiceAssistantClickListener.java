/*
 * Click handler that starts VoiceAssistantActivity through the home fragment, with the stored
 * activity used only as the intent's context; any failure is printed and swallowed.
 */
package de.garvatia.gtk;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

final class VoiceAssistantClickListener implements View.OnClickListener {
    private final HomeFragment hf;
    private final Activity activity;

    VoiceAssistantClickListener(HomeFragment hf, Activity activity){
        this.hf = hf;
        this.activity = activity;
    }

    public void onClick(View v){
        try {
            Intent intent = new Intent(this.activity, VoiceAssistantActivity.class);
            this.hf.startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
