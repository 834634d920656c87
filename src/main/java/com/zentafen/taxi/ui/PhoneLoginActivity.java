/*
 * Signs a user in by phone number in two steps that share one post helper. getCode sends the
 * number so the server can issue a code, and login sends the number together with the four-digit
 * code. Both check the input first and stop after a toast if it is bad. post builds a
 * CommonPostService with a progress message and a callback whose branch depends on isLogin. A
 * successful login stores the access token and the parsed user on the application object and
 * closes the screen.
 */
package com.zentafen.taxi.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zentafen.taxi.CallTaxiApplication;
import com.zentafen.taxi.R;
import com.zentafen.taxi.model.UserInfo;
import com.zentafen.taxi.net.service.CommonPostService;
import com.zentafen.taxi.util.ActivityUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机号登录：输入手机号获取验证码，再用验证码登录；登录成功后保存 access token 和用户信息并关闭。
 */
public class PhoneLoginActivity extends BaseActivity implements View.OnClickListener {

	private EditText cellphoneEdit, codeEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_login);
		((TextView) findViewById(R.id.title)).setText(R.string.dl);
		cellphoneEdit = (EditText) findViewById(R.id.cellphone);
		codeEdit = (EditText) findViewById(R.id.code);
		// The back, get-code and login views all route to onClick below, which dispatches by view
		// id.
		ActivityUtil.setViewsOnClickListener(this, findViewById(R.id.back),
				findViewById(R.id.getCode), findViewById(R.id.login));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.getCode:
			getCode();
			break;
		case R.id.login:
			login();
			break;
		}
	}

	/** 11 位数字的手机号，否则提示格式错误并返回 null。 */
	private String getCellphone() {
		String phone = cellphoneEdit.getText().toString().trim();
		// matches must cover the whole string, so only exactly eleven digits pass after trimming;
		// a ten-digit entry or one with a leading + fails.
		if (!phone.matches("\\d{11}")) {
			toastMsg(getString(R.string.number_format_error));
			return null;
		}
		return phone;
	}

	private void getCode() {
		String phone = getCellphone();
		if (phone == null)
			return;
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cellphone", phone));
		post("http://api.taxi.example/p/user/get-Code", params,
				R.string.get_verify_code_progress, false);
	}

	private void login() {
		String phone = getCellphone();
		if (phone == null)
			return;
		String code = codeEdit.getText().toString().trim();
		// Exactly four digits are required. This check runs after the phone check, so only one
		// error toast ever appears.
		if (!code.matches("\\d{4}")) {
			toastMsg(getString(R.string.verify_code_format_error));
			return;
		}
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cellphone", phone));
		params.add(new BasicNameValuePair("code", code));
		post("http://api.taxi.example/p/user/login", params, R.string.login_progress, true);
	}

	/**
	 * isLogin picks how a 200 reply is handled: login reads the result object, while the code
	 * request only shows a toast. It is final so the anonymous callback can read it.
	 */
	private void post(String url, ArrayList<NameValuePair> params, int progressMsg,
			final boolean isLogin) {
		CommonPostService service = new CommonPostService(this,
				new CommonPostService.CommonPostCallback() {

					@Override
					public void onCommonPostSuccess(JSONObject result) {
						try {
							// A null or absent ret_code becomes 0, so it counts as a failure in
							// either branch.
							int ret_code = result.isNull("ret_code") ? 0 : result.getInt("ret_code");
							if (isLogin) {
								if (ret_code == 200) {
									JSONObject data = result.getJSONObject("result");
									CallTaxiApplication app = CallTaxiApplication.getApplication();
									app.setAccessToken(data.getString("access_token"));
									// optJSONObject yields null when "user" is missing, so
									// UserInfo.parseJSON may be handed null here.
									app.setUserInfo(UserInfo.parseJSON(data.optJSONObject("user")));
									finish();
								} else {
									// For login, every non-200 code shows the fixed invalid-code
									// message rather than the server's ret_msg.
									toastMsg(getString(R.string.invalid_verify_code));
								}
							} else if (ret_code == 200) {
								toastMsg(getString(R.string.get_verify_code_success));
							} else {
								// 服务器拒绝发送验证码时显示它的说明
								toastMsg(result.optString("ret_msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onCommonPostFail(int code, String msg) {
						toastMsg(msg);
					}
				});
		// The progress text, URL and params are all set before execute is called.
		service.setShowMsg(getString(progressMsg));
		service.setRequestParams(url, params);
		service.execute("");
	}
}
