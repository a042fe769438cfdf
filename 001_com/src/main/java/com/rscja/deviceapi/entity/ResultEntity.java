package com.rscja.deviceapi.entity;

/** Outcome of a reader command: code (0 ok), data, and the reader's extra status byte. */
public class ResultEntity<T> {
    private int code;
    private T data;
    private int extraData;

    public void setCode(int code) { this.code = code; }
    public void setData(T data) { this.data = data; }
    public void setExtraData(int extraData) { this.extraData = extraData; }
    public int getCode() { return code; }
    public T getData() { return data; }
    public int getExtraData() { return extraData; }
}
