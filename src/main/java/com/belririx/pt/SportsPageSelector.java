/*
 * Lets the user pick a sports link of the type given in the intent. A background task first lists
 * recently chosen links and the organizations that have links of that type. Picking an
 * organization runs a second task that lists that organization's links, and Back returns from that
 * list to the organization list. Picking a link returns its id as the activity result code and
 * finishes the activity. backgroundTask holds the running load so onDestroy can cancel it.
 */
package com.belririx.pt;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.dorrilin.common.PLArrayAdapter;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLListActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil.Resource;
import net.dorrilin.common.ViewHolder;
import net.dorrilin.common.model.Link;
import net.dorrilin.common.model.Organization;

import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;

public class SportsPageSelector extends PLListActivity {
	private OrganizationListAdapter organizations;
	private String mType;
	/**
	 * Replaced each time a load starts and cleared in onPostExecute.
	 */
	private AsyncTask backgroundTask;
	
	@Override
	protected String getAnalyticsViewTitle() {
		return "SPORTSCORE".equals(mType) ? "Web View - Sports Score - Change" : "Web View - Sports Website - Change";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The default result is RESULT_CANCELED, so leaving without a pick tells Sports that
		// nothing was chosen.
		setResult(RESULT_CANCELED);
		
		// mType is both the link type sent to the API and the prefix for the setting keys below.
		mType = getIntent().getStringExtra("type"); 
		backgroundTask = new LoadOrganizationInfo().execute();
	}
	
	@Override
	protected void onDestroy() {
		if (backgroundTask != null) {
			// A cancelled AsyncTask does not run onPostExecute, so a closed activity never gets a
			// late adapter.
			backgroundTask.cancel(false);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Object item = getListAdapter().getItem(position);
		
		// In the organization list, an Organization row opens that organization's links. Recent
		// Link rows, and every row of the link list, end the pick.
		if (organizations.equals(getListAdapter()) && item instanceof Organization) {
			backgroundTask = new LoadSourceInfo().execute((int) id);
		} else {
			// id comes from the adapter's getItemId, which is the link's _id. Sports reads it back
			// as a CustomLink id.
			setResult((int) id);
			PLUtil.updateRecent(mType + "_recent", (int) id);
			finish();
		}
	};
	
	@Override
	public void onBackPressed() {
		// A null adapter means the first load has not finished, so Back simply leaves.
		if (organizations == null || organizations.equals(getListAdapter())) {
			super.onBackPressed();
		} else {
			setListAdapter(organizations);
		}
	}
	
	private class OrganizationListAdapter extends PLArrayAdapter {
		/**
		 * Link rows get their own view type 2. The header and organization types come from
		 * PLArrayAdapter, and getViewTypeCount reserves 4 types.
		 */
		private final static int RECENT = 2;

		public OrganizationListAdapter(List rows) {
			super(rows, String.class, PLFilter.PLFilterable.class);
		}
		
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			int type = getItemViewType(i);
			// type 0 is a header row
			if (view == null) {
				if (type == 0) {
					view = PLUtil.inflate(R.layout.simple_list_header, viewGroup);
				} else if (type == RECENT) {
					view = PLUtil.inflate(R.layout.simple_list_row_two_line, viewGroup);
					// The holder keeps the two text views, so recycled recent rows skip
					// findViewById.
					ViewHolder.TwoLineRow tag = new ViewHolder.TwoLineRowWithImage();
					tag.line1 = (TextView) view.findViewById(android.R.id.text1);
					tag.line2 = (TextView) view.findViewById(android.R.id.text2);
					view.setTag(tag);
				} else {
					view = PLUtil.inflate(R.layout.simple_list_row, viewGroup);
				}
			}
			
			if (type == 0) {
				((TextView) view).setText((String) getItem(i));
			} else if (type == RECENT) {
				Link l = (Link) getItem(i);
				ViewHolder.TwoLineRow tag = (ViewHolder.TwoLineRow) view.getTag();
				tag.line1.setText(l.getOrganization().getName());
				tag.line2.setText(l.getName());
			} else {
				Organization o = (Organization) getItem(i);
				((TextView) view).setText(o.getName());
			}
			
			return view;
		}
		
		@Override
		public int getItemViewType(int i) {
			// Only recent Link rows exist in this adapter as Links, so instanceof separates them
			// from header and organization rows.
			return getItem(i) instanceof Link ? RECENT : super.getItemViewType(i);
		}

		@Override
		public int getViewTypeCount() {
			return 4;
		}

		@Override
		public long getItemId(int position) {
			int type = getItemViewType(position);
			// The id depends on the row type: a header gives -1, a recent row gives its link id,
			// and an organization row gives the organization id that onListItemClick passes to
			// LoadSourceInfo.
			return type == 0 ? -1L : (type == RECENT ? ((Link) getItem(position)).getId() : ((Organization) getItem(position)).getId());
		}
	}

	private class SourceListAdapter extends PLArrayAdapter {
		
		public SourceListAdapter(List rows) {
			super(rows, String.class, Link.class);
		}
		
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			if (view == null) {
				view = PLUtil.inflate(R.layout.simple_list_row, viewGroup);
			}
			
