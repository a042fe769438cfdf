package com.rscja.deviceapi.entity;

/** An ISO 14443A card found by a request: ATQA and UID. */
public class HF14443RequestEntity {
    private final byte[] atqa;
    private final byte[] uid;

    private HF14443RequestEntity(byte[] atqa, byte[] uid) {
        this.atqa = atqa;
        this.uid = uid;
    }

    public byte[] getAtqa() { return atqa; }
    public byte[] getUid() { return uid; }

    public static HF14443RequestEntity builder(byte[] atqa, byte[] uid) {
        return new HF14443RequestEntity(atqa, uid);
    }
}
