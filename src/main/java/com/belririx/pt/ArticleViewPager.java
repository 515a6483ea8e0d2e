/*
 * Shows a swipeable pager of article fragments, one page per article ID, opening on the entry
 * named in the launching intent. onCreate reads the category and start entry, takes the ID list
 * from a "topStories" extra or from a stored setting, then attaches the adapter and itself as page
 * listener. The options menu adds a position label and, if the current article offers a share
 * intent, a share provider. onPageSelected keeps both in step with the visible page. The adapter
 * caches one fragment per article ID, so the menu and page callbacks get the same fragment objects
 * on repeated calls.
 */
package com.belririx.pt;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.google.common.collect.Lists;

import java.util.List;

import net.dorrilin.common.PLFragmentActivity;
import net.dorrilin.common.model.Data;

import org.holoeverywhere.util.SparseArray;

public class ArticleViewPager extends PLFragmentActivity implements ViewPager.OnPageChangeListener {

	private ViewPager mPager;

	private int mashID; // The category of articles we're viewing
	private List<Integer> mArticles; // The actual article IDs

	private MenuItem mCountDisplay;

	private ShareActionProvider sharingProvider;
	private MashPagerAdapter adapter;

	/**
	 * Maps the category to an analytics screen name; any other value, including the -1 default
	 * read in onCreate, keeps "Top Stories".
	 */
	@Override
	protected String getAnalyticsViewTitle() {
		String value = "Top Stories";
		switch (mashID) {
			case Constants.MASH_ID_NEWS:
				value = "Mash - News - Detail";
				break;
			case Constants.MASH_ID_SPORTS:
				value = "Mash - Sports - Detail";
				break;
			case Constants.MASH_ID_SUPER:
				value = "Mash - Superintendent - Detail";
				break;
		}
		return value;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// A caller waiting for a result gets RESULT_CANCELED unless something changes it later.
		setResult(RESULT_CANCELED);
		final Intent intent = getIntent();
		mashID = intent.getIntExtra("mashID", -1);
		// -1 marks a missing extra, and onCreate then builds no layout at all.
		final int startEntry = intent.getIntExtra("entryID", -1);

		if (intent.hasExtra("title"))
			setTitle(intent.getStringExtra("title"));

		// When this branch is skipped, mPager, adapter and mArticles stay null;
		// onCreateOptionsMenu checks mArticles before touching the pager.
		if (startEntry != -1) {

			setContentView(R.layout.article_pager);

			mPager = (ViewPager)findViewById(R.id.article_pager);

			adapter = new MashPagerAdapter(getSupportFragmentManager());

			if (intent.hasExtra("topStories")) {
				mArticles = intent.getIntegerArrayListExtra("topStories");
			} else {
				mArticles = Lists.newArrayList();
				// The key is the category's name plus "_entries"; a missing setting leaves
				// mArticles as the empty list created just above.
				final String entries = PLUtil.getSetting(PLUtil.MashName(mashID) + "_entries", (String)null);
				// Lists.transform returns a live view that converts each split string to an
				// Integer each time an element is read.
				if (entries != null)
					mArticles = Lists.transform(Lists.newArrayList(PLUtil.split(entries)), PLUtil.StringToInt);
				else
					PLUtil.Log("Somehow you got to the Article View without having any mArticles...");
			}

			mPager.setAdapter(adapter);
			// indexOf returns -1 when the start entry is not in the list.
			mPager.setCurrentItem(mArticles.indexOf(startEntry));
			onPageSelected(mArticles.indexOf(startEntry));
			// The listener is attached only after the initial position is set.
			mPager.setOnPageChangeListener(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Without articles there is nothing to count or share.
		if (mArticles == null || mArticles.isEmpty())
			return true;
		// The label uses a 1-based position; page index 2 of 5 articles passes 3 and 5 to
		// current_of_count.
		mCountDisplay = menu.add(getString(R.string.current_of_count, mPager.getCurrentItem() + 1, mArticles.size()));
		mCountDisplay.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		mCountDisplay.expandActionView();
		// The share item is added only when the current fragment returns a non-null intent at menu
		// creation; otherwise sharingProvider stays null and onPageSelected never updates sharing.
		final Intent articleShare = adapter.getItem(mPager.getCurrentItem()).getSharingIntent();
		if (articleShare != null) {
			sharingProvider = new ShareActionProvider(this);
			sharingProvider.setShareIntent(articleShare);
			menu.add(Menu.NONE, R.id.menu_share, Menu.NONE, "Share this article")
				.setIcon(R.drawable.ic_menu_share)
				.setActionProvider(sharingProvider)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_share) {
			// Builds a chooser from the current page's intent; the event is consumed even when
			// that intent is null.
			final Intent articleShare = adapter.getItem(mPager.getCurrentItem()).getSharingIntent();
			if (articleShare != null)
				startActivity(Intent.createChooser(articleShare, "Share using..."));
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Fragments are cached by article ID rather than by position, and entries are never removed,
	 * so the cache grows with each article shown.
	 */
	private class MashPagerAdapter extends FragmentStatePagerAdapter {

		SparseArray<ArticleFragment> articles = new SparseArray<ArticleFragment>();
		public MashPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public ArticleFragment getItem(int position) {
			// position must lie in 0..size-1, or mArticles.get throws.
			final int entryID = mArticles.get(position);
			ArticleFragment frag = articles.get(entryID);
			if (frag == null) {
				Bundle args = new Bundle();
				args.putInt("articleID", entryID);
				frag = (ArticleFragment) ArticleFragment.instantiate(
						ArticleViewPager.this, ArticleFragment.class.getName(), args);
				articles.put(entryID, frag);
			}
			return frag;
		}

		@Override
		public int getCount() {
			return mArticles.size();
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	/**
	 * Re-points the share provider at the newly selected article and installs a listener that
	 * records a "Share Link" analytics event, then updates the position label with the same
	 * 1-based arithmetic as onCreateOptionsMenu.
	 */
	@Override
	public void onPageSelected(int page) {
		if (sharingProvider != null) {
			sharingProvider.setShareIntent(adapter.getItem(page).getSharingIntent());
			sharingProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
				@Override
				public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
					PLUtil.analyticsTrackEvent(ArticleViewPager.this, "Share Link");
					return false;
				}
			});
		}
		if (mCountDisplay != null)
			mCountDisplay.setTitle(getString(R.string.current_of_count, page + 1, mArticles.size()));
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * Returns the db field declared in the superclass.
	 */
	public Data getDB() {
		return db;
	}
}
