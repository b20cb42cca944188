/*
 * Shows friend and friend-request rows. Each row's label, action button and text line depend on
 * the user's contactState, from 0 to 6, and the row lets the user send a request or accept one. A
 * tap on the action button records the row in pendingRequest. It then either starts
 * FriendRequestActivity for a result or asks ContactBiz to accept. The outcome comes back through
 * onFriendRequestResult or RequestCallback, which update that bean's state and time, move it to
 * the top, refresh, and clear pendingRequest. Only one request is tracked at a time, because a new
 * tap overwrites the field.
 */
package cn.evvinix.run.app.contact.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.contact.biz.ContactBiz;
import cn.evvinix.run.app.contact.biz.ErrorCallback;
import cn.evvinix.run.app.contact.e.FriendRequest;
import cn.evvinix.run.app.contact.ui.FriendRequestActivity;
import cn.evvinix.run.app.contact.ui.ProfileActivity;
import cn.evvinix.run.customviews.RoundedImageView;
import cn.evvinix.run.message.SimpleUserInfoBean;
import cn.evvinix.run.utils.ContactUtil;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.TimeHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FriendListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	/**
	 * Protected and non-static so subclasses can cast a row's tag to it and change the same views.
	 */
	protected class FriendViewHolder {
		RoundedImageView avatarView;
		TextView nameView;

		ImageView genderView;

		TextView signView; // 个性签名

		TextView actionButton; // 行为按钮

		TextView infoView;
	}

	/**
	 * Static, and holds the activity and adapter only through weak references, so a slow network
	 * reply does not keep either of them alive. If the activity has already been collected, the
	 * reply is ignored entirely, including the progress dialog.
	 */
	private static class RequestCallback implements ErrorCallback {
		private WeakReference<BaseActivity> activityRef;
		private WeakReference<FriendListAdapter>  adapterRef;
		private String logTag;

		public RequestCallback(BaseActivity activity, FriendListAdapter adapter, String logTag) {
			activityRef = new WeakReference<BaseActivity>(activity);
			adapterRef = new WeakReference<FriendListAdapter>(adapter);
			this.logTag = logTag;
		}
		
		@Override
		public void onError(Exception e) {
			BaseActivity activity = activityRef.get();
			if (activity != null) {
				DialogUtil.dismissProgress();

				FriendListAdapter adapter = adapterRef.get();

				if (e == null) { // 成功
					if (LogUtil2.isDebugEnabled()) {
						LogUtil2.debug(logTag, "同意跑友的申请成功");
					}

					if (adapter != null && adapter.pendingRequest != null) {
						// On success, only a row still waiting for our answer (state 2) becomes a
						// friend (state 1). Its timestamp is refreshed, and it is moved to index 0
						// only when found further down the list.
						if (adapter.pendingRequest.contactState == 2) {
							adapter.pendingRequest.contactState = 1;
							adapter.pendingRequest.updateTime = TimeHelper.currentMillis();
							// 将该行移到列表顶部
							if (adapter.contacts.indexOf(adapter.pendingRequest) > 0) {
								adapter.contacts.remove(adapter.pendingRequest);
								adapter.contacts.add(0, adapter.pendingRequest);
							}

							adapter.notifyDataSetChanged();
						}

						// Cleared on success whatever the state was, so a later reply cannot act
						// on this row again.
						adapter.pendingRequest = null;
					}

					activity.showToast(R.string.toast_success);
				} else {
					if (LogUtil2.isDebugEnabled()) {
						LogUtil2.debug(logTag, "同意跑友的申请失败: " + e.getMessage());
					}

					// On failure the row keeps its state, and the exception's message is shown as
					// a toast.
					if (adapter != null && adapter.pendingRequest != null) {
						adapter.pendingRequest = null;
					}

					activity.showToastMessage(e.getMessage());
				}
			} // activity 不为空
		}
	}

	protected final Context  context;
	protected List<SimpleUserInfoBean> contacts = new ArrayList<SimpleUserInfoBean>();

	/**
	 * Created once in the constructor and shared by every accept call from this adapter.
	 */
	private final RequestCallback  requestCallback; // 跑友同意请求回调
	/**
	 * The bean whose request is in flight. The action button sets it, and each result path clears
	 * it.
	 */
	private SimpleUserInfoBean pendingRequest; // 申请处理点击的行

	public FriendListAdapter(Context context, List<SimpleUserInfoBean> contacts) {
		this.context = context;
		if (contacts != null) {
			this.contacts = contacts;
		}
		
		// The context must be a BaseActivity, otherwise this cast throws when the adapter is
		// built.
		requestCallback = new RequestCallback((BaseActivity) this.context, this, "FriendListAdapter");
	}

	private void acceptFriendRequest(long beenRequestorId) {
		FriendRequest friendRequest = new FriendRequest();
		// The requester id comes from MyApplication.getSyncedAtUnused(). The other side is the
		// user being accepted, and an empty greeting is sent.
		friendRequest.requesterId = MyApplication.getSyncedAtUnused();
		friendRequest.beenRequestorId = beenRequestorId;
		friendRequest.greetingWords = "";
		
		if (LogUtil2.isDebugEnabled()) {
			LogUtil2.debug("FriendListAdapter", "同意跑友申请 " + friendRequest.toString());
		}
		
		// Shows a progress dialog that RequestCallback dismisses when the reply arrives.
		DialogUtil.showProgress((BaseActivity) context);
		// The activity's simple class name is the first argument to addFriendRequest.
		ContactBiz.getInstance().addFriendRequest(context.getClass().getSimpleName(), friendRequest, requestCallback);
	}
	
	private String getGreetingWords(SimpleUserInfoBean user) {
		// Falls back to a sentence built from the nickname when the user left no request message.
		return TextUtils.isEmpty(user.addExplain) ? ("我是" + user.nickname + ",申请加你为好友") : user.addExplain;
	}

	private CharSequence getManifesto(SimpleUserInfoBean user) {
		// An empty or null manifesto shows the R.string.no_manifesto text instead.
		CharSequence defaultManifesto = context.getText(R.string.no_manifesto);
		return TextUtils.isEmpty(user.manifesto) ? defaultManifesto : user.manifesto;
	}

	public SimpleUserInfoBean getContact(int position) {
		return contacts.get(position);
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return getContact(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FriendViewHolder holder = null;
		if (convertView == null) {
			// New rows come from list_item_new_friends, and all six child views are cached in the
			// holder so recycled rows skip findViewById.
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_new_friends, parent, false);

			holder = new FriendViewHolder();
			holder.avatarView = (RoundedImageView)convertView.findViewById(R.id.iv_avatar);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
			holder.genderView = (ImageView) convertView.findViewById(R.id.iv_gender);
			holder.signView = (TextView) convertView.findViewById(R.id.tv_sign4run);
			holder.actionButton = (TextView) convertView.findViewById(R.id.btn_operation); 
			holder.infoView = (TextView) convertView.findViewById(R.id.tv_info);
			
			convertView.setTag(holder);
		} else { 
			holder = (FriendViewHolder) convertView.getTag();
		}

		final SimpleUserInfoBean user = getContact(position);
		holder.nameView.setText(ContactUtil.getFullName(user));
		// The gender value is used directly as the icon's image level.
		holder.genderView.setImageLevel(user.gender);
		MyApplication.displayThumbnail(user.iconUrl, holder.avatarView);

		byte state = user.contactState;
        // Each branch sets the visibility of both infoView and actionButton, so a recycled row
        // does not keep the previous user's layout. Only states 0 and 2 show the button.
        if (state == 0) { // 未添加
        	holder.infoView.setVisibility(View.GONE);
        	holder.actionButton.setVisibility(View.VISIBLE);
        	holder.actionButton.setText("添加");
        	holder.signView.setText(getManifesto(user));
        } else if (state == 1) { // 已添加
        	holder.infoView.setVisibility(View.VISIBLE);
        	holder.actionButton.setVisibility(View.GONE);
        	holder.infoView.setText("已添加");
        	holder.signView.setText(getGreetingWords(user));
		} else if (state == 2) { // 有等待处理的申请
			holder.infoView.setVisibility(View.GONE);
        	holder.actionButton.setVisibility(View.VISIBLE);
        	holder.actionButton.setText("同意");
        	holder.signView.setText(getGreetingWords(user));
		} else if (state == 3) { // 等待对方验证
			holder.infoView.setVisibility(View.VISIBLE);
        	holder.actionButton.setVisibility(View.GONE);
        	holder.infoView.setText("已申请");
        	holder.signView.setText(getGreetingWords(user));
		} else if (state == 4) { // 忽略跑友
			holder.infoView.setVisibility(View.VISIBLE);
        	holder.actionButton.setVisibility(View.GONE);
        	holder.infoView.setText("已忽略");
        	// State 4 shows the raw request text, without the default greeting fallback.
        	holder.signView.setText(user.addExplain);
		} else if (state == 5) { // 删除好友
			holder.infoView.setVisibility(View.VISIBLE);
        	holder.actionButton.setVisibility(View.GONE);
        	holder.infoView.setText("已删除");
        	holder.signView.setText(getGreetingWords(user));
		} else if (state == 6) { // 拉黑
			holder.infoView.setVisibility(View.VISIBLE);
        	holder.actionButton.setVisibility(View.GONE);
        	holder.infoView.setText("已拉黑");
        	holder.signView.setText(getManifesto(user));
		}

		// A new listener is set on every bind so it captures this row's user. The state is read at
		// click time, so a row that has already been accepted does nothing.
		holder.actionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (user.contactState == 2) {
					pendingRequest = user;
					acceptFriendRequest(user.userId);
				} else if (user.contactState == 0) {
					pendingRequest = user;
					openFriendRequest(user.userId);
				}
			}
		});

		return convertView;
	}

	 
	/**
	 * A pendingRequest in state 0 becomes 3 and one in state 2 becomes 1, and the returned
	 * greeting replaces addExplain; with a null Intent the greeting is null. The bean moves to
	 * index 0 only when indexOf is greater than 0: at 0 it is already on top, and at -1 it is not
	 * in this list. pendingRequest is cleared even when nothing was pending.
	 */
	public void onFriendRequestResult(Intent result) {
		// 正在处理的是新加好友的
		if (pendingRequest != null) {
			String greeting = null;
			if (result != null) {
				greeting = result.getStringExtra("intent_greeting_words");
			}
			// 更新申请状态
			if (pendingRequest.contactState == 0) {
				pendingRequest.contactState = 3;
				pendingRequest.addExplain = greeting;
			} else if (pendingRequest.contactState == 2) {
				pendingRequest.contactState = 1;
				pendingRequest.addExplain = greeting;
			}
			
			pendingRequest.updateTime = TimeHelper.currentMillis();
			// 将该行移到列表顶部
			if (contacts.indexOf(pendingRequest) > 0) {
				contacts.remove(pendingRequest);
				contacts.add(0, pendingRequest);
			}
			notifyDataSetChanged();
		}
		pendingRequest = null;
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Every item reaching this point must be a SimpleUserInfoBean, since it is cast directly.
		Object data = parent.getAdapter().getItem(position);
		SimpleUserInfoBean user = (SimpleUserInfoBean) data;
		Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("intent_uid", user.userId);
        context.startActivity(intent);
	}

	/**
	 * Only the id of the user to request is passed to FriendRequestActivity; the context must be
	 * an Activity for the cast below.
	 */
	private void openFriendRequest(long beenRequestorId) {
		Intent intent = new Intent(context, FriendRequestActivity.class);
		intent.putExtra("intent_extra_been_requestor_id", beenRequestorId);
		// Request code 1 brings the result back to the host's onActivityResult, which passes it
		// to onFriendRequestResult.
		((Activity) context).startActivityForResult(intent, 1);
	}

	/**
	 * Replaces the list reference that the adapter reads, then redraws; pendingRequest is left as
	 * it is.
	 */
	public void setContacts(List<SimpleUserInfoBean> contacts) {
		this.contacts = contacts;
		notifyDataSetChanged();
	}

}
