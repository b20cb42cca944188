/*
 * Shows another user's friend list as an alphabetically grouped list with pinned letter headers.
 * The friend list and a title come in through the fragment arguments in onCreate. Each time the
 * fragment resumes, a SectionIndexTask sorts and groups the friends off the main thread. The task
 * hands the grouped list and the header positions back through a weak reference, and setupAdapter
 * binds them to the PinnedSectionListView with a ContactAdapter that also receives item clicks.
 */
package cn.evvinix.run.app.contact.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.contact.adapter.ContactAdapter;
import cn.evvinix.run.customviews.PinnedSectionListView;
import cn.evvinix.run.message.SimpleUserInfoBean;
import cn.evvinix.run.utils.LogUtil2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FriendsOfOtherFragment extends BaseFragment
{

	private ContactAdapter adapter;
	/**
	 * Friends from the "friends" argument; this stays null when the argument is missing, and then
	 * onResume2 starts no grouping task.
	 */
	private List<SimpleUserInfoBean> friends;
	private PinnedSectionListView listView;
	private String title;

	public static FriendsOfOtherFragment newInstance(Bundle args) {
		FriendsOfOtherFragment fragment = new FriendsOfOtherFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			// The cast expects the argument to be stored as an ArrayList of SimpleUserInfoBean;
			// the title falls back to an empty string.
			ArrayList<SimpleUserInfoBean> simpleInfoList = (ArrayList<SimpleUserInfoBean>)bundle.getSerializable("friends");
			if(simpleInfoList != null){
				this.friends = simpleInfoList;
			}
			title = bundle.getString("name", "");
		}
	}


	/**
	 * Each instance owns fresh sections and sectionPositions lists, so the new task started on
	 * each resume builds its output from empty rather than adding to an earlier run.
	 */
	private static class SectionIndexTask extends AsyncTask<List<SimpleUserInfoBean>, Void, Void>
	{
		private WeakReference<FriendsOfOtherFragment> fragmentRef;
		/**
		 * Flattened list for the adapter in which the first bean of each letter appears twice,
		 * once as header and once as item; sectionPositions holds the indexes of those header
		 * entries.
		 */
		private List<SimpleUserInfoBean> sections = new ArrayList<>();
		private List<Integer> sectionPositions = new ArrayList<>();

		public SectionIndexTask(FriendsOfOtherFragment f)
		{
			fragmentRef = new WeakReference<>(f);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@SafeVarargs
		@Override
		protected final Void doInBackground(List<SimpleUserInfoBean>... params)
		{
			return buildSections(params);
		}

		@Override
		protected void onPostExecute(Void aVoid)
		{
			super.onPostExecute(aVoid);
			onSectionsBuilt(aVoid);

		}

		@SafeVarargs
		protected final Void buildSections(List<SimpleUserInfoBean>... params)
		{
			// Copies the list so sorting leaves the fragment's own list in its order; the beans
			// are shared, so the '#' rewrite below also changes the fragment's beans.
			List<SimpleUserInfoBean> list = new ArrayList<>(params[0]);

			int size = list.size();

			if (size > 0)
			{
				// Sorting compares the original spellings case-insensitively, before any spelling
				// is rewritten to '#'.
				Collections.sort(list, new SpellingComparator());

				String word = "";
				for (SimpleUserInfoBean bean : list) {

					LogUtil2.debug("FriendsOfOtherFragment","[spelling] = "+bean.spelling);

					// spellings not starting with a latin letter go under "#"
					if(TextUtils.isEmpty(bean.spelling)){
						bean.spelling = "#";
					}else{
						char c = bean.spelling.toUpperCase().charAt(0);

						if(c<'A' || c>'Z'){
							bean.spelling="#";
						}
					}

					// Example: spellings adam, amy, bob give sections [adam, adam, amy, bob, bob]
					// and positions [0, 3].
					String mSegment = bean.spelling.substring(0, 1).toUpperCase(Locale.getDefault());
					if (!word.equals(mSegment)) {
						// a new letter: add the bean once as section header and once as item
						sections.add(bean);
						sections.add(bean);
						// indexOf returns the first equal entry, which for a bean not yet in the
						// list is the header slot just added.
						int pos = sections.indexOf(bean);
						sectionPositions.add(pos);
						word = mSegment;

					} else {
						sections.add(bean);
					}
				}
			}

			return null;
		}

		protected void onSectionsBuilt(Void aVoid) {
			// If the fragment has already been collected, the result is dropped and no adapter is
			// set.
			FriendsOfOtherFragment fragment = fragmentRef.get();
			if (null != fragment) {
				fragment.setupAdapter(sections,sectionPositions);
			}
		}
	}

	/**
	 * Replaces any earlier adapter, so each resume shows the list from a fresh grouping.
	 */
	private void setupAdapter(List<SimpleUserInfoBean> friendList,List<Integer> positions) {
		adapter = new ContactAdapter(getActivity(), friendList, positions);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);

	}

	@Override
	protected void initViews(View root, Bundle savedInstanceState)
	{
		listView = (PinnedSectionListView) root.findViewById(R.id.ls_friends_of_other);
		listView.setShadowVisible(false);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_friends_of_other;
	}

	@Override
	protected void onStart2()
	{
		titleBar.setTitle(title);
		// Back closes the whole hosting activity, not only this fragment.
		titleBar.setLeftViewAsBack(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
	}

	@Override
	protected void onResume2()
	{
		if(friends != null){

			new SectionIndexTask(this).execute(friends);
		}
	}


	public static class SpellingComparator implements Comparator<SimpleUserInfoBean>
	{

		public SpellingComparator()
		{
		}

		@Override
		public int compare(SimpleUserInfoBean o1, SimpleUserInfoBean o2)
		{
			return compareSpelling(o1, o2);
		}

		/**
		 * Case-insensitive comparison of the raw spelling values.
		 */
		public int compareSpelling(SimpleUserInfoBean p1,SimpleUserInfoBean p2){
			return p1.spelling.compareToIgnoreCase(p2.spelling);
		}
	}


	@Override
	public void onClick(View v) {

	}
}
