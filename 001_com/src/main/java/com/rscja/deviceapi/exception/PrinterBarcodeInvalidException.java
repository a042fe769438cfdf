/*
 * Checked exception whose message is passed unchanged to Exception.
 */
package com.rscja.deviceapi.exception;

public class PrinterBarcodeInvalidException extends Exception {

	public PrinterBarcodeInvalidException(String message) {
		super(message);
	}
}
