/*
 * Dialog that lets the user turn sharing on or off, stored under the "sharing-check" preference.
 * onCreateView inflates the layout, onCreateDialog removes the title bar and dims the background
 * lightly, and onActivityCreated loads the checkbox state, keeps its drawable in step and saves
 * the choice on confirm. Confirming with the box unchecked also calls EventLogger.upload(false,
 * false) before the dialog closes.
 */
package de.garvatia.gtk;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.AppApplication;
import de.garvatia.gtk.logging.EventLogger;

public final class PrivacyDialogFragment extends DialogFragment  {

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    try {
      // If onCreateView returned its fallback TextView, these lookups find nothing, and the catch
      // below absorbs the resulting failure.
      final CheckBox cb = ( CheckBox ) getView().findViewById(R.id.privacyAgreeCheckBox);
      TextView confirm = ( TextView ) getView().findViewById(R.id.privacyOkayTextView);

      String appPackage = AppApplication.getAppContext().getPackageName();
      // With no stored value, package names ending in ".de" or ".en" start unchecked and all
      // others start checked.
      if (appPackage.endsWith(".de") || appPackage.endsWith(".en"))
        cb.setChecked(PreferenceStore.getInstance().getBoolean("sharing-check", false));
      else
        cb.setChecked(PreferenceStore.getInstance().getBoolean("sharing-check", true));

      // box_select_1 marks a checked box and box_select_0 an unchecked one.
      if (cb.isChecked())
        cb.setButtonDrawable(R.drawable.box_select_1);
      else
        cb.setButtonDrawable(R.drawable.box_select_0);
      cb.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          try {
            // The CheckBox has already toggled when this listener runs, so isChecked reads the new
            // state.
            if (cb.isChecked())
              cb.setButtonDrawable(R.drawable.box_select_1);
            else
              cb.setButtonDrawable(R.drawable.box_select_0);
          } catch (Throwable te) {
            te.printStackTrace();
          }
        }
      });

      confirm.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          try {
            // The saved value is what the next opening of this dialog loads.
            PreferenceStore.getInstance().putBoolean("sharing-check", cb.isChecked());
            if (!cb.isChecked())
              EventLogger.getInstance().upload(false, false);
            dismiss();
          } catch (Throwable t) {
            t.printStackTrace();
          }
        }
      });

      super.onActivityCreated(savedInstanceState);
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // Removes the title bar and dims the background to 0.2.
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    dialog.getWindow().setDimAmount(0.2f);
    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    try {
      // On failure a TextView with the localized error text is returned, or the raw exception
      // message if that fails too.
      return inflater.inflate(R.layout.privacy_settings, container, false);
    } catch (Throwable t) {
      System.gc();
      t.printStackTrace();
      try {
        Context c = getContext();
        TextView errTextView = new TextView(c);
        errTextView.setText(c.getText(R.string.techErrorOnViewCreate));
        return errTextView;
      } catch (Throwable te) {
        te.printStackTrace();
        TextView errTextView = new TextView(getContext());
        errTextView.setText(t.getMessage());
        return errTextView;
      }
    }
  }
}
