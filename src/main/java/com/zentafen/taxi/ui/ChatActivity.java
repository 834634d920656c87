/*
 * Chat screen for one order, opened with a session id and an order id that are copied into every
 * message it creates. Sent text and voice messages are added to the list first with upload state 3
 * and then handed to an upload task. That task's callback, onSuccess, marks them 2 or 1 and
 * redraws the list. Driver messages arrive through a broadcast that is registered only between
 * onResume and onPause. Voice messages from the driver are downloaded by AsynHttpManager before
 * the list is refreshed. Recordings are AMR files in the calltaxi/chatting folder on external
 * storage, started when the speak button is pressed and sent when it is released.
 */
package com.zentafen.taxi.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentafen.taxi.R;
import com.zentafen.taxi.http.AsynHttpManager;
import com.zentafen.taxi.model.MessageEntry;
import com.zentafen.taxi.net.service.GetMediaService;
import com.zentafen.taxi.ui.adapter.ChatAdapter;
import com.zentafen.taxi.ui.chat.ChattingAudioUploadService;
import com.zentafen.taxi.ui.chat.ChattingIUploadCallback;
import com.zentafen.taxi.ui.chat.ChattingTextContextUploadService;
import com.zentafen.taxi.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 与司机聊天：发送文字和语音，接收推送服务转来的司机消息。
 */
public class ChatActivity extends BaseActivity implements ChattingIUploadCallback {
	private static final String TAG = "ChatActivity";
	public static final String KEY_SESSION_ID = "session_id";
	public static final String KEY_ORDER_ID = "order_id";
	/** 推送服务（在应用之外）转来的司机消息广播，附带 type（1 文字 / 3 语音）、content（文字或 media id）、time（毫秒）、head（司机头像地址） */
	public static final String ACTION_CHAT_MESSAGE = "com.zentafen.push.chat";
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_CONTENT = "content";
	public static final String EXTRA_TIME = "time";
	public static final String EXTRA_HEAD = "head";

	private String sessionId;
	private String orderId;
	private ChatAdapter adapter;
	private EditText keyboardEdit;
	private View characterLayout;
	private Button speakingBtn;
	private Button changeWayBtn;
	private MediaRecorder recorder;
	private String recordPath;
	private long recordStart;

	private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MessageEntry entry = new MessageEntry();
			entry.setName("you");
			// A missing type is treated as text (1), and a missing time as the moment of receipt.
			entry.setType(intent.getIntExtra(EXTRA_TYPE, 1));
			entry.setContent(intent.getStringExtra(EXTRA_CONTENT));
			entry.setTime(intent.getLongExtra(EXTRA_TIME, System.currentTimeMillis()));
			entry.setImageUrl(intent.getStringExtra(EXTRA_HEAD));
			// Every incoming message is tagged with this screen's session and order ids, taken
			// from the starting Intent.
			entry.setMsgId(sessionId);
			entry.setOrderId(orderId);
			// Voice messages start in state 3 so the list shows them as loading. The download
			// callback only redraws the list, so the entry itself must already have been updated
			// by the time it runs.
			if (entry.getType() == 3) {
				// 语音：下载到聊天目录，完成后刷新
				entry.setDownloadState(3);
				AsynHttpManager.getInstance().asynHttpGetLoadMedia(ChatActivity.this,
						new GetMediaService.GetMediaCallback() {
							@Override
							public void onSuccess() {
								adapter.notifyDataSetChanged();
							}
						}, entry);
			} else {
				entry.setDownloadState(2);
			}
			// Added at once in both cases, so a voice message appears before its download
			// finishes.
			adapter.addItem(entry);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		((TextView) findViewById(R.id.title)).setText(R.string.my_driver);
		sessionId = getIntent().getStringExtra(KEY_SESSION_ID);
		orderId = getIntent().getStringExtra(KEY_ORDER_ID);
		// Creates the chat folder up front so that startRecord can write recordings into it.
		new File(getChattingDir()).mkdirs();

