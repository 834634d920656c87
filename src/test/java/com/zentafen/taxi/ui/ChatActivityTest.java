/*
 * Tests ChatActivity and its ChatAdapter: sending text and voice to standin.TaxiServer, receiving
 * driver messages by broadcast, and how rows show time headers, sides, and upload or download
 * states. open builds the activity and keeps its list adapter, which msg and row read; row
 * inflates a fresh view on each call, so every assertion sees the adapter's current state. States
 * are numbers, with 3 for under way, 2 for done and 1 for failed, and the waitFor loops poll until
 * no watched message is still at 3.
 */
package com.zentafen.taxi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentafen.taxi.R;
import com.zentafen.taxi.StandIn;
import com.zentafen.taxi.TaxiTestRunner;
import com.zentafen.taxi.model.MessageEntry;
import com.zentafen.taxi.oauth.OauthClient;
import com.zentafen.taxi.ui.adapter.ChatAdapter;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(TaxiTestRunner.class)
public class ChatActivityTest {
	private ChatActivity chat;
	private ChatAdapter adapter;

	private void open(String sessionId, String orderId) {
		chat = Robolectric.buildActivity(ChatActivity.class, new Intent()
				.putExtra(ChatActivity.KEY_SESSION_ID, sessionId)
				.putExtra(ChatActivity.KEY_ORDER_ID, orderId)).setup().get();
		adapter = (ChatAdapter) ((ListView) chat.findViewById(R.id.chattinglistview)).getAdapter();
	}

	private MessageEntry msg(int i) {
		return (MessageEntry) adapter.getItem(i);
	}

	private View row(int i) {
		return adapter.getView(i, null, (ListView) chat.findViewById(R.id.chattinglistview));
	}

	private static int shown(View row, int id) {
		return row.findViewById(id).getVisibility();
	}

	/**
	 * Each entry has content a.amr and a voice length of 4; state sets both the upload and the
	 * download state, since which one a row shows depends on sender and type.
	 */
	private static MessageEntry entry(String name, long time, int type, int state) {
		MessageEntry e = new MessageEntry();
		e.setName(name);
		e.setTime(time);
		e.setType(type);
		e.setContent("a.amr");
		e.setVoiceLength(4);
		e.setUploadState(state);
		e.setDownloadState(state);
		return e;
	}

	private void driverSays(int type, String content, long time) {
		// Delivers a driver message the way the activity receives one, as a broadcast with type,
		// content, time and the head image URL.
		chat.sendBroadcast(new Intent(ChatActivity.ACTION_CHAT_MESSAGE).putExtra(ChatActivity.EXTRA_TYPE, type)
				.putExtra(ChatActivity.EXTRA_CONTENT, content).putExtra(ChatActivity.EXTRA_TIME, time)
				.putExtra(ChatActivity.EXTRA_HEAD, "http://open.taxi-app.example/p/media?id=driver-head"));
	}

	/** An order the stand-in's driver accepts on the third status poll: {session id, order id}. */
	private static String[] acceptedOrder() throws Exception {
		// Creates an order with the signed-in token, then polls its status three times because the
		// server's driver accepts on the third poll; the last answer carries the chat session id.
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		p.add(new BasicNameValuePair("latitude", "39.9087"));
		p.add(new BasicNameValuePair("longitude", "116.3975"));
		p.add(new BasicNameValuePair("start_description", "天安门"));
		p.add(new BasicNameValuePair("reward", "0"));
		String orderId = new JSONObject(OauthClient.postMutiPicFile(
				"https://open.ride-service.example/p/order/create", p)).getJSONObject("result").getString("order_id");
		p.clear();
		p.add(new BasicNameValuePair("order_id", orderId));
		String status = null;
		for (int i = 0; i < 3; i++)
			status = OauthClient.post("http://api.taxi-service.example/p/order/get-Status", p);
		return new String[] { new JSONObject(status).getJSONObject("result").getString("session_id"), orderId };
	}

