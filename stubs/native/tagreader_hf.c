/*
 * Stand-in for libTagReader.so / UHFAPI.dll, HF part: the cards in the reader's HF field and its
 * PSAM slots, kept in statics. An ISO 14443A card (MIFARE sectors with keys, T=CL after RATS),
 * an ISO 14443B card, an ISO 15693 tag (blocks, AFI, DSFID, locks) and a SAM per slot; the cards
 * answer APDUs (SELECT, GET CHALLENGE, READ BINARY). Every call needs the USB link open.
 * stub_put_card puts a new card of a type, with its UID, in the field in place of the last one.
 */
#include <string.h>
#include "tagreader.h"

#define EXPORT __attribute__((visibility("default")))
#define LINK() if (!(tr_link && tr_open)) return -1

/* ISO 14443A card: ATQA, 4-byte UID, SAK, 16 sectors x 4 blocks; key A/B in each trailer */
static const uint8_t atqa[2] = {0x04, 0x00};
static uint8_t uidA[4] = {0x3A, 0x7F, 0x12, 0xC9};
static uint8_t blocks[64][16];
static int aState, authSector = -1, cpuActive, challenge = 0x5A;
/* ISO 14443B card */
static const uint8_t pupi[4] = {0x21, 0x43, 0x65, 0x87};
static uint8_t uidB[8] = {0x10, 0x20, 0x30, 0x40, 0x50, 0x60, 0x70, 0x80};
/* ISO 15693 tag, UID LSB first: byte 6 = IC maker (0x04 NXP ICODE), byte 7 = 0xE0 */
static uint8_t uidV[8] = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x04, 0xE0};
static const uint8_t ef[256] = "CPU CARD EF 0001";
static uint8_t vBlocks[28][4];
static uint8_t afi, dsfid = 0x01;
static int afiLocked, dsfidLocked;
/* PSAM slots 1..4: 0 off, 1 powered, 2 reset (ATR given) */
static int sam[5];
static const uint8_t atr[] = {0x3B, 0x6C, 0x00, 0x00, 0x80, 0x64, 0x11, 0x65, 0x01, 0x90, 0x00, 0x00, 0x00, 0x00, 0x00};

static void newCardA(void) {
    memset(blocks, 0, sizeof blocks);
    memcpy(blocks[0], uidA, 4);
    blocks[0][4] = uidA[0] ^ uidA[1] ^ uidA[2] ^ uidA[3];
    blocks[0][5] = 0x08;
    for (int s = 0; s < 16; s++) {
        uint8_t *t = blocks[s * 4 + 3];
        memset(t, 0xFF, 6);
        t[6] = 0xFF; t[7] = 0x07; t[8] = 0x80; t[9] = 0x69;
        memset(t + 10, 0xFF, 6);
    }
}

static void init(void) {
    static int done;
    if (!done) newCardA();
    done = 1;
}

/* type 'A' ISO 14443A (4-byte UID), 'B' ISO 14443B (8 bytes), 'V' ISO 15693 (8 bytes, LSB first):
 * a new, blank card of that type, the previous one leaves the field */
EXPORT int stub_put_card(int type, const uint8_t *uid, int uidBytes) {
    init();
    if (!uid) return -1;
    if (type == 'A' && uidBytes == 4) {
        memcpy(uidA, uid, 4);
        newCardA();
    } else if (type == 'B' && uidBytes == 8) {
        memcpy(uidB, uid, 8);
    } else if (type == 'V' && uidBytes == 8) {
        memcpy(uidV, uid, 8);
        memset(vBlocks, 0, sizeof vBlocks);
        afi = 0; dsfid = 0x01; afiLocked = dsfidLocked = 0;
    } else {
        return -1;
    }
    aState = 0; authSector = -1; cpuActive = 0;
    return 0;
}

