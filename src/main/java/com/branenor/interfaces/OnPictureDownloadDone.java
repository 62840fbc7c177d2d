/*
 * Callback delivering a downloaded bitmap together with the base name it belongs to.
 */
package com.branenor.interfaces;

import android.graphics.Bitmap;

public interface OnPictureDownloadDone {
	
	public void receiveReturnResult(Bitmap _bitmap, String _baseName);
	
}
