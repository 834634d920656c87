/*
 * Shows the signed-in user's orders. onCreate sets up the title and back button, binds an
 * OrderListAdapter to the orders list, then calls loadOrders to fetch the list from the server. A
 * reply with ret_code 200 has its result array replace the list's contents, and the adapter is
 * then told to redraw. Any other code, or a failed request, only shows a toast.
 */
package com.zentafen.taxi.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zentafen.taxi.R;
import com.zentafen.taxi.model.OrderEntry;
import com.zentafen.taxi.net.service.CommonService;
import com.zentafen.taxi.ui.adapter.OrderListAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的订单：从服务器取回订单列表，交给 OrderListAdapter 显示（取消预约、评价、打电话都在适配器里）。
 */
public class OrderListActivity extends BaseActivity {

	/**
	 * The adapter is given this same list instance, so the list is cleared and refilled in place
	 * and never reassigned; a new list would not reach the adapter.
	 */
	private ArrayList<OrderEntry> orders = new ArrayList<OrderEntry>();
	private OrderListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_list);
		((TextView) findViewById(R.id.title)).setText(R.string.my_order);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		adapter = new OrderListAdapter(orders, this);
		((ListView) findViewById(R.id.orderList)).setAdapter(adapter);
		loadOrders();
	}

	private void loadOrders() {
		CommonService service = new CommonService(this, new CommonService.CommonCallback() {

			@Override
			public void onCommonSuccess(JSONObject result) {
				try {
					// A missing or null ret_code counts as 0, which falls into the error branch
					// below.
					int ret_code = result.isNull("ret_code") ? 0 : result.getInt("ret_code");
					if (ret_code != 200) {
						toastMsg(result.optString("ret_msg"));
						return;
					}
					JSONArray array = result.getJSONArray("result");
					// Clearing happens only after getJSONArray found the result array, so a reply
					// without it throws first and leaves the old rows on screen.
					orders.clear();
					for (int i = 0; i < array.length(); i++) {
						orders.add(OrderEntry.parseJSON(array.getJSONObject(i)));
					}
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onCommonFail(int code, String msg) {
				toastMsg(msg);
			}
		});
		service.setRequestParams("http://open.service.example/p/order/list", null);
		service.execute("");
	}
}
