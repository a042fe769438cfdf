package com.rscja.scanner;

/**
 * Told when the keyboard-helper service starts or stops a UHF inventory.
 */
public interface OnUhfWorkStateListener {
    void uhfWorkState(boolean working);
}
