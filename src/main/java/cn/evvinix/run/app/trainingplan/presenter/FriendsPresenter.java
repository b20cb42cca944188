/*
 * Builds the friend-picker list from two sources, the server friend list and the phone's contacts,
 * and reports picks over EventBus. Each source is read off the main thread: raw entries become
 * Friend objects, are sorted by sort key, and groupByLetter appends them to the shared friends
 * list while recording one header position per first letter and a letter-to-position map. The
 * count is then delivered on the main thread, where the view receives the letter map, the list and
 * the header positions, followed by refreshData. Subscriptions are collected so onDestroy2 can
 * cancel pending work.
 */
package cn.evvinix.run.app.trainingplan.presenter;

import rx.functions.Func1;
import rx.Observable;
import rx.subscriptions.CompositeSubscription;
import de.greenrobot.event.EventBus;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.trainingplan.event.SelectionEvent;
import cn.evvinix.run.app.trainingplan.model.Friend;
import cn.evvinix.run.app.trainingplan.view.FriendsSelectionView;
import cn.evvinix.run.message.FriendListRequest;
import cn.evvinix.run.message.FriendListResponse;
import cn.evvinix.run.message.SimpleUserInfoBean;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.ContactUtil;
import cn.evvinix.run.utils.LogUtil2;



import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 选择跑步好友
 */
public class FriendsPresenter extends BasePresenter<FriendsSelectionView> implements PlanListView {

    /**
     * 按字母排序
     */
    private class SortKeyComparator implements Comparator {
        /**
         * Compares sort keys ignoring case, so "bai" sorts before "Bo"; raw keys are compared
         * before groupByLetter replaces non-letter keys with "#".
         */
        @Override
        public int compare(Object obj1, Object obj2) {
            Friend item1 = (Friend) obj1;
            Friend item2 = (Friend) obj2;
            // contacts carry no sort key; treat a missing key as empty
            String key1 = item1.getSortKey() == null ? "" : item1.getSortKey();
            String key2 = item2.getSortKey() == null ? "" : item2.getSortKey();
            int result = key1.compareToIgnoreCase(key2);
            return result;
        }
    }


    /**
     * Tag given to TimeoutListener for server requests and returned by getClassName.
     */
    private String requestTag;

    public FriendsPresenter(FriendsSelectionView model, String tag) {
        super(model);
        requestTag = tag;
    }

    /**
     * Display list shared by both loaders: each letter group starts with its first friend added
     * twice, the first copy serving as the header row. groupByLetter only appends, so entries from
     * earlier loads remain.
     */
    private List<Friend> friends = new ArrayList<>();
    /**
     * First letter, or "#", mapped to the index of that group's header row in friends.
     */
    private Map<String, Integer> letterIndex = new HashMap<>();
    /**
     * Header indexes in friends, in the order the groups were appended.
     */
    private List<Integer> headerPositions = new ArrayList<>();

    /**
     * Holds the subscriptions of both loaders so onDestroy2 can cancel them together.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Converts a server user to a Friend of type 0; the user's spelling becomes the sort key and
     * the icon URL is stored in the phone field.
     */
    private Friend toFriend(SimpleUserInfoBean userInfoBean) {
        Friend friend = new Friend();
        friend.setId(userInfoBean.userId);
        friend.setPhone(userInfoBean.iconUrl);
        friend.setName(ContactUtil.getDisplayName(userInfoBean));
        friend.setSortKey(userInfoBean.spelling);
        friend.setType(0);
        return friend;
    }

    /**
     * Builds a contact Friend of type 1; the phone number is stored in the email field and the id
     * stays 0.
     */
    private Friend newFriend(String name, String sortKey, String phone) {
        Friend friend = new Friend();
        friend.setName(name);
        friend.setSortKey(sortKey);
        friend.setEmail(phone);
        friend.setType(1);
        return friend;
    }

    /**
     * Wraps processing of a friend-list response in a cold Observable that emits the number of
     * friends added, then completes.
     */
    private Observable<Integer> fromResponse(final FriendListResponse response) {

        Observable<Integer> ob = Observable.create(new Observable.OnSubscribe<Integer>() {
                    @Override
                    public void call(Subscriber<? super Integer> subscriber) {

                        List<Friend> friends1 = new ArrayList<Friend>();
                        List<SimpleUserInfoBean> items = response.getItems();
                        if (null != items) {
                            for (SimpleUserInfoBean item : items) {
                                // Only users whose contactState is 1 are listed; others are
                                // dropped.
                                if (1 == item.contactState) {
                                    Friend friend = toFriend(item);
                                    friends1.add(friend);
                                }
                            }

                            // An empty batch skips groupByLetter and leaves the shared lists as
                            // they were, but 0 is still emitted so the view still refreshes.
                            if (friends1.size() > 0) {
                                groupByLetter(friends1);
                            }
                        }

                        subscriber.onNext(friends1.size());
                        subscriber.onCompleted();
                    }
                });

        // The work runs on the computation scheduler while onNext and onCompleted arrive on the
        // main thread, where the view can be updated.
        ob = ob.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.computation());

