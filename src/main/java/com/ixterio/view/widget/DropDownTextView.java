/*
 * An autocomplete field whose drop-down opens on a tap and on any input, even an empty one, and
 * lists every header and then each stored suggestion that contains the typed text, ignoring case.
 * Callers fill the two lists with setHeaders and setSuggestions. The adapter's filter reads both
 * lists each time it runs, so a change shows at the next filtering.
 */
package com.ixterio.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;

import com.ixterio.client.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * A text field whose drop-down lists its fixed headers first and then the history entries that
 * hold the typed text.
 */
public class DropDownTextView extends AutoCompleteTextView {
	/**
	 * Each setter clears and copies into these lists, so later changes to the caller's list do not
	 * reach the drop-down.
	 */
	private final List<String> headers = new ArrayList<String>();
	private final List<String> suggestions = new ArrayList<String>();

	public DropDownTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Together with enoughToFilter returning true, a single typed character and also an empty
		// field trigger filtering.
		setThreshold(1);
		setAdapter(new EntriesAdapter(context));
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// showDropDown needs the view attached to a window. Before that the token is null,
				// so a tap is ignored.
				if (getWindowToken() != null) {
					showDropDown();
				}
			}
		});
	}

	public void setHeaders(List<String> headers) {
		this.headers.clear();
		this.headers.addAll(headers);
	}

	public void setSuggestions(Collection<String> suggestions) {
		this.suggestions.clear();
		this.suggestions.addAll(suggestions);
	}

	@Override
	public boolean enoughToFilter() {
		return true;
	}

	private class EntriesAdapter extends ArrayAdapter<String> {
		EntriesAdapter(Context context) {
			super(context, R.layout.drop_down_text_view_list_item, R.id.drop_down_item);
		}

		@Override
		public Filter getFilter() {
			return new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence typed) {
					// Null text becomes "", which every suggestion contains, so an empty field
					// lists all suggestions. For example, typed "Pa" becomes "pa", which matches
					// "Grant Park" but not "Loop".
					String text = typed == null ? "" : typed.toString().toLowerCase(Locale.US);
					List<String> entries = new ArrayList<String>(headers);
					for (String suggestion : suggestions) {
						// A suggestion equal to a header or to a suggestion already kept is
						// skipped, so each entry shows once. This check is case-sensitive, unlike
						// the match.
						if (suggestion.toLowerCase(Locale.US).contains(text) && !entries.contains(suggestion)) {
							entries.add(suggestion);
						}
					}
					FilterResults results = new FilterResults();
					results.values = entries;
					results.count = entries.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence typed, FilterResults results) {
					// performFiltering runs on the filter's worker thread and only builds a new
					// list. The adapter's contents are replaced here, on the main thread.
					clear();
					addAll((List<String>) results.values);
					notifyDataSetChanged();
				}
			};
		}
	}
}
