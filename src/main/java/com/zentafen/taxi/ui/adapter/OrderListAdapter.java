/*
 * Binds a list of taxi orders into rows and lets the user cancel an order, dial its driver or rate
 * it. Type 1 orders get a compact row; other orders show pickup time and route, with controls
 * chosen by status. Cancelling and rating send a request through CommonService, and a successful
 * reply edits the same OrderEntry in the list and calls notifyDataSetChanged so getView redraws
 * it. Two pieces of state are shared between calls: generateCreateTime fills createTime and
 * createDate for getView to read straight away, and the rate button stores its order in
 * finishOrder for the popup listener to use.
 */
package com.zentafen.taxi.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zentafen.taxi.R;
import com.zentafen.taxi.model.OrderEntry;
import com.zentafen.taxi.net.service.CommonService;
import com.zentafen.taxi.util.Logger;
import com.zentafen.taxi.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderListAdapter extends BaseAdapter {
    private static final String TAG = OrderListAdapter.class.getSimpleName();
    private Context context;
    private LayoutInflater mInflater;
    private List<OrderEntry> data;
    /**
     * Scratch output of generateCreateTime, valid only for the row being bound; getView reads both
     * right after the call, before the next row overwrites them.
     */
    private String createTime;
    private String createDate;
    /**
     * Limit in seconds, compared against timestamps that are also in Unix seconds; an order older
     * than this gets a disabled call button.
     */
    private final long TIMEOUT = 60 * 60 * 24; // 1天（秒）
    /**
     * Order whose rating popup is open; set by the rate button and read by popClickListener, so
     * only the most recently opened order is rated.
     */
    private OrderEntry finishOrder = null;
    /**
     * Only one rating popup is kept; opening a new one dismisses the old one first.
     */
    private PopupWindow popupWindow = null;

    /**
     * Keeps the caller's list by reference, so later edits to it appear once notifyDataSetChanged
     * runs.
     */
    public OrderListAdapter(List<OrderEntry> data, Context context) {
        this.data = data;
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
    }

    private void generateCreateTime(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm yyyy-MM-dd");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        // Timestamps are in seconds, and multiplying by 1000 gives the milliseconds
        // SimpleDateFormat expects. The fixed pattern puts HH:mm in the first five characters and
        // the date after the space, so for "09:30 yyyy-MM-dd" createTime is "09:30" and createDate
        // starts at index 6.
        String dateStr = sdf.format(time * 1000);
        createTime = dateStr.substring(0, 5);
        createDate = dateStr.substring(6);
    }

    /**
     * Uses the same seconds-to-milliseconds step and fixed GMT+8 zone as generateCreateTime; this
     * formats the booked pickup time for non-type-1 rows.
     */
    private String getDateTime(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return sdf.format(time * 1000);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int location) {
        return data.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // Rows are recycled, so each branch below sets the visibility of every view it shares with
        // the other branches; leaving one out would carry over a previous row's state.
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.order_list_item, null);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.address = (TextView) convertView.findViewById(R.id.address);
            holder.yuyueLayout = convertView
                    .findViewById(R.id.yuyueLayout);
            holder.getOnTime = (TextView) convertView
                    .findViewById(R.id.getOnTime);
            holder.startPosition = (TextView) convertView
                    .findViewById(R.id.start);
            holder.endPosition = (TextView) convertView.findViewById(R.id.end);
            holder.driver = (TextView) convertView.findViewById(R.id.driver);
            holder.call = (ImageView) convertView.findViewById(R.id.call);
            holder.evaluate = (TextView) convertView
                    .findViewById(R.id.evaluate);
            holder.status = (ImageView) convertView.findViewById(R.id.status);
            holder.cancel = (TextView) convertView.findViewById(R.id.cancel);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Declared final so the click listeners created below capture this row's order.
        final OrderEntry order = data.get(position);
        Logger.i(TAG, order.toString());
        // Must run before the two setText calls, which read the fields it fills.
        generateCreateTime(order.getCreateTime());
        holder.time.setText(createTime);
        holder.date.setText(createDate);

        // Type 1 shows one address line and the driver. Any other type shows the pickup time and
        // route, and its controls depend on status.
        if (order.getType() == 1) {
            // 当前订单
            holder.address.setVisibility(View.VISIBLE);
            holder.address.setText(order.getStart());
            holder.driver.setVisibility(View.VISIBLE);
            // getDriver must return non-null for type 1 orders, or this line throws.
            holder.driver.setText(order.getDriver().getName() + "    "
                    + order.getDriver().getPlate());
            holder.driver.setTextColor(Color.WHITE);
            holder.yuyueLayout.setVisibility(View.GONE);
            holder.startPosition.setVisibility(View.GONE);
            holder.endPosition.setVisibility(View.GONE);
            holder.status.setVisibility(View.GONE);
            holder.cancel.setVisibility(View.GONE);

            holder.call.setVisibility(View.VISIBLE);
            // Age is measured from creation time. Created 90000 s ago gives 90000 > 86400, so call
            // is disabled; created 3600 s ago, it stays enabled.
            if ((System.currentTimeMillis() / 1000 - order.getCreateTime()) > TIMEOUT) {
                holder.call.setEnabled(false);
            } else {
                holder.call.setEnabled(true);
            }
            holder.evaluate.setVisibility(View.VISIBLE);
        } else {
            // 预约单
            holder.address.setVisibility(View.GONE);
            holder.yuyueLayout.setVisibility(View.VISIBLE);
            holder.getOnTime.setText(getDateTime(order.getStartTime()));
            holder.startPosition.setVisibility(View.VISIBLE);
            holder.endPosition.setVisibility(View.VISIBLE);
            holder.startPosition.setText("起: "
                    + order.getStart());
            holder.endPosition.setText("终: "
                    + order.getDest());
            // Status 1 or 2 offers only cancelling; 3 or 4 shows driver, call and rate controls;
            // any other status shows just the status icon.
            if (order.getStatus() == 1
                    || order.getStatus() == 2) {
                holder.driver.setVisibility(View.GONE);
                holder.call.setVisibility(View.GONE);
                holder.evaluate.setVisibility(View.GONE);
                holder.status.setVisibility(View.GONE);
                holder.cancel.setVisibility(View.VISIBLE);
                // A fresh listener is attached on each bind, so a recycled cancel button acts on
                // the current row's order.
                holder.cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage("确定要取消吗？");
                        builder.setNegativeButton("取消", null);
                        builder.setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        // to cancel order
                                        cancelOrder(order);
                                    }
                                });
                        builder.create().show();
                    }
                });
            } else if (order.getStatus() == 3
                    || order.getStatus() == 4) {
                holder.driver.setVisibility(View.VISIBLE);
                holder.driver.setText(order.getDriver().getName() + "    "
                        + order.getDriver().getPlate());
                holder.driver.setTextColor(context.getResources().getColor(
                        R.color.yellow_text));
                holder.call.setVisibility(View.VISIBLE);
                // For these orders age is counted from the booked pickup time, not from the
                // creation time used for type 1.
                if ((System.currentTimeMillis() / 1000 - order.getStartTime()) > TIMEOUT) {
                    holder.call.setEnabled(false);
                } else {
                    holder.call.setEnabled(true);
                }
                holder.evaluate.setVisibility(View.VISIBLE);

                holder.status.setVisibility(View.GONE);
                holder.cancel.setVisibility(View.GONE);
            } else {
                holder.driver.setVisibility(View.GONE);
                holder.call.setVisibility(View.GONE);
                holder.evaluate.setVisibility(View.GONE);
                holder.status.setVisibility(View.VISIBLE);
                holder.cancel.setVisibility(View.GONE);
            }
        }
        // Attached for every row, but the button is visible only in the branches that also show
        // the driver; the phone number is read when the button is clicked.
        holder.call.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:"
                        + order.getDriver().getCellphone()));
                context.startActivity(intent);
            }
        });
        // An assess of 0 means the order can still be rated; any other value shows a fixed label
        // and disables the button. The labelled values 1, 3 and 4 are the ones popClickListener
        // sends.
        if (order.getAssess() == 0) {
            // 设置未评价 可评价
            holder.evaluate.setText("未评价");
            holder.evaluate.setTextColor(Color.WHITE);
            holder.evaluate
                    .setBackgroundResource(R.drawable.pingjia_xml_btn);
            holder.evaluate.setEnabled(true);
            holder.evaluate.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finishOrder = order;
                    createPopupWindowFill();
                }
            });
        } else {
            // 显示已经评价
            holder.evaluate.setTextColor(context.getResources().getColor(
                    R.color.orange_text));
            // Removing the background makes the rating label show as plain text rather than a
            // button.
            holder.evaluate.setBackgroundDrawable(null);
            holder.evaluate.setEnabled(false);
            if (order.getAssess() == 1 ) {
                holder.evaluate.setText("好评");
            } else if (order.getAssess() == 3 ) {
                holder.evaluate.setText("差评");
            } else if ( order.getAssess() == 4) {
                holder.evaluate.setText("未上车");
            }
        }
        return convertView;
    }

    private View.OnClickListener popClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Closes the popup before acting; the cancel view falls to the default case, so it
            // only closes the popup.
            closePopWindow();
            switch(v.getId()) {
            case R.id.assess_1:
                // Each choice maps to the assess value that getView later shows as a label:
                // assess_1 gives 1, assess_2 gives 3, assess_3 gives 4.
                finishOrder(finishOrder, 1);
                break;
            case R.id.assess_2:
                finishOrder(finishOrder, 3);
                break;
            case R.id.assess_3:
                finishOrder(finishOrder, 4);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Inflates the rating layout, routes all four buttons to popClickListener and shows the popup
     * full screen; finishOrder must already be set.
     */
    private void createPopupWindowFill() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        View view = LayoutInflater.from(context).inflate(R.layout.pop_assess,
                null);
        view.findViewById(R.id.assess_1).setOnClickListener(popClickListener);
        view.findViewById(R.id.assess_2).setOnClickListener(popClickListener);
        view.findViewById(R.id.assess_3).setOnClickListener(popClickListener);
        view.findViewById(R.id.cancel).setOnClickListener(popClickListener);
        // The popup is anchored to a newly inflated order_list layout, not to a view in the list.
        View parentView = LayoutInflater.from(context).inflate(R.layout.order_list, null);
         // Fills the screen and takes focus, and setOutsideTouchable(false) stops outside touches
         // from being delivered to it.
         popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, true);
         popupWindow.setFocusable(true);
         popupWindow.setOutsideTouchable(false);
         popupWindow.update();
         popupWindow.showAtLocation(parentView, Gravity.CENTER, 0, 0);
    }
    
    /**
     * Safe to call when no popup was ever created or it is already closed.
     */
    private void closePopWindow() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        
    }

    private void cancelOrder(final OrderEntry order) {
        // When offline, it shows a toast and returns before building a request, so the order stays
        // unchanged.
        if (!Util.isNetAvaliable(context)) {
            String text = context.getResources().getString(
                    R.string.network_unavailable);
            toastMsg(text);
            return;
        }
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // The request identifies the order only by its id.
        params.add(new BasicNameValuePair("order_id", order.getId()));
        CommonService commonService = new CommonService(context,
                new CommonService.CommonCallback() {

                    @Override
                    public void onCommonSuccess(JSONObject data) {
                        if (data != null) {
                            try {
                                // A missing ret_code counts as 0 and takes the failure branch
                                // below.
                                int ret_code = data.isNull("ret_code") ? 0
                                        : data.getInt("ret_code");
                                if (200 == ret_code) {
                                    String text = "取消成功。";
                                    toastMsg(text);
                                    // Editing the local order and refreshing below moves the row
                                    // to the branch for its new status: 7 falls through to the
                                    // status-icon branch, and 3 below goes to the driver branch.
                                    order.setStatus(7);
                                } else if (ret_code == 470) {
                                    String text = "已经有司机接单，取消失败。";
                                    toastMsg(text);
                                    order.setStatus(3);
                                } else {
                                    // Any other code leaves the order as it is and shows the
                                    // server's ret_msg, or a generic failure text.
                                    String msg = data.isNull("ret_msg") ? "取消失败"
                                            : data.getString("ret_msg");
                                    toastMsg(msg);
                                }
                                // Runs for every parsed reply, failures included, so the list
                                // redraws even when no order changed.
                                notifyDataSetChanged();
                            } catch (JSONException e) {
                                // A reply that fails to parse is only logged; the order and the
                                // list stay as they were.
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onCommonFail(int errno, String msg) {
                        // Transport failures show the service's message and leave the order
                        // untouched.
                        toastMsg(msg);
                    }
                });
        // The progress text and endpoint are set before execute starts the request.
        commonService.setShowMsg(context.getResources().getString(
                R.string.cancel_order_progress));
        commonService.setRequestParams("http://open.service.example/p/order/cancel", params);
        commonService.execute("");
    }

    /**
     * Sends the order id and the chosen rating. Only a 200 reply changes the local order, and
     * unlike cancelOrder, only that case refreshes the list.
     */
    private void finishOrder(final OrderEntry order, final int assess) {
        if (!Util.isNetAvaliable(context)) {
            String text = context.getResources().getString(
                    R.string.network_unavailable);
            toastMsg(text);
            return;
        }
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("order_id", order.getId()));
        params.add(new BasicNameValuePair("assess", String.valueOf(assess)));
        CommonService commonService = new CommonService(context,
                new CommonService.CommonCallback() {

                    @Override
                    public void onCommonSuccess(JSONObject data) {
                        if (data != null) {
                            try {
                                int ret_code = data.isNull("ret_code") ? 0
                                        : data.getInt("ret_code");
                                if (200 == ret_code) {
                                    // Storing the rating locally makes the next bind show its
                                    // label and disable the rate button for this order.
                                    order.setAssess(assess);

                                    notifyDataSetChanged();
                                } else {
                                    // Any code other than 200 shows the server's ret_msg, or a
                                    // generic failure text, and leaves the order unrated.
                                    String msg = data.isNull("ret_msg") ? "评价失败"
                                            : data.getString("ret_msg");
                                    toastMsg(msg);
                                }
                            } catch (JSONException e) {
                                // A reply that fails to parse is only logged, so the order stays
                                // rateable.
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onCommonFail(int errno, String msg) {
                        // Transport failures show the service's message; the rating is not stored.
                        toastMsg(msg);
                    }
                });
        commonService.setShowMsg(context.getResources().getString(
                R.string.commit_assess_progress));
        commonService.setRequestParams("http://open.service.example/p/order/end", params);
        commonService.execute("");
    }

    private void toastMsg(String msg) {
        // Builds the toast from a custom layout instead of Toast.makeText, so the message uses the
        // toast layout's styling.
        Toast toast = new Toast(context);
        View view = LayoutInflater.from(context).inflate(R.layout.toast, null);
        TextView tv = (TextView) view.findViewById(R.id.message);
        tv.setText(msg);
        toast.setView(view);
        // Centred on screen and shifted 100 pixels down from the middle.
        toast.setGravity(Gravity.CENTER, 0, 100);
        toast.show();
    }

    /**
     * Caches each row's child views on the row via setTag, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        private TextView time;
        private TextView date;
        private TextView address;
        private View yuyueLayout;
        private TextView getOnTime;
        private TextView startPosition;
        private TextView endPosition;
        private TextView driver;
        private ImageView call;
        private TextView evaluate;
        private ImageView status;
        private TextView cancel;
    }
}