        return ob;
    }

    /**
     * Accepts an optional "+" country code with trailing whitespace, then an 11-digit number
     * beginning 13, 15, 17 or 18, optionally split 3-4-4 by one dash or space, in the shape 138
     * xxxx xxxx; matches() requires the whole string to fit.
     */
    private static boolean isValidPhone(String phoneNumber) {
        String regExp = "^((\\+[\\d]+)[\\s]*)?(1[3,5,7,8][0-9])[\\- ]?([0-9]{4})[\\- ]?([0-9]{4})$";
        Pattern pattern = Pattern.compile(regExp, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(phoneNumber);
        return matcher.matches();
    }

    /**
     * Sorts the batch, then appends it to friends. Example: raw keys "", "bo", "Bai", "chen" sort
     * to "", "Bai", "bo", "chen", and "" becomes "#". With friends empty, the "#" friend is added
     * twice (header 0), "Bai" twice (header 2), "bo" once (index 4) and "chen" twice (header 5),
     * giving seven rows with headers 0, 2 and 5.
     */
    private void groupByLetter(List<Friend> friends2) {
        Collections.sort(friends2, new SortKeyComparator());

        // current starts empty and no normalized key is empty, so the first friend of every batch
        // opens a new group.
        String current = "";
        for (Friend friend : friends2) {

            LogUtil2.debug("ChooseFriendsPresenterImpl", "[spelling] = " + friend.sortKey);

            // Empty keys and keys whose uppercased first character is outside A–Z are rewritten to
            // "#", so they share one group.
            if (TextUtils.isEmpty(friend.sortKey)) {
                friend.sortKey = "#";
            } else {
                char ch = friend.sortKey.toUpperCase().charAt(0);
                if (ch < 'A' || ch > 'Z') {
                    friend.sortKey = "#";
                }
            }

            String firstLetter = friend.sortKey.substring(0, 1).toUpperCase(Locale.getDefault());
            // indexOf finds the first of the two copies because Friend does not override equals
            // and both copies are the same object, so the header index is the list size before the
            // two adds.
            if (!current.equals(firstLetter)) {
                friends.add(friend);
                friends.add(friend);
                int position = friends.indexOf(friend);
                headerPositions.add(position);
                letterIndex.put(firstLetter, position);

                current = firstLetter;

            } else {
                friends.add(friend);
            }
        }
    }

    /**
     * Same threading as fromResponse: contacts are read on the computation scheduler and the count
     * is delivered on the main thread.
     */
    private Observable<Integer> loadContactsAsync() {

        Observable<Integer> ob = Observable.create(new Observable.OnSubscribe<Integer>() {

            @Override
            public void call(Subscriber<? super Integer> subscriber) {

                int itemCount = readContacts();
                subscriber.onNext(itemCount);
                subscriber.onCompleted();

            }
        });

        ob = ob.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.computation());

        return ob;
    }

    /**
     * Reads phone contacts into type 1 Friends and groups them; returns how many were accepted,
     * which is 0 when nothing could be read.
     */
    private int readContacts() {

        Cursor cursor = null;
        List<Friend> friends2 = new ArrayList<>();

        try {

            Context context = MyApplication.getInstance();
            // Queries phone data rows, so a contact with several numbers yields one row, and
            // possibly one Friend, per number.
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{"_id", "display_name", "data1", "sort_key"}, null, null, null);

            LogUtil2.debug("ChooseFriendsPresenterImpl", "[phone count] = " + cursor.getCount());

            if (null != cursor) {

                while (cursor.moveToNext()) {

                    String contactId = cursor.getString(cursor.getColumnIndex("_id"));
                    String name = cursor.getString(cursor.getColumnIndex("display_name"));
                    String phone = cursor.getString(cursor.getColumnIndex("data1"));

                    String sortKey = cursor.getString(cursor.getColumnIndex("sort_key"));
                    // Keys whose first character is not an uppercase A–Z are cleared here;
                    // groupByLetter later files cleared keys under "#".
                    try {
                        if (!TextUtils.isEmpty(sortKey)) {
                            char ch = sortKey.charAt(0);
                            if( ch < 'A' || ch > 'Z') {
                                sortKey = "";
                            }
                        }
                    } catch (Exception ex) {
                    }

                    LogUtil2.debug("ChooseFriendsPresenterImpl", "sort key = " + sortKey);

                    // Rows without a name or a number, or whose number fails isValidPhone, are
                    // skipped.
                    if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(phone) && isValidPhone(phone)) {
                        Friend item = newFriend(name, sortKey, phone);
                        friends2.add(item);
                    }
                }
            }
        } catch (Throwable ex) {

            // A failure, such as a refused query, is logged, and any rows collected before it are
            // still grouped below.
            if (LogUtil2.isErrorEnabled()) {
                LogUtil2.error("ChooseFriendsPresenterImpl", "read contact error", ex);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (friends2.size() > 0) {
            groupByLetter(friends2);
        }

        LogUtil2.debug("ChooseFriendsPresenterImpl", "getFriendsFromContact() returned: " + friends2.size());

        return friends2.size();
    }

    /**
     * On a timeout the view only refreshes; on a response, fromResponse processes the list, then
     * the view gets the letter map, the list and the headers, and refreshData follows on
     * completion or on error.
     */
    private void fetchFromServer() {

        LogUtil2.debug("ChooseFriendsPresenterImpl", "getFriendsFromServer()");

        FriendListRequest request = new FriendListRequest(0, MyApplication.getSyncedAtUnused());

        request.setListener(new TimeoutListener<FriendListResponse>(requestTag) {

            @Override
            public void onTimeout() {

                getModel().refreshData();
            }

            @Override
            public void onResponse(FriendListResponse response) {

                LogUtil2.debug("ChooseFriendsPresenterImpl", "FriendListResponse = " + response.toJson());

                Subscription subscription = fromResponse(response).subscribe(new Subscriber<Integer>() {

                    @Override
                    public void onNext(Integer integer) {

                        LogUtil2.debug("ChooseFriendsPresenterImpl", "onNext = " + integer + " ");

                        getModel().setLetterIndex(letterIndex);
                        getModel().showFriends(friends, headerPositions);
                    }

                    @Override
                    public void onError(Throwable throwable) {

                        LogUtil2.error("ChooseFriendsPresenterImpl", "onError " + throwable.getMessage());

                        getModel().refreshData();
                    }

                    @Override
                    public void onCompleted() {

                        LogUtil2.debug("ChooseFriendsPresenterImpl", "onCompleted");
                        getModel().refreshData();

                    }
                });

                // Kept so onDestroy2 can cancel processing of a response that arrives late.
                subscriptions.add(subscription);
            }
        });

        // The view's onRetry is called before the request is handed on, as loadContacts does
        // before reading contacts.
        getModel().onRetry();
        unregisterEvent(request);

    }

    /**
     * Entry point from the view; delegates to fetchFromServer.
     */
    @Override
    public void loadFromServer() {

        LogUtil2.debug("ChooseFriendsPresenterImpl", "getAgainFriends() called with: ");

        fetchFromServer();
    }

    /**
     * These lifecycle hooks do nothing; only onDestroy2 does any work.
     */
    @Override
    public void onCreate2(Bundle savedInstanceState) {

    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onResume2() {
    }

    @Override
    public void onPause2() {
    }

    @Override
    public void onStop2() {
    }

    /**
     * Cancels all pending loads; in RxJava 1 a subscription added to an already unsubscribed
     * CompositeSubscription is unsubscribed at once, so loads started on this presenter later are
     * cancelled too.
     */
    @Override
    public void onDestroy2() {

        if (subscriptions.hasSubscriptions()) {
            if (!subscriptions.isUnsubscribed()) {
                subscriptions.unsubscribe();
            }
        }
    }

    /**
     * Type 0 marks an addition; listeners tell it apart from removals by the type field.
     */
    @Override
    public void addFriends(List<Friend> item) {
        EventBus.getDefault().post(new SelectionEvent(0, item));
    }

    /**
     * Loads contacts into the shared list and shows them, then refreshes the view on completion or
     * error.
     */
    @Override
    public void loadContacts() {

        LogUtil2.debug("ChooseFriendsPresenterImpl", "getContactFriends");

        getModel().onRetry();

        Subscription subscription = loadContactsAsync().subscribe(new Subscriber<Integer>() {

            @Override
            public void onNext(Integer integer) {

                LogUtil2.debug("ChooseFriendsPresenterImpl", "onNext = " + integer);
                getModel().setLetterIndex(letterIndex);
                getModel().showFriends(friends, headerPositions);

                // A refused contacts query also ends with 0, so the toast asks the user to allow
                // contacts access in permission settings.
                if (0 == integer) {
                    showToastMessage("请在权限管理中允许示例应用读取通讯录");
                }
            }

            @Override
            public void onError(Throwable e) {

                LogUtil2.debug("ChooseFriendsPresenterImpl", "onError " + e);
                getModel().refreshData();

            }

            @Override
            public void onCompleted() {

                LogUtil2.debug("ChooseFriendsPresenterImpl", "onCompleted");
                getModel().refreshData();
            }
        });

        subscriptions.add(subscription);
    }

    /**
     * Type 1 marks a removal, as opposed to 0 for additions.
     */
    @Override
    public void removeFriends(List<Friend> item) {
        EventBus.getDefault().post(new SelectionEvent(1, item));
    }

    /**
     * Returns the constructor tag, the same one used on server requests.
     */
    @Override
    public String getClassName() {
        return requestTag;
    }
}
