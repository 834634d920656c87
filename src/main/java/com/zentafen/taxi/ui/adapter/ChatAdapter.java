/*
 * Binds a list of chat messages to rows of a list view, one reused row layout per item. Messages
 * named "you" go in the left bubble and all others in the right. Each bind decides whether to show
 * a timestamp header by comparing the message time with the previous item's. It also attaches
 * click listeners that play voice messages through one MediaPlayer shared by every row. Because
 * each time header depends on the item before it, the list order matters; addItem re-sorts the
 * list after each insert.
 */
package com.zentafen.taxi.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentafen.taxi.R;
import com.zentafen.taxi.model.MessageEntry;
import com.zentafen.taxi.util.AudioPlayer;
import com.zentafen.taxi.util.Logger;
import com.zentafen.taxi.util.Util;
import com.zentafen.taxi.widget.RemoteImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

public class ChatAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<MessageEntry> data;
	private static final String TAG = ChatAdapter.class.getSimpleName();

	private Context mContext;
	/**
	 * Limits how many padding spaces go in front of a voice message's length label, so the bubble
	 * width grows with the clip's duration only up to a point.
	 */
	private static final int MAX_VOICE_BG_LENGTH = 15;
	/**
	 * One player for the whole adapter, so a click on any voice row while a clip is playing stops
	 * that clip rather than starting a second one.
	 */
	private MediaPlayer mMediaPlayer;
	public ClickCallBack callback;

	public static interface ClickCallBack {
		public void onClick(String type);
	}

	public ChatAdapter(Context context, List<MessageEntry> data) {
		this.data = data;
		this.mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {

		return this.data.size();
	}

	@Override
	public Object getItem(int position) {

		return this.data.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	/**
	 * Appends the message and then sorts the whole list by MessageEntry's natural ordering. Each
	 * row's time header is computed against the entry just before it, so this order must hold
	 * before the list is redrawn.
	 */
	public void addItem(MessageEntry msgEntryItem) {
		this.data.add(msgEntryItem);
		Collections.sort(data);
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		StringBuilder sb = new StringBuilder();

		// A new row inflates the layout once and caches its child views in a ViewHolder stored as
		// the tag; a recycled row reuses the holder. Every visibility and text set below must be
		// set on every bind, or a recycled row keeps values from its last message.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.chat_item, null);

			holder.time = (TextView) convertView.findViewById(R.id.time);

			holder.layoutLeft = (RelativeLayout) convertView
					.findViewById(R.id.left);
			holder.layoutRight = (RelativeLayout) convertView
					.findViewById(R.id.right);

			holder.lHeaderImage = (RemoteImageView) convertView
					.findViewById(R.id.leftHeader);

			holder.lContent = (TextView) convertView.findViewById(R.id.lcontent);
			holder.lProgressBar = (ProgressBar) convertView
					.findViewById(R.id.lprogressBar);
			holder.lState = (TextView) convertView.findViewById(R.id.lstate);

			holder.rHeaderImage = (RemoteImageView) convertView
					.findViewById(R.id.rightHeader);

			holder.rContent = (TextView) convertView.findViewById(R.id.rcontent);
			holder.rProgressBar = (ProgressBar) convertView
					.findViewById(R.id.rprogressBar);
			holder.rState = (TextView) convertView.findViewById(R.id.rstate);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final MessageEntry entry = data.get(position);

		// The click listeners read the file path from these tags, so each bind must refresh them
		// to the current entry.
		holder.lContent.setTag(entry);
		holder.rContent.setTag(entry);

		Logger.e("ChatAdapter", entry.toString());

		// Only one side is made visible; an entry whose name is neither "you" nor "me" hides both
		// sides but still takes the right-side branch below.
		holder.layoutLeft.setVisibility(entry.getName().equals("you") ? View.VISIBLE
				: View.GONE);
		holder.layoutRight.setVisibility(entry.getName().equals("me") ? View.VISIBLE
				: View.GONE);

		holder.time.setText(millisToStringDT(entry.getTime()));

		if (position > 0) {
			MessageEntry preEntry = data.get(position - 1);

			Logger.e(TAG, "entry.getTime():" + entry.getTime() + ";preEntry.getTime():"+preEntry.getTime());
			// The header appears only when more than three minutes (180000 ms) separate the two
			// messages. For example, times 1000000 and 1200000 differ by 200000, so the header
			// shows; a 60000 gap hides it.
			if (entry.getTime() - preEntry.getTime() > 3 * 60 * 1000) {
				holder.time.setVisibility(View.VISIBLE);
			} else {
				holder.time.setVisibility(View.GONE);
			}
		} else { // position=0
			holder.time.setVisibility(View.VISIBLE);
		}
		
        Logger.d(TAG, entry.getName() + ",timestamp : " + Util.formatTime(entry.getTime()) + " ");
		
		// Left side: the avatar URL comes from the entry, with ico_custom as the default image.
		// Type 1 is shown as text and type 3 as voice.
		if ("you".equals(entry.getName())) {
			holder.lHeaderImage.setDefaultImage(R.drawable.ico_custom);
			holder.lHeaderImage.setImageUrl(entry.getImageUrl());
			Logger.e(TAG, "headImageUrl chatting driver head:" + entry.getImageUrl());
			if (entry.getType() == 1) {
				holder.lContent.setText(entry.getContent());
				holder.lContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				holder.lState.setVisibility(View.GONE);
				// For text rows the state label is always hidden, and the progress bar shows only
				// while the download state is 3.
				switch (entry.getDownloadState()) {

				case 1:
					holder.lProgressBar.setVisibility(View.GONE);
					break;
				case 2:
					holder.lProgressBar.setVisibility(View.GONE);
					break;
				case 3:
					holder.lProgressBar.setVisibility(View.VISIBLE);
					break;
				}
			} else if (entry.getType() == 3) {
				int voice_length = entry.getVoiceLength();
				// Adds one space per second of audio, but the check runs after the append. The
				// loop therefore stops after 17 spaces: for a 20-second clip, i runs from 0 to 16.
				// A 5-second clip gets 5 spaces.
				for (int i = 0; i < voice_length; i++) {
					sb.append(" ");
					if (i > MAX_VOICE_BG_LENGTH) {
						break;
					}
				}
				holder.lContent.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.voice_o3, 0, 0, 0);
				holder.lContent
						.setText(sb
								.append(String.valueOf(entry.getVoiceLength())
										+ "''").toString());

				// For voice, state 1 shows the state label, state 2 hides both indicators, and
				// state 3 shows only the progress bar. The left click handler also plays only
				// state 2 and shows a toast only for state 1.
				switch (entry.getDownloadState()) {

				case 1:
					holder.lProgressBar.setVisibility(View.GONE);
					holder.lState.setVisibility(View.VISIBLE);
					break;
				case 2:
					holder.lProgressBar.setVisibility(View.GONE);
					holder.lState.setVisibility(View.GONE);
					break;
				case 3:
					holder.lProgressBar.setVisibility(View.VISIBLE);
					holder.lState.setVisibility(View.GONE);
					break;
				}

			}
			// Reverts the bubble to wrap_content when the view reports exactly one line of text.
			if (holder.lContent.getLineCount() == 1) {
				holder.lContent.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		} else {
			Logger.e("ChatAdapter", "========me========");
			
			// Decodes the local avatar on every bind of a right-side row. When that returns null,
			// the avatar falls back to loading the entry's image URL.
			Bitmap head = getPassagerHeadImg(mContext);
			if(head == null){
				holder.rHeaderImage.setImageUrl(entry.getImageUrl());
			}else{
				holder.rHeaderImage.setImageBitmap(head);
			}
			Logger.d(TAG, "headImageUrl chatting passager head:" + entry.getImageUrl());
			if (entry.getType() == 1) {
				holder.rContent.setText(entry.getContent());
				holder.rContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				holder.rState.setVisibility(View.GONE);
				// The right side uses the upload state instead of the download state, with the
				// same 1/2/3 mapping for the indicators.
				switch (entry.getUploadState()) {

				case 1:
					holder.rProgressBar.setVisibility(View.GONE);
					holder.rState.setVisibility(View.VISIBLE);
					break;
				case 2:
					holder.rProgressBar.setVisibility(View.GONE);
					holder.rState.setVisibility(View.GONE);
					break;
				case 3:
					holder.rProgressBar.setVisibility(View.VISIBLE);
					holder.rState.setVisibility(View.GONE);
					break;
				}
			} else if (entry.getType() == 3) {
				Logger.e("ChatAdapter", "========VOICE_TYPE========");
				int voice_length = entry.getVoiceLength();
				for (int i = 0; i < voice_length; i++) {
					sb.append(" ");
					if (i > MAX_VOICE_BG_LENGTH) {
						break;
					}
				}
				holder.rContent.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.chatto_voice_playing, 0, 0, 0);
				holder.rContent
						.setText(sb
								.append(String.valueOf(entry.getVoiceLength())
										+ "''").toString());

				switch (entry.getUploadState()) {

				case 1:
					holder.rProgressBar.setVisibility(View.GONE);
					holder.rState.setVisibility(View.VISIBLE); 
					break;
				case 2:
					holder.rProgressBar.setVisibility(View.GONE);
					holder.rState.setVisibility(View.GONE);
					break;
				case 3:
					holder.rProgressBar.setVisibility(View.VISIBLE);
					holder.rState.setVisibility(View.GONE);
					break;
				}
			}
			if (holder.rContent.getLineCount() == 1) {
				holder.rContent.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}

		// Right bubble click: only voice entries (type 3) react. A non-empty content is used
		// directly as the audio file path, and only entries named "me" play. An empty content
		// shows a toast saying the voice file doesn't exist.
		holder.rContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.d(TAG, "content type:" + entry.getType());
				String filePath = ((MessageEntry) v.getTag()).getContent();
				if (entry.getType() == 3) {
					if(!TextUtils.isEmpty(filePath)){
						if(mMediaPlayer == null){
							mMediaPlayer = new MediaPlayer();
						}
						if ("me".equalsIgnoreCase(entry.getName())) {
							Logger.d(TAG, "click me!");
							// Acts as a toggle on the shared player: if any clip is playing, this
							// click stops it instead of starting this one.
							if (!mMediaPlayer.isPlaying()) {
								AudioPlayer audioPlayer = new AudioPlayer(
										mMediaPlayer);
								audioPlayer.playMusic(filePath);
								audioPlayer.playAudioAnimation(entry,
										(TextView) v.findViewById(R.id.rcontent));
							} else {
								mMediaPlayer.stop();
							}
						}
					}else{
						Toast toast = new Toast(mContext);
						View view = LayoutInflater.from(mContext).inflate(
								R.layout.toast, null);
						TextView msgView = (TextView) view
								.findViewById(R.id.message);
						msgView.setText("语音文件不存在！");
						toast.setView(view);
						toast.setGravity(Gravity.CENTER, 0, 100);
						toast.show();
					}
				}
			}
		});

		// Left bubble click: for entries other than "me", the clip plays only when the download
		// state is 2, from the chatting folder on external storage. State 1 shows the missing-file
		// toast, and other states do nothing.
		holder.lContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.d(TAG, "content type:" + entry.getType());
				String filePath = ((MessageEntry) v.getTag()).getContent();
				if (entry.getType() == 3) {
					if (mMediaPlayer == null) {
						mMediaPlayer = new MediaPlayer();
					}
					if ("me".equalsIgnoreCase(entry.getName())) {
						Logger.d(TAG, "click me!");
						if (!mMediaPlayer.isPlaying()) {
							AudioPlayer audioPlayer = new AudioPlayer(
									mMediaPlayer);
							audioPlayer.playMusic(filePath);
							audioPlayer.playAudioAnimation(entry,
									(TextView) v.findViewById(R.id.lcontent));
						} else {
							mMediaPlayer.stop();
						}
					} else {
						Logger.d(TAG, "click you!");
						if (entry.getDownloadState() == 2) {
							Logger.d(TAG, "click you! download");
							// Builds external storage/calltaxi/chatting/<content>, so for these
							// entries the content is a file name rather than a full path.
							String path = String.format("%s/%s/%s/%s",
									Environment.getExternalStorageDirectory()
											.getAbsolutePath(), "calltaxi",
									"chatting", entry.getContent());
							if (!mMediaPlayer.isPlaying()) {
								AudioPlayer audioPlayer = new AudioPlayer(
										mMediaPlayer);
								audioPlayer.playMusic(path);
								audioPlayer.playAudioAnimation(entry,
										(TextView) v.findViewById(R.id.lcontent));
							} else {
								mMediaPlayer.stop();
							}
						} else if (entry.getDownloadState() == 1) {
							Toast toast = new Toast(mContext);
							View view = LayoutInflater.from(mContext).inflate(
									R.layout.toast, null);
							TextView msgView = (TextView) view
									.findViewById(R.id.message);
							msgView.setText("语音文件不存在！");
							toast.setView(view);
							toast.setGravity(Gravity.CENTER, 0, 100);
							toast.show();
						}
					}
				}
			}
		});

		// Reset on every bind so that recycled rows share the same background.
		convertView.setBackgroundColor(mContext.getResources().getColor(
				R.color.translucent));

		return convertView;
	}

	/**
	 * Caches the row's child views so that recycled rows skip findViewById; the l* and r* fields
	 * belong to the left and right bubbles.
	 */
	private class ViewHolder {
		private TextView time;

		// left
		private RelativeLayout layoutLeft;
		private RemoteImageView lHeaderImage;
		private TextView lContent;
		private ProgressBar lProgressBar;
		private TextView lState;

		// right
		private RelativeLayout layoutRight;
		private RemoteImageView rHeaderImage;
		private TextView rContent;
		private ProgressBar rProgressBar;
		private TextView rState;

	}

	/**
	 * The argument is milliseconds since the epoch, formatted as a Long. The time is always shown
	 * in GMT+8 whatever the device's zone, and a new formatter is made per call.
	 */
	public static String millisToStringDT(long date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		return sdf.format(date);
	}

	/**
	 * Starts from the ico_custom resource but always replaces it with the decode of head.jpg in
	 * the app's files directory. BitmapFactory.decodeFile returns null when that file is missing
	 * or can't be decoded, so the caller can receive null.
	 */
	public static Bitmap getPassagerHeadImg(Context mContext) {
		Bitmap photo = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.ico_custom);

		try {
			String picPath = new File(mContext.getFilesDir(), "head.jpg")
					.getAbsolutePath();
			photo = BitmapFactory.decodeFile(picPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return photo;
	}
}