/* one APDU on a card: SELECT -> 9000, GET CHALLENGE -> Le bytes + 9000, READ BINARY -> Le bytes of
 * the file + 9000, else 6D00 */
static int apdu(const uint8_t *in, int n, uint8_t *out, const uint8_t *file, int fileLen) {
    if (!in || n < 4) return -1;
    int k = 0, le = n >= 5 ? in[n - 1] : 0;
    if (in[1] == 0xA4) {
    } else if (in[1] == 0x84) {
        for (; k < le && k < 32; k++) out[k] = (uint8_t) (challenge = challenge * 73 + 41);
    } else if (in[1] == 0xB0) {
        int off = (in[2] << 8) | in[3];
        for (; k < le && off + k < fileLen; k++) out[k] = file[off + k];
    } else {
        out[0] = 0x6D; out[1] = 0x00;
        return 2;
    }
    out[k++] = 0x90; out[k++] = 0x00;
    return k;
}

EXPORT int HFRequestTypeA(int32_t mode, uint8_t *atq) {
    LINK();
    init();
    aState = 1; authSector = -1; cpuActive = 0;
    memcpy(atq, atqa, 2);
    return 0;
}

EXPORT int HFAnticollTypeA(uint8_t *uid, uint8_t *len) {
    LINK();
    if (aState != 1) return -1;
    memcpy(uid, uidA, 4);
    len[0] = 4;
    aState = 2;
    return 0;
}

EXPORT int HFSelectTypeA(uint8_t *sak) {
    LINK();
    if (aState != 2) return -1;
    sak[0] = 0x28;
    aState = 3;
    return 0;
}

EXPORT int HFAuthentication(int8_t keyType, int8_t block, const uint8_t *key) {
    LINK();
    int b = (uint8_t) block;
    if (aState != 3 || b >= 64 || !key) return -1;
    const uint8_t *t = blocks[(b / 4) * 4 + 3] + ((keyType == 0x61 || keyType == 1) ? 10 : 0);
    authSector = memcmp(t, key, 6) == 0 ? b / 4 : -1;
    return authSector < 0 ? -1 : 0;
}

EXPORT int HFReadBlock(int8_t block, uint8_t *out) {
    LINK();
    int b = (uint8_t) block;
    if (b >= 64 || authSector != b / 4) return -1;
    memcpy(out, blocks[b], 16);
    if (b % 4 == 3) memset(out, 0, 6);
    return 0;
}

EXPORT int HFWriteBlock(int8_t block, const uint8_t *in) {
    LINK();
    int b = (uint8_t) block;
    if (b == 0 || b >= 64 || authSector != b / 4 || !in) return -1;
    memcpy(blocks[b], in, 16);
    return 0;
}

EXPORT int HFRatsTypeA(uint8_t *ats, uint8_t *len) {
    static const uint8_t a[] = {0x05, 0x78, 0x80, 0x70, 0x02};
    LINK();
    if (aState != 3) return -1;
    memcpy(ats, a, sizeof a);
    len[0] = sizeof a;
    cpuActive = 1;
    return 0;
}

EXPORT int HFCpuCommand(const uint8_t *in, int8_t n, uint8_t *out, uint8_t *outLen) {
    LINK();
    if (!cpuActive) return -1;
    int k = apdu(in, (uint8_t) n, out, ef, sizeof ef - 1);
    if (k < 0) return -1;
    outLen[0] = k;
    return 0;
}

EXPORT int HFResetTypeB(uint8_t *r, uint8_t *len) {
    LINK();
    r[0] = 0x50;
    memcpy(r + 1, pupi, 4);
    memset(r + 5, 0, 4);
    r[9] = 0x00; r[10] = 0x81; r[11] = 0x71;
    len[0] = 12;
    cpuActive = 1; aState = 0;
    return 0;
}

EXPORT int HFGetUidTypeB(uint8_t *uid, uint8_t *len) {
    LINK();
    if (!cpuActive || aState) return -1;
    memcpy(uid, uidB, 8);
    len[0] = 8;
    return 0;
}

