package com.rscja.deviceapi.interfaces;

import java.io.InputStream;
import java.io.OutputStream;

/** Confirms that the peer at the far end of a fresh link answers. */
public interface ICheckConnectState {
    boolean checkConnectState(OutputStream outputStream, InputStream inputStream);
}
