/*
 * Callback for finished background work, tagged per request, carrying status and results.
 */
package com.branenor.interfaces;

import com.branenor.domain.ConnectionStatus;

public interface OnAsyncDone {
	public void recieveReturnData(int tag, ConnectionStatus resultCode, Object... objs);
}
