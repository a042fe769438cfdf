/*
 * Stand-in for libTagReader.so, the UHF reader's native library (UHF part): a reader with a few
 * tags in front of its antennas, kept in statics. Settings read back what was set; inventories,
 * memory, lock and kill calls act on the tags. Tags are put in with stub_put_tag.
 */
#include <string.h>
#include "tagreader.h"

#define MAX_TAGS 16
#define EXPORT __attribute__((visibility("default")))

typedef struct {
    int used, killed;
    uint8_t mem[4][64];     /* 0 kill+access pwd, 1 CRC+PC+EPC, 2 TID, 3 USER */
    int lockBits;           /* action bits 9..0 of the lock code */
    uint32_t userPerma;     /* permalocked USER words */
    int rssi;               /* dBm * 10 */
    int ant;
} tag_t;

static const int bankSize[4] = {8, 36, 12, 64};
static tag_t tags[MAX_TAGS];
static int cursor, running;

int tr_link = 1;
int tr_open;

static int region, protocol, hopKhz, rfLink, fastId, tagFocus, cw, beep, workMode, temperature = 35;
static int mode, userPtr, userLen, bootMode, updating, chunks;
static int8_t gen2[14];
static uint8_t workTime[4];
static int antMask, antPower[5], antDwell[5];
static uint8_t gpo[3], gpi[2];
static uint8_t ip[4], port[2], mask[4], gw[4], destIp[4], destPort[2];
static uint8_t version[] = "UR4-1.0.0";
static struct { int bank, ptr, bits; uint8_t data[32]; } sel;

static void defaults(void) {
    region = 1; protocol = 0; hopKhz = 0; rfLink = 1; fastId = 0; tagFocus = 0; cw = 0; beep = 1;
    mode = userPtr = userLen = 0; antMask = 1; running = 0; sel.bits = 0;
    for (int i = 1; i <= 4; i++) { antPower[i] = 30; antDwell[i] = 200; }
    memset(gen2, 0, sizeof gen2);
    gen2[3] = 4;
    memset(workTime, 0, sizeof workTime);
}

static int ready(void) {
    static int init;
    if (!init) { defaults(); init = 1; }
    return tr_link && tr_open;
}
#define READY() if (!ready()) return -1

static int bit(const uint8_t *b, int i) { return (b[i >> 3] >> (7 - (i & 7))) & 1; }

static int epcLen(const tag_t *t) { int n = (t->mem[1][2] >> 3) * 2; return n > 32 ? 32 : n; }

static int matches(const tag_t *t, int bank, int ptr, int bits, const uint8_t *data) {
    if (bits <= 0) return 1;
    if (bank < 0 || bank > 3 || !data || ptr < 0 || ptr + bits > bankSize[bank] * 8) return 0;
    for (int i = 0; i < bits; i++)
        if (bit(t->mem[bank], ptr + i) != bit(data, i)) return 0;
    return 1;
}

static tag_t *target(int bank, int ptr, int bits, const uint8_t *data) {
    for (int i = 0; i < MAX_TAGS; i++)
        if (tags[i].used && !tags[i].killed && (antMask >> (tags[i].ant - 1) & 1)
            && matches(&tags[i], bank, ptr, bits, data))
            return &tags[i];
    return 0;
}

/* lock index of a bank word: 0 kill pwd, 1 access pwd, 2 EPC, 3 TID, 4 USER */
static int lockIndex(int bank, int word) { return bank == 0 ? word / 2 : bank + 1; }
static int locked(const tag_t *t, int i) { return t->lockBits >> (9 - 2 * i) & 1; }
static int perma(const tag_t *t, int i) { return t->lockBits >> (8 - 2 * i) & 1; }

static int accessOk(const tag_t *t, const uint8_t *pwd) {
    static const uint8_t zero[4];
    return memcmp(t->mem[0] + 4, zero, 4) == 0 || (pwd && memcmp(t->mem[0] + 4, pwd, 4) == 0);
}

static int inBank(int bank, int word, int cnt) {
    return bank >= 0 && bank <= 3 && word >= 0 && cnt > 0 && (word + cnt) * 2 <= bankSize[bank];
}

static int writeWords(tag_t *t, const uint8_t *pwd, int bank, int word, int cnt, const uint8_t *data) {
    if (!t || !inBank(bank, word, cnt) || bank == 2) return -1;
    for (int w = word; w < word + cnt; w++) {
        int i = lockIndex(bank, w);
        if ((locked(t, i) && (perma(t, i) || !accessOk(t, pwd))) || (bank == 3 && (t->userPerma >> w & 1)))
            return -1;
    }
    for (int w = 0; w < cnt * 2; w++)
        t->mem[bank][word * 2 + w] = data ? data[w] : 0;
    return 0;
}

