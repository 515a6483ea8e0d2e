/*
 * performFiltering runs off the main thread and picks the rows of adapter.base whose text contains
 * the query. publishResults then passes those rows to the adapter's setRows and remembers the
 * constraint. A header is added only just before its first matching row, so a header with no
 * matches under it is dropped.
 */
package net.dorrilin.common;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters a PLArrayAdapter's rows by the text of each row's getFilterString(), case-insensitively.
 * A header row is kept when a row under it matches; the full list comes back with an empty
 * constraint.
 */
public class PLFilter extends Filter {

	public interface PLFilterable {
		public String getFilterString();
	}

	protected final PLArrayAdapter adapter;
	protected String currentConstraint;

	public PLFilter(PLArrayAdapter adapter) {
		this.adapter = adapter;
	}

	public String getCurrentConstraint() {
		return currentConstraint;
	}

	@Override protected FilterResults performFiltering(CharSequence constraint) {
		String query = constraint == null ? "" : constraint.toString().trim().toLowerCase();
		List<Object> matches = new ArrayList<Object>();
		Object header = null;

		for (Object row : adapter.base) {
			if (adapter.isHeader(row)) {
				header = row;
				continue;
			}
			// Rows that aren't PLFilterable are matched on their toString text.
			String text = row instanceof PLFilterable ? ((PLFilterable) row).getFilterString() : String.valueOf(row);
			if (query.length() == 0 || (text != null && text.toLowerCase().contains(query))) {
				// header is cleared after it is added so it isn't added again for later matches
				// under it; for example, rows "A", a1, a2 with a query matching a1 and a2 give
				// "A", a1, a2.
				if (header != null) {
					matches.add(header);
					header = null;
				}
				matches.add(row);
			}
		}

		FilterResults results = new FilterResults();
		results.values = matches;
		results.count = matches.size();
		return results;
	}

	@SuppressWarnings("unchecked")
	@Override protected void publishResults(CharSequence constraint, FilterResults results) {
		currentConstraint = constraint == null ? null : constraint.toString();
		adapter.setRows((List<Object>) results.values);
	}
}
