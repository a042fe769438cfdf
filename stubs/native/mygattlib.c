/* Stand-in for libMyGATTLib (the native BLE GATT client used by ble.BleLibrary): the far end is a
 * UHF reader module on the Nordic UART service. Frames written to the write characteristic are
 * answered (cmd + 1) on the notify characteristic in 20-byte notifications, from this file's state:
 * a version, a beeper flag and a field of tags; gatt_stub_* exports play the reader's side
 * (tag in the field, key press, link loss). */
#include <stdint.h>
#include <string.h>

typedef void (*read_cb)(const uint8_t *data, int16_t len);
typedef void (*disc_cb)(void);

static const char *WRITE_UUID = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
static const char *NOTIFY_UUID = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
static int connected, adapter_open = 1;
static read_cb on_read;
static disc_cb on_disc;
static uint8_t rx[2048];
static int rx_len;
static uint8_t beep = 1;
static const uint8_t version[3] = {2, 1, 7};
static uint8_t tags[8][64];
static int tag_len[8], tag_count;

static void notify(const uint8_t *f, int n) {
    for (int i = 0; on_read && i < n; i += 20)
        on_read(f + i, (int16_t)(n - i < 20 ? n - i : 20));
}

static void send_frame(int cmd, const uint8_t *data, int n) {
    uint8_t f[600];
    int len = n + 8, bcc;
    f[0] = 0xA5; f[1] = 0x5A; f[2] = len >> 8; f[3] = len & 0xFF; f[4] = cmd;
    memcpy(f + 5, data, n);
    bcc = f[2] ^ f[3] ^ f[4];
    for (int i = 0; i < n; i++) bcc ^= data[i];
    f[5 + n] = bcc; f[6 + n] = 0x0D; f[7 + n] = 0x0A;
    notify(f, len);
}

static void answer(int cmd, const uint8_t *d, int n) {
    uint8_t r[512];
    int k = 0;
    if (cmd == 0x02) {
        send_frame(0x03, version, 3);
    } else if (cmd == 0xE4 && n >= 2 && d[0] == 0x03) {
        beep = d[1];
        r[0] = 0x01;
        send_frame(0xE5, r, 1);
    } else if (cmd == 0xE0) {
        r[k++] = tag_count;
        for (int i = 0; i < tag_count; i++) {
            r[k++] = tag_len[i];
            memcpy(r + k, tags[i], tag_len[i]);
            k += tag_len[i];
        }
        tag_count = 0;
        send_frame(0xE1, r, k);
    }
}

static void parse_rx(void) {
    int i = 0;
    while (rx_len - i >= 8) {
        if (rx[i] != 0xA5 || rx[i + 1] != 0x5A) { i++; continue; }
        int len = (rx[i + 2] << 8) | rx[i + 3], bcc = 0;
        if (len < 8 || len > (int)sizeof(rx)) { i++; continue; }
        if (rx_len - i < len) break;
        for (int j = 2; j < len - 3; j++) bcc ^= rx[i + j];
        if (bcc == rx[i + len - 3] && rx[i + len - 2] == 0x0D && rx[i + len - 1] == 0x0A)
            answer(rx[i + 4], rx + i + 5, len - 8);
        i += len;
    }
    memmove(rx, rx + i, rx_len - i);
    rx_len -= i;
}

int bt_gatt_adapter_open(void) { adapter_open = 1; return 0; }

int bt_gatt_adapter_close(void) {
    connected = 0;
    on_read = 0;
    adapter_open = 0;
    return 0;
}

int bt_gatt_scan_enable(void *cb) { return adapter_open ? 0 : -1; }
int bt_gatt_scan_disable(void) { return 0; }

/* addr: "XX:XX:XX:XX:XX:XX", 17 bytes, not NUL-terminated */
int bt_gatt_connect(const char *addr, disc_cb cb) {
    for (int i = 0; i < 17; i++) {
        char c = addr[i];
        int hex = (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f');
        if (i % 3 == 2 ? c != ':' : !hex) return -1;
    }
    on_disc = cb;
    connected = 1;
    rx_len = 0;
    return 0;
}

int bt_gatt_disconnect(void) {
    if (!connected) return -1;
    connected = 0;
    return 0;
}

int bt_gatt_read_by_uuid(const char *uuid, uint8_t *value, int *len) { return -1; }

int bt_gatt_write_by_uuid(const char *uuid, const uint8_t *value, int len) {
    if (!connected || strncmp(uuid, WRITE_UUID, 36) != 0) return -1;
    if (len > (int)sizeof(rx) - rx_len) rx_len = 0;
    memcpy(rx + rx_len, value, len);
    rx_len += len;
    parse_rx();
    return 0;
}

int bt_register_read(const char *uuid, read_cb cb) {
    if (!connected || strncmp(uuid, NOTIFY_UUID, 36) != 0) return -1;
    on_read = cb;
    return 0;
}

void bt_unregister_read(void) { on_read = 0; }

/* ---- the reader's side ---- */
void gatt_stub_add_tag(const uint8_t *rec, int len) {
    if (tag_count < 8 && len > 0 && len <= 64) {
        memcpy(tags[tag_count], rec, len);
        tag_len[tag_count++] = len;
    }
}

void gatt_stub_press_key(int code) {
    uint8_t d = code;
    if (connected) send_frame(0xE6, &d, 1);
}

void gatt_stub_drop_link(void) {
    if (!connected) return;
    connected = 0;
    if (on_disc) on_disc();
}

int gatt_stub_beep(void) { return beep; }
