/*
 * Exercises phone sign-in. ActivityUtil.isLogined sends a user who is not signed in to
 * PhoneLoginActivity, where the screen requests a code and then signs in. The stored token must
 * work for later requests and survive a new CallTaxiApplication. enter, toasted and waitToast fill
 * in the two fields, press the buttons and read custom toasts. Format errors are checked without
 * waiting, and server replies only after waiting for their toast.
 */
package com.zentafen.taxi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.zentafen.taxi.CallTaxiApplication;
import com.zentafen.taxi.R;
import com.zentafen.taxi.StandIn;
import com.zentafen.taxi.TaxiTestRunner;
import com.zentafen.taxi.oauth.OauthClient;
import com.zentafen.taxi.util.ActivityUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(TaxiTestRunner.class)
public class PhoneLoginActivityTest {

	private PhoneLoginActivity login;

	/**
	 * Sets both fields before clicking, so each call replaces whatever the previous one typed.
	 */
	private void enter(String phone, String code, int button) {
		((EditText) login.findViewById(R.id.cellphone)).setText(phone);
		((EditText) login.findViewById(R.id.code)).setText(code);
		login.findViewById(button).performClick();
	}

	/**
	 * Matches a custom toast whose R.id.message view shows the given string resource.
	 */
	private boolean toasted(int text) {
		return ShadowToast.showedCustomToast(login.getString(text), R.id.message);
	}

	private void waitToast(final int text) throws Exception {
		StandIn.waitFor(() -> toasted(text));
	}

	@Test
	public void freshUserSignsInWithPhoneAndCode() throws Exception {
		StandIn.start();
		String phone = "13900000001";
		CallTaxiApplication app = CallTaxiApplication.getApplication();
		Activity host = Robolectric.setupActivity(Activity.class);
		// With no sign-in, isLogined returns false and also starts PhoneLoginActivity from host;
		// that intent is used to build the login screen.
		assertFalse(ActivityUtil.isLogined(host));
		Intent next = shadowOf(host).getNextStartedActivity();
		assertEquals(PhoneLoginActivity.class.getName(), next.getComponent().getClassName());
		login = Robolectric.buildActivity(PhoneLoginActivity.class, next).setup().get();

		// A five-digit number fails the local check, so the toast is present without waiting.
		enter("13900", "", R.id.getCode);
		assertTrue(toasted(R.string.number_format_error));
		enter(phone, "", R.id.getCode);
		waitToast(R.string.get_verify_code_success);
		// The code actually issued is read back from the server side so that a wrong one can be
		// chosen: 4321 if it was 1234, otherwise 1234.
		String code = standin.TaxiServer.lastCode(phone);
		enter(phone, code.equals("1234") ? "4321" : "1234", R.id.login);
		waitToast(R.string.invalid_verify_code);
		// A rejected code leaves the stored access token as the empty string.
		assertEquals("", app.getAccessToken());

		enter(phone, code, R.id.login);
		StandIn.waitFor(() -> login.isFinishing());
		String token = app.getAccessToken();
		// 保存的 token 能用于需要登录的请求
		assertEquals(200, new JSONObject(OauthClient.get("http://open.service.example/p/order/list", null))
				.getInt("ret_code"));
		assertEquals(phone, app.getUserInfo().getCellphone());
		// 新的 Application 实例（重新启动）从同一份 SharedPreferences 读到 token
		CallTaxiApplication restarted = new CallTaxiApplication();
		ReflectionHelpers.callInstanceMethod(restarted, "attachBaseContext",
				ClassParameter.from(Context.class, app.getBaseContext()));
		assertEquals(token, restarted.getAccessToken());
		// Once signed in, isLogined returns true and starts no further activity.
		assertTrue(ActivityUtil.isLogined(host));
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	@Test
	public void phoneAndCodeFormatsAreCheckedBeforeSending() {
		login = Robolectric.setupActivity(PhoneLoginActivity.class);
		String[][] cases = { // 手机号, 验证码, 按钮, 提示
				{ "1390000000", "", "getCode", "number_format_error" },
				{ "1390000000a", "", "getCode", "number_format_error" },
				{ "", "", "getCode", "number_format_error" },
				{ "1390000000", "1234", "login", "number_format_error" },
				{ "13900000003", "123", "login", "verify_code_format_error" },
				{ "13900000003", "12a4", "login", "verify_code_format_error" },
				{ "13900000003", "", "login", "verify_code_format_error" } };
		// Toasts are reset for each case so an earlier toast cannot satisfy the check; the fourth
		// case shows that the phone is checked before the code.
		for (String[] c : cases) {
			ShadowToast.reset();
			enter(c[0], c[1], c[2].equals("login") ? R.id.login : R.id.getCode);
			int text = c[3].equals("number_format_error") ? R.string.number_format_error
					: R.string.verify_code_format_error;
			assertTrue(c[0] + "/" + c[1], toasted(text));
		}
		// 格式不对时不发请求，也就没有进度框
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
