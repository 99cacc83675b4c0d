/*
 * Shows legal pages in a WebView, with three text buttons around it. The legal text button
 * switches the WebView between the imprint for the current language and the Android license
 * notices, and showingLicenses records which one is shown. The back button removes the fragment
 * with a slide animation, and the privacy button opens PrivacyDialogFragment. Every page URL comes
 * from getLegalUrl, which takes a copy in the storage folder named disclaimer over the bundled
 * asset.
 */
package de.garvatia.gtk;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.util.StorageManager;

import java.io.File;

/**
 * Shows the imprint and the license notices in a WebView and opens the privacy dialog.
 * Legal pages are loaded from the saved disclaimer folder if present, else from the assets.
 *
 * */
public final class ImprintFragment extends BaseTabFragment {
    /**
     * True while the license notices are shown. It starts false because onCreateView first loads
     * the imprint, and each tap on the legal text button flips it.
     */
    boolean showingLicenses = false;
    /**
     * Kept as a field so the legal text listener can hide it while the licenses show. The back
     * button is therefore usable only on the imprint page.
     */
    TextView backTextView;

    /**
     * With language code de this asks getLegalUrl for legal_imprint_de.html.
     */
    static String getImprintUrl(){
        return getLegalUrl("imprint_" + GTKApp.getLanguageCode());
    }

    static String getLegalUrl(String fileName){
        try {
            fileName = "legal_" + fileName+".html";
            final String assetUrlFromAssets = "/android_asset/legal/" + fileName;

            final String savedUrl =
                    StorageManager.getInstance().getSubDir("disclaimer").getAbsolutePath()
                            + System.getProperty("file.separator") + fileName;

            // A file saved in the folder takes the place of the bundled asset with the same name.
            if(new File(savedUrl).exists()){
                return "file://" + savedUrl;
            }

            return "file://" + assetUrlFromAssets;
        }catch(Throwable e){
            e.printStackTrace();
            // On any failure, such as the storage folder being unavailable, an empty string is
            // returned and passed to loadUrl.
            return "";
        }
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater,
                                   final ViewGroup container,
                                   final Bundle savedInstanceState) {
        try {
            // Captured once for the privacy listener, whereas the back listener asks the fragment
            // for its manager at click time.
            final FragmentManager fragmentManager = getFragmentManager();
            final View rootView = inflater.inflate(R.layout.imprint, container, false);

            final WebView webView = (WebView) rootView.findViewById(R.id.imprintWebView);
            // Force links and redirects to open in the WebView instead of in a browser
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public final void onPageFinished(final WebView view, final String url) {
                    try {
                        super.onPageFinished(view, url);
                        // Runs after every load, including each switch between the imprint and the
                        // licenses.
                        WebViewHelper.onPageLoaded(view);
                    } catch (final Throwable t) {
                        t.printStackTrace();
                    }
                }
            });

            final TextView legalTextView = (TextView) rootView.findViewById(R.id.imprintLegalTextView);
            final TextView privacyTextView = (TextView) rootView.findViewById(R.id.imprintPrivacyTextView);
            backTextView = (TextView) rootView.findViewById(R.id.imprintBackTextView);

            legalTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    try {
                        final WebView webView =
                                (WebView) ImprintFragment.this
                                        .getView().findViewById(R.id.imprintWebView);
                        final TextView legalTextView =
                                (TextView) ImprintFragment.this
                                        .getView().findViewById(R.id.imprintLegalTextView);

                        // The label always names the other page: while the licenses show it reads
                        // the back string, and while the imprint shows it reads the legal notices
                        // string.
                        if(!showingLicenses) {
                            backTextView.setVisibility(View.GONE);
                            webView.loadUrl(getLegalUrl("licenses_android"));
                            legalTextView.setText(R.string.simpleBack);
                            showingLicenses = true;
                        }else{
                            backTextView.setVisibility(View.VISIBLE);
                            webView.loadUrl(getImprintUrl());
                            legalTextView.setText(R.string.legalNotices);
                            showingLicenses = false;
                        }
                    }catch(Throwable e){
                        e.printStackTrace();
                    }
                }
            });

            backTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    try {
                        final FragmentTransaction transaction =
                                ImprintFragment.this.getFragmentManager().beginTransaction();

                        transaction.setCustomAnimations(
                                R.animator.slide_down,
                                R.animator.slide_down);

                        // Because the removal goes on the back stack, pressing back restores the
                        // fragment. commitAllowingStateLoss lets the commit go through even after
                        // the state is saved, but the change can then be lost on restore.
                        transaction.remove(ImprintFragment.this);
                        transaction.addToBackStack(null);
                        transaction.commitAllowingStateLoss();
                    }catch(Throwable e){
                        e.printStackTrace();
                    }
                }
            });

            privacyTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    try {
                        // Uses the manager captured in onCreateView and registers the dialog under
                        // the tag PRIVACY_DIALOG.
                        new PrivacyDialogFragment().show(fragmentManager, "PRIVACY_DIALOG");
                    }catch(Throwable e){
                        e.printStackTrace();
                    }
                }
            });

            // The first page is the imprint, which matches showingLicenses starting as false.
            webView.loadUrl(getImprintUrl());

            return rootView;
        }catch(Throwable e){
            // If building the view fails, a plain TextView with the error string takes its place
            // so the tab still shows something. If that string cannot be read either, the
            // exception message is shown instead.
            System.gc();
            e.printStackTrace();

            try {
                final Context context = getContext();
                final TextView textView = new TextView(context);
                textView.setText(context
                        .getText(R.string.techErrorOnViewCreate));
                return textView;
            }catch(Throwable t){
                t.printStackTrace();
                final TextView textView = new TextView(getContext());
                // getText not available -> nested error
                textView.setText(e.getMessage());
                return textView;
            }
        }
    }
}