		adapter = new ChatAdapter(this, new ArrayList<MessageEntry>());
		((ListView) findViewById(R.id.chattinglistview)).setAdapter(adapter);
		keyboardEdit = (EditText) findViewById(R.id.keyboardEdit);
		characterLayout = findViewById(R.id.characterLayout);
		speakingBtn = (Button) findViewById(R.id.speakingbtn);
		changeWayBtn = (Button) findViewById(R.id.change_chating_way);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.characterTxtSendBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendText(keyboardEdit.getText().toString());
			}
		});
		// 文字/语音输入切换
		changeWayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text layout being visible means the user is switching to voice. The button
				// label then changes to the text-input hint, and the other way round.
				boolean toVoice = characterLayout.getVisibility() == View.VISIBLE;
				characterLayout.setVisibility(toVoice ? View.GONE : View.VISIBLE);
				speakingBtn.setVisibility(toVoice ? View.VISIBLE : View.GONE);
				changeWayBtn.setText(toVoice ? R.string.textRecorderHint : R.string.mediaRecorderTag);
			}
		});
		// 按住说话，松开发送
		speakingBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startRecord();
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					stopRecord();
				}
				// Returning false lets the button's own touch handling run as well, so it still
				// shows as pressed while recording.
				return false;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while this screen is in the foreground. Messages broadcast while it is
		// paused are not added here.
		registerReceiver(chatReceiver, new IntentFilter(ACTION_CHAT_MESSAGE));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(chatReceiver);
	}

	private String getChattingDir() {
		return String.format("%s/%s/%s", Environment.getExternalStorageDirectory()
				.getAbsolutePath(), "calltaxi", "chatting");
	}

	/**
	 * Outgoing messages start as uploading (3) and read, carrying this screen's session and order
	 * ids.
	 */
	private MessageEntry newMyEntry(int type, String content) {
		MessageEntry entry = new MessageEntry();
		entry.setName("me");
		entry.setTime(System.currentTimeMillis());
		entry.setContent(content);
		entry.setType(type);
		entry.setUploadState(3);
		entry.setMsgId(sessionId);
		entry.setOrderId(orderId);
		entry.setRead(true);
		return entry;
	}

	private void sendText(String text) {
		// Empty input is ignored, so no empty message is added or uploaded.
		if (TextUtils.isEmpty(text)) {
			return;
		}
		// The input is cleared and the entry is shown before the upload starts, and onSuccess
		// later updates the same entry.
		keyboardEdit.setText("");
		MessageEntry entry = newMyEntry(1, text);
		adapter.addItem(entry);
		ChattingTextContextUploadService service = new ChattingTextContextUploadService(this, entry);
		service.setCallback(this);
		service.execute(text);
	}

	private void startRecord() {
		// A new file name per recording, "m" plus the current ms plus ".amr", so earlier voice
		// files are not overwritten.
		recordPath = String.format("%s/m%s.amr", getChattingDir(), System.currentTimeMillis());
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(recordPath);
		try {
			recorder.prepare();
		} catch (IOException e) {
			Logger.e(TAG, e.getMessage());
		}
		recorder.start();
		// uptimeMillis is not affected by changes to the wall clock, so the length computed in
		// stopRecord is not skewed.
		recordStart = SystemClock.uptimeMillis();
	}

	private void stopRecord() {
		// Covers a release with no recording in progress, for example a second UP or CANCEL event.
		if (recorder == null) {
			return;
		}
		recorder.stop();
		recorder.release();
		recorder = null;
		MessageEntry entry = newMyEntry(3, recordPath);
		// Rounds to whole seconds. 2600 ms gives 3 and 2400 ms gives 2, so a recording under 500
		// ms shows as 0.
		entry.setVoiceLength((int) Math.round((SystemClock.uptimeMillis() - recordStart) / 1000.0));
		adapter.addItem(entry);
		ChattingAudioUploadService service = new ChattingAudioUploadService(this, entry);
		service.setCallback(this);
		// The file path is passed to the upload task, and the entry's content already holds the
		// same path.
		service.execute(recordPath);
	}

	/** 上传结束：200 为已发送，其余为发送失败 */
	@Override
	public void onSuccess(int retCode, String retMsg, MessageEntry msgEntity) {
		// Changes the same entry object the adapter holds, so redrawing the list is enough to show
		// the new state.
		msgEntity.setUploadState(retCode == 200 ? 2 : 1);
		adapter.notifyDataSetChanged();
	}
}
