/*
 * Shows a web page whose URL comes from "extra.url" in a WebView, optionally setting the title and
 * bookmark visibility from other extras. Up to four JavaScript snippets can be passed in. One runs
 * at the start and one at the end of every page load. Two more run only on the first page start or
 * finish, guarded by flags on the activity. JavaScript is enabled only when at least one snippet
 * is given.
 */
package de.garvatia.gtk;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.BaseActivity;

public class SimpleWebViewActivity extends BaseActivity {
	
	/**
	 * The flags live as long as the activity, so the once-snippets run for the first page only and
	 * not for later navigations; a recreated activity starts with both false again.
	 */
	private boolean beforeOnceDone = false;
	private boolean afterOnceDone = false;
	
	@Override public void onCreate(final Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			
			this.setContentView(R.layout.content_webview);
			
			if (this.getIntent().getStringExtra("extra.title") != null) {
				actionBarHelper.setContentAreaTitle(this.getIntent().getStringExtra("extra.title"));
			}
			
			// The bookmark stays hidden unless the intent sets "extra.actionbar.search" to true.
			actionBarHelper.setBookmarkVisible(this.getIntent().getBooleanExtra("extra.actionbar.search", false));
			
			final String url = this.getIntent().getStringExtra("extra.url");
			final String jsAfterCall = this.getIntent().getStringExtra("extra.js.after");
			final String jsBeforeCall = this.getIntent().getStringExtra("extra.js.before");
			final String jsAfterOnceCall = this.getIntent().getStringExtra("extra.js.after.once");
			final String jsBeforeOnceCall = this.getIntent().getStringExtra("extra.js.before.once");
			
			final WebView webView = (WebView) findViewById(R.id.contentWebView);
			
			if (jsAfterCall != null || jsBeforeCall != null || jsAfterOnceCall != null || jsBeforeOnceCall != null) {
				webView.getSettings().setJavaScriptEnabled(true);
			}
			
			webView.loadUrl(url);
			
			webView.setWebViewClient(new WebViewClient() {
				@Override public void onPageStarted(final WebView webView, final String url, final Bitmap favicon) {
					try {
						super.onPageStarted(webView, url, favicon);
						
						// On start the every-page snippet runs before the once-snippet.
						if (jsBeforeCall != null) {
							// A null callback discards the script's result.
							webView.evaluateJavascript(jsBeforeCall, null);
						}
						
						if (!SimpleWebViewActivity.this.beforeOnceDone && jsBeforeOnceCall != null) {
							webView.evaluateJavascript(jsBeforeOnceCall, null);
							SimpleWebViewActivity.this.beforeOnceDone = true;
						}
						
					} catch (final Throwable t) {
						t.printStackTrace();
					}
				}
				
				@Override public void onPageFinished(final WebView webView, final String url) {
					try {
						
						// The shared page-loaded handling runs before any after-snippet.
						WebViewHelper.onPageLoaded(webView);
						
						// On finish the order is reversed compared with onPageStarted: the
						// once-snippet runs first, then the every-page snippet.
						if (!SimpleWebViewActivity.this.afterOnceDone && jsAfterOnceCall != null) {
							webView.evaluateJavascript(jsAfterOnceCall, null);
							SimpleWebViewActivity.this.afterOnceDone = true;
						}
						
						if (jsAfterCall != null) {
							webView.evaluateJavascript(jsAfterCall, null);
						}
						
						super.onPageFinished(webView, url);
						
					} catch (final Throwable t) {
						t.printStackTrace();
					}
				}
			});
			
		} catch (final Throwable t) {
			t.printStackTrace();
		}
	}
	
}
