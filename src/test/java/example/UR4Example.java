/*
 * Runs a UR4 serial reader from the console in a fixed order. One tag is registered with
 * TagReaderStub first, and the reader is built on TagReaderStub.FILE. init must succeed before any
 * other call. A half-second callback inventory follows, then a single-tag read feeds a USER write
 * and read-back, and free ends the session.
 */
package example;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.linux.TagReaderStub;
import com.rscja.deviceapi.linux.serialport.SPUR4Linux;
import com.rscja.utility.StringUtility;

/**
 * Opens a UR4 serial reader on the libTagReader stand-in, inventories with a callback, writes and
 * reads back a tag's USER memory, and closes.
 */
public class UR4Example {
    public static void main(String[] args) throws InterruptedException {
        // Registers one tag from these bytes and numbers, so the inventory below has a tag to
        // return.
        TagReaderStub.LIB.stub_put_tag(StringUtility.hexString2Bytes("E20000112233445566778899"), 12,
                StringUtility.hexString2Bytes("E2801170200000000000ABCD"), new byte[8], 8, null, -605, 1);

        SPUR4Linux reader = new SPUR4Linux(TagReaderStub.FILE);
        if (!reader.init("/dev/ttyUSB0")) {
            System.out.println("reader not found");
            return;
        }
        System.out.println("version " + reader.getVersion());
        reader.setFilterRepeatData(1);
        reader.setInventoryCallback(tag -> System.out.println("tag EPC=" + tag.getEPC() + " RSSI=" + tag.getRssi()));
        reader.startInventoryTag();
        Thread.sleep(500);
        reader.stopInventory();

        UHFTAGInfo tag = reader.inventorySingleTag();
        // The write and read filter on the tag's EPC and pass its length in bits, so a 12-byte EPC
        // gives 96.
        int bits = tag.getEpcBytes().length * 8;
        boolean written = reader.writeData("00000000", 1, 32, bits, tag.getEPC(), 3, 0, 2, "CAFE0001");
        System.out.println("USER write " + written + ", read back " + reader.readData("00000000", 1, 32, bits, tag.getEPC(), 3, 0, 2));
        reader.free();
    }
}
