/*
 * Opens the organization account screen for a tapped account row and records the tap in a recent
 * list. Both constructors hand their arguments unchanged to the base adapter.
 */
package com.belririx.pt;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import net.dorrilin.common.AccountAdapterBase;
import net.dorrilin.common.OrganizationAccountInfo;
import net.dorrilin.common.model.Account;

import org.holoeverywhere.app.Activity;

public class AccountListAdapter extends AccountAdapterBase<String,Account>{

	public AccountListAdapter(Activity context, List accounts, String searchString) {
		super(context, accounts, searchString);
	}
	
	public AccountListAdapter(Activity context, String searchString, int orgID, boolean orgOnly){
		super(context, searchString, orgID, orgOnly);
	}
	
	@Override
	public void onItemClick(AdapterView<?> list, View row, int position, long id) {
		// Rows are read as ContentValues, so the base adapter must supply items of that type; the
		// long row id is cast to int for the extra and the recent list.
		ContentValues selectedItem = (ContentValues) getItem(position);

		Intent oii = new Intent(getContext(), OrganizationAccountInfo.class);
		oii.putExtra("id", (int)id);
		oii.putExtra("name", selectedItem.getAsString("name"));
		oii.putExtra("accountTitle", selectedItem.getAsString("title"));
		oii.putExtra("orgName", selectedItem.getAsString("orgName"));
		context.startActivity(oii);
		
		// Runs after the screen has been started, storing the tapped id under the staff directory
		// recent key.
		PLUtil.updateRecent("directory_recent_staff", (int)id);
	}
}
