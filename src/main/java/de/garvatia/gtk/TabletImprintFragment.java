/*
 * Shows legal pages in a dialog, starting with the imprint in the current language. Text links
 * switch the WebView to the license page, open the privacy dialog or close the dialog. Each page
 * comes from a downloaded disclaimer folder when a file exists there, and from bundled assets
 * otherwise. The views are wired in onActivityCreated, after onCreateView has inflated the layout,
 * and onResume sizes the window to 60% of the screen in each direction.
 */
package de.garvatia.gtk;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.util.StorageManager;

import java.io.File;

public final class TabletImprintFragment extends DialogFragment {
  String logTag = "TabletImprintFragment";

  /**
   * Builds a file URL for "legal_<pageName>.html"; for example, "imprint_de" gives
   * "legal_imprint_de.html". The file is taken from the disclaimer subfolder if it exists there,
   * else from android_asset/legal, and any throwable yields an empty string.
   */
  private static String legalUrl(String pageName) {
    try {
      final String legalPage = "legal_" + pageName + ".html";
      final String assetPath = "/android_asset/legal/" + legalPage;
      final String disclaimerFile = StorageManager
          .getInstance()
          .getSubDir("disclaimer")
          .getAbsolutePath() + System.getProperty("file.separator") + legalPage;
      if (new File(disclaimerFile).exists())
        return "file://" + disclaimerFile;
      else
        return "file://" + assetPath;
    } catch (final Throwable t) {
      t.printStackTrace();
      return "";
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // requestFeature must be called before the dialog's content is set, so it goes here rather
    // than in a later callback.
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    dialog.getWindow().setDimAmount(0.2f);
    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    try {
      return inflater.inflate(R.layout.tablet_imprint, container, false);
    } catch (Throwable t) {
      System.gc();
      t.printStackTrace();
      try {
        final Context c = getContext();
        TextView v = new TextView(c);
        v.setText(c.getText(R.string.techErrorOnViewCreate));
        return v;
      } catch (Throwable e) {
        e.printStackTrace();
        TextView tv = new TextView(getContext());
        tv.setText(t.getMessage());
        return tv;
      }
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    try {
      final WebView webView = (WebView) getView().findViewById(R.id.newImprintWebView);
      final TextView backText = (TextView) getView().findViewById(R.id.imprintBackTextView);
      final TextView legalText = (TextView) getView().findViewById(R.id.imprintLegalTextView);
      final TextView privacyText = (TextView) getView().findViewById(R.id.imprintPrivacyTextView);

      // The first page shown is the imprint for the language code reported by GTKApp.
      webView.loadUrl(legalUrl("imprint_" + GTKApp.getLanguageCode()));

      legalText.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          try {
            webView.loadUrl(legalUrl("licenses_android"));
            // The license link hides itself once used, and nothing in this class shows it again.
            legalText.setVisibility(View.GONE);
          } catch (Throwable t) {
            t.printStackTrace();
          }
        }
      });

      backText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          try {
            dismiss();
          } catch (Throwable t) {
            t.printStackTrace();
          }
        }
      });

      privacyText.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          try {

            // This dialog is closed before the privacy dialog is shown, so only one of them is
            // open.
            dismiss();
            (new PrivacyDialogFragment()).show(getFragmentManager(), "PRIVACY_DIALOG");
          } catch (Throwable t) {
            t.printStackTrace();
          }
        }
      });


    } catch (Throwable t) {
      t.printStackTrace();
    }
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onResume() {
    try {
      int dialogWidth;
      int dialogHeight;

      WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      Point size = new Point();
      display.getSize(size); // requires API 13
      // For example, a 1280x800 display gives a 768x480 dialog; the cast to int truncates toward
      // zero.
      dialogWidth = (int) (size.x * 0.6f);
      dialogHeight = (int) (size.y * 0.6f);

      getDialog().getWindow().setLayout(dialogWidth, dialogHeight);

      // super.onResume sits in the same try, so it runs only when the sizing above succeeded.
      super.onResume();
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }
}
