/*
 * Immutable result object made through the nested Builder: callers chain the setters, then
 * create() copies the builder's four fields into a new entity.
 */
package com.rscja.deviceapi.entity;

/** An ISO 15693 tag found by an inventory: type, UID, AFI and DSFID. */
public class HF15693RequestEntity {
    public enum TagType {
        UNKNOWN, STLRIS64K, ICODE2, TI2048, EM4033
    }

    private final TagType type;
    private final byte[] uid;
    private final byte afi;
    private final byte desfid;

    private HF15693RequestEntity(Builder builder) {
        type = builder.type;
        uid = builder.uid;
        afi = builder.afi;
        desfid = builder.desfid;
    }

    public TagType getType() { return type; }
    public byte[] getUid() { return uid; }
    public byte getAfi() { return afi; }
    public byte getDesfid() { return desfid; }

    public static class Builder {
        /**
         * A builder whose type is never set yields UNKNOWN; uid stays null and afi and desfid stay
         * 0 unless set.
         */
        private TagType type = TagType.UNKNOWN;
        private byte[] uid;
        private byte afi;
        private byte desfid;

        public Builder setType(TagType type) { this.type = type; return this; }
        /**
         * The uid array is kept by reference in both the builder and the entity, so changing it
         * after create() also changes the entity's value.
         */
        public Builder setUid(byte[] uid) { this.uid = uid; return this; }
        public Builder setAfi(byte afi) { this.afi = afi; return this; }
        public Builder setDesfid(byte desfid) { this.desfid = desfid; return this; }

        public HF15693RequestEntity create() {
            return new HF15693RequestEntity(this);
        }
    }
}
