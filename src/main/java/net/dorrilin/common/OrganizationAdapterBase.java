/*
 * Backs the organization list by mixing row kinds in one adapter and picking a layout by row type.
 * getItemViewType takes the type from an OrganizationWrapper, gives ALL_STATUS for an AllStatusRow
 * and leaves other rows to PLArrayAdapter. getView then draws a header for type HEADER, the
 * all-organizations status row, or a two-line row with a thumbnail. The adapter is also its own
 * item click listener, so the list must register it for taps to open OrganizationInfo. getAllItems
 * flattens the organization rows for callers that need every organization.
 */
package net.dorrilin.common;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.j256.ormlite.stmt.PreparedQuery;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.model.Organization;

import org.holoeverywhere.widget.TextView;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * The organization list: String section headers, Organizations, and the status rows a directory
 * puts on top (an OrganizationWrapper per organization with a status, or one AllStatusRow when
 * they all share it). Headers and the AllStatusRow can't be tapped; tapping an organization opens
 * its OrganizationInfo.
 */
public class OrganizationAdapterBase extends PLArrayAdapter<String, Organization> implements AdapterView.OnItemClickListener {

	/** Row types; an OrganizationWrapper brings its own (3 or 4). */
	private static final int HEADER = 0, ORGANIZATION = 1, ALL_STATUS = 2, STATUS = 3, ADDRESS = 4;

	/** A row of the list other than a header or a bare Organization; filtered by its text. */
	public interface OrganizationRow extends PLFilter.PLFilterable {
	}

	/**
	 * An organization shown as a row of the given type: 3 shows its status under its name, 4 its
	 * address (found organizations).
	 */
	public static class OrganizationWrapper implements OrganizationRow {
		private final Organization organization;
		/**
		 * getItemViewType returns this value unchanged, so it must stay below getViewTypeCount,
		 * which is 5.
		 */
		private final int type;

		public OrganizationWrapper(Organization organization, int type) {
			this.organization = organization;
			this.type = type;
		}

		public Organization getOrganization() {
			return organization;
		}

		@Override
		public String getFilterString() {
			return organization.getName();
		}
	}

	/** One status that every organization shares: its name, description and start time. */
	public static class AllStatusRow implements OrganizationRow {
		/**
		 * The values are kept as raw strings, and startTime is formatted only when the row is
		 * drawn.
		 */
		private final String name, description, startTime;

		public AllStatusRow(String name, String description, String startTime) {
			this.name = name;
			this.description = description;
			this.startTime = startTime;
		}

		@Override
		public String getFilterString() {
			return name;
		}
	}

	protected Context context;

	/** The organizations the query selects (all of them for a null query) under section headers. */
	public OrganizationAdapterBase(Context context, PreparedQuery<Organization> query) {
		this(context, Organization.getSortedOrgList(query));
	}

	public OrganizationAdapterBase(Context context, List rows) {
		// The list is raw because it mixes Strings, Organizations and OrganizationRows.
		super(rows, String.class, Organization.class);
		this.context = context;
	}

	/** Every organization row, in list order; bare Organizations come wrapped as plain rows. */
	public List<OrganizationWrapper> getAllItems() {
		List<OrganizationWrapper> items = new ArrayList<OrganizationWrapper>();
		// Headers and the AllStatusRow are skipped, and existing wrappers keep their own type.
		for (int i = 0; i < getCount(); i++) {
			Object row = getItem(i);
			if (row instanceof OrganizationWrapper)
				items.add((OrganizationWrapper) row);
			else if (row instanceof Organization)
				items.add(new OrganizationWrapper((Organization) row, ORGANIZATION));
		}
		return items;
	}

	@Override
	public int getViewTypeCount() {
		// There are five types, 0 to 4, so a recycled view always comes from a row of the same
		// type.
		return 5;
	}

	@Override
	public int getItemViewType(int position) {
		Object row = getItem(position);
		if (row instanceof OrganizationWrapper)
			return ((OrganizationWrapper) row).type;
		if (row instanceof AllStatusRow)
			return ALL_STATUS;
		return super.getItemViewType(position);
	}

