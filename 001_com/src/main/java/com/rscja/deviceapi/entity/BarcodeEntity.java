/*
 * Mutable holder for one decode result. The two-argument constructor sets only the result code and
 * decode time. Text, bytes, name and AIM id stay null, and symbology and error code stay 0, until
 * the setters fill them in.
 */
package com.rscja.deviceapi.entity;

/** One decode result; resultCode 1 ok, 0 timeout, -1 cancel, -2 failure. */
public class BarcodeEntity {
    private int resultCode;
    private int decodeTime;
    private String barcodeData;
    /**
     * The setter stores the array reference it is given, so later changes to that array show
     * through the getter.
     */
    private byte[] barcodeBytesData;
    /**
     * A symbology id. 0 is also AZTEC in BarcodeSymbolUtility's table, so this field alone cannot
     * tell an unset value from an Aztec result.
     */
    private int barcodeSymbology;
    private String barcodeName;
    /**
     * AIM identifier, in the form DlBarcodeSymbol.getSymbolIdByAIM maps to a symbology id.
     */
    private String aimId;
    private int errCode;

    public BarcodeEntity() {
    }

    public BarcodeEntity(int resultCode, int decodeTime) {
        this.resultCode = resultCode;
        this.decodeTime = decodeTime;
    }

    public int getResultCode() { return resultCode; }
    public void setResultCode(int resultCode) { this.resultCode = resultCode; }
    public int getDecodeTime() { return decodeTime; }
    public void setDecodeTime(int decodeTime) { this.decodeTime = decodeTime; }
    public String getBarcodeData() { return barcodeData; }
    public void setBarcodeData(String barcodeData) { this.barcodeData = barcodeData; }
    public byte[] getBarcodeBytesData() { return barcodeBytesData; }
    public void setBarcodeBytesData(byte[] barcodeBytesData) { this.barcodeBytesData = barcodeBytesData; }
    public int getBarcodeSymbology() { return barcodeSymbology; }
    public void setBarcodeSymbology(int barcodeSymbology) { this.barcodeSymbology = barcodeSymbology; }
    public String getBarcodeName() { return barcodeName; }
    public void setBarcodeName(String barcodeName) { this.barcodeName = barcodeName; }
    public String getAimId() { return aimId; }
    public void setAimId(String aimId) { this.aimId = aimId; }
    public int getErrCode() { return errCode; }
    public void setErrCode(int errCode) { this.errCode = errCode; }
}