/* Tag frame: [2+EPC len][PC][EPC][TID+USER len][TID][USER][RSSI hi][RSSI lo] */
static int frame(const tag_t *t, uint8_t *f) {
    int n = 2 + epcLen(t), k = 0;
    f[k++] = (uint8_t) n;
    memcpy(f + k, t->mem[1] + 2, n);
    k += n;
    int m = (mode == 0 && !fastId) ? 0 : 12;
    int u = mode == 2 && inBank(3, userPtr, userLen) ? userLen * 2 : 0;
    if (u > 32) u = 32;
    f[k++] = (uint8_t) (m + u);
    if (m) memcpy(f + k, t->mem[2], 12);
    if (u) memcpy(f + k + m, t->mem[3] + userPtr * 2, u);
    k += m + u;
    int r = 65535 - (t->rssi < 0 ? -t->rssi : t->rssi);
    f[k++] = (uint8_t) (r >> 8);
    f[k++] = (uint8_t) r;
    return k;
}

static tag_t *nextInventoried(void) {
    for (; cursor < MAX_TAGS; cursor++) {
        tag_t *t = &tags[cursor];
        if (t->used && !t->killed && (antMask >> (t->ant - 1) & 1) && matches(t, sel.bank, sel.ptr, sel.bits, sel.data))
            return &tags[cursor++];
    }
    cursor = 0;
    return 0;
}

/* ---- control of the stand-in ---- */

EXPORT int stub_put_tag(const uint8_t *epc, int epcBytes, const uint8_t *tid, const uint8_t *user, int userBytes,
                        const uint8_t *pwds, int rssi, int ant) {
    if (epcBytes < 2 || epcBytes > 32 || epcBytes % 2 || userBytes < 0 || userBytes > 64) return -1;
    for (int i = 0; i < MAX_TAGS; i++) {
        if (tags[i].used) continue;
        tag_t *t = &tags[i];
        memset(t, 0, sizeof *t);
        t->used = 1;
        t->mem[1][2] = (uint8_t) ((epcBytes / 2) << 3);
        memcpy(t->mem[1] + 4, epc, epcBytes);
        if (tid) memcpy(t->mem[2], tid, 12);
        if (user) memcpy(t->mem[3], user, userBytes);
        if (pwds) memcpy(t->mem[0], pwds, 8);
        t->rssi = rssi;
        t->ant = ant < 1 || ant > 4 ? 1 : ant;
        return i;
    }
    return -1;
}

EXPORT void stub_clear_tags(void) { memset(tags, 0, sizeof tags); cursor = 0; }

/* the reader's temperature sensor (degrees C) and its inputs GPI1, GPI2 (0 or 1) */
EXPORT void stub_set_temperature(int celsius) { temperature = celsius; }
EXPORT void stub_set_gpi(int gpi1, int gpi2) { gpi[0] = (uint8_t) gpi1; gpi[1] = (uint8_t) gpi2; }

static int usbOpen;
static void (*disconnected)(int);

EXPORT void stub_set_link(int up) {
    tr_link = up;
    if (up) return;
    if (tr_open && usbOpen && disconnected) disconnected(1);
    tr_open = usbOpen = 0;
}

/* ---- link ---- */

#ifdef WIN_PROTOTYPES
EXPORT int ComOpen(int n) { (void) n; ready(); tr_open = tr_link; return tr_open ? 0 : -1; }
#else
EXPORT int ComOpen(const uint8_t *path) { ready(); tr_open = tr_link && path; return tr_open ? 0 : -1; }
#endif
EXPORT void ClosePort(void) { tr_open = usbOpen = 0; running = 0; }
EXPORT int UsbOpen(void) { ready(); tr_open = usbOpen = tr_link; return tr_open ? 0 : -1; }
EXPORT void UsbClose(void) { tr_open = usbOpen = 0; running = 0; }
EXPORT int SetDisconnectCallback(void (*cb)(int)) { disconnected = cb; return 0; }

EXPORT int UHFGetSoftwareVersion(uint8_t *v) {
    READY();
    v[0] = (uint8_t) strlen((char *) version);
    memcpy(v + 1, version, v[0]);
    return 0;
}

/* ---- inventory ---- */

EXPORT int UHFInventory(void) { READY(); running = 1; cursor = 0; return 0; }
EXPORT int UHFStopGet(void) { READY(); running = 0; return 0; }