			// link name
			((TextView) view).setText(((Link) getItem(i)).getName());

			return view;
		}
		
		@Override
		public long getItemId(int position) {
			// Headers get -1, and link rows get their link id.
			return getItemViewType(position) == 0 ? -1L : ((Link) getItem(position)).getId();
		}
	}
	
	private class LoadSourceInfo extends AsyncTask<Integer,Void,SourceListAdapter> {
		@Override
		protected void onPreExecute() {
			showLoading(true);
		}

		@Override
		protected SourceListAdapter doInBackground(Integer... ids) {
			List<Link> linkRows = Lists.newArrayList();
			
			// When the links are stale, they are fetched from the API and cached in the database.
			// The updated time is stored only if every save succeeded, so any failure or a null
			// response means a new fetch next time. Otherwise the cached links are read for this
			// organization and type.
			if (PLUtil.isResourceStale(Resource.LINKS, mType, ids[0])) {
				JSONArray jLinks = Api.LinksGet(mType.toUpperCase(), ids[0]);
				if (jLinks != null) {
					boolean problems = false;
					for (int i = 0; i < jLinks.length(); i++) {
						Link l = new Link(jLinks.optJSONObject(i));
						linkRows.add(l);
						try {
							db.getLinks().createOrUpdate(l);
						} catch (SQLException e) {
							PLLog.printStackTrace(e);
							problems = true;
						}
					}
					
					if (!problems) {
						PLUtil.setUpdatedTime(Resource.LINKS, mType, ids[0]);
					}
				}
			} else {
				try {
					linkRows = db.getLinks().queryBuilder().where().eq("organizationID", ids[0]).and().eq("type", mType).query();
				} catch (SQLException e) {
					PLLog.printStackTrace(e);
				}
			}
			
			// If the query fails, the list stays empty and the adapter shows no rows.
			return new SourceListAdapter(linkRows);
		}
		
		@Override
		protected void onPostExecute(SourceListAdapter adapter) {
			backgroundTask = null;
			setListAdapter(adapter);
			showLoading(false);
		}
	}
	
	private class LoadOrganizationInfo extends AsyncTask<Void,Void,OrganizationListAdapter> {

		@Override
		protected OrganizationListAdapter doInBackground(Void... voids) {
			List<Integer> orgIDs;
			
			// The ids of organizations that have links of this type are cached in the setting
			// mType + "-orgs", with their own staleness stamp.
			if (PLUtil.isResourceStale(Resource.LINKS, "orgs", mType)) {
				JSONArray orgsWithLinks = Api.OrganizationsWithLinks(mType);
				orgIDs = Lists.newArrayList();
				// As with the links, a null response lists no organizations and stays stale.
				if (orgsWithLinks != null) {
					for (int i = 0; i < orgsWithLinks.length(); i++) {
						orgIDs.add(orgsWithLinks.optInt(i));
					}
					
					PLUtil.addSetting(mType + "-orgs", orgIDs);
					PLUtil.setUpdatedTime(Resource.LINKS, "orgs", mType);
				}
			} else {
				orgIDs = PLUtil.getSetting(mType + "-orgs");
			}
			
			// Refreshes the organization table when needed, so the lookup below can find the
			// organizations' names.
			if (PLUtil.isResourceStale(Resource.SCHOOLS)) {
				Organization.fetchAllFromServer(db);
			}

			List rows = Lists.newArrayList();
			
			final List<Integer> recent = PLUtil.getSetting(mType + "_recent");
			if (!recent.isEmpty()) {
				try {
					// The in() query returns rows in database order. Sorting by each id's index in
					// the stored recent list restores that list's order. For example, recent [9,
					// 4] puts link 9 first.
					List<Link> recentLinks = db.getLinks().queryBuilder().where().in("_id", recent).query();
					Collections.sort(recentLinks, new Comparator<Link>() {
						@Override
						public int compare(Link linkA, Link linkB) {
							Integer indexA = recent.indexOf(linkA.getId());
							Integer indexB = recent.indexOf(linkB.getId());
							return indexA.compareTo(indexB);
						}
					});
					
					// The header string is a type 0 row and sits above the recent links.
					rows.add(getString(R.string.recently_viewed));
					rows.addAll(recentLinks);
				} catch (SQLException e) {
					PLLog.printStackTrace(e);
				}
			}
			
			List orgList;
			try {
				// Only organizations whose ids are in orgIDs are listed, in the order
				// getSortedOrgList gives.
				orgList = Organization.getSortedOrgList(db.getOrganizations().queryBuilder().where().in("_id", orgIDs).prepare());
			} catch (SQLException e) {
				PLLog.printStackTrace(e);
				orgList = Lists.newArrayList();
			}
			
			// Organization rows come after the recent section, or make up the whole list when
			// there are no recents.
			rows.addAll(orgList);
			
			return new OrganizationListAdapter(rows);
		}
		
		@Override
		protected void onPostExecute(OrganizationListAdapter adapter) {
			backgroundTask = null;
			// Stored with the list shown so onBackPressed and onListItemClick can recognise this
			// adapter.
			setListAdapter(organizations = adapter);
			showLoading(false);
		}
	}
}
