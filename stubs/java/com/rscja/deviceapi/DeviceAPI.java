// Stand-in for the handheld's JNI driver (libDeviceAPI): the device's state is kept in fields,
// so a setting reads back what was set. Only the methods that the built classes call are here.
package com.rscja.deviceapi;

public class DeviceAPI {
    private static final DeviceAPI INSTANCE = new DeviceAPI();

    public static DeviceAPI getInstance() {
        return INSTANCE;
    }

    // ---- UHF module over UART (issue 3) ----


    // ---- URx and fixed-reader extras (issues 3, 4) ----


    // ---- BLE UHF reader frames (issue 5) ----


    // ---- USB reader (issue 8) ----


    // ---- fingerprint (issue 10) ----


    // ---- printer, infrared, LED, module, cards (issue 11) ----
    // Module: powered module types, GPIO levels, one serial line (module UART or raw port) that echoes what is sent.
    private final java.util.Set<Integer> modulesPowered = new java.util.HashSet<>();
    private final java.util.Map<Integer, Integer> gpios = new java.util.HashMap<>();
    private String moduleUart;
    private final java.io.ByteArrayOutputStream moduleRx = new java.io.ByteArrayOutputStream();

    public synchronized int ModulePowerOn(String name, int type) { modulesPowered.add(type); return 0; }
    public synchronized int ModulePowerOff(String name, int type) { return modulesPowered.remove(type) ? 0 : -1; }
    public synchronized boolean isModulePowered(int type) { return modulesPowered.contains(type); }
    public synchronized int ioctl_gpio(String model, int gpio, int value) { gpios.put(gpio, value); return 0; }
    public synchronized int getGpio(int gpio) { return gpios.getOrDefault(gpio, 0); }
    public int ModuleInit(String name, String uart, int baud, int type) { return ModuleInitEX(name, uart, baud, type, 8, 1, 0); }
    public synchronized int ModuleInitEX(String name, String uart, int baud, int type, int db, int sb, int chk) {
        if (uart == null || baud <= 0) return -1;
        moduleUart = uart + "@" + baud + "," + db + "," + sb + "," + chk;
        moduleRx.reset();
        return 0;
    }
    public synchronized String getModuleUart() { return moduleUart; }
    public synchronized int ModuleFree(String name) { if (moduleUart == null) return -1; moduleUart = null; return 0; }
    public synchronized int ModuleSend(byte[] b, int len) { if (moduleUart == null) return -1; moduleRx.write(b, 0, len); return 0; }
    public synchronized byte[] ModuleReceive() {
        if (moduleUart == null || moduleRx.size() == 0) return null;
        byte[] r = moduleRx.toByteArray();
        moduleRx.reset();
        return r;
    }
    public byte[] ModuleReceiveEx() { return ModuleReceive(); }
    public synchronized int ModuleSendAndReceive(byte[] c, int cl, byte[] r, int rl) {
        if (ModuleSend(c, cl) != 0) return -1;
        byte[] in = ModuleReceive();
        int n = Math.min(in.length, rl);
        System.arraycopy(in, 0, r, 0, n);
        return n;
    }
    public int OpenSerail(String port, int baud, int db, int sb, int chk) { return ModuleInitEX("device", port, baud, 0, db, sb, chk); }
    public int SerailClose(String name) { return ModuleFree(name); }


    // ---- barcode and scanner (issues 12, 13) ----


}