static int uidMatches(const uint8_t *uid, int uidLen) {
    return !uid || uidLen != 8 || memcmp(uid, uidV, 8) == 0;
}

EXPORT int HF15693Inventory(int8_t flags, int8_t mask, uint8_t *d, uint8_t *len) {
    LINK();
    d[0] = 0; d[1] = dsfid;
    memcpy(d + 2, uidV, 8);
    len[0] = 10;
    return 0;
}

EXPORT int HF15693GetSystemInfo(int8_t flags, const uint8_t *uid, int8_t uidLen, uint8_t *d, uint8_t *len) {
    LINK();
    if (!uidMatches(uid, (uint8_t) uidLen)) return -1;
    d[0] = 0x0F;
    memcpy(d + 1, uidV, 8);
    d[9] = dsfid; d[10] = afi; d[11] = 27; d[12] = 3; d[13] = 0x01;
    len[0] = 14;
    return 0;
}

EXPORT int HF15693Read(int8_t flags, const uint8_t *uid, int32_t uidLen, int32_t block, int32_t num, uint8_t *d, uint8_t *len) {
    LINK();
    if (!uidMatches(uid, uidLen) || block < 0 || num < 1 || block + num > 28) return -1;
    memcpy(d, vBlocks[block], 4 * num);
    len[0] = 4 * num;
    return 0;
}

EXPORT int HF15693Write(int8_t flags, const uint8_t *uid, int32_t uidLen, int32_t block, int32_t num, const uint8_t *data, int8_t n) {
    LINK();
    if (!uidMatches(uid, uidLen) || block < 0 || num < 1 || block + num > 28 || !data || n < 1 || n > 4 * num) return -1;
    memcpy(vBlocks[block], data, n);
    return 0;
}

EXPORT int HF15693WriteAFI(int8_t flags, const uint8_t *uid, int32_t uidLen, int8_t v) {
    LINK();
    if (afiLocked) return -1;
    afi = v;
    return 0;
}

EXPORT int HF15693LockAFI(int8_t flags, const uint8_t *uid, int8_t uidLen) {
    LINK();
    if (afiLocked) return -1;
    afiLocked = 1;
    return 0;
}

EXPORT int HF15693WriteDsfid(int8_t flags, const uint8_t *uid, int8_t uidLen, int8_t v) {
    LINK();
    if (dsfidLocked) return -1;
    dsfid = v;
    return 0;
}

EXPORT int HF15693LockDSFID(int8_t flags, const uint8_t *uid, int8_t uidLen) {
    LINK();
    if (dsfidLocked) return -1;
    dsfidLocked = 1;
    return 0;
}

EXPORT int SmartCardInit(int8_t slot) {
    LINK();
    if (slot < 1 || slot > 4) return -1;
    sam[slot] = 1;
    return 0;
}

EXPORT int SmartCardFree(int8_t slot) {
    LINK();
    if (slot < 1 || slot > 4 || !sam[slot]) return -1;
    sam[slot] = 0;
    return 0;
}

EXPORT int SmartCardReset(int8_t slot, uint8_t *out, uint8_t *len) {
    LINK();
    if (slot < 1 || slot > 4 || !sam[slot]) return -1;
    memcpy(out, atr, sizeof atr);
    out[sizeof atr - 1] = (uint8_t) slot;
    len[0] = sizeof atr;
    sam[slot] = 2;
    return 0;
}

EXPORT int SmartCardTransferCmd(int8_t slot, const uint8_t *in, int8_t n, uint8_t *out, uint8_t *len) {
    LINK();
    if (slot < 1 || slot > 4 || sam[slot] != 2) return -1;
    int k = apdu(in, (uint8_t) n, out, atr, sizeof atr);
    if (k < 0) return -1;
    len[0] = k;
    return 0;
}
