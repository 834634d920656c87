package com.zentafen.taxi.ui.chat;

import com.zentafen.taxi.model.MessageEntry;

/**
 * Receives the outcome of a chat upload on the UI thread, together with the message it belongs to.
 */
public interface ChattingIUploadCallback {
	/**
	 * retCode is the server ret_code, or 0 when no response could be parsed; retMsg is never
	 * null.
	 */
	public void onSuccess(int retCode, String retMsg, MessageEntry msgEntity);
}
