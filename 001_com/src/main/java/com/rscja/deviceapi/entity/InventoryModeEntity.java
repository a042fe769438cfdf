/*
 * Immutable settings object made through the nested Builder, whose build() copies the mode, USER
 * offset and USER length into a new entity.
 */
package com.rscja.deviceapi.entity;

/** Inventory mode of a UHF reader (EPC, EPC+TID, EPC+TID+USER) with the USER window. */
public class InventoryModeEntity {
    private final int mode;
    private final int userOffset;
    private final int userLength;

    private InventoryModeEntity(Builder builder) {
        mode = builder.mode;
        userOffset = builder.userOffset;
        userLength = builder.userLength;
    }

    public int getMode() { return mode; }
    public int getUserOffset() { return userOffset; }
    public int getUserLength() { return userLength; }

    public static class Builder {
        /**
         * All three values default to 0 when not set, and none is checked here. The caller must
         * give a mode the reader accepts and a USER window that fits the tag.
         */
        private int mode;
        private int userOffset;
        private int userLength;

        public Builder setMode(int mode) { this.mode = mode; return this; }
        public Builder setUserOffset(int userOffset) { this.userOffset = userOffset; return this; }
        public Builder setUserLength(int userLength) { this.userLength = userLength; return this; }

        public InventoryModeEntity build() {
            return new InventoryModeEntity(this);
        }
    }
}
