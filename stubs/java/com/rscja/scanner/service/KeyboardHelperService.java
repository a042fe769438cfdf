// Stand-in for the device's keyboard-helper (scanner) service, a separate app: it receives the
// command broadcasts that BroadcastScanner and ScannerBroadcaster send, keeps what it was told, and
// answers a barcode scan with the configured scan-result broadcast.
package com.rscja.scanner.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class KeyboardHelperService extends BroadcastReceiver {
    private static final String[] PREFIXES = {"android.intent.action.", "com.rscja.scanner.action."};
    private static final String[] COMMANDS = {"OPEN_BARCODE_RFID", "CLOSE_BARCODE_RFID", "ENABLE_FUNCTION_BARCODE_RFID",
            "DISABLE_FUNCTION_BARCODE_RFID", "START_BARCODE_RFID", "STOP_BARCODE_RFID", "SCAN_RESULT_BROADCAST",
            "SCAN_FAILURE_BROADCAST", "TIMEOUT_BARCODE_RFID"};
    private boolean open, barcodeEnabled, failureBroadcast;
    private String resultAction;
    private int timeOut;
    private int symbology;
    private String barcode;

    /** Starts the service: it listens on the given context from now on. */
    public static KeyboardHelperService register(Context context) {
        KeyboardHelperService service = new KeyboardHelperService();
        IntentFilter filter = new IntentFilter();
        for (String prefix : PREFIXES)
            for (String command : COMMANDS)
                filter.addAction(prefix + command);
        context.registerReceiver(service, filter);
        return service;
    }

    /** Puts a barcode in front of the scanner; null takes it away. */
    public synchronized void present(int symbologyId, String data) {
        symbology = symbologyId;
        barcode = data;
    }

    public synchronized int getTimeOut() {
        return timeOut;
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        String command = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
        int function = intent.getIntExtra("function", 0);
        switch (command) {
            case "OPEN_BARCODE_RFID": open = true; break;
            case "CLOSE_BARCODE_RFID": open = false; break;
            case "ENABLE_FUNCTION_BARCODE_RFID": barcodeEnabled |= function == 1; break;
            case "DISABLE_FUNCTION_BARCODE_RFID": barcodeEnabled &= function != 1; break;
            case "SCAN_RESULT_BROADCAST": resultAction = intent.getStringExtra("resultAction"); break;
            case "SCAN_FAILURE_BROADCAST": failureBroadcast = intent.getBooleanExtra("enable", false); break;
            // The time is only stored for getTimeOut; START below answers at once from the
            // presented barcode, while the real service scans until a timeout runs out.
            case "TIMEOUT_BARCODE_RFID": timeOut = intent.getIntExtra("time", 0); break;
            case "STOP_BARCODE_RFID": reply(context, "cancel", -1); break;
            case "START_BARCODE_RFID":
                if (open && barcodeEnabled && function == 1) {
                    if (barcode != null)
                        reply(context, "ok", 1);
                    else if (failureBroadcast)
                        reply(context, "fail", -2);
                }
                break;
            default: break;
        }
    }

    private void reply(Context context, String status, int code) {
        if (resultAction == null)
            return;
        Intent result = new Intent(resultAction);
        result.putExtra("resultStatus", status);
        result.putExtra("barcodeResultCode", code);
        if (code == 1) {
            result.putExtra("barcodeStringData", barcode);
            result.putExtra("barcodeByteData", barcode.getBytes());
            result.putExtra("barcodeCode", symbology);
            // The decode time is always 0 in this stub, whereas the real service reports the time
            // the decode took.
            result.putExtra("barcodeDecodeTime", 0);
        }
        context.sendBroadcast(result);
    }
}
