/*
 * Callback that is given one UHFTAGInfo for each tag reported.
 */
package com.rscja.deviceapi.interfaces;

import com.rscja.deviceapi.entity.UHFTAGInfo;

public interface IUHFInventoryCallback {
	void callback(UHFTAGInfo tag);
}
