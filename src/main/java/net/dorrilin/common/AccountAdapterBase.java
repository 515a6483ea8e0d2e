/*
 * Lists accounts found on the server and runs new searches through AccountFilter. One constructor
 * seeds rows already found and records their term. The other starts empty and fires a search at
 * once. performFiltering runs on the filter's thread: it calls Api, turns each JSON account into a
 * ContentValues row with toRow, and leaves publishResults to hand the rows to the list. The
 * volatile filtering flag is shared between that thread and callers of isCurrentlyFiltering.
 * getView draws String rows as headers and ContentValues rows as accounts. onItemClick opens
 * AccountInfo with the id from getItemId.
 */
package net.dorrilin.common;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list of accounts found on the server. Rows are ContentValues with the keys of the server's
 * account rows (accountID, sortName, name, title, orgName, thumbnail), String rows are headers.
 * Its filter searches the server for the typed term: the directory's staff, or with orgOnly the
 * accounts of one organization. An account row's id is its accountID.
 */
public class AccountAdapterBase<K, T> extends PLArrayAdapter<K, T> implements AdapterView.OnItemClickListener {

	protected Activity context;
	private final int orgID;
	private final boolean orgOnly;
	/** The term the rows given to the constructor were found with; reset() goes back to it. */
	private final String searchString;
	private AccountFilter filter;
	/**
	 * Written on the filter's thread and read from the UI thread, hence volatile.
	 */
	private volatile boolean filtering;

	/** Shows accounts already found with searchString; a new term searches the directory's staff. */
	public AccountAdapterBase(Activity context, List accounts, String searchString) {
		super(accounts);
		this.context = context;
		this.orgID = 0;
		this.orgOnly = false;
		this.searchString = searchString;
		// The filter's currentConstraint is set to the term the given rows were found with, so it
		// agrees with what is already shown.
		getFilter().currentConstraint = searchString;
	}

	/** Starts empty and searches for searchString at once; with orgOnly, only orgID's accounts. */
	public AccountAdapterBase(Activity context, String searchString, int orgID, boolean orgOnly) {
		super(new ArrayList<Object>());
		this.context = context;
		this.orgID = orgID;
		this.orgOnly = orgOnly;
		// This constructor keeps no seed term, so reset() sets currentConstraint back to null.
		this.searchString = null;
		// A null term leaves the list empty and starts no search.
		if (searchString != null)
			getFilter().filter(searchString);
	}

	/** True from the start of a search until its rows are shown. */
	public boolean isCurrentlyFiltering() {
		return filtering;
	}

	@Override
	public AccountFilter getFilter() {
		// Created lazily so the constructors can reach the filter before any search has run.
		if (filter == null)
			filter = new AccountFilter();
		return filter;
	}

	@Override
	public void reset() {
		super.reset();
		// After the base reset, the constraint returns to the constructor's term.
		getFilter().currentConstraint = searchString;
	}

	@Override
	public long getItemId(int position) {
		Object row = getItem(position);
		// Header strings and any other non-ContentValues row get -1.
		return row instanceof ContentValues ? ((ContentValues) row).getAsInteger("accountID") : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object row = getItem(position);
		if (isHeader(row)) {
			if (convertView == null)
				convertView = PLUtil.inflate(R.layout.simple_list_header, parent);
			((TextView) convertView).setText((String) row);
			return convertView;
		}

		ViewHolder.TwoLineRowWithImage holder;
		if (convertView == null) {
			convertView = PLUtil.inflate(R.layout.two_line_image_row, parent);
			holder = new ViewHolder.TwoLineRowWithImage();
			holder.line1 = (TextView) convertView.findViewById(android.R.id.text1);
			holder.line2 = (TextView) convertView.findViewById(android.R.id.text2);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder.TwoLineRowWithImage) convertView.getTag();
		}

		ContentValues account = (ContentValues) row;
		String sortName = account.getAsString("sortName");
		// Falls back to the full name when sortName doesn't pass PLUtil.validateString.
		holder.line1.setText(PLUtil.validateString(sortName) ? sortName : account.getAsString("name"));

