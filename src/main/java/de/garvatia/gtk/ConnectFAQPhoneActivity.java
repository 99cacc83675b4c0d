/*
 * Shows every FAQ section in one expandable list on phones and narrows that list as the user types
 * in the search field. Each text change passes the whole current search text to the adapter.
 */
package de.garvatia.gtk;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.porsche.cn.goodtoknow.R;

import de.garvatia.gtk.adapter.FaqExpandableAdapter;

/**
 * This activity displays phone specific layout of FAQ section
 * 
 */

public class ConnectFAQPhoneActivity extends BaseFaqActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.connect_faq_phone_layout);

			final ExpandableListView faqList= (ExpandableListView)findViewById(R.id.faq_content_list);
			// A single adapter serves all sections, so one filter call covers the whole list.
			final FaqExpandableAdapter adapter = new FaqExpandableAdapter(this);

			faqList.setAdapter(adapter);

			EditText searchInput = (EditText) findViewById(R.id.faq_search_input);
			// Only onTextChanged does work; the before and after callbacks are left empty.
			searchInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					try {
						// runs every section filter of the adapter with the new search text
						adapter.applyFilter(s.toString());
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

		} catch (Throwable e) {
			// Failures while building the screen are only printed, and the search listener may
			// then be missing.
			e.printStackTrace();
		}
	}

}
