/*
 * Singleton that only delegates: generateLockCode passes the bank list and lock mode to the static
 * UHFProtocolParseBase.generateLockCode and returns its string unchanged.
 */
package com.rscja.deviceapi;

import java.util.ArrayList;

/**
 * Lock codes for lockMem, as {@link UHFProtocolParseBase#generateLockCode} builds them.
 */
public class LockCodeGenerator {
    private static final LockCodeGenerator INSTANCE = new LockCodeGenerator();

    public static LockCodeGenerator getInstance() {
        return INSTANCE;
    }

    public String generateLockCode(ArrayList<Integer> lockBank, int lockMode) {
        return UHFProtocolParseBase.generateLockCode(lockBank, lockMode);
    }
}