EXPORT int UHF_GetReceived_EX(int32_t *n, uint8_t *f) {
    READY();
    tag_t *t = running ? nextInventoried() : 0;
    if (!t) return -1;
    n[0] = frame(t, f);
    return 0;
}

EXPORT int UHFInventorySingle(uint8_t *a, uint8_t *f) {
    (void) a;
    READY();
    cursor = 0;
    tag_t *t = nextInventoried();
    cursor = 0;
    if (!t) return -1;
    frame(t, f);
    return 0;
}

EXPORT int UHFSetFilter(int8_t which, int8_t bank, int32_t ptr, int32_t bits, const uint8_t *data) {
    (void) which;
    READY();
    if (bits < 0 || bits > 256 || (bits > 0 && !data)) return -1;
    sel.bank = bank; sel.ptr = ptr; sel.bits = bits;
    if (bits) memcpy(sel.data, data, (bits + 7) / 8);
    return 0;
}

/* ---- tag memory, lock, kill ---- */

/* The read, write and erase calls put the select mask's pointer and bit count into the frame as one
 * unsigned byte each (callers pass them as Java bytes: a 128-bit mask arrives as -128). */

#ifdef WIN_PROTOTYPES
EXPORT int UHFReadData(const uint8_t *pwd, int8_t fBank, int32_t fPtr, int32_t fBits, const uint8_t *fData,
                       int8_t bank, int32_t word, int32_t cnt, uint8_t *out, int32_t *retLen) {
#else
EXPORT int UHFReadData(const uint8_t *pwd, int8_t fBank, int32_t fPtr, int32_t fBits, const uint8_t *fData,
                       int8_t bank, int32_t word, int32_t cnt, uint8_t *out) {
#endif
    READY();
    tag_t *t = target(fBank, fPtr & 0xFF, fBits & 0xFF, fData);
    if (!t || !inBank(bank, word, cnt) || cnt > 512) return -1;
    if (bank == 0)
        for (int w = word; w < word + cnt; w++)
            if (locked(t, lockIndex(0, w)) && !accessOk(t, pwd)) return -1;
    memcpy(out, t->mem[bank] + word * 2, cnt * 2);
#ifdef WIN_PROTOTYPES
    retLen[0] = cnt * 2;
#endif
    return 0;
}

EXPORT int UHFWriteData(const uint8_t *pwd, int8_t fBank, int32_t fPtr, int32_t fBits, const uint8_t *fData,
                        int8_t bank, int32_t word, int8_t cnt, const uint8_t *data) {
    READY();
    return writeWords(target(fBank, fPtr & 0xFF, fBits & 0xFF, fData), pwd, bank, word, cnt, data);
}

EXPORT int UHFBlockWriteData(const uint8_t *pwd, int8_t fBank, int32_t fPtr, int32_t fBits, const uint8_t *fData,
                             int8_t bank, int32_t word, int32_t cnt, const uint8_t *data) {
    READY();
    return writeWords(target(fBank, fPtr & 0xFF, fBits & 0xFF, fData), pwd, bank, word, cnt, data);
}

EXPORT int UHFBlockEraseData(const uint8_t *pwd, int8_t fBank, int32_t fPtr, int32_t fBits, const uint8_t *fData,
                             int8_t bank, int32_t word, int8_t cnt) {
    READY();
    return writeWords(target(fBank, fPtr & 0xFF, fBits & 0xFF, fData), pwd, bank, word, cnt, 0);
}

EXPORT int UHFLockTag(const uint8_t *pwd, int8_t fBank, int32_t fPtr, int32_t fBits, const uint8_t *fData,
                      const uint8_t *lock) {
    READY();
    tag_t *t = target(fBank, fPtr, fBits, fData);
    if (!t || !lock || !accessOk(t, pwd)) return -1;
    int code = lock[0] << 16 | lock[1] << 8 | lock[2];
    for (int i = 0; i < 5; i++) {
        int a = 9 - 2 * i, p = 8 - 2 * i;
        if (perma(t, i) && (code >> (a + 10) & 1) && (code >> a & 1) != locked(t, i)) return -1;
        if (code >> (a + 10) & 1) t->lockBits = (t->lockBits & ~(1 << a)) | (code & (1 << a));
        if (code >> (p + 10) & 1) t->lockBits |= code & (1 << p);
    }
    return 0;
}

EXPORT int UHFKillTag(const uint8_t *killPwd, int8_t fBank, int32_t fPtr, int32_t fBits, const uint8_t *fData) {
    static const uint8_t zero[4];
    READY();
    tag_t *t = target(fBank, fPtr, fBits, fData);
    if (!t || !killPwd || memcmp(t->mem[0], zero, 4) == 0 || memcmp(t->mem[0], killPwd, 4) != 0) return -1;
    t->killed = 1;
    return 0;
}

EXPORT int UHFBlockPermalock(const uint8_t *pwd, int8_t fBank, int32_t fPtr, int32_t fBits, const uint8_t *fData,
                             int8_t readLock, int8_t bank, int32_t ptr, int8_t range, uint8_t *maskBits) {
    READY();
    tag_t *t = target(fBank, fPtr, fBits, fData);
    if (!t || bank != 3 || ptr < 0 || range < 1 || (ptr + range) * 16 > 32 || !maskBits || !accessOk(t, pwd)) return -1;
    for (int i = 0; i < range * 16; i++) {
        int w = ptr * 16 + i;
        if (readLock)
            t->userPerma |= (uint32_t) bit(maskBits, i) << w;
        else if (t->userPerma >> w & 1)
            maskBits[i >> 3] |= 0x80 >> (i & 7);
        else
            maskBits[i >> 3] &= ~(0x80 >> (i & 7));
    }
    return 0;
}

/* ---- RF settings ---- */

EXPORT int UHFSetRegion(int8_t save, int8_t band) { (void) save; READY(); region = (uint8_t) band; return 0; }
EXPORT int UHFGetRegion(uint8_t *r) { READY(); r[0] = (uint8_t) region; return 0; }
EXPORT int UHFSetProtocolType(int8_t p) { READY(); if (p < 0 || p > 2) return -1; protocol = p; return 0; }
EXPORT int UHFGetProtocolType(uint8_t *p) { READY(); p[0] = (uint8_t) protocol; return 0; }

EXPORT int UHFSetJumpFrequency(int8_t save, const int32_t *khz) {
    (void) save;
    READY();
    if (khz[0] < 840000 || khz[0] > 960000) return -1;
    hopKhz = khz[0];
    return 0;
}

EXPORT int UHFSetRFLink(int8_t save, int8_t link) { (void) save; READY(); rfLink = link; return 0; }
EXPORT int UHFGetRFLink(uint8_t *l) { READY(); l[0] = (uint8_t) rfLink; return 0; }
EXPORT int UHFSetFastID(int8_t on) { READY(); fastId = on != 0; return 0; }
EXPORT int UHFSetTagfocus(int8_t on) { READY(); tagFocus = on != 0; return 0; }

EXPORT int UHFSetEPCTIDUSERMode(int8_t save, int8_t m, int8_t ptr, int8_t len) {
    (void) save;
    READY();
    if (m < 0 || m > 2 || (m == 2 && !inBank(3, ptr, len))) return -1;
    mode = m; userPtr = m == 2 ? ptr : 0; userLen = m == 2 ? len : 0;
    return 0;
}

EXPORT int UHFGetEPCTIDUSERMode(int8_t a, int8_t b, uint8_t *m) {
    (void) a; (void) b;
    READY();
    m[0] = (uint8_t) mode; m[1] = (uint8_t) userPtr; m[2] = (uint8_t) userLen;
    return 1;
}

EXPORT int UHFGetTemperature(int32_t *t) { READY(); t[0] = temperature; return 0; }

EXPORT int UHFSetGen2(int8_t a0, int8_t a1, int8_t a2, int8_t a3, int8_t a4, int8_t a5, int8_t a6,
                      int8_t a7, int8_t a8, int8_t a9, int8_t a10, int8_t a11, int8_t a12, int8_t a13) {
    READY();
    int8_t v[14] = {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13};
    if (a3 < 0 || a3 > 15) return -1;
    memcpy(gen2, v, sizeof gen2);
    return 0;
}

EXPORT int UHFGetGen2(uint8_t *o0, uint8_t *o1, uint8_t *o2, uint8_t *o3, uint8_t *o4, uint8_t *o5, uint8_t *o6,
                      uint8_t *o7, uint8_t *o8, uint8_t *o9, uint8_t *o10, uint8_t *o11, uint8_t *o12, uint8_t *o13) {
    READY();
    uint8_t *o[14] = {o0, o1, o2, o3, o4, o5, o6, o7, o8, o9, o10, o11, o12, o13};
    for (int i = 0; i < 14; i++) *o[i] = (uint8_t) gen2[i];
    return 0;
}

EXPORT int UHFSetWorkTime(int8_t save, int8_t onH, int8_t onL, int8_t offH, int8_t offL) {
    (void) save;
    READY();
    workTime[0] = onH; workTime[1] = onL; workTime[2] = offH; workTime[3] = offL;
    return 0;
}

EXPORT int UHFGetWorkTime(uint8_t *w) { READY(); memcpy(w, workTime, 4); return 0; }
EXPORT int UHFSetCW(int8_t on) { READY(); cw = on; return 0; }
EXPORT int UHFGetCW(uint8_t *c) { READY(); c[0] = (uint8_t) cw; return 0; }
EXPORT int UHFSetBeep(int8_t on) { READY(); beep = on; return 0; }
EXPORT int UHFGetBeep(uint8_t *b) { READY(); b[0] = (uint8_t) beep; return 0; }
EXPORT int UHFSetSoftReset(void) { READY(); defaults(); return 0; }

/* ---- power and antennas ---- */

EXPORT int UHFSetPower(int8_t save, int8_t p) { (void) save; READY(); if (p < 1 || p > 30) return -1; antPower[1] = p; return 0; }
EXPORT int UHFGetPower(uint8_t *p) { READY(); p[0] = (uint8_t) antPower[1]; return 0; }

EXPORT int UHFSetAntennaPower(int8_t save, int8_t ant, int8_t readP, int8_t writeP) {
    (void) save; (void) writeP;
    READY();
    if (ant < 1 || ant > 4 || readP < 1 || readP > 30) return -1;
    antPower[ant] = readP;
    return 0;
}

EXPORT int UHFGetAntennaPower(uint8_t *b, int32_t *len) {
    READY();
    for (int i = 0; i < 4; i++) { b[3 * i] = (uint8_t) (i + 1); b[3 * i + 1] = (uint8_t) antPower[i + 1]; b[3 * i + 2] = 0; }
    len[0] = 12;
    return 0;
}

EXPORT int UHFSetANT(int8_t save, const uint8_t *a) { (void) save; READY(); if (!(a[1] & 0x0F)) return -1; antMask = a[1] & 0x0F; return 0; }
EXPORT int UHFGetANT(uint8_t *a) { READY(); a[0] = 0; a[1] = (uint8_t) antMask; return 0; }

EXPORT int UHFSetANTWorkTime(int8_t ant, int8_t save, int32_t ms) {
    (void) save;
    READY();
    if (ant < 1 || ant > 4 || ms < 10 || ms > 65535) return -1;
    antDwell[ant] = ms;
    return 0;
}

EXPORT int UHFGetANTWorkTime(int8_t ant, int32_t *t) { READY(); if (ant < 1 || ant > 4) return -1; t[0] = antDwell[ant]; return 0; }

/* ---- GPIO, network, work mode ---- */

EXPORT int UHFSetIOControl(int8_t n, int8_t value, int8_t count) {
    (void) count;
    READY();
    if (n < 1 || n > 2) return -1;
    gpo[n] = (uint8_t) value;
    return 0;
}

EXPORT int UHFGetIOControl(uint8_t *g) { READY(); g[0] = gpi[0]; g[1] = gpi[1]; return 0; }

EXPORT int UHFSetIp(const uint8_t *i, const uint8_t *p, const uint8_t *m, const uint8_t *g) {
    READY();
    memcpy(ip, i, 4); memcpy(port, p, 2); memcpy(mask, m, 4); memcpy(gw, g, 4);
    return 0;
}

EXPORT int UHFGetIp(uint8_t *i, uint8_t *p, uint8_t *m, uint8_t *g) {
    READY();
    memcpy(i, ip, 4); memcpy(p, port, 2); memcpy(m, mask, 4); memcpy(g, gw, 4);
    return 0;
}

EXPORT int UHFSetDestIp(const uint8_t *i, const uint8_t *p) { READY(); memcpy(destIp, i, 4); memcpy(destPort, p, 2); return 0; }
EXPORT int UHFGetDestIp(uint8_t *i, uint8_t *p) { READY(); memcpy(i, destIp, 4); memcpy(p, destPort, 2); return 0; }
EXPORT int UHFSetWorkMode(int8_t m) { READY(); if (m < 0 || m > 2) return -1; workMode = m; return 0; }
EXPORT int UHFGetWorkMode(uint8_t *m) { READY(); m[0] = (uint8_t) workMode; return 0; }

/* ---- firmware update ---- */

EXPORT int UHFJump2Boot(int8_t uhf) { READY(); bootMode = uhf ? 1 : 2; updating = 0; return 0; }
EXPORT int UHFStartUpd(void) { READY(); if (!bootMode) return -1; updating = 1; chunks = 0; return 0; }
EXPORT int UHFUpdating(const uint8_t *chunk) { READY(); if (!updating || !chunk) return -1; chunks++; return 0; }

EXPORT int UHFStopUpdate(void) {
    READY();
    if (!updating || chunks == 0) return -1;
    updating = 0; bootMode = 0;
    return 0;
}
