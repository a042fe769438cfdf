package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the desktop frame parsers: tag records and lock codes as {@link UHFProtocolParseBase} reads them.
 */
public abstract class BaseUHFParser {

    public UHFTAGInfo parseTagInfo(byte[] data, boolean withTidUser) {
        return UHFProtocolParseBase.parserUhfTagBuff_EPC_TID_USER(data, withTidUser);
    }

    public List<UHFTAGInfo> parseEpcTagList(byte[] data) {
        return UHFProtocolParseBase.parseReadTagData_EPC(data);
    }

    public List<UHFTAGInfo> parseEpcTidUserTagList(byte[] data) {
        return UHFProtocolParseBase.parseReadTagDataEPC_TID_USER(data);
    }

    public String generateLockCode(ArrayList<Integer> lockBank, int lockMode) {
        return UHFProtocolParseBase.generateLockCode(lockBank, lockMode);
    }
}
