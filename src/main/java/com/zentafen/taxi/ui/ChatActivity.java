package com.zentafen.taxi.ui;

/* skeleton, to be completed */
public class ChatActivity extends BaseActivity {
	public static final String KEY_SESSION_ID = "session_id";
	public static final String KEY_ORDER_ID = "order_id";
}
