// Stand-in for the DL decoder SDK's service: engine start-up, scans run on their own thread and
// answer through SoftEngine's scanning callback (event 1 with a barcode, 0 when the timeout passes
// with none), and the symbology lists built from SoftEngine's settings.
package com.dawn.decoderapijni;

import com.dawn.decoderapijni.bean.AttrHelpBean;
import com.dawn.decoderapijni.bean.CodeEnableBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServiceTools {
    private static final ServiceTools instance = new ServiceTools();
    private static final String[] CODES_1D = {"]A", "]C", "]E", "]F", "]G", "]I"};
    private static final String[] CODES_2D = {"]Q", "]d", "]L", "]z"};
    private static final String[] CODES_OTHER = {"]X"};
    private boolean inited;
    private Thread scan;

    public static ServiceTools getInstance() {
        return instance;
    }

    public synchronized boolean startInit() {
        inited = true;
        SoftEngine.getInstance().enabled = true;
        return true;
    }

    public synchronized void deInit() {
        stopScan();
        inited = false;
    }

    public synchronized boolean startScan() {
        final SoftEngine engine = SoftEngine.getInstance();
        if (!inited || !engine.enabled || scan != null || engine.callback == null)
            return false;
        scan = new Thread(() -> {
            long end = System.currentTimeMillis() + engine.scanTimeout;
            byte[] frame;
            try {
                // Each look takes one frame capture (30 ms), so the first result never comes
                // back before startScan has returned to its caller.
                do
                    Thread.sleep(30);
                while ((frame = engine.frame()) == null && System.currentTimeMillis() < end);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (ServiceTools.this) {
                scan = null;
            }
            if (frame != null)
                engine.callback.onScanningCallback(1, 0, frame, frame.length);
            else
                engine.callback.onScanningCallback(0, 0, null, 0);
        });
        scan.start();
        return true;
    }

    public synchronized void stopScan() {
        if (scan != null)
            scan.interrupt();
        scan = null;
    }

    public synchronized int scanUpdate(byte[] buf, int size) {
        if (!inited || buf == null || size <= 0 || size > buf.length)
            return -1;
        return 0;
    }

    private List<CodeEnableBean> list(String[] codes) {
        List<CodeEnableBean> list = new ArrayList<CodeEnableBean>();
        for (String code : codes)
            list.add(new CodeEnableBean(code, !"0".equals(SoftEngine.getInstance().ScanGet(code, "Enable"))));
        return list;
    }

    public List<CodeEnableBean> get1DCodeEnableList() {
        return list(CODES_1D);
    }

    public List<CodeEnableBean> get2DCodeEnableList() {
        return list(CODES_2D);
    }

    public List<CodeEnableBean> getOtherCodeEnableList() {
        return list(CODES_OTHER);
    }

    public List<AttrHelpBean> getAttrHelpsBeans(String codeId) {
        List<AttrHelpBean> list = new ArrayList<AttrHelpBean>();
        for (Map.Entry<String, String> e : SoftEngine.getInstance().settings.entrySet())
            if (e.getKey().startsWith(codeId + "."))
                list.add(new AttrHelpBean(e.getKey().substring(codeId.length() + 1), e.getValue()));
        return list;
    }
}
