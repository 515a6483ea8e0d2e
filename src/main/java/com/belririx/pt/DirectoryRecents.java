/*
 * Lists recently opened organizations and staff, taking the id lists stored in settings and
 * loading the matching records from the local ORMLite database. Each section gets a header row and
 * keeps the order of its stored id list. Tapping an organization or a staff row opens its info
 * screen. The database helper is acquired when the activity object is created and released in
 * onDestroy.
 */
package com.belririx.pt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.google.common.collect.Lists;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.dorrilin.common.OrganizationAccountInfo;
import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLArrayAdapter;
import net.dorrilin.common.PLListActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.ViewHolder;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.DirectoryAccount;
import net.dorrilin.common.model.Organization;

import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

public class DirectoryRecents extends PLListActivity {

  @Override
  protected String getAnalyticsViewTitle() {
    return "Directory - Recents";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ((TextView) findViewById(android.R.id.empty))
        .setText(getString(R.string.no_recent_activity));

    ((ViewSwitcher) findViewById(R.id.switcher)).setDisplayedChild(Constants.LIST_CONTENT);

    // A mixed list: String header rows followed by Organization or DirectoryAccount rows.
    List rows = Lists.newArrayList();

    final List<Integer> staff =
        PLUtil.getSetting("directory_recent_staff");
    final List<Integer> orgs =
        PLUtil.getSetting("directory_recent_orgs");

    // With no recent ids, no adapter is set and the list is left with the no-recent-activity text
    // set above.
    if (!orgs.isEmpty() || !staff.isEmpty()) {
      try {
        // The IN query returns matching rows in no guaranteed order, so both lists are sorted
        // afterwards; ids with no stored record are dropped.
        List<Organization> orgsList = db.getOrganizations().queryBuilder().where()
            .in("_id", orgs)
            .query();
        List<DirectoryAccount> staffList = db.getDirectoryAccounts().queryBuilder()
            .where().in("_id", staff)
            .query();

        if (!orgsList.isEmpty()) {
          rows.add(PLUtil.getOrgLabel(true));
          // Sorts by each id's position in the stored list; for example, stored ids [7, 3, 9] put
          // org 7 first, then 3, then 9.
          Collections.sort(orgsList, new Comparator<Organization>() {
            @Override
            public int compare(Organization lhs, Organization rhs) {
              Integer indexA = orgs.indexOf(lhs.getId());
              Integer indexB = orgs.indexOf(rhs.getId());
              return indexA.compareTo(indexB);
            }
          });
          rows.addAll(orgsList);
        }

        if (!staffList.isEmpty()) {
          rows.add(getString(R.string.staff));
          Collections.sort(staffList, new Comparator<DirectoryAccount>() {
            @Override
            public int compare(DirectoryAccount lhs, DirectoryAccount rhs) {
              Integer indexA = staff.indexOf(lhs.getId());
              Integer indexB = staff.indexOf(rhs.getId());
              return indexA.compareTo(indexB);
            }
          });
          rows.addAll(staffList);
        }

      } catch (SQLException e) {
        PLLog.printStackTrace(e);
      }

      setListAdapter(new RecentAdapter(rows));
    }
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    Object o = l.getItemAtPosition(position);
    // Organizations are recognised by class, staff by view type; header Strings match neither, so
    // tapping them does nothing.
    if (o instanceof Organization) {
      Intent i = new Intent(this, OrganizationInfo.class);
      i.putExtra("org", (Organization) o);
      startActivity(i);
    } else if (l.getAdapter().getItemViewType(position)
        == RecentAdapter.STAFF) {
      Intent i = new Intent(this, OrganizationAccountInfo.class);
      i.putExtra("id", ((DirectoryAccount) o).getId());
      // The account screen receives the name as "First Last", while the list row shows "Last,
      // First".
      i.putExtra("name",
          String.format("%1$s %2$s",
              ((DirectoryAccount) o).getFirstName(),
              ((DirectoryAccount) o).getLastName()));
      i.putExtra("accountTitle", ((DirectoryAccount) o).getTitle());
      i.putExtra("orgName", ((DirectoryAccount) o).getOrgName());
      startActivity(i);
    }
  }

  private class RecentAdapter extends PLArrayAdapter {
    static final int HEADER = 0;
    static final int ORGANIZATION = 1;
    static final int STAFF = 2;

