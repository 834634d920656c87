/*
 * Runs a screen for booking a taxi in advance, where one FrameLayout under a title bar swaps
 * between three reused views: the main form, a start-address editor and a destination editor,
 * tracked by currLayout as 0, 1 and 2. The start point comes from the launching Intent. Typing in
 * an editor sends a POI search on each change, cancelling the one before, and swaps the list from
 * history to results. Picking an item or pressing back writes the address into startPOI or destPOI
 * and returns to the form. Submitting validates the fields and posts the order; on success it
 * stores both addresses in a serialized history file capped at ten entries.
 */
package com.zentafen.taxi.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.zentafen.taxi.R;
import com.zentafen.taxi.model.POIEntry;
import com.zentafen.taxi.net.service.CommonService;
import com.zentafen.taxi.util.ActivityUtil;
import com.zentafen.taxi.util.CommUtil;
import com.zentafen.taxi.util.Util;
import com.zentafen.taxi.widget.AppointTimePicker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointOrderCommitActivity extends BaseActivity {
	/**
	 * 0 is the main form, 1 the start editor, 2 the destination editor; back handling, the shared
	 * text watcher and list item clicks all branch on this value.
	 */
	private int currLayout = 0;
	/**
	 * Each layout is inflated once and reused, so text typed into its widgets stays when the user
	 * switches away and back; timePickerLayout lives inside mainLayout.
	 */
	private View mainLayout, startEditLayout, endEditLayout, timePickerLayout;
	/**
	 * Container under the title bar; every init*Layout method empties it and adds exactly one of
	 * the three views.
	 */
	private FrameLayout rootLayout;

	private MainLayoutClickListener mainLayoutClickListener = new MainLayoutClickListener();
	private StartEditLayoutClickListener startEditLayoutClickListener = new StartEditLayoutClickListener();
	private EndEditLayoutClickListener endEditLayoutClickListener = new EndEditLayoutClickListener();
	private AddrEditTextWatcher addrEditTextWatcher = new AddrEditTextWatcher();
	private AddrsItemClickListener addrsItemClickListener = new AddrsItemClickListener();

	/**
	 * Each init*Layout call rebinds these fields to the widgets of the layout it shows, so
	 * startEdit and delStart refer to the main form or the editor depending on the last call.
	 */
	private EditText timeEdit, startEdit, endEdit;
	private ImageView delStart, delEnd;
	private Button commitAll, commitTime;

	private AppointTimePicker timePicker;
	private ListView addrListView;

	/**
	 * historyAddrsAdapter stays null when no history entries were read at creation, which leaves
	 * the editors' list empty.
	 */
	private AddrsAdapter historyAddrsAdapter, poiAddrsAdapter;
	private ArrayList<POIEntry> historyAddrs = new ArrayList<POIEntry>();
	private ArrayList<POIEntry> poiAddrs = new ArrayList<POIEntry>();

	public static final String KEY_CITY_NAME = "cityName";
	public static final String KEY_START_ADDR = "startAddress";
	public static final String KEY_START_LATITUDE = "startLatitude";
	public static final String KEY_START_LONGITUDE = "startLongitude";

	/**
	 * The launch city is kept here and used as the fallback city for the order, the search city
	 * and the city of every search result.
	 */
	private POIEntry intentPOI;// 由Intent传递过来的POI
	private POIEntry startPOI;// 新的编辑过的起始地址POI
	private POIEntry destPOI;// 目的地POI

	/**
	 * Set only when the time picker's confirm button is pressed, together with the text in
	 * timeEdit.
	 */
	private int startTime;// 时刻，单位：秒

	/**
	 * The last history row carries this text as its address; item clicks compare against it to
	 * tell the clear row from a real address.
	 */
	private final String CLEAR_STR = "清空历史";
	/**
	 * The history file holds at most this many entries, dropping the oldest first.
	 */
	private final int MAX_HISTORY_POI = 10;
	/**
	 * File in the app's internal files directory holding one serialized ArrayList of POIEntry,
	 * oldest first.
	 */
	private final String FILE_NAME = "history_pois";

	/**
	 * The search task in flight, kept so the next keystroke or leaving an editor can cancel it.
	 */
	private CommonService poiService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Order matters: initMainLayout needs the FrameLayout from initContentView and the POIs
		// built by initData.
		initContentView();

		initData();

		initMainLayout();
	}

	private void initContentView() {
		LayoutInflater inflater = getLayoutInflater();
		mainLayout = inflater.inflate(R.layout.appoint_commit, null);
		startEditLayout = inflater.inflate(R.layout.appoint_start_edit, null);
		endEditLayout = inflater.inflate(R.layout.appoint_end_edit, null);

		// This local shadows the field; the vertical LinearLayout stacks the title above the
		// FrameLayout field.
		LinearLayout rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.addView(getTitleLayout());

		this.rootLayout = new FrameLayout(this);
		rootLayout.addView(this.rootLayout);
		setContentView(rootLayout);
	}

	private View getTitleLayout() {
		View title = getLayoutInflater().inflate(R.layout.title, null);
		Button back = (Button) title.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes through onBackPressed so that in an editor the button validates and returns
				// to the main form instead of closing.
				onBackPressed();
			}
		});

		TextView titleText = (TextView) title.findViewById(R.id.title);
		titleText.setText(this.getResources().getString(R.string.yuyue_title));

		return title;
	}

	private void initData() {
		Intent intent = this.getIntent();
		// Missing extras leave city and address null and coordinates 0.
		intentPOI = new POIEntry();
		intentPOI.setCity(intent.getStringExtra(KEY_CITY_NAME));
		intentPOI.setAddr(intent.getStringExtra(KEY_START_ADDR));
		intentPOI.setLatitude(intent.getDoubleExtra(KEY_START_LATITUDE, 0));
		intentPOI.setLongitude(intent.getDoubleExtra(KEY_START_LONGITUDE, 0));

		// startPOI is a separate entry, so edits and clearData on it leave intentPOI's city
		// intact.
		startPOI = new POIEntry(intentPOI);

		destPOI = new POIEntry();

		// The clear row is added only when history exists, so it is always the last row of a
		// non-empty list.
		getHistoryAddrs(historyAddrs);
		if (historyAddrs.size() > 0) {
			POIEntry clearPOI = new POIEntry();
			clearPOI.setAddr(CLEAR_STR);
			historyAddrs.add(clearPOI);
			historyAddrsAdapter = new AddrsAdapter(historyAddrs, true);
		}

		poiAddrsAdapter = new AddrsAdapter(poiAddrs, false);
	}

	/**
	 * 获取历史地址（最新的在前）
	 */
	private void getHistoryAddrs(List<POIEntry> list) {
		// The list is cleared first; a missing or empty file, or any read error, leaves it empty.
		list.clear();

		File file = new File(getFilesDir(), FILE_NAME);
		if (file.exists() && file.length() > 0) {
			try {
				ObjectInputStream ois = new ObjectInputStream(
						new FileInputStream(file));
				ArrayList<POIEntry> poiList = (ArrayList<POIEntry>) ois
						.readObject();
				ois.close();

				// The file stores oldest first, so reversing gives newest first: stored [A, B, C]
				// becomes [C, B, A].
				for (int i = poiList.size() - 1; i >= 0; i--) {
					list.add(poiList.get(i));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 清除历史地址
	 */
	private void clearHistoryAddrs() {
		// The adapter is backed by this same list, so clearing it and notifying redraws an empty
		// list; deleting the file keeps later launches without history.
		historyAddrs.clear();
		historyAddrsAdapter.notifyDataSetChanged();

		File file = new File(getFilesDir(), FILE_NAME);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * 保存POI数据到历史记录
	 */
	private void savePOI(POIEntry poi) {
		File file = new File(getFilesDir(), FILE_NAME);

		try {

			ArrayList<POIEntry> poiList = null;

			// A missing file starts a new empty list; an existing one is read whole and appended
			// to.
			if (file.exists()) {
				ObjectInputStream ois = new ObjectInputStream(
						new FileInputStream(file));
				poiList = (ArrayList<POIEntry>) ois.readObject();
				ois.close();
			}

			if (poiList == null)
				poiList = new ArrayList<POIEntry>();

			// Matching uses POIEntry.equals; the loop runs to the end, so equalIndex ends at the
			// last match.
			int equalIndex = -1;
			POIEntry p;
			for (int i = 0; i < poiList.size(); i++) {
				p = poiList.get(i);
				if (p.equals(poi))
					equalIndex = i;
			}

			// A known entry is moved to the end, the newest slot, with no size change; a new one
			// is appended and, past ten, index 0 is dropped. With A..J stored, saving K gives
			// B..K, while saving C gives A, B, D..J, C.
			if (equalIndex >= 0) {
				poiList.remove(equalIndex);
				poiList.add(poi);
			} else {
				poiList.add(poi);
				if (poiList.size() > MAX_HISTORY_POI)
					poiList.remove(0);
			}

			// The whole list is rewritten over the file; any exception in reading or writing is
			// only printed.
			ObjectOutputStream oos = new ObjectOutputStream(
					new FileOutputStream(file));
			oos.writeObject(poiList);
			oos.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the order form from startPOI, destPOI and startTime and posts it; the callbacks run
	 * the result handling.
	 */
	private void commitOrder() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("start_description", startPOI
				.getAddr()));
		params.add(new BasicNameValuePair("dest_description", destPOI.getAddr()));
		// Seconds as a decimal string, 0 if the time was never confirmed.
		params.add(new BasicNameValuePair("start_time", "" + startTime));
		params.add(new BasicNameValuePair("channel", CommUtil.getChannal(
				AppointOrderCommitActivity.this, "UMENG_CHANNEL")));
		// Coordinates are sent only when both exceed 10, so the 0 default from getDoubleExtra
		// leaves them out and the server gets the text address alone; the destination follows the
		// same rule.
		if (startPOI.getLatitude() > 10 && startPOI.getLongitude() > 10) {
			params.add(new BasicNameValuePair("latitude", ""
					+ startPOI.getLatitude()));
			params.add(new BasicNameValuePair("longitude", ""
					+ startPOI.getLongitude()));
		}
		if (destPOI.getLatitude() > 10 && destPOI.getLongitude() > 10) {
			params.add(new BasicNameValuePair("dest_latitude", ""
					+ destPOI.getLatitude()));
			params.add(new BasicNameValuePair("dest_longitude", ""
					+ destPOI.getLongitude()));
		}

		params.add(new BasicNameValuePair("source", "19"));
		// Uses the start point's city, falling back to the city from the Intent when it is empty.
		if (TextUtils.isEmpty(startPOI.getCity()))
			params.add(new BasicNameValuePair("city", intentPOI.getCity()));
		else
			params.add(new BasicNameValuePair("city", startPOI.getCity()));

		CommonService service = new CommonService(
				AppointOrderCommitActivity.this,
				new CommonService.CommonCallback() {
					@Override
					public void onCommonSuccess(JSONObject result) {
						if (result != null) {
							try {
								// A missing ret_code counts as 0 and so lands in the generic
								// message branch.
								int ret_code = result.isNull("ret_code") ? 0
										: result.getInt("ret_code");
								// On 200 the success dialog is shown and both addresses go to
								// history; 462 gets a time-setting message; any other code shows
								// the server's ret_msg, or a network message when it is absent.
								if (200 == ret_code) {
									showSuccessDialog();
									savePOI(startPOI);
									savePOI(destPOI);
								} else {
									if (462 == ret_code) {
										toastMsg("预约时间有误，请检查时间设置后重试！");
									} else {
										String ret_msg = result
												.isNull("ret_msg") ? "请求失败，请检查网络连接"
												: result.getString("ret_msg");
										Toast.makeText(
												AppointOrderCommitActivity.this,
												ret_msg, Toast.LENGTH_LONG)
												.show();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onCommonFail(int code, String msg) {
						Toast.makeText(AppointOrderCommitActivity.this, msg,
								Toast.LENGTH_LONG).show();
					}
				});
		// Unlike the POI search, this request keeps the service's loading display with the
		// commit-progress text.
		service.setShowMsg(this.getResources().getString(
				R.string.commit_order_progress));
		service.setRequestParams("http://api.taxi.example/p/order/reserve-Order",
				params);
		service.execute("");
	}

	/**
	 * Rebinds the shared widget fields to the main form, fills them from the POIs, hides the time
	 * picker and shows the form.
	 */
	private void initMainLayout() {
		timeEdit = (EditText) mainLayout.findViewById(R.id.timeEdit);
		startEdit = (EditText) mainLayout.findViewById(R.id.startEdit);
		delStart = (ImageView) mainLayout.findViewById(R.id.delStart);
		endEdit = (EditText) mainLayout.findViewById(R.id.endEdit);
		delEnd = (ImageView) mainLayout.findViewById(R.id.delEnd);

		commitAll = (Button) mainLayout.findViewById(R.id.commitAll);
		commitTime = (Button) mainLayout.findViewById(R.id.commitTime);
		timePickerLayout = mainLayout
				.findViewById(R.id.timePickerLayout);
		timePicker = (AppointTimePicker) mainLayout
				.findViewById(R.id.timePicker);

		// The address fields take the click listener too, so tapping them opens an editor instead
		// of typing in place.
		ActivityUtil.setViewsOnClickListener(mainLayoutClickListener, timeEdit,
				startEdit, delStart, endEdit, delEnd, commitAll, commitTime);

		startEdit.setText(startPOI.getAddr());
		endEdit.setText(destPOI.getAddr());
		// INVISIBLE rather than GONE keeps the icon's space in the row; the same rule applies to
		// delEnd below.
		if (TextUtils.isEmpty(startPOI.getAddr()))
			delStart.setVisibility(View.INVISIBLE);
		else
			delStart.setVisibility(View.VISIBLE);

		if (TextUtils.isEmpty(destPOI.getAddr()))
			delEnd.setVisibility(View.INVISIBLE);
		else
			delEnd.setVisibility(View.VISIBLE);

		currLayout = 0;
		// The picker is hidden every time the form is shown, while the chosen time text stays in
		// the reused timeEdit.
		timePickerLayout.setVisibility(View.GONE);
		rootLayout.removeAllViews();
		rootLayout.addView(mainLayout);
	}

	/**
	 * Shows the start editor with the history list; the destination editor below follows the same
	 * steps with destPOI and state 2.
	 */
	private void initStartEditLayout() {
		startEdit = (EditText) startEditLayout.findViewById(R.id.startEdit);
		delStart = (ImageView) startEditLayout.findViewById(R.id.delStart);
		addrListView = (ListView) startEditLayout.findViewById(R.id.addrList);
		addrListView.setAdapter(historyAddrsAdapter);
		addrListView.setOnItemClickListener(addrsItemClickListener);

		ActivityUtil.setViewsOnClickListener(startEditLayoutClickListener, delStart);
		startEdit.setText(startPOI.getAddr());

		// Puts the cursor after the prefilled text, e.g. at 5 for a five-character address.
		if (!TextUtils.isEmpty(startPOI.getAddr()))
			startEdit.setSelection(startPOI.getAddr().length());

		// Attached after setText so the prefill does not start a search; back and item clicks
		// detach it before leaving.
		startEdit.addTextChangedListener(addrEditTextWatcher);
		if (TextUtils.isEmpty(startPOI.getAddr()))
			delStart.setVisibility(View.INVISIBLE);
		else
			delStart.setVisibility(View.VISIBLE);

		currLayout = 1;
		rootLayout.removeAllViews();
		rootLayout.addView(startEditLayout);
	}

	private void initEndEditLayout() {
		endEdit = (EditText) endEditLayout.findViewById(R.id.endEdit);
		delEnd = (ImageView) endEditLayout.findViewById(R.id.delEnd);
		addrListView = (ListView) endEditLayout.findViewById(R.id.addrList);
		addrListView.setAdapter(historyAddrsAdapter);
		addrListView.setOnItemClickListener(addrsItemClickListener);

		ActivityUtil.setViewsOnClickListener(endEditLayoutClickListener, delEnd);
		endEdit.setText(destPOI.getAddr());

		if (!TextUtils.isEmpty(destPOI.getAddr()))
			endEdit.setSelection(destPOI.getAddr().length());

		endEdit.addTextChangedListener(addrEditTextWatcher);

		if (TextUtils.isEmpty(destPOI.getAddr()))
			delEnd.setVisibility(View.INVISIBLE);
		else
			delEnd.setVisibility(View.VISIBLE);

		currLayout = 2;
		rootLayout.removeAllViews();
		rootLayout.addView(endEditLayout);
	}

	private void hideInputMethodWindow(IBinder windowToken) {
		InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(windowToken, 0);
	}

	@Override
	public void onBackPressed() {
		// In an editor, text under 2 characters shows a dialog and stays put. Changed text clears
		// the POI and keeps only the typed address, so stale coordinates are not sent; unchanged
		// text keeps a picked POI with its coordinates.
		if (currLayout == 0) {
			super.onBackPressed();
		} else {
			if (currLayout == 1) {
				String newAddr = startEdit.getText().toString();
				if (!checkAddrLength(newAddr, 2, true))
					return;

				if (!newAddr.equals(startPOI.getAddr())) {
					startPOI.clearData();
					startPOI.setAddr(newAddr);
				}

				// The watcher is detached, the pending search cancelled and the keyboard hidden
				// before the main form replaces the editor.
				startEdit.removeTextChangedListener(addrEditTextWatcher);
				cancelGetPOIService();
				hideInputMethodWindow(startEdit.getWindowToken());
			} else if (currLayout == 2) {
				String newAddr = endEdit.getText().toString();
				if (!checkAddrLength(newAddr, 2, false))
					return;

				if (!newAddr.equals(destPOI.getAddr())) {
					destPOI.clearData();
					destPOI.setAddr(newAddr);
				}

				endEdit.removeTextChangedListener(addrEditTextWatcher);
				cancelGetPOIService();
				hideInputMethodWindow(endEdit.getWindowToken());
			}

			initMainLayout();
		}
	}

	private class MainLayoutClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// 时间输入框
			case R.id.timeEdit:
				// The picker is reset only when opening; tapping the field while it is open keeps
				// the current selection.
				if (timePickerLayout.getVisibility() != View.VISIBLE) {
					timePickerLayout.setVisibility(View.VISIBLE);
					timePicker.reset();
				}
				break;

			// 起始地址输入框
			case R.id.startEdit:
				initStartEditLayout();
				break;
			// 起始地址删除按钮
			case R.id.delStart:
				// The delete icon on the form clears the POI data before opening the editor for a
				// new address.
				startPOI.clearData();
				initStartEditLayout();
				break;

			// 目的地址输入框
			case R.id.endEdit:
				initEndEditLayout();
				break;
			// 目的地址删除按钮
			case R.id.delEnd:
				destPOI.clearData();
				initEndEditLayout();
				break;

			// 提交预约按钮
			case R.id.commitAll:
				// Submission checks the network first, then logs an analytics event, then
				// validates, and only then posts.
				if (Util.isNetAvaliable(AppointOrderCommitActivity.this)) {
					MobclickAgent.onEvent(AppointOrderCommitActivity.this,
							"AppointmentSubmit");
					if (checkCommitDatas()) {
						commitOrder();
					}
				} else {
					toastMsg(AppointOrderCommitActivity.this.getResources()
							.getString(R.string.network_unavailable));
				}
				break;

			// 提交时间按钮
			case R.id.commitTime:
				// Confirming the time hides the picker and stores both the display text and the
				// seconds value.
				timePickerLayout.setVisibility(View.GONE);
				timeEdit.setText(timePicker.getTimeString());
				startTime = timePicker.getTimeInSeconds();
				break;
			}
		}
	}

	private class StartEditLayoutClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.delStart:
				// Setting the text to null fires the watcher with empty text, which hides the icon
				// and restores the history list.
				startPOI.clearData();
				startEdit.setText(null);
				break;
			}
		}

	}

	private class EndEditLayoutClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.delEnd:
				destPOI.clearData();
				endEdit.setText(null);
				break;
			}
		}

	}

	/**
	 * Returns false and shows a dialog when addr is null or shorter than minLenght; with minLenght
	 * 2, "A" fails and "AB" passes.
	 */
	private boolean checkAddrLength(String addr, int minLenght, boolean isStart) {
		if (addr == null || addr.length() < minLenght) {
			if (isStart) {
				showDialog(getResources().getString(R.string.start_address_short));
			} else {
				showDialog(getResources().getString(R.string.dest_address_short));
			}
			return false;
		}
		return true;
	}

	private void showDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(msg);
		builder.setPositiveButton("确定", null);
		builder.create().show();
	}

	private void showSuccessDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the only way out is OK, which finishes the activity.
		builder.setCancelable(false);
		builder.setTitle("提交成功！");
		builder.setMessage("您的预约叫车已派发给全城司机，司机接单后，将短信通知您。如需取消用车，可到我的订单中操作。");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.create().show();
	}

	private boolean checkCommitDatas() {
		// Only the first empty field, checked in the order time, start, destination, gets a
		// dialog.
		boolean isOK = false;
		if (TextUtils.isEmpty(timeEdit.getText()))
			showDialog("请选择时间");
		else if (TextUtils.isEmpty(startEdit.getText()))
			showDialog("请输入出发地");
		else if (TextUtils.isEmpty(endEdit.getText()))
			showDialog("请输入目的地");
		else
			isOK = true;

		return isOK;
	}

	class AddrEditTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// One watcher serves both editors; currLayout picks which delete icon to toggle.
			String str = s.toString();
			if (TextUtils.isEmpty(str)) {
				if (currLayout == 1)
					delStart.setVisibility(View.INVISIBLE);
				else if (currLayout == 2)
					delEnd.setVisibility(View.INVISIBLE);

				cancelGetPOIService();

				// Empty text cancels any pending search and switches the list back to history.
				addrListView.setAdapter(historyAddrsAdapter);
			} else {
				if (currLayout == 1)
					delStart.setVisibility(View.VISIBLE);
				else if (currLayout == 2)
					delEnd.setVisibility(View.VISIBLE);

				// Each non-empty change starts a new search; getPOI cancels the previous one
				// first.
				getPOI(str);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	}

	/**
	 * 取消获取地址服务
	 */
	private void cancelGetPOIService() {
		// Cancels only a task that exists and has not finished, asking it to interrupt its running
		// work.
		if (poiService != null
				&& poiService.getStatus() != AsyncTask.Status.FINISHED)
			poiService.cancel(true);
	}

	/**
	 * 获取客户端匹配的POI数据
	 * 
	 * @param searchStr 搜索的地址文本
	 */
	private void getPOI(String searchStr) {
		cancelGetPOIService();

		poiService = new CommonService(this, new CommonService.CommonCallback() {

			@Override
			public void onCommonSuccess(JSONObject result) {
				if (result != null)
					try {
						int ret_code = result.isNull("ret_code") ? 0 : result
								.getInt("ret_code");
						if (200 == ret_code) {
							// Expected reply shape: result.poilist is an array of objects with
							// name, y as latitude and x as longitude.
							JSONObject resultObj = result.isNull("result") ? null
									: result.getJSONObject("result");
							if (resultObj != null) {
								JSONArray arr = resultObj.isNull("poilist") ? null
										: resultObj.getJSONArray("poilist");
								if (arr != null && arr.length() > 0) {
									// Old results are replaced only when a non-empty array
									// arrives; otherwise the list keeps what it showed.
									poiAddrs.clear();
									for (int i = 0; i < arr.length(); i++) {
										JSONObject addrObj = arr
												.getJSONObject(i);
										POIEntry poi = new POIEntry();
										poi.setAddr(addrObj.isNull("name") ? null
												: addrObj.getString("name"));
										poi.setLatitude(addrObj.isNull("y") ? null
												: addrObj.getDouble("y"));
										poi.setLongitude(addrObj.isNull("x") ? null
												: addrObj.getDouble("x"));
										poi.setCity(intentPOI.getCity());

										// Entries without a name are skipped, and the list
										// switches to results only if at least one remains.
										if (!TextUtils.isEmpty(poi.getAddr()))
											poiAddrs.add(poi);
									}

									if (poiAddrs.size() > 0)
										addrListView
												.setAdapter(poiAddrsAdapter);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
			}

			@Override
			public void onCommonFail(int code, String msg) {
			}
		});

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("address", searchStr));
		params.add(new BasicNameValuePair("city", intentPOI.getCity()));
		// The search runs with no loading display and ignores failures, so typing is not
		// interrupted.
		poiService.setShowLoading(false);
		poiService.setRequestParams("http://api.taxi.example/p/map/getpoi",
				params);
		poiService.execute("");
	}

	/**
	 * Wraps the caller's list directly, so later changes to that list show after a redraw; the
	 * history variant styles the last row as the clear button and shows cities.
	 */
	class AddrsAdapter extends BaseAdapter {

		List<POIEntry> datas;
		boolean isHistoryAddr;// true:历史地址适配器，false:POI地址适配器

		public AddrsAdapter(List<POIEntry> datas, boolean isHistoryAddr) {
			this.datas = datas;
			this.isHistoryAddr = isHistoryAddr;
		}

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = getLayoutInflater().inflate(
						R.layout.history_poi_item, null);

			TextView addr = (TextView) convertView.findViewById(R.id.addr);
			TextView city = (TextView) convertView.findViewById(R.id.city);

			// In the history list the last row is the clear row, drawn centred in its own colour;
			// both colour and gravity are set every time because rows are recycled.
			if (isHistoryAddr && (datas.size() - 1 == position)) {
				addr.setTextColor(0xff7b7557);
				addr.setGravity(Gravity.CENTER_HORIZONTAL);
			} else {
				addr.setTextColor(Color.WHITE);
				addr.setGravity(Gravity.LEFT);
			}

			POIEntry poi = datas.get(position);
			addr.setText(poi.getAddr());
			// The city line appears only for history entries with a city; search results always
			// hide it.
			if (isHistoryAddr && !TextUtils.isEmpty(poi.getCity())) {
				city.setText(poi.getCity());
				city.setVisibility(View.VISIBLE);
			} else {
				city.setVisibility(View.GONE);
			}

			return convertView;
		}

	}

	class AddrsItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Reads from whichever adapter the list has now, history or search results.
			POIEntry poi = (POIEntry) parent.getAdapter().getItem(position);

			// The clear row is recognised by its text; clearing leaves the editor open.
			if (poi.getAddr().equals(CLEAR_STR))// 历史地址中的清空历史按钮
				clearHistoryAddrs();
			else {// 用户点击的某地址条目
				if (currLayout == 1) {
					// Copies the pick into the POI being edited, then detaches the watcher before
					// setText so filling the field does not start a new search.
					startPOI.copy(poi);
					startEdit.removeTextChangedListener(addrEditTextWatcher);
					cancelGetPOIService();
					startEdit.setText(poi.getAddr());
					hideInputMethodWindow(startEdit.getWindowToken());
				} else if (currLayout == 2) {
					destPOI.copy(poi);
					endEdit.removeTextChangedListener(addrEditTextWatcher);
					cancelGetPOIService();
					endEdit.setText(poi.getAddr());
					hideInputMethodWindow(endEdit.getWindowToken());
				}

				// Returns to the main form directly, without the length check that back applies.
				initMainLayout();
			}
		}

	}
}
