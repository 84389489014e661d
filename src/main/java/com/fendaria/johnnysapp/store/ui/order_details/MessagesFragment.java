/*
 * Shows the current order's chat messages in a fast-scroll recycler list, with each row styled by
 * sender, delivery status and day. onAttach takes the database and host callbacks from the
 * activity, and onCreateView inflates the layout and runs init, which finds the list, builds the
 * adapter and loads the rows, in that order. The binder reads fields from the shared alMessages
 * list that refreshList refills, so both must be set up before any row is bound. A swipe turns a
 * message into a reply reference through the host's chat helper, and refreshList marks unread
 * incoming messages as read before starting a read whose result refreshes the store view.
 */
package com.fendaria.johnnysapp.store.ui.order_details;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fendaria.johnnysapp.store.R;
import com.fendaria.johnnysapp.store.data.Table_OrderMessages;
import com.fendaria.johnnysapp.store.online.AsyncListener;
import com.fendaria.johnnysapp.store.online.Reader;
import com.fendaria.johnnysapp.store.online.Writer;
import com.fendaria.johnnysapp.store.receivers_services.Store;
import com.fendaria.johnnysapp.store.utils.DateUtils;
import com.fendaria.johnnysapp.store.utils.Http;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;
import com.mixiaoxiao.fastscroll.helper.SimpleItemTouchHelperCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class MessagesFragment extends FragmentEx
{
	public MessagesFragment() { // Required empty public constructor
	}

	/**
	 * Takes no arguments; the order ID and database come from the host activity once the fragment
	 * is attached.
	 */
	public static MessagesFragment create() {
		return new MessagesFragment();
	}

	///////////////////////////////////////////////////////// Variables
	FastScrollRecyclerView rvMessages;
	/**
	 * The adapter's backing list; refreshList clears and refills this list rather than assigning a
	 * new one, and the binder and swipe handler index into it by adapter position.
	 */
	ArrayList<Table_OrderMessages> alMessages;
	RecyclerListAdapter<Table_OrderMessages> raMessages;

	///////////////////////////////////////////////////////// Basic necessities
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		// The host must implement FragmentListener or attaching fails with ClassCastException; DB
		// is taken here because both the binder and refreshList read from it.
		if (activity instanceof FragmentListener) {
			mMainActivity = (FragmentListener) activity;
			this.DB = mMainActivity.getDatabase();
		}
		else {
			throw new ClassCastException("Activity must implement Activity Interface");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_order_details_messages, null);
		init();
		return view;
	}

	///////////////////////////////////////////////////////// Initialization
	public void init() {
		initView();
		initAdapter();
		refreshList();
	}

	public void initView() {
		try {
			rvMessages = view.findViewById(R.id.rvMessages);
		} catch (Exception e) {
			Log.e("initView", e.toString());
		}
	}

	@SuppressWarnings({"all"})
	private void initAdapter() {
		try {
			alMessages = new ArrayList<>();
			// The validator forbids drag reordering and lets every row be swiped, which routes
			// each swipe to onItemDismiss below.
			raMessages = new RecyclerListAdapter<>(mContext, rvMessages, R.layout.lv_messages, alMessages, 1, 1,
				new SimpleItemTouchHelperCallback.Validator() {
					@Override
					public boolean isMovable(int position) {
						return false;
					}

					@Override
					public boolean isSwipable(int position) {
						return true;
					}
				}
				, new RecyclerListAdapter.Binder() {
					@Override
					public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
						// Any exception while binding is caught and printed, so a bad row is left
						// partly bound instead of crashing the list.
						try {
							TextView tvDateTitle = holder.mItemView.findViewById(R.id.tvDateTitle);
							LinearLayout llMsgContainer = holder.mItemView.findViewById(R.id.llMsgContainer);
							LinearLayout llMsg = holder.mItemView.findViewById(R.id.llMsg);
							TextView tvMessageFrom = holder.mItemView.findViewById(R.id.tvMessageFrom);
							TextView tvMessage = holder.mItemView.findViewById(R.id.tvMessage);
							TextView tvTime1 = holder.mItemView.findViewById(R.id.tvTime1);
							TextView tvTime2 = holder.mItemView.findViewById(R.id.tvTime2);
							TextView tvChatWarning = holder.mItemView.findViewById(R.id.tvChatWarning);
							// Both time views get the same text; which one shows is chosen later
							// by sender, left-side for incoming and right-side for outgoing.
							tvChatWarning.setVisibility(View.GONE);
							tvMessage.setText(alMessages.get(position).getField("msg_text"));
							String sentOn = alMessages.get(position).getField("sent_on");
							Date date = null;
							// A null or empty sent_on leaves date null, so the time is blank and
							// no day header can be shown for this row.
							if (sentOn != null && !sentOn.equals("")) date = DateUtils.getDateTime(sentOn);
							String time = date == null ? "" : DateUtils.getLocalTime(date);
							tvTime1.setText(time);
							tvTime2.setText(tvTime1.getText());
							tvMessageFrom.setVisibility(View.GONE);
							// A day header appears on the first row with a date, or when this
							// row's day differs from the previous row's; for example 23:50 Monday
							// followed by 00:10 Tuesday shows Tuesday's date on the second row. If
							// either date is missing the header is hidden, and each branch sets
							// visibility because rows are reused.
							if (position > 0) {
								String prevDateStr = alMessages.get(position - 1).getField("sent_on");
								Date prevDate = null;
								if (prevDateStr != null && !prevDateStr.equals("")) prevDate = DateUtils.getDateTime(prevDateStr);
								if (prevDate != null && date != null) {
									if (DateUtils.sameDay(date, prevDate)) {
										tvDateTitle.setVisibility(View.GONE);
									}
									else {
										tvDateTitle.setVisibility(View.VISIBLE);
										tvDateTitle.setText(DateUtils.getLocalDate(date));
									}
								}
								else {
									tvDateTitle.setVisibility(View.GONE);
								}
							}
							else {
								if (date != null) {
									tvDateTitle.setVisibility(View.VISIBLE);
									tvDateTitle.setText(DateUtils.getLocalDate(date));
								}
								else {
									tvDateTitle.setVisibility(View.GONE);
								}
							}
							// Padding goes on the side away from the bubble to keep it narrow;
							// voice rows use 150 instead of 50.
							int padding = 50;
							String msgText = alMessages.get(position).getField("msg_text");
							// A null msg_text makes this string switch throw, which the outer
							// catch absorbs.
							switch (msgText) {
								case ChatHelper.ATTACHED_AUDIO:

									tvMessage.setVisibility(View.GONE);

									ImageButton imgPlay = holder.mItemView.findViewById(R.id.imgPlay);
									SeekBar sbAudio = holder.mItemView.findViewById(R.id.sbAudio);

									// A fresh listener is attached on each bind, carrying this
									// position, the list and the adapter.
									ChatHelper.OnMediaClick audioClick = new ChatHelper.OnMediaClick(getActivity(), imgPlay, sbAudio, position, alMessages, raMessages);
									imgPlay.setOnClickListener(audioClick);

									File file = new File(ChatHelper.getAudioFileName(mContext, alMessages.get(position).getFieldInt("id"), false));
									// A local audio file shows play, or pause when the row's
									// playing field is "T" in any case; without the file the
									// download icon is shown.
									if (file.exists() && file.isFile()) {
										if (alMessages.get(position).getData().containsKey("playing") && alMessages.get(position).getField("playing").equalsIgnoreCase("T"))
											imgPlay.setImageResource(R.drawable.img_pause);
										else
											imgPlay.setImageResource(R.drawable.img_play);
									}
									else {
										imgPlay.setImageResource(R.drawable.btn_icon_download);
									}
									padding = 150;
									break;

								default:
									tvMessage.setVisibility(View.VISIBLE);
									break;
							}

							// A sent_by of "S" marks the row as outgoing; its receipt icon follows
							// msg_status, S sent, D received, R read, and any other status keeps
							// the unsent icon.
							boolean send = alMessages.get(position).getField("sent_by").equals("S");
							LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) llMsg.getLayoutParams();
							if (send) {
								int resID = R.drawable.receipt_unsent;
								switch (alMessages.get(position).getField("msg_status")) {
									case "S":
										resID = R.drawable.receipt_sent;
										break;
									case "D":
										resID = R.drawable.receipt_received;
										break;
									case "R":
										resID = R.drawable.receipt_read;
										break;
								}
								tvTime2.setCompoundDrawablesWithIntrinsicBounds(0, 0, resID, 0);
								tvTime1.setVisibility(View.GONE);
								tvTime2.setVisibility(View.VISIBLE);
								llMsg.setBackgroundResource(R.drawable.message_bubble_sent);
								layoutParams.gravity = Gravity.RIGHT;
								llMsgContainer.setPadding(padding, 0, 0, 0);
							}
							else {
								// Incoming rows still at status D get the new-message marker;
								// otherwise the drawable is cleared explicitly since a reused view
								// may still carry it.
								if (alMessages.get(position).getField("msg_status").equals("D"))
									tvTime1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.receipt_new, 0, 0, 0);
								else
									tvTime1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
								tvTime1.setVisibility(View.VISIBLE);
								tvTime2.setVisibility(View.GONE);
								llMsg.setBackgroundResource(R.drawable.message_bubble_received);
								layoutParams.gravity = Gravity.LEFT;
								llMsgContainer.setPadding(0, 0, padding, 0);
							}
							// Reassigning the params applies the changed gravity to the bubble.
							llMsg.setLayoutParams(layoutParams);

							// Reference
							CardView cvMessageRef = holder.mItemView.findViewById(R.id.cvMessageRef);
							TextView tvMessageRef = holder.mItemView.findViewById(R.id.tvMessageRef);
							int msgRefId = alMessages.get(position).getFieldInt("msg_ref");
							String msgRefSrc = alMessages.get(position).getField("msg_ref_src");
							// The lookup runs before the id is checked, but the card shows only
							// for a positive id with non-empty reference text.
							String messageRef = Table_OrderMessages.getMessageRef(DB, msgRefId, msgRefSrc);
							if (msgRefId > 0 && !TextUtils.isEmpty(messageRef)) {
								cvMessageRef.setVisibility(View.VISIBLE);
								tvMessageRef.setText(messageRef);
								cvMessageRef.setOnClickListener(view -> {
									try {
										// Source "I" jumps to the first tab and page; source "M"
										// searches the current list for the referenced id and
										// scrolls there, doing nothing when it is absent.
										if (TextUtils.equals(msgRefSrc, "I")) {
											mMainActivity.getActivity().tabs.getTabAt(0).select();
											mMainActivity.getActivity().vpContainer.setCurrentItem(0);
										}
										else if (TextUtils.equals(msgRefSrc, "M")) {
											int index = -1;
											for (int p = 0; p < alMessages.size(); p++) {
												if (alMessages.get(p).getFieldInt("id") == msgRefId) {
													index = p;
													break;
												}
											}
											if (index >= 0) {
												rvMessages.scrollToPosition(index);
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								});
							}
							else {
								cvMessageRef.setVisibility(View.GONE);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public boolean onLongClick(RecyclerListAdapter adapter, View v, int position) {
						return false;
					}

					@Override
					public void onClick(RecyclerListAdapter adapter, View v, int position) {

					}

					@Override
					public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
						// A swipe does not remove the row, since this returns false; it adds a
						// reference with the message id, source "M" and a label such as "Msg:
						// Ready at 5", with the voice marker shown as "Voice Recording".
						String msgText = alMessages.get(position).getField("msg_text");
						if (TextUtils.equals(msgText, ChatHelper.ATTACHED_AUDIO)) msgText = "Voice Recording";
						mMainActivity.getActivity().mChatHelper.addMessageRef(alMessages.get(position).getFieldInt("id"), "M", "Msg: " + msgText);
						return false;
					}

					@Override
					public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition) {
						return false;
					}
				}, new RecyclerListAdapter.ViewHolderListener() {

					@Override
					public View onCreateViewHolder(ViewGroup parent, int viewType) {
						switch (viewType) {
							// Voice rows get the audio layout, which holds the imgPlay and sbAudio
							// views the binder looks up.
							case ChatHelper.VIEW_TYPE_AUDIO:
								// Inflate the layout for media message.
								return LayoutInflater.from(mContext).inflate(R.layout.lv_messages_audio, null);
						}
						return null;
					}

					@Override
					public RecyclerListAdapter.ItemViewHolder onCreateItemHolder(RecyclerListAdapter adapter, View view, int viewType) {
						return null;
					}

					// Must match the marker check in onBindView: VIEW_TYPE_AUDIO gets the audio layout, so
					// a voice row bound with another layout has no imgPlay or sbAudio.
					@Override
					public int getItemViewType(int position) {
						String msgText = alMessages.get(position).getField("msg_text");
						switch (msgText) {
							case ChatHelper.ATTACHED_AUDIO:
								return ChatHelper.VIEW_TYPE_AUDIO;
							default:
								return ChatHelper.VIEW_TYPE_TEXT;
						}
					}
				});
			// The adapter's divider is removed so chat rows show without separators.
			rvMessages.removeItemDecoration(raMessages.mDividerItemDecoration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	///////////////////////////////////////////////////////// Functions
	public void refreshList() {
		try {
			// Clearing first means a null or empty query result leaves the list empty instead of
			// holding the previous order's rows.
			this.alMessages.clear();
			ArrayList<Table_OrderMessages> messages = Table_OrderMessages.getList(DB, mMainActivity.getOrderID());
			if (messages != null && messages.size() > 0) {
				alMessages.addAll(messages);
			}
			raMessages.notifyDataSetChanged();
			// Jumps to the last row after each reload; with no rows the position passed is -1.
			rvMessages.scrollToPosition(alMessages.size() - 1);

			// Collects incoming messages not yet at status R as a comma list; incoming ids 4
			// (status D) and 7 (status S) plus an outgoing 5 give "4,7". The call below is made
			// even when the list is empty.
			String ids = "";
			for (Table_OrderMessages orderMessage : alMessages) {
				if (!TextUtils.equals("S", orderMessage.getField("sent_by"))
					&& !TextUtils.equals("R", orderMessage.getField("msg_status"))) {
					ids += ((TextUtils.isEmpty(ids) ? "" : ",") + orderMessage.getField("id"));
				}
			}
			Writer.msg_read(mContext, ids, new AsyncListener() {
				@Override
				public void onStart() {

				}

				@Override
				public void onProgressUpdate(Integer... progress) {

				}

				@Override
				public void onResult(Boolean success, Http.Response response) {
					// The read starts only after msg_read replies, whatever its success, and its
					// own result is not checked before Store.refreshView runs.
					Reader.read(mContext, new AsyncListener() {
						@Override
						public void onStart() {

						}

						@Override
						public void onProgressUpdate(Integer... progress) {

						}

						@Override
						public void onResult(Boolean success, Http.Response response) {
							Store.refreshView();
						}

						@Override
						public void onFinish() {

						}
					});
				}

				@Override
				public void onFinish() {

				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