    public RecentAdapter(List recents) {
      super(recents);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      int type = getItemViewType(position);
      ViewHolder.TwoLineRowWithImage holder = null;

      // Organization rows reuse the two-line layout with the second line hidden, so their holder
      // has no line2.
      if (convertView == null) {
        if (type == HEADER) {
          convertView = PLUtil
              .inflate(R.layout.simple_list_header_item, parent);
        } else if (type == ORGANIZATION) {
          convertView = PLUtil.inflate(R.layout.two_line_image_row, parent);
          (convertView.findViewById(android.R.id.text2)).setVisibility(View.GONE);
          holder = new ViewHolder.TwoLineRowWithImage();
          holder.line1 = (TextView) convertView.findViewById(android.R.id.text1);
          holder.image = (ImageView) convertView.findViewById(R.id.image);
          convertView.setTag(holder);
        } else if (type == STAFF) {
          convertView = PLUtil.inflate(R.layout.two_line_image_row, parent);
          holder = new ViewHolder.TwoLineRowWithImage();
          holder.line1 = (TextView) convertView.findViewById(android.R.id.text1);
          holder.line2 = (TextView) convertView.findViewById(android.R.id.text2);
          holder.image = (ImageView) convertView.findViewById(R.id.image);
          convertView.setTag(holder);
        }
      } else {
        holder = (ViewHolder.TwoLineRowWithImage) convertView.getTag();
      }

      if (type == HEADER) {
        ((TextView) convertView).setText((String) getItem(position));
      } else if (type == ORGANIZATION) {
        Organization org = ((Organization) getItem(position));
        holder.line1.setText(org.getName());
        String path = org.getThumbnail();
        // Only an already cached thumbnail is shown; this screen never fetches images, and missing
        // files fall back to the default drawable.
        if (PLUtil.validateString(path)) {
          File f = PLUtil.getCachedFile(path);
          if (f.exists()) {
            holder.image.setImageBitmap(PLUtil.decodeFile(
                f, Constants.one_line_row_height, Constants.one_line_row_height));
          } else {
            holder.image.setImageResource(R.drawable.organization_default);
          }
        } else {
          holder.image.setImageResource(R.drawable.organization_default);
        }
      } else if (type == STAFF) {
        DirectoryAccount s = (DirectoryAccount) getItem(position);
        holder.line1.setText(
            String.format("%1$s, %2$s", s.getLastName(), s.getFirstName()));
        String secondLine;
        if (PLUtil.validateString(s.getTitle())) {
          // Example: title "Nurse" and org "East" give "Nurse (East)"; with no valid title only
          // the org name is shown.
          secondLine = s.getTitle() + " (" + s.getOrgName() + ")";
        } else {
          secondLine = s.getOrgName();
        }
        holder.line2.setText(secondLine);
        String path = s.getImage();
        if (PLUtil.validateString(path)) {
          File f = PLUtil.getCachedFile(path);
          if (f.exists()) {
            holder.image.setImageBitmap(PLUtil.decodeFile(
                f, Constants.one_line_row_height, Constants.one_line_row_height));
          } else {
            holder.image.setImageResource(R.drawable.account_default);
          }
        } else {
          holder.image.setImageResource(R.drawable.account_default);
        }
      }

      return convertView;
    }

    @Override
    public int getItemViewType(int position) {
      // Any item that is neither a String nor a DirectoryAccount is treated as an organization.
      Object item = getItem(position);

      if (String.class.isInstance(item)) {
        return HEADER;
      } else if (DirectoryAccount.class.isInstance(item)) {
        return STAFF;
      } else {
        return ORGANIZATION;
      }
    }

    @Override
    public boolean isEnabled(int position) {
      // Header rows cannot be clicked.
      return getItemViewType(position) != HEADER;
    }

    @Override
    public boolean areAllItemsEnabled() {
      return false;
    }
  }

  @Override
  protected void onDestroy() {
    // Pairs with the getHelper of the db field below.
    OpenHelperManager.releaseHelper();
    super.onDestroy();
  }

  /**
   * Created with the activity object, before onCreate runs, so onCreate can query through it;
   * released in onDestroy.
   */
  private Data db =
      OpenHelperManager.getHelper(PLApplication.getContext(), Data.class);
}
