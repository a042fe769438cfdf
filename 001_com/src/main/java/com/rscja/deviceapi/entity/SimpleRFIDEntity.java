package com.rscja.deviceapi.entity;

/** A tag's id (EPC as hex), its kind ("UHF") and data read from it. */
public class SimpleRFIDEntity {
    private final String id;
    private final String type;
    private String data;

    public SimpleRFIDEntity(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getId() { return id; }
    public String getType() { return type; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
}
