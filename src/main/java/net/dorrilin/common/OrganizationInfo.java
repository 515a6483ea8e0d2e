/*
 * Shows a detail screen for one organization, taken from the intent's serialized "org" extra or,
 * failing that, read from the local database by orgID, with a network load as a last resort whose
 * result arrives in organizationsLoaded. Once the organization is known, a non-zero directoryID
 * first loads that directory, and directoryLoaded then builds the page; otherwise setupPage runs
 * at once. setupPage fills the fixed contact rows and hides the empty ones, adds rows for
 * directoryInfo entries, directory role groups and VIPs, and shows the empty view when no section
 * was filled. The ImageLoader task fetches the organization picture in the background, shows the
 * thumbnail first, and is cancelled in onDestroy.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.common.base.Joiner;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.model.Directory;
import net.dorrilin.common.model.ExternalApp;
import net.dorrilin.common.model.Organization;

import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrganizationInfo extends PLActivity {

    /**
     * Cached full-size picture that viewImage opens; null until setupPage finds it in the cache or
     * ImageLoader finishes a download.
     */
    protected File image;
    protected ImageLoader imageLoader;

    private Organization org;

    /**
     * orgID takes the "orgID" extra, else the passed org's id, else 0; directoryID 0 means no
     * directory section.
     */
    private int orgID, directoryID;
    private Directory directory;

    @Override
    protected String getAnalyticsViewTitle() {
        // The "isBusiness" extra chooses which of two analytics titles this screen reports.
        return getIntent().getBooleanExtra("isBusiness", false) ? "Place Info" : "Directory - Organization Info";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default title, built from the organization label, is used only when the intent
        // carries no valid "title" extra.
        if (!PLUtil.validateString(getIntent().getStringExtra("title")))
            setTitle(getString(R.string.placeholder_info, PLUtil.getOrgLabel(false)));

        setContentView(R.layout.organization_info);

        org = (Organization) getIntent().getSerializableExtra("org");
        // An explicit "orgID" extra wins over the org's own id; for example, an org with id 7 and
        // no extra gives orgID 7.
        orgID = getIntent().getIntExtra("orgID", org != null ? org.getId() : 0);
        directoryID = getIntent().getIntExtra("directoryID", 0);

        if (org == null) {
            // Passing true lets a database miss start a network load; org then stays null here and
            // the page waits for organizationsLoaded.
            initOrg(true);
        }

        // Skipped while a network load is pending, so setupPage never runs with a null org from
        // this path.
        if (org != null) {
            if (directoryID != 0) {
                loadDirectory(directoryID);
            } else {
                setupPage();
            }
        }
    }

    /**
     * Reads the organization by orgID from the database; loadIfNeeded decides whether a miss
     * starts loadOrganizations.
     */
    private void initOrg(boolean loadIfNeeded) {
        try {
            org = db.getOrganizations().queryForId(orgID);
            if (loadIfNeeded && org == null) {
                loadOrganizations();
            }
        } catch (SQLException e) {
            // On a database error org keeps its previous value and no network load is started.
            PLLog.printStackTrace(e);
        }
    }

    @Override
    protected void organizationsLoaded(List orgs) {
        // false here so a second miss shows the error instead of starting another load.
        initOrg(false);
        if (org == null) {
            showError(getString(R.string.unable_to_retrieve, "organization information"));
        } else if (directoryID != 0) {
            loadDirectory(directoryID);
        } else {
            setupPage();
        }
    }

    @Override
    protected void directoryLoaded(Directory directory) {
        // The directory must be stored before setupPage, which builds the role-group and VIP
        // section only when it is set.
        this.directory = directory;
        setupPage();
    }

    @SuppressWarnings("deprecation")
    private void setupPage() {
        showLoading(false);

        if (PLUtil.validateString(org.getImage())) {
            // A cached picture is decoded directly; otherwise ImageLoader gets the thumbnail path
            // then the full path, the order its doInBackground reads them in.
            image = PLUtil.getCachedFile(org.getImage());
            if (image.exists()) {
                ImageView iv = (ImageView) findViewById(R.id.organization_image);
                iv.setImageBitmap(
                        PLUtil.decodeFile(image, Constants.profile_picture_size, Constants.profile_picture_size));
            } else {
                (imageLoader = new ImageLoader()).execute(org.getThumbnail(), org.getImage());
            }
        }

        // Tags are a JSON array of strings joined as a second line under the name; for example
        // ["Food","Music"] becomes "Food, Music". A parse error falls back to the name alone.
        if (PLUtil.validateString(org.getTags())) {
            try {
                JSONArray jTags = new JSONArray(org.getTags());
                List tags = new ArrayList();
                for (int i = 0; i < jTags.length(); i++) {
                    tags.add(jTags.getString(i));
                }
                ((TextView) findViewById(R.id.organization_name))
                        .setText(PLUtil.apply2LineStyle(org.getName(), Joiner.on(", ").join(tags)));
            } catch (JSONException e) {
                ((TextView) findViewById(R.id.organization_name)).setText(org.getName());
                PLLog.printStackTrace(e);
            }
        } else {
            ((TextView) findViewById(R.id.organization_name)).setText(org.getName());
        }

        // Set by every filled section below; if it stays false the empty view is shown at the end.
        boolean hasData = false;
        if (PLUtil.validateString(org.getDescription())) {
            hasData = true;
            ((TextView) findViewById(R.id.description))
                    .setText(Html.fromHtml(org.getDescription()));
        } else {
            findViewById(R.id.description).setVisibility(View.GONE);
        }

        // Presence is tested on the status name, but the status text is what gets displayed.
        if (PLUtil.validateString(org.getStatusName())) {
            hasData = true;
            ((TextView) findViewById(R.id.status))
                    .setText(org.getStatusText());
        } else {
            findViewById(R.id.status_group).setVisibility(View.GONE);
        }

        if (PLUtil.validateString(org.getPhone())) {
            hasData = true;
            ((TextView) findViewById(R.id.organization_phone)).setText(org.getPhone());
        } else {
            findViewById(R.id.phone_group).setVisibility(View.GONE);
        }

        if (PLUtil.validateString(org.getEmail())) {
            hasData = true;
            ((TextView) findViewById(R.id.organization_email)).setText(org.getEmail());
        } else {
            findViewById(R.id.email_group).setVisibility(View.GONE);
        }

        if (PLUtil.validateString(org.getUrl())) {
            hasData = true;
            ((TextView) findViewById(R.id.organization_url)).setText(org.getUrl());
        } else {
            findViewById(R.id.website_group).setVisibility(View.GONE);
        }

        // Displayed with getAddress(false), while viewAddress passes getAddress(true) to the map
        // action.
        if (PLUtil.validateString(org.getAddress(false))) {
            hasData = true;
            ((TextView) findViewById(R.id.organization_address)).setText(org.getAddress(false));
        } else {
            findViewById(R.id.address_group).setVisibility(View.GONE);
        }

        if (PLUtil.validateString(org.getFacebookUrl())) {
            hasData = true;
            ((TextView) findViewById(R.id.facebookUrl)).setText(org.getFacebookUrl());
        } else {
            findViewById(R.id.facebookGroup).setVisibility(View.GONE);
        }

        if (PLUtil.validateString(org.getFax())) {
            hasData = true;
            ((TextView) findViewById(R.id.organizationFax)).setText(org.getFax());
        } else {
            findViewById(R.id.faxGroup).setVisibility(View.GONE);
        }

        // Each JSON object in directoryInfo becomes a header plus a value row; its "type" picks
        // the row layout and the tap action. Entries that are not objects are skipped.
        JSONArray directoryInfo = org.getDirectoryInfo();
        if (directoryInfo != null) {
            ViewGroup container = (ViewGroup) findViewById(R.id.directoryInfoGroup);

            for (int i=0; i < directoryInfo.length(); i++) {
                final JSONObject entry = directoryInfo.optJSONObject(i);
                if (entry != null) {
                    final String type = entry.optString("type");
                    final String label = entry.optString("label");
                    // optString gives an empty string for a missing key, so absent fields show as
                    // blank text rather than failing.
                    final String value = entry.optString("value");

                    TextView header = (TextView) PLUtil.inflate(this, R.layout.holo_list_header, container);
                    // ADDRESS entries use a different row layout from every other type.
                    TextView row = (TextView) PLUtil.inflate(this,
                            "ADDRESS".equals(type) ? R.layout.simple_list_row_wrap_content : R.layout.simple_list_row, container);

                    header.setText(entry.optString("label"));
                    row.setText(value);
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Tap action follows the entry's type; a type not listed here leaves
                            // the row doing nothing when tapped.
                            if ("PHONE".equals(type)) {
                                PLUtil.callPhone(value, OrganizationInfo.this);
                            } else if ("EMAIL".equals(type)) {
                                PLUtil.sendEmail(value, OrganizationInfo.this);
                            } else if ("URL".equals(type)) {
                                PLUtil.visitWebsite(value, OrganizationInfo.this);
                            } else if ("ADDRESS".equals(type)) {
                                PLUtil.viewAddress(value, label, OrganizationInfo.this);
                            } else if ("EXTERNAL_APP".equals(type)) {
                                String eInfo = entry.optString("externalApp");
                                if (eInfo != null) {
                                    try {
                                        // The externalApp string is looked up or created and
                                        // launched; JSON and database errors are only logged.
                                        ExternalApp.lookupOrCreate(eInfo).launch(OrganizationInfo.this);
                                    } catch (JSONException e) {
                                        PLLog.printStackTrace(e);
                                    } catch (SQLException e) {
                                        PLLog.printStackTrace(e);
                                    }
                                }
                            }
                        }
                    });

                    // The header is added before its row so each label sits directly above its
                    // value.
                    container.addView(header);
                    container.addView(row);
                }
            }
        }

        // Present only after directoryLoaded, that is when a non-zero directoryID was given.
        if (directory != null) {
            View divider;
            ViewGroup container = (ViewGroup) findViewById(R.id.accountGroup);
            List<JSONObject> directoryRoleGroups = directory.getRoleGroups(orgID);
            List<JSONObject> vips = directory.getVips(orgID);

            if (!directoryRoleGroups.isEmpty()) {
                // A divider is inflated after each row and added only before the next one, so
                // dividers fall between rows and never after the last; three groups give row,
                // divider, row, divider, row.
                divider = null;
                for (int i=0; i < directoryRoleGroups.size(); i++) {
                    final JSONObject roleGroup = directoryRoleGroups.get(i);
                    if (roleGroup != null) {
                        hasData = true;
                        if (divider != null)
                            container.addView(divider);

                        TextView row = (TextView) PLUtil.inflate(this, R.layout.simple_list_row, container);
                        row.setText(roleGroup.optString("name"));

                        // The list index, null entries included, is what OrganizationAccountList
                        // receives as roleGroupIndex.
                        final int index = i;
                        row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(OrganizationInfo.this, OrganizationAccountList.class);
                                intent.putExtra("orgID", org.getId());
                                intent.putExtra("directoryID", directoryID);
                                intent.putExtra("roleGroupIndex", index);
                                intent.putExtra("title", roleGroup.optString("name"));
                                startActivity(intent);
                            }
                        });
                        container.addView(row);
                        divider = PLUtil.inflate(R.layout.list_divider_manual, container);
                    }
                }
            }

            if (!vips.isEmpty()) {
                // When role groups exist, a leading divider separates them from the first VIP row.
                divider = directoryRoleGroups.isEmpty() ? null : PLUtil.inflate(R.layout.list_divider_manual, container);
                for (int i=0; i < vips.size(); i++) {
                    JSONObject vip = vips.get(i);
                    if (vip != null) {
                        hasData = true;
                        if (divider != null)
                            container.addView(divider);

                        final View row = PLUtil.inflate(this, R.layout.two_line_image_row, container);
                        ((TextView) row.findViewById(android.R.id.text1)).setText(vip.optString("name"));

                        String title = vip.optString("title");
                        if (PLUtil.validateString(title)) {
                            ((TextView) row.findViewById(android.R.id.text2)).setText(title);
                        } else {
                            row.findViewById(android.R.id.text2).setVisibility(View.GONE);
                        }

                        String path = vip.optString("thumbnail");
                        ImageView iv = (ImageView) row.findViewById(R.id.image);
                        // The ImageView is handed along so getAndFetchStaticResourceComplete can
                        // fill it later; a null result shows the default account picture
                        // meanwhile.
                        File f = getAndFetchStaticResource(path, iv);
                        if (f != null) {
                            iv.setImageBitmap(PLUtil.decodeFile(f, Constants.one_line_row_height));
                        } else {
                            iv.setImageResource(R.drawable.account_default);
                        }

                        row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) { viewVip(row);
                            }
                        });
                        // The row's id is the VIP's accountID, and its tag holds the VIP JSON that
                        // viewVip reads when the row is tapped.
                        row.setId(vip.optInt("accountID"));
                        row.setTag(vip);
                        container.addView(row);
                        divider = PLUtil.inflate(R.layout.list_divider_manual, container);
                    }
                }
            }

            // The account group is made visible only when there are role groups or VIPs to show in
            // it.
            if (!vips.isEmpty() || !directoryRoleGroups.isEmpty()) {
                hasData = true;
                container.setVisibility(View.VISIBLE);
            }
        }

        // Shown only when no section above set hasData.
        if (!hasData) {
            findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(false) lets a running download finish but stops its result from being delivered
        // to onPostExecute.
        if (imageLoader != null)
            imageLoader.cancel(false);
    }

    /**
     * imageView is the ImageView passed with a VIP's thumbnail request in setupPage.
     */
    @Override
    protected void getAndFetchStaticResourceComplete(File f, Object imageView, Object extra) {
        ImageView iv = (ImageView) imageView;
        iv.setImageBitmap(PLUtil.decodeFile(f, Constants.one_line_row_height));
    }

    /**
     * These handlers act on the organization's own fields and ignore the view they receive.
     */
    public void callPhone (View v) {
        PLUtil.callPhone(org.getPhone(), this);
    }

    public void sendEmail (View v) {
        PLUtil.sendEmail(org.getEmail(), this);
    }

    public void viewAddress (View v) {
        // Uses the getAddress(true) form together with the organization name for the map action.
        PLUtil.viewAddress(org.getAddress(true), org.getName(), this);
    }

    public void visitWebsite (View v) {
        PLUtil.visitWebsite(org.getUrl(), this);
    }

    public void visitFacebook (View v) {
        PLUtil.visitWebsite(org.getFacebookUrl(), this);
    }

    public void viewVip (View v) {
        // The tag was set to the VIP JSON when its row was built in setupPage.
        final JSONObject jAccount = (JSONObject) v.getTag();

        Intent i = new Intent(OrganizationInfo.this, AccountInfo.class);
        i.putExtra("accountID", jAccount.optInt("accountID"));
        i.putExtra("inDirectory", true);
        startActivity(i);
    }

    public void viewImage (View v) {
        // image is null when no picture was cached or downloaded.
        PLUtil.viewImage(this, image);
    }

    /**
     * Loads the organization picture off the UI thread, publishing the thumbnail as progress so it
     * shows while the full image downloads.
     */
    private class ImageLoader extends AsyncTask<String, File, File> {

        // image_paths[0] is the thumbnail path, image_paths[1] the full image path
        @Override
        protected File doInBackground(String... image_paths) {
            String thumbnailPath = image_paths[0];
            String imagePath = image_paths[1];
            File image = PLUtil.getCachedFile(imagePath);
            // Offline with no cached copy gives null, which makes onPostExecute show the default
            // picture.
            if (!PLUtil.isNetworkOn() && !image.exists()) {
                image = null;
            } else if (!image.exists()) {
                // The thumbnail comes from the cache or is downloaded; either way it is published
                // before the slower full-image download begins.
                File thumbnail = PLUtil.getCachedFile(thumbnailPath);
                if (!thumbnail.exists()) {
                    thumbnail = Api.getAndSaveStaticResource(thumbnailPath);
                }
                // Delivers the thumbnail to onProgressUpdate on the UI thread; it may be null,
                // which onProgressUpdate skips.
                publishProgress(thumbnail);
                image = Api.getAndSaveStaticResource(imagePath);
            }
            return image;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onProgressUpdate(File... thumbnail) {
            if (thumbnail[0] != null) {
                ImageView imageView = (ImageView) findViewById(R.id.organization_image);
                imageView.setImageBitmap(
                        PLUtil.decodeFile(thumbnail[0], Constants.profile_picture_size, Constants.profile_picture_size));
                imageView.postInvalidate();
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(File file) {
            ImageView imageView = (ImageView) findViewById(R.id.organization_image);
            if (file != null) {
                // Storing the file lets viewImage open the downloaded picture.
                image = file;
                imageView.setImageBitmap(
                        PLUtil.decodeFile(file, Constants.profile_picture_size, Constants.profile_picture_size));
                imageView.invalidate();
            } else {
                // A null result, whether offline or a failed download, leaves the default
                // organization picture.
                imageView.setImageResource(R.drawable.organization_default_full);
            }
        }
    }
}
