/*
 * Lists sources, either feeds of one social type or calendars for WEB, grouped by organization so
 * the user can pick which one a web view shows. The type and category come from intent extras.
 * LoadInfo fetches the data in the background, builds rows of String section headers and
 * FeedContentValues items with recently viewed sources first, and installs a SourceListAdapter.
 * Picking a row returns its _id as the result code. For youtube, picking a row instead opens the
 * source's URL with an ACTION_VIEW intent.
 */
package com.belririx.pt;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import com.google.common.collect.Lists;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.dorrilin.common.PLArrayAdapter;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLListActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.BasicInfo;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Organization;

import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

public class WebViewSelector extends PLListActivity {
    private LoadInfo mLoadInfoTask;
    private String mType;
    private String mCategory;
    @Override
    protected String getAnalyticsViewTitle() {
        // For WEB, an empty category means Calendar and any other value means Cafeteria; an
        // unrecognised type gives an empty title.
        return "facebook".equals(mType) ? "Web View - Facebook - Change" :
               "twitter".equals(mType) ? "Web View - Twitter - Change" :
               "youtube".equals(mType) ? "Web View - YouTube - Change" :
               "WEB".equals(mType) ? "Web View - " + ("".equals(mCategory) ? "Calendar" : "Cafeteria") + " - Change" : "";
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Leaving without a pick reports cancellation.
        setResult(RESULT_CANCELED);

        mType = getIntent().getStringExtra("type");
        mCategory = getIntent().getStringExtra("category");
        // A missing category becomes "", so the recent-list key and the WEB filter treat it as the
        // default calendar.
        if(mCategory == null) mCategory = "";

        mLoadInfoTask = new LoadInfo();
        mLoadInfoTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mLoadInfoTask != null) {
            // A cancelled task skips onPostExecute, so no adapter is set on a destroyed activity.
            mLoadInfoTask.cancel(true);

        }
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {

        String table = null;
        if ("youtube".equals(mType)) table = "Feed";

        if (table != null) {
            // id comes from getItemId, the row's numeric _id, so it can be appended to the SQL
            // directly.
            String query = "SELECT url FROM " + table + " WHERE _id = " + id;

            Cursor row = Data.selectFromDB(query, db);
            row.moveToFirst();

            Intent i;

            i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(row.getString(0)));

            startActivity(i);

            row.close();

        } else {
            // The chosen source's _id becomes the result code; for example, picking _id 42 calls
            // setResult(42).
            setResult((int) id);
            finish();
        }
    }

    /**
     * Wraps a row's ContentValues so PLFilter can match rows by their name.
     */
    private class FeedContentValues implements PLFilter.PLFilterable {
        ContentValues contentValues;
        Organization organization;

        public FeedContentValues(ContentValues cv) {
            contentValues = cv;
        }

        @Override
        public String getFilterString() {
            return contentValues.getAsString("name");
        }

        public ContentValues getContentValues() {  return contentValues; }
    }

    /**
     * String items render as section headers and FeedContentValues items as source rows, matching
     * the two classes given to the base adapter.
     */
    class SourceListAdapter extends PLArrayAdapter<String, FeedContentValues> {

        public SourceListAdapter(List rows) {
            super(rows, String.class, FeedContentValues.class);
        }

        public View getView(int position, View view, ViewGroup viewGroup) {
            int viewType = getItemViewType(position);

            // view type 0 is a section header, anything else is a source row
            if (view == null) {
                if (viewType == 0) {
                    view = PLUtil.inflate(R.layout.simple_list_header, viewGroup);
                } else {
                    view = PLUtil.inflate(R.layout.list_row, viewGroup);

                    ViewHolder tag = new ViewHolder();
                    tag.org = (TextView) view.findViewById(R.id.title);
                    tag.page_name = (TextView) view.findViewById(R.id.subtext);

                    view.setTag(tag);
                }
            }

            // A header view is the inflated TextView itself, so it needs no holder.
            if (viewType == 0) {
                ((TextView) view).setText((String) getItem(position));
            } else {
                FeedContentValues item = (FeedContentValues) getItem(position);
                ContentValues cv = item.getContentValues();
                // The holder set when the row was inflated saves repeated findViewById calls on
                // recycled views.
                ViewHolder tag = (ViewHolder) view.getTag();

                tag.org.setText(cv.getAsString("orgName"));
                tag.page_name.setText(cv.getAsString("name"));
            }

            return view;
        }

        @Override
        public long getItemId(int position) {
            // Headers report -1; source rows report the _id that onListItemClick uses.
            return (getItemViewType(position) == 0) ? -1 : ((FeedContentValues)getItem(position)).getContentValues().getAsInteger("_id");
        }

        private class ViewHolder {
            TextView org;
            TextView page_name;
        }
    }

    class LoadInfo extends AsyncTask<Void, Void, SourceListAdapter> {

        @Override
        protected SourceListAdapter doInBackground(Void... params) {
            // The key joins type and category; for example, twitter with an empty category reads
            // "twitter_recent". The list's order drives the recent-section sort below.
            final List<Integer> recent = PLUtil.getSetting(mType + "_recent" + mCategory);

            Dao dao;
            String table;
            String extraWhere = "";

            try {
                if("WEB".equals(mType)) {
                    // The fetch runs before the local table is read; any SQLException returns
                    // null, which onPostExecute turns into the error text.
                    CommunityDataUtil.fetchAllCalendars();
                    dao = db.getCalendars();
                    table = "Calendar";
                    // An empty category filters to DEFAULT calendars, and any other category to
                    // CAFETERIA.
                    extraWhere = String.format("AND category = '%1$s'", ("".equals(mCategory) ? "DEFAULT" : "CAFETERIA" ));
                } else {
                    CommunityDataUtil.fetchAllFeeds(mType);
                    dao = db.getFeeds();
                    table = "Feed";
                }
            } catch (SQLException e) {
                PLLog.printStackTrace(e);
                return null;
            }

            List rows = Lists.newArrayList();

            // recently viewed sources go first, in the order they were viewed
            if (!"youtube".equals(mType)) {
                if (!recent.isEmpty()) {
                    try {
                        // The double cast is needed because dao is raw; only rows of this type
                        // whose _id is in the recent list are returned.
                        List<BasicInfo> recentRows = (List<BasicInfo>) (List<?>) dao.queryBuilder().where().eq("type", mType.toUpperCase()).and().in("_id", recent).query();

                        if (!recentRows.isEmpty()) {
                            Collections.sort(recentRows, new Comparator<BasicInfo>() {
                                public int compare(BasicInfo o1, BasicInfo o2) {
                                    // Rows sort by their index in the recent list; for example,
                                    // recent [7, 3] puts source 7 above source 3.
                                    Integer firstIndex = recent.indexOf(o1.getId());
                                    Integer secondIndex = recent.indexOf(o2.getId());
                                    return firstIndex.compareTo(secondIndex);
                                }
                            });

                            // The header is added only when at least one recent row was found, so
                            // no empty section appears.
                            rows.add(getString(R.string.recently_viewed));

                            for (BasicInfo recentRow : recentRows) {
                                ContentValues cv = new ContentValues();
                                cv.put("_id", recentRow.getId());
                                cv.put("name", recentRow.getName());
                                cv.put("orgName", recentRow.getOrganization().getName());

                                rows.add(new FeedContentValues(cv));
                            }
                        }
                    } catch (SQLException e) {
                        // A failure here drops only the recent section; the full list below is
                        // still built.
                        PLLog.printStackTrace(e);
                    }
                }
            }

            // %1$s is the table, %2$s the upper-cased type with single quotes doubled, and %3$s
            // the WEB category clause; rows sort by organization name, then source name.
            String query = String.format("SELECT %1$s._id, %1$s.name name, Organization._id orgID, Organization.name orgName, Organization.type FROM %1$s " +
                                         "JOIN Organization on %1$s.organizationID = Organization._id WHERE %1$s.type = '%2$s' %3$s ORDER BY " +
                                         "Organization.name, %1$s.name",
                    table, mType.toUpperCase().replace("'", "''"), extraWhere);

            List<Object> sortedRows = Organization.getSortedOrgListRawQuery(query);

            // The loop below keeps String entries as headers and wraps every other entry, as
            // ContentValues, in a FeedContentValues row.
            for (Object item : sortedRows) {
                if (String.class.isInstance(item)) {
                    rows.add(item);
                } else {
                    rows.add(new FeedContentValues((ContentValues) item));
                }
            }

            return new SourceListAdapter(rows);
        }

        @Override
        protected void onPostExecute(SourceListAdapter adapter) {
            setListAdapter(adapter);
            ((ViewSwitcher) findViewById(R.id.switcher)).setDisplayedChild(Constants.LIST_CONTENT);

            // A null adapter empties the list, and the switcher still moves to the list content,
            // so the error text is what the user sees.
            if (adapter == null) setEmptyText("Error loading sources.");
        }
    }
}