		// "Title (Organization)", or the organization alone
		String title = account.getAsString("title"), orgName = account.getAsString("orgName");
		// Example: title "Teacher" with orgName "North" gives "Teacher (North)". No title gives
		// just "North". With neither, the result is "" and the line is hidden below.
		String secondLine = PLUtil.validateString(title) ? title + (PLUtil.validateString(orgName) ? " (" + orgName + ")" : "")
				: PLUtil.validateString(orgName) ? orgName : "";
		holder.line2.setVisibility(secondLine.length() > 0 ? View.VISIBLE : View.GONE);
		holder.line2.setText(secondLine);

		// account_default is passed as the fallback drawable for the thumbnail.
		setThumbnail(holder.image, account.getAsString("thumbnail"), R.drawable.account_default);
		return convertView;
	}

	/** Opens the tapped account's info, as seen from the directory. */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(context, AccountInfo.class);
		// The id comes from getItemId, so it is the row's accountID.
		intent.putExtra("accountID", (int) id);
		intent.putExtra("inDirectory", true);
		context.startActivity(intent);
	}

	/**
	 * Searches on the filter's thread. A term with a word shorter than 2 characters (or none)
	 * finds nothing without asking the server; a failed request finds nothing either.
	 */
	public class AccountFilter extends PLFilter {

		AccountFilter() {
			super(AccountAdapterBase.this);
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Set here on the filter's thread, and cleared in publishResults once the rows reach
			// the list.
			filtering = true;
			// Null becomes "" and outer spaces are trimmed, so "  ab cd " is searched as "ab cd".
			String term = constraint == null ? "" : constraint.toString().trim();
			List<Object> rows = new ArrayList<Object>();
			if (isSearchable(term)) {
				JSONArray accounts;
				if (orgOnly) {
					// With orgOnly, all of the organization's accounts are fetched and then
					// narrowed locally with matches(). Otherwise the server does the search.
					accounts = Api.AccountsGet(orgID);
				} else {
					JSONObject found = Api.DirectorySearchAccounts(null, term, false);
					// A failed search (null) or a reply without an "accounts" array yields no
					// rows.
					accounts = found != null ? found.optJSONArray("accounts") : null;
				}
				if (accounts != null) {
					for (int i = 0; i < accounts.length(); i++) {
						JSONObject account = accounts.optJSONObject(i);
						// Entries that aren't JSON objects are skipped.
						if (account != null && (!orgOnly || matches(account, term)))
							rows.add(toRow(account));
					}
				}
			}
			FilterResults results = new FilterResults();
			results.values = rows;
			results.count = rows.size();
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			super.publishResults(constraint, results);
			// Cleared only after the base class has published, so isCurrentlyFiltering stays true
			// until the rows are in.
			filtering = false;
		}
	}

	private static boolean isSearchable(String term) {
		if (term.length() == 0)
			return false;
		// The term was trimmed, so split yields no empty first word. "jo smith" passes, while "j
		// smith" fails on "j".
		for (String word : term.split("\\s+")) {
			if (word.length() < 2)
				return false;
		}
		return true;
	}

	/** An organization's account matches when its name, sort name or title holds the term. */
	private static boolean matches(JSONObject account, String term) {
		String text = account.optString("name") + " " + account.optString("sortName") + " " + account.optString("title");
		// Case-insensitive substring search over the three fields joined by spaces, so a term can
		// span fields. Name "Ann" and sort name "Lee" give "Ann Lee ...", which matches "ann lee".
		return text.toLowerCase().contains(term.toLowerCase());
	}

	private static ContentValues toRow(JSONObject account) {
		ContentValues row = new ContentValues();
		// optInt gives 0 and optString gives "" for missing keys, so every row carries all six
		// keys.
		row.put("accountID", account.optInt("accountID"));
		for (String key : new String[] {"sortName", "name", "title", "orgName", "thumbnail"})
			row.put(key, account.optString(key));
		return row;
	}
}
