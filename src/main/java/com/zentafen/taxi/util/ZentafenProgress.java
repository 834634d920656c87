/*
 * Shows one loading dialog at a time through a static field. showProgress dismisses any dialog
 * still showing and builds a new one, and closeProgress dismisses whatever the field holds.
 */
package com.zentafen.taxi.util;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zentafen.taxi.R;

public class ZentafenProgress {
	public static AlertDialog alertDialog = null;	//progress

	/**
	 * 进度显示
	 * 
	 * @param context
	 * @param message
	 */
	
	public static void showProgress(Context context, CharSequence message) {
		try{
			if (alertDialog != null) {
				if (alertDialog.isShowing()) {
					alertDialog.dismiss();
					alertDialog.cancel();
				}
			}
		}catch(Exception e){
			
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(context,R.style.AlertDialogCustom));
		View view = LayoutInflater.from(context).inflate(R.layout.tempdialog, null);
		TextView tv_view = (TextView) view.findViewById(R.id.textView1);

		// The message is embedded in HTML and shown in white, so markup inside it is interpreted;
		// a null or empty message falls back to the default loading text.
		String msg = "<font color=white>"
				+ (TextUtils.isEmpty(message) ? "数据加载中,请稍等..." : message)
				+ "</font>";
		tv_view.setText(Html.fromHtml(msg));
		builder.setView(view);
		alertDialog = builder.create();
		alertDialog.show();
	}
	public static void closeProgress() {
		try {
			// The field is not cleared, so a later call dismisses the same dialog again.
			if (alertDialog != null) {
					alertDialog.dismiss();
					alertDialog.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.d("ZentafenProgress", e.getMessage());
		}
	}
}
