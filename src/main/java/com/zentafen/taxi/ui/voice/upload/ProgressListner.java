/*
 * Listener that ProcessEntity hands to its counting output stream.
 */
package com.zentafen.taxi.ui.voice.upload;

public interface ProgressListner {
	public void transferred(long num);
}
