/*
 * Friend picker screen. In onResume2 it reads a source type from the host intent. Type 0 loads
 * in-app friends from the server, with preselected uids. Type 1 loads phone contacts, with
 * preselected number-and-name strings. The presenter fills the adapter through showFriends and the
 * letter map through setLetterIndex. The title bar's done button sends the selection to the
 * presenter as an add for type 0 or a remove for type 1, then closes the activity.
 */
package cn.evvinix.run.app.trainingplan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.trainingplan.adapter.FriendSelectAdapter;
import cn.evvinix.run.app.trainingplan.model.Friend;
import cn.evvinix.run.app.trainingplan.presenter.PlanListView;
import cn.evvinix.run.app.trainingplan.presenter.FriendsPresenter;
import cn.evvinix.run.app.trainingplan.view.FriendsSelectionView;
import cn.evvinix.run.customviews.BladeView;
import cn.evvinix.run.customviews.PinnedSectionListView;
import cn.evvinix.run.utils.DialogUtil;

import java.util.List;
import java.util.Map;

public class ChooseFriendsListFragment extends BaseFragment implements FriendsSelectionView {

  private static final String TAG = ChooseFriendsListFragment.class.getSimpleName();
  private PinnedSectionListView friendsListView;
  private BladeView letterIndexView;
  /**
   * Maps an index letter to a list position; filled by setLetterIndex and read when a letter is
   * tapped.
   */
  private Map<String, Integer> letterPositions;
  /**
   * Rebuilt in onResume2 for the current source type; showFriends and the done button both depend
   * on it.
   */
  private FriendSelectAdapter friendsAdapter;
  private PlanListView presenter = new FriendsPresenter(this, TAG);
  /**
   * -1 when the intent has no "intent_friends_source_type" extra.
   */
  private int sourceType;

  @Override
  protected void initViews(View rootView, Bundle savedInstanceState) {
    friendsListView = (PinnedSectionListView) rootView.findViewById(R.id.lv_friend_list);
    letterIndexView = (BladeView) rootView.findViewById(R.id.bv_letter_index);
  }

  @Override
  public void showFriends(List<Friend> friends, List<Integer> initiallySelectedUidList) {
    friendsAdapter.setData(friends, initiallySelectedUidList);
  }

  @Override
  public void setLetterIndex(Map<String, Integer> letterPositionsMap) {
    letterPositions = letterPositionsMap;
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_choose_friends_list;
  }

  @Override
  protected void onStart2() {
    // Title bar setup runs in onStart2, before onResume2 creates the adapter that the done button
    // reads.
    titleBar.setTitle(R.string.add_close_friends);
    titleBar.setLeftViewAsBack(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getActivity().finish();
      }
    });
    TextView rightTitle = (TextView) LayoutInflater.from(getActivity()).inflate(
        R.layout.layout_title_bar_option_text, titleBar.getRightCustomLayout(), false);
    rightTitle.setText("完成");
    titleBar.setRightCustomView(rightTitle, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Any source type other than 0 or 1 sends nothing, but the activity still finishes.
        if (sourceType == 0) {
          presenter.addFriends(friendsAdapter.getSelectedFriends());
        } else if (sourceType == 1) {
          presenter.removeFriends(friendsAdapter.getSelectedFriends());
        }
        ChooseFriendsListFragment.this.getActivity().finish();
      }
    });
  }

  @Override
  protected void onResume2() {
    // This runs on every resume, so the adapter is recreated and the friends are loaded again each
    // time the fragment comes back.
    Intent i = getActivity().getIntent();
    sourceType = i.getIntExtra("intent_friends_source_type", -1);
    // A missing source type closes the screen without creating the list.
    if (sourceType == -1) {
      getActivity().finish();
    } else {
      if (sourceType == 0) {
        long[] selectedAganFriends = i.getLongArrayExtra("intent_selected_agan_friends_uids");
        friendsAdapter = new FriendSelectAdapter(selectedAganFriends);
        presenter.loadFromServer();
      } else if (sourceType == 1) {
        String[] selectedPhoneFriends = i.getStringArrayExtra("intent_selected_phone_friends_number_and_names");
        friendsAdapter = new FriendSelectAdapter(selectedPhoneFriends);
        presenter.loadContacts();
      }
      friendsListView.setAdapter(friendsAdapter);
      friendsListView.setOnItemClickListener(friendsAdapter);
      letterIndexView.setOnItemClickListener(new BladeView.OnLetterSelectListener() {
        @Override
        public void onLetterSelected(String letter) {
          // Letters with no entry in the map are ignored, so tapping them does not move the list.
          if (letterPositions.get(letter) != null) {
            friendsListView.setSelection(letterPositions.get(letter));
          }
        }
      });
    }
  }

  @Override public void onRetry() {
    // Shows the progress dialog that refreshData later dismisses.
    DialogUtil.showProgress(getActivity());
  }

  @Override protected LifecycleListener getPresenter() {
    // Exposes the presenter to BaseFragment as its LifecycleListener.
    return presenter;
  }

  @Override public void onClick(View v) {
  }

  @Override public void refreshData() {
    DialogUtil.dismissProgress();
  }
}