	/** Besides the headers, the AllStatusRow can't be tapped. */
	@Override
	public boolean isEnabled(int position) {
		return super.isEnabled(position) && getItemViewType(position) != ALL_STATUS;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		Object row = getItem(position);

		// A header reuses a bare TextView and needs no holder.
		if (type == HEADER) {
			if (convertView == null)
				convertView = PLUtil.inflate(R.layout.simple_list_header, parent);
			((TextView) convertView).setText((String) row);
			return convertView;
		}

		ViewHolder.TwoLineRowWithImage holder;
		if (convertView == null) {
			// The all-status layout has no image, so holder.image is null for that type, and that
			// path never touches it.
			convertView = PLUtil.inflate(type == ALL_STATUS ? R.layout.simple_list_row_two_line : R.layout.two_line_image_row, parent);
			holder = new ViewHolder.TwoLineRowWithImage();
			holder.line1 = (TextView) convertView.findViewById(android.R.id.text1);
			holder.line2 = (TextView) convertView.findViewById(android.R.id.text2);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder.TwoLineRowWithImage) convertView.getTag();
		}

		if (type == ALL_STATUS) {
			AllStatusRow status = (AllStatusRow) row;
			// The headline joins the organization label from PLUtil.getOrgLabel(true) with the
			// status name and is colored by the status.
			holder.line1.setText(context.getString(R.string.all_orgs_status, PLUtil.getOrgLabel(true), status.name));
			holder.line1.setTextColor(Organization.colorForStatus(status.name));
			// With description "A" and a start time, the second line reads "A - " then the
			// formatted time; with only one of them, it shows that one; with neither, it is
			// hidden.
			showSecondLine(holder, joinLines(status.description, formatStartTime(status.startTime)));
			return convertView;
		}

		Organization org = row instanceof OrganizationWrapper ? ((OrganizationWrapper) row).organization : (Organization) row;
		holder.line1.setText(org.getName());
		if (type == STATUS) {
			// Only status rows color their second line, and views are reused only within a type,
			// so that color never reaches plain or address rows.
			holder.line2.setTextColor(Organization.colorForStatus(org.getStatusName()));
			showSecondLine(holder, org.getStatusName());
		} else if (type == ADDRESS) {
			showSecondLine(holder, org.getAddress(true));
		} else {
			showSecondLine(holder, null);
		}
		setThumbnail(holder.image, org.getThumbnail(), R.drawable.organization_default);
		return convertView;
	}

	private static void showSecondLine(ViewHolder.TwoLineRow holder, String text) {
		// GONE rather than INVISIBLE lets a row without a second line collapse to its name alone.
		holder.line2.setVisibility(PLUtil.validateString(text) ? View.VISIBLE : View.GONE);
		holder.line2.setText(text);
	}

	private static String joinLines(String first, String second) {
		if (!PLUtil.validateString(first))
			return second;
		return PLUtil.validateString(second) ? first + " - " + second : first;
	}

	/** The server's time as "MMM d, yyyy, hh:mm a"; null when there is none or it can't be read. */
	private static String formatStartTime(String startTime) {
		// A null result here makes joinLines show the description alone.
		if (!PLUtil.validateString(startTime))
			return null;
		try {
			return DateTime.parse(startTime, PLUtil.getApiDateFormatUtc()).toString(DateTimeFormat.forPattern("MMM d, yyyy, hh:mm a"));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Opens the tapped organization (a status row's too) in OrganizationInfo. */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object row = parent.getItemAtPosition(position);
		// A header or the AllStatusRow gives null here, so nothing opens.
		Organization org = row instanceof OrganizationWrapper ? ((OrganizationWrapper) row).organization
				: row instanceof Organization ? (Organization) row : null;
		if (org != null) {
			Intent intent = new Intent(context, OrganizationInfo.class);
			// The Organization travels as an intent extra, so it has to be Serializable or
			// Parcelable.
			intent.putExtra("org", org);
			context.startActivity(intent);
		}
	}
}
