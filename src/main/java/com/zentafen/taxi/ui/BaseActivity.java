/*
 * Activity base class whose toastMsg shows text in the app's own toast layout instead of the
 * standard toast.
 */
package com.zentafen.taxi.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zentafen.taxi.R;

public class BaseActivity extends Activity {

	/** 以自定义的 toast 布局显示消息。 */
	public void toastMsg(String msg) {
		Toast toast = new Toast(this);
		View view = getLayoutInflater().inflate(R.layout.toast, null);
		TextView tv = (TextView) view.findViewById(R.id.message);
		tv.setText(msg);
		toast.setView(view);
		// CENTER gravity with a y offset of 100 places the toast 100 pixels below the middle of
		// the screen.
		toast.setGravity(Gravity.CENTER, 0, 100);
		toast.show();
	}
}
