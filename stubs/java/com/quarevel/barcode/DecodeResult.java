// Stand-in for the decoder SDK's decode result holder (com.quarevel.barcode).
package com.quarevel.barcode;

public class DecodeResult {
}
