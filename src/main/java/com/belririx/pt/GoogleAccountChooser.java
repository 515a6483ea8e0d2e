/*
 * Lists the Google accounts on the device plus one final "other" row, and returns the choice to
 * the calling activity. Picking a real account finishes with RESULT_OK and the Account in the
 * "account" extra. Picking the last row finishes with result code REQUEST_CODE_ADD_ACCOUNT and no
 * data, so the caller can start its own add-account flow.
 */
package com.belririx.pt;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;

import java.util.List;

import net.dorrilin.common.PLListActivity;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

public class GoogleAccountChooser extends PLListActivity
{
	private static final int REQUEST_CODE_ADD_ACCOUNT = 1;

	@Override
	protected String getAnalyticsViewTitle() {
		return "Login - Google";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.google_account_chooser);
		
		List<Account> accounts = Lists.newArrayList(AccountManager.get(this).getAccountsByType("com.google"));
		// The placeholder is appended last, and onListItemClick relies on that position to tell it
		// apart from real accounts.
		accounts.add(new Account(getString(R.string.other), "com.google"));
		
		ArrayAdapter<Account> adapter = new GoogleAccountAdapter(accounts);
		setListAdapter(adapter);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// With two device accounts the list has three rows, so position 2 is the placeholder and
		// returns code 1.
		if (position == l.getCount() - 1)
			setResult(REQUEST_CODE_ADD_ACCOUNT);
		else
			setResult(RESULT_OK, new Intent().putExtra("account", (Account) l.getItemAtPosition(position)));
		
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Passes the data through only for request code 1 with RESULT_OK, and does not finish the
		// activity here.
		if (requestCode == REQUEST_CODE_ADD_ACCOUNT && resultCode == RESULT_OK)
			setResult(RESULT_OK, data);
	}
	
	private class GoogleAccountAdapter extends ArrayAdapter<Account>
	{
		public GoogleAccountAdapter(List<Account> accounts)
		{
			super(GoogleAccountChooser.this, R.layout.google_account_row, accounts);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled rows are reused, and the cast below requires the row layout's root to be a
			// TextView.
			if (convertView == null)
				convertView = PLUtil.GetPump().inflate(R.layout.google_account_row, parent, false);
			((TextView)convertView).setText(getItem(position).name);
			return convertView;
		}
	}
}
