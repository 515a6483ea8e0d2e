/*
 * Shows a two-level list: first the organizations that have resource links, then the resources of
 * one chosen organization. The CheckOrgsWithCustomLink task builds the organization list once
 * schools are loaded. It reads or refreshes the stored IDs of organizations with resources, then
 * builds the organization adapter. ResourceRetriever refreshes one organization's stale resources
 * from the API into the database and builds a ResourceAdapter headed by that organization's name.
 * Whether resourcesAdapter is null decides what a click or back press means, and LinkIconLoader
 * caches row thumbnails to files and redraws the list when one arrives.
 */
package com.belririx.pt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.j256.ormlite.stmt.PreparedQuery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import net.dorrilin.common.CustomLink;
import net.dorrilin.common.OrganizationAdapterBase;
import net.dorrilin.common.PLArrayAdapter;
import net.dorrilin.common.PLListActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.WebViewFragment;
import net.dorrilin.common.model.DistrictResource;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.widget.PLAudioPlayer;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;

public class DistrictResources extends PLListActivity {
    /**
     * Kept after the resource list replaces it, so a back press can show it again without
     * reloading.
     */
    private OrganizationAdapterBase organizationAdapter;
    /**
     * Non-null only while a resource list is showing; onListItemClick and onBackPressed branch on
     * this.
     */
    private ResourceAdapter resourcesAdapter;
    /**
     * Organization named by the intent's orgID extra; when found, its resources load right after
     * the organization list.
     */
    private Organization intentOrganization;
    /**
     * Running background tasks, cancelled in onDestroy; orgListBuilder is set back to null once
     * its work is done.
     */
    private AsyncTask orgListBuilder, resourceFetcher;
    /**
     * Thumbnail URLs with a download in flight; getView adds them and LinkIconLoader removes each
     * one after its file is written.
     */
    private Set<String> loadingImages = Sets.newHashSet();
    private WebViewFragment webViewFragment;
    /**
     * Built on the first audio click and reset for each later one, so one view serves every audio
     * dialog.
     */
    private PLAudioPlayer player;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Resources";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setEmptyText(R.string.No_resources_found);
        // While schools are still loading, the org list is built only after the LOAD_FINISHED
        // broadcast.
        if (PLUtil.isLoading(net.dorrilin.common.PLUtil.Resource.SCHOOLS)) {
            PLUtil.registerReceiver(new OrganizationLoadCompleteReceiver(), "LOAD_FINISHED");
        } else {
            orgListBuilder = new CheckOrgsWithCustomLink().execute();
        }
    }

    @Override
    protected void onDestroy() {
        if (orgListBuilder != null) {
            // cancel(false) lets a running doInBackground finish but skips onPostExecute, so no
            // adapter is set on a destroyed activity.
            orgListBuilder.cancel(false);
        }
        if (resourceFetcher != null) {
            resourceFetcher.cancel(false);
        }
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // With no resource adapter the clicked row is an Organization; any earlier fetch is
        // cancelled so only the latest choice replaces the list.
        if (resourcesAdapter == null) {
            showLoading(true);
            if (resourceFetcher != null) {
                resourceFetcher.cancel(false);
            }
            resourceFetcher = new ResourceRetriever().execute((Organization) l.getItemAtPosition(position));

        } else {
            // Here the row is taken as a DistrictResource, and its icon string chooses how the URL
            // is opened.
            DistrictResource r = (DistrictResource) l.getItemAtPosition(position);
            Intent i = new Intent(Intent.ACTION_VIEW);
            if ("IMAGE".equals(r.getIcon())) {
                Uri target = Uri.parse(r.getUrl());
                i.setDataAndType(target, "image/*");
            } else if ("PDF".equals(r.getIcon())) {
                Uri target = Uri.parse("http://docs.google.com/viewer?embedded=true&url=" + r.getUrl());
                i.setData(target);
            } else if ("AUDIO".equals(r.getIcon())) {
                // A null intent marks audio, which plays in a dialog below rather than in another
                // activity.
                i = null;
            } else {
                i.setData(Uri.parse(r.getUrl()));
            }
            if (i == null) {
                Uri target = Uri.parse(r.getUrl());
                if (player == null) {
                    player = new PLAudioPlayer(this);
                    player.setMode(PLAudioPlayer.Mode.STREAM);
                    int padding = (int) getResources().getDimension(R.dimen.row_padding);
                    player.setPadding(padding, padding*2, padding, padding*2);
                } else {
                    player.reset();
                }
                // The player streams from the resource URL and is shown as the dialog's content
                // view.
                player.setTarget(target);
                PLUtil.getAlertDialogBuilder(this)
                        .setTitle(r.getName())
                        .setView(player)
                        .setNeutralButton(android.R.string.ok, null)
                        .show()
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                // Playback stops and the player is taken out of the dialog's
                                // layout, since a view with a parent cannot be added to the next
                                // dialog.
                                if (player.isPlaying()) {
                                    player.stop();
                                }
                                ((ViewGroup) player.getParent()).removeView(player);
                            }
                        });
            } else if ("PDF".equals(r.getIcon())) {
                // PDFs open in CustomLink, which gets the raw URL and the resource name as its
                // title.
                Intent linkIntent = new Intent(this, CustomLink.class);
                linkIntent.putExtra("url", r.getUrl());
                linkIntent.putExtra("title", r.getName());
                startActivity(linkIntent);
            } else {
                // startActivity throws when no app handles the intent; the error is logged and the
                // click has no effect.
                try {
                    startActivity(i);
                } catch (Exception e) {
                    PLLog.printStackTrace(e);
                }
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Back from a resource list returns to the kept organization list; only back from the
        // organization list leaves the screen.
        if (resourcesAdapter != null) {
            resourcesAdapter = null;
            setListAdapter(organizationAdapter);
        } else {
            super.onBackPressed();
        }
    }

    private class OrganizationLoadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a broadcast whose key is SCHOOLS starts the build; the receiver then
            // unregisters itself, so it fires once.
            Serializable key = intent.getSerializableExtra("key");
            if (key instanceof net.dorrilin.common.PLUtil.Resource
                    && key == net.dorrilin.common.PLUtil.Resource.SCHOOLS) {
                orgListBuilder = new CheckOrgsWithCustomLink().execute();
                PLUtil.unregisterReceiver(this);
            }
        }
    }

    private class CheckOrgsWithCustomLink extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                int orgCount = (int) db.getOrganizations().countOf();
                // With no organizations stored, the task registers for LOAD_FINISHED, starts a
                // server fetch and cancels itself, so onPostExecute is skipped and the receiver
                // restarts the build later.
                if (orgCount == 0) {
                    PLUtil.registerReceiver(new OrganizationLoadCompleteReceiver(), "LOAD_FINISHED");
                    Organization.fetchAllFromServer(db);
                    cancel(false);
                    return null;
                }
            } catch (SQLException e) {
                // A failed count is logged and the build goes on as if organizations were stored.
                PLLog.printStackTrace(e);
            }
            List<Integer> orgs = Lists.newArrayList();
            // The organization IDs are requested only when stale, else the stored ones are read; a
            // null response stores an empty list.
            if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.LINKS, "RESOURCES")) {
                JSONArray orgsWithResources = Api.OrganizationsWithLinks("RESOURCE");
                if (orgsWithResources != null) {
                    for (int i = 0; i < orgsWithResources.length(); i++) {
                        orgs.add(orgsWithResources.optInt(i));
                    }
                }
                // The fresh list is stored under orgsWithResources, which the non-stale branch
                // reads back.
                PLUtil.addSetting("orgsWithResources", orgs);
            } else {
                orgs = PLUtil.getSetting("orgsWithResources");
            }
            try {
                // Only organizations whose _id is in the list are queried; an empty list gives an
                // adapter with no rows.
                PreparedQuery<Organization> validOrgs =
                        db.getOrganizations().queryBuilder().where().in("_id", orgs).prepare();
                // If a SQLException comes before this line, organizationAdapter stays null and
                // onPostExecute shows the error text.
                organizationAdapter = new OrganizationAdapterBase(DistrictResources.this, validOrgs);
                // The organization that the intent names (the one last viewed here) opens at once.
                intentOrganization = db.getOrganizations().queryForId(getIntent().getIntExtra("orgID", 0));
            } catch (SQLException e) {
                PLLog.printStackTrace(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Null here means the query failed.
            if (organizationAdapter == null) {
                setEmptyText(R.string.error);
            } else {
                setListAdapter(organizationAdapter);
            }
            // Cleared so that onDestroy does not cancel a task that has already finished.
            orgListBuilder = null;
            showLoading(false);
            // The loading indicator is turned off and back on, so it stays visible while the named
            // organization's resources load.
            if (intentOrganization != null) {
                showLoading(true);
                resourceFetcher = new ResourceRetriever().execute(intentOrganization);
            }
        }
    }

    private class ResourceRetriever extends AsyncTask<Organization, Void, Void> {
        // Handed to the screen in onPostExecute, which a cancelled fetch never reaches.
        private ResourceAdapter adapter;

        @Override
        protected Void doInBackground(Organization... orgs) {
            Organization o = orgs[0];
            // Stores this organization as the one last viewed.
            PLUtil.addSetting("lastResourcesOrgID", o.getId());
            // The network refresh runs only when this organization's resources are stale;
            // otherwise stored rows are used as they are.
            if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.LINKS, "RESOURCES", o.getId())) {
                boolean problems = false;
                JSONArray resources = Api.LinksGet("RESOURCE", o);
                for (int i = 0; i < resources.length(); i++) {
                    // Checked for each item so a superseded fetch stops writing; returning early
                    // leaves adapter null.
                    if (isCancelled()) {
                        return null;
                    }
                    // Entries that fromJSON turns into null are skipped without marking a problem.
                    DistrictResource r = DistrictResource.fromJSON(resources.optJSONObject(i), o);
                    if (r != null) {
                        try {
                            db.getResources().createOrUpdate(r);
                        } catch (SQLException e) {
                            PLLog.printStackTrace(e);
                            problems = true;
                        }
                    }
                }
                // The update time is stored only when every write succeeded, so a partial failure
                // stays stale and is retried on the next visit.
                if (!problems) {
                    PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.LINKS, "RESOURCES", o.getId());
                }
            }
            try {
                // Rows are read from the database whether or not a refresh ran, sorted by name
                // ignoring case.
                List resourceList = db.getResources().queryBuilder().orderByRaw("name COLLATE NOCASE").where().eq("organizationID", o.getId()).query();
                // The organization name goes in as a String header at index 0, so three resources
                // make four rows; an empty result gets no header and the list stays empty.
                if (!resourceList.isEmpty()) {
                    String orgName = ((DistrictResource) resourceList.get(0)).getOrganization().getName();
                    resourceList.add(0, orgName);
                }
                adapter = new ResourceAdapter(resourceList);
            } catch (SQLException e) {
                PLLog.printStackTrace(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (adapter != null) {
                resourcesAdapter = adapter;
                setListAdapter(resourcesAdapter);
            }
            showLoading(false);
        }
    }

    private class ResourceAdapter extends PLArrayAdapter<String, DistrictResource> {

        public ResourceAdapter(List items) {
            // Items are a mix of the String header and DistrictResource rows, so the list is
            // passed untyped.
            super(items, String.class, DistrictResource.class);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // View type 0 is treated as the String header row and any other type as a
            // DistrictResource row.
            int type = getItemViewType(position);
            if (convertView == null) {
                if (type == 0) {
                    convertView = PLUtil.inflate(R.layout.simple_list_header, parent);
                } else {
                    convertView = PLUtil.inflate(R.layout.simple_list_row, parent);
                }
            }
            if (type == 0) {
                ((TextView) convertView).setText((String) getItem(position));
            } else {
                DistrictResource r = (DistrictResource) getItem(position);
                ((TextView) convertView).setText(r.getName());
                // The local icon is found by name: the icon string lowercased plus _default, so
                // PDF looks up pdf_default; getIdentifier gives 0 when no such drawable exists.
                int iconID = getResources().getIdentifier(r.getIcon().toLowerCase() + "_default",
                        "drawable", getPackageName());
                Drawable icon = null;
                int size = (int) getResources().getDimension(R.dimen.one_line_row_height);

                // check for a remote thumbnail
                if (PLUtil.validateString(r.getThumbnail())) {
                    // A cached file is decoded at once; otherwise a download starts and the row
                    // shows the local icon until the list redraws.
                    File f = PLUtil.getCachedFile(r.getThumbnail());
                    if (f.exists()) {
                        icon = Drawable.createFromPath(f.getPath());
                    } else {
                        loadingImages.add(r.getThumbnail());
                        PLUtil.execute(new LinkIconLoader(r.getThumbnail(), f));
                    }
                }

                // use local icon if thumb unavailable
                if (icon == null && iconID != 0) {
                    icon = getResources().getDrawable(iconID);
                }

                // resize and apply
                if (icon != null) {
                    // setCompoundDrawables draws with the drawable's own bounds, so each icon is
                    // set to a square the height of a one-line row.
                    icon.setBounds(0, 0, size, size);
                    ((TextView) convertView).setCompoundDrawables(icon, null, null, null);
                }
            }

            return convertView;
        }
    }

    private class LinkIconLoader implements Runnable {
        /**
         * Number of download tries per thumbnail.
         */
        private static final int MAX_ATTEMPTS = 2;
        private String path;
        private File storage;

        public LinkIconLoader(String path, File storage) {
            this.path = path;
            this.storage = storage;
        }

        @Override
        public void run() {
            Bitmap bmp = null;
            // The loop stops at the first non-null bitmap; if every try fails, nothing is written
            // and the row keeps its local icon.
            for (int i = 0; i < MAX_ATTEMPTS; i++) {
                bmp = Api.ExternalImage(path);
                if (bmp != null) {
                    break;
                }
            }
            if (bmp != null) {
                try {
                    // PNG is lossless, so the quality value 9 has no effect on the output.
                    bmp.compress(Bitmap.CompressFormat.PNG, 9, new FileOutputStream(storage));
                    // The adapter must be notified on the UI thread; getView then runs again and
                    // finds the cached file.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
                        }
                    });
                    loadingImages.remove(path);
                } catch (IOException e) {
                    PLLog.printStackTrace(e);
                }
            }
        }
    }
}