	@Test
	public void chatsWithTheDriver() throws Exception {
		StandIn.signIn("13900139007");
		String[] ids = acceptedOrder();
		// Every media source reports 2600 ms, so a played voice has a known duration.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2600, 0));
		open(ids[0], ids[1]);
		assertNull("no player until a voice is played", ReflectionHelpers.getField(adapter, "mMediaPlayer"));
		assertEquals(chat.getString(R.string.my_driver), ((TextView) chat.findViewById(R.id.title)).getText().toString());

		((EditText) chat.findViewById(R.id.keyboardEdit)).setText("我在东门等你");
		chat.findViewById(R.id.characterTxtSendBtn).performClick();
		chat.findViewById(R.id.change_chating_way).performClick();
		View speak = chat.findViewById(R.id.speakingbtn);
		assertEquals(View.VISIBLE, speak.getVisibility());
		// Holding the speak button starts recording; the recorder field is read by reflection to
		// find its output file.
		speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Robolectric's recorder writes nothing: put the recording in its output file
		MediaRecorder recorder = ReflectionHelpers.getField(chat, "recorder");
		FileOutputStream out = new FileOutputStream(shadowOf(recorder).getOutputPath());
		out.write("#!AMR\n voice".getBytes());
		out.close();
		// Advancing the clock 3 s between press and release makes the recording 3 s long, which
		// the row later shows as 3''.
		ShadowSystemClock.advanceBy(3, TimeUnit.SECONDS);
		speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));

		// The text and the voice are listed at once, still under way, before the server answers.
		assertEquals(2, adapter.getCount());
		assertEquals(3, msg(0).getUploadState());
		assertEquals(View.VISIBLE, shown(row(1), R.id.rprogressBar));
		StandIn.waitFor(() -> msg(0).getUploadState() != 3 && msg(1).getUploadState() != 3);
		assertEquals(2, msg(0).getUploadState());
		assertEquals(2, msg(1).getUploadState());
		assertEquals(3, msg(1).getVoiceLength());
		assertTrue(((TextView) row(1).findViewById(R.id.rcontent)).getText().toString().endsWith("3''"));
		// The server's static messages list is read directly: its last two entries are the text,
		// type 1, and the voice, type 3, which carries the order id.
		List<Map<String, Object>> got = ReflectionHelpers.getStaticField(standin.TaxiServer.class, "messages");
		Map<String, Object> text = got.get(got.size() - 2), voice = got.get(got.size() - 1);
		assertEquals(ids[0] + " 1 我在东门等你", text.get("session_id") + " " + text.get("type") + " " + text.get("content"));
		assertEquals(ids[0] + " 3 " + ids[1], voice.get("session_id") + " " + voice.get("type") + " " + voice.get("order_id"));

		// Driver messages are timed ten minutes ahead, beyond the three-minute gap, so the first
		// of them gets a time header.
		long t = System.currentTimeMillis() + 10 * 60 * 1000;
		driverSays(1, "马上到", t);
		driverSays(3, "voice-demo", t + 1000);
		// This voice is expected to fail to download, state 1, and show its failure mark.
		driverSays(3, "no-such-voice", t + 2000);
		StandIn.waitFor(() -> adapter.getCount() == 5 && msg(3).getDownloadState() != 3 && msg(4).getDownloadState() != 3);
		View text2 = row(2);
		assertEquals(View.VISIBLE, shown(text2, R.id.left));
		assertEquals(View.GONE, shown(text2, R.id.right));
		assertEquals("马上到", ((TextView) text2.findViewById(R.id.lcontent)).getText().toString());
		assertEquals(ChatAdapter.millisToStringDT(t), ((TextView) text2.findViewById(R.id.time)).getText().toString());
		assertEquals(View.VISIBLE, shown(text2, R.id.time));
		// 司机头像从服务下载（64 px，默认图 48 px）
		StandIn.waitFor(() -> ((BitmapDrawable) ((ImageView) row(2).findViewById(R.id.leftHeader)).getDrawable())
				.getBitmap().getWidth() == 64);

		assertEquals(2, msg(3).getDownloadState());
		View voice3 = row(3);
		assertTrue(((TextView) voice3.findViewById(R.id.lcontent)).getText().toString().endsWith(" 3''"));
		assertEquals(View.GONE, shown(voice3, R.id.lstate));
		// Clicking a downloaded voice creates the adapter's player and starts it.
		voice3.findViewById(R.id.lcontent).performClick();
		MediaPlayer player = ReflectionHelpers.getField(adapter, "mMediaPlayer");
		assertTrue(player.isPlaying());

		assertEquals(1, msg(4).getDownloadState());
		View missing = row(4);
		assertEquals(View.VISIBLE, shown(missing, R.id.lstate));
		// A voice that failed to download is not played; the custom toast reports the missing
		// file.
		missing.findViewById(R.id.lcontent).performClick();
		assertEquals("语音文件不存在！", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString());
	}

	@Test
	public void unknownSessionShowsSendFailed() throws Exception {
		StandIn.signIn("13900139008");
		// A session the server does not know makes the send fail even when signed in, and the row
		// shows the rstate failure mark.
		open("no-such-session", "1");
		((EditText) chat.findViewById(R.id.keyboardEdit)).setText("在吗");
		chat.findViewById(R.id.characterTxtSendBtn).performClick();
		StandIn.waitFor(() -> msg(0).getUploadState() != 3);
		assertEquals(1, msg(0).getUploadState());
		assertEquals(View.VISIBLE, shown(row(0), R.id.rstate));
	}

	@Test
	public void sendsThatCannotBePostedShowFailed() throws Exception {
		// Without sign-in both the text post and the voice post are refused, so both end at state
		// 1.
		StandIn.start(); // not signed in: the service refuses the post
		open("s", "o");
		((EditText) chat.findViewById(R.id.keyboardEdit)).setText("在吗");
		chat.findViewById(R.id.characterTxtSendBtn).performClick();
		chat.findViewById(R.id.change_chating_way).performClick();
		View speak = chat.findViewById(R.id.speakingbtn);
		speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		ShadowSystemClock.advanceBy(3, TimeUnit.SECONDS);
		speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		StandIn.waitFor(() -> msg(0).getUploadState() != 3 && msg(1).getUploadState() != 3);
		assertEquals(1, msg(0).getUploadState());
		assertEquals(1, msg(1).getUploadState());
	}

	@Test
	public void timeHeadersOverThreeMinutesAndSidesByName() {
		open("s", "o");
		long t0 = 1000000L;
		// Added out of time order, at 1420001, 1060000, 1000000 and 1240001; the rows are expected
		// sorted by time, giving me, you, you, me.
		adapter.addItem(entry("me", t0 + 60000 + 180001 + 180000, 1, 2));
		adapter.addItem(entry("you", t0 + 60000, 1, 2));
		adapter.addItem(entry("me", t0, 1, 2));
		adapter.addItem(entry("you", t0 + 60000 + 180001, 1, 2));
		// A header shows on the first row and where the gap to the row before exceeds 180000 ms:
		// row 2 is 180001 ms after row 1, and row 3 exactly 180000 after row 2, so it has none.
		int[] header = { View.VISIBLE, View.GONE, View.VISIBLE, View.GONE };
		String[] names = { "me", "you", "you", "me" };
		for (int i = 0; i < 4; i++) {
			View r = row(i);
			assertEquals("row " + i, header[i], shown(r, R.id.time));
			assertEquals(names[i], msg(i).getName());
			assertEquals(names[i].equals("you") ? View.VISIBLE : View.GONE, shown(r, R.id.left));
			assertEquals(names[i].equals("me") ? View.VISIBLE : View.GONE, shown(r, R.id.right));
		}
	}

	@Test
	public void statesFailedDoneUnderWay() {
		open("s", "o");
		// Per state, {failure mark, progress bar} visibility: state 1 failed, 2 done, 3 under way.
		int[][] expected = { { View.VISIBLE, View.GONE }, { View.GONE, View.GONE }, { View.GONE, View.VISIBLE } };
		for (int s = 1; s <= 3; s++) {
			adapter.addItem(entry("me", s * 10, 1, s)); // my text: upload state
			adapter.addItem(entry("you", s * 10 + 1, 3, s)); // driver voice: download state
			adapter.addItem(entry("you", s * 10 + 2, 1, s)); // driver text: never a failed mark
			// Three rows are added per state, so state s owns rows 3s-3 to 3s-1; the times s*10,
			// s*10+1 and s*10+2 keep them in that order.
			View mine = row(3 * s - 3), voice = row(3 * s - 2), text = row(3 * s - 1);
			assertEquals("state " + s, expected[s - 1][0], shown(mine, R.id.rstate));
			assertEquals(expected[s - 1][1], shown(mine, R.id.rprogressBar));
			assertEquals(expected[s - 1][0], shown(voice, R.id.lstate));
			assertEquals(expected[s - 1][1], shown(voice, R.id.lprogressBar));
			// A driver text never shows lstate, but its progress bar still follows the state.
			assertEquals(View.GONE, shown(text, R.id.lstate));
			assertEquals(expected[s - 1][1], shown(text, R.id.lprogressBar));
		}
	}
}
