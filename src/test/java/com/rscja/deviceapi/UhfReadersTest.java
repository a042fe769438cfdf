/*
 * Drives the reader classes against the DeviceAPI singleton, whose UHF side the suite fills with
 * tags and then inspects for LED, output and input state after each call. setUp loads the same two
 * tags before every test, EPC1 then EPC2. That order matters wherever a test reads the buffer or
 * inventories a single tag. Every test shares that one instance, so a test that switches its mode
 * restores it in finally.
 */
package com.rscja.deviceapi;

import static com.rscja.deviceapi.RFIDWithUHFUARTTest.EPC1;
import static com.rscja.deviceapi.RFIDWithUHFUARTTest.EPC2;
import static com.rscja.deviceapi.RFIDWithUHFUARTTest.tag;
import static org.junit.Assert.*;

import com.custom.UhfTagReader;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.entity.UhfIpConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UhfReadersTest {
    private final DeviceAPI api = DeviceAPI.getInstance();

    @Before
    public void setUp() {
        api.setUhfTags(tag(EPC1, -60.5, 1), tag(EPC2, -70, 2));
    }

    /**
     * LED changes after successNotify happen asynchronously, so this polls every 5 ms for at most
     * 400 rounds (about 2 s) and then asserts once, so a timeout fails showing the LED's actual
     * value.
     */
    private void waitLed(int id, int state) throws InterruptedException {
        for (int i = 0; i < 400 && api.getUhfLed(id) != state; i++) Thread.sleep(5);
        assertEquals(state, api.getUhfLed(id));
    }

    @Test
    public void a8LedsAntennasOutputsAndNotify() throws Exception {
        RFIDWithUHFA8 a8 = RFIDWithUHFA8.getInstance();
        assertTrue(a8.init());
        assertTrue(a8.setANT(new int[]{1, 0, 1}));
        // getANT reports eight ports; the three set here are followed by zeros.
        assertArrayEquals(new int[]{1, 0, 1, 0, 0, 0, 0, 0}, a8.getANT());
        assertTrue(a8.free());
        assertEquals(0, api.getUhfLed(1));
        // After re-init the LEDs follow the antenna setting made before free (1, 0, 1), so that
        // setting outlives free and init.
        assertTrue(a8.init());
        assertEquals(1, api.getUhfLed(1));
        assertEquals(0, api.getUhfLed(2));
        assertEquals(1, api.getUhfLed(3));
        assertTrue(a8.setAntWorkTime((byte) 1, 300));
        assertEquals(300, a8.getAntWorkTime((byte) 1));
        assertTrue(a8.output3On());
        assertTrue(a8.output4On());
        // On the A8, output3 and output4 map to bits 0 and 1 of the output mask, giving 3.
        assertEquals(3, api.getUhfOutputs());
        assertTrue(a8.output3Off());
        assertTrue(a8.output4Off());
        assertEquals(0, api.getUhfOutputs());
        a8.successNotify();
        // successNotify lights LED 102 and turns it off again with no further call, so the test
        // waits for each edge in turn.
        waitLed(102, 1);
        waitLed(102, 0);
        assertTrue(a8.free());
    }

    @Test
    public void a4AntennasOutputsDwellTimeAndInputs() throws Exception {
        RFIDWithUHFA4 a4 = RFIDWithUHFA4.getInstance();
        assertTrue(a4.init());
        assertTrue(a4.setANT(new int[]{0, 1}));
        assertArrayEquals(new int[]{0, 1, 0, 0, 0, 0, 0, 0}, a4.getANT());
        assertTrue(a4.output1On() && a4.output2On() && a4.output3On() && a4.output4On());
        assertTrue(a4.outputWgData0On() && a4.outputWgData1On());
        // The A4's six outputs fill the low six bits, giving 0x3F.
        assertEquals(0x3F, api.getUhfOutputs());
        assertTrue(a4.output1Off() && a4.output2Off() && a4.output3Off() && a4.output4Off());
        assertTrue(a4.outputWgData0Off() && a4.outputWgData1Off());
        assertEquals(0, api.getUhfOutputs());
        assertTrue(a4.setAntWorkTime((byte) 2, 1000));
        assertEquals(1000, a4.getAntWorkTime((byte) 2));
        assertNull(a4.inputStatus());
        assertTrue(a4.free());
    }

    @Test
    public void urxUartForwardsAndDrivesExtras() {
        RFIDWithUHFUrxUart urx = RFIDWithUHFUrxUart.getInstance();
        // The URx UART reader needs an Android context, supplied here by Robolectric.
        assertTrue(urx.init(RuntimeEnvironment.getApplication()));
        assertEquals(EPC1, urx.inventorySingleTag().getEPC());
        assertTrue(urx.disableBeep());
        assertFalse(urx.isEnableBeep());
        assertTrue(urx.enableBeep());
        assertTrue(urx.isEnableBeep());
        assertTrue(urx.setUhfReaderIP(new UhfIpConfig("192.168.1.200", 8899)));
        UhfIpConfig ip = urx.getUhfReaderIP();
        assertEquals("192.168.1.200", ip.getIp());
        assertEquals(8899, ip.getPort());
        assertEquals("192.168.1.1", ip.getGateway());
        assertEquals("255.255.255.0", ip.getSubnetMask());
        // An address with only three parts is refused by an exception, not by a false return.
        assertThrows(IllegalArgumentException.class, () -> urx.setUhfReaderIP(new UhfIpConfig("192.168.1", 1)));
        assertTrue(urx.setDestIP(new UhfIpConfig("10.0.0.5", 9000)));
        assertEquals("10.0.0.5", urx.getDestIP().getIp());
        assertEquals(9000, urx.getDestIP().getPort());
        assertTrue(urx.softwareReset());
        assertTrue(urx.setAnt(new byte[]{0, 1, 0, 0, 0, 0, 0, 0, 1}));
        // getAnt returns more bytes than were set; comparing the first ten shows the ninth entry
        // kept and the tenth zero.
        assertArrayEquals(new byte[]{0, 1, 0, 0, 0, 0, 0, 0, 1, 0}, Arrays.copyOf(urx.getAnt(), 10));
        assertTrue(urx.setAntWorkTime((byte) 1, 500));
        assertEquals(500, urx.getAntWorkTime((byte) 1));
        assertTrue(urx.setWorkMode(1));
        assertEquals(1, urx.getWorkMode());
        assertTrue(urx.setTriggerWorkModePara(200, 1000, 3, 1));
        assertArrayEquals(new int[]{200, 1000, 3, 1}, urx.getTriggerWorkModePara());
        assertTrue(urx.setRelayStatus((byte) 1));
        // The relay state set just before shows up at index 1 of the input status.
        assertEquals(1, urx.getInputStatus()[1]);
        assertTrue(urx.free());
    }

    @Test
    public void rlmInventoryFirstOperations() {
        // The flag switches the shared DeviceAPI to the RLM module. The finally block puts back
        // EPC mode, frees the reader and clears the flag, so later tests see the default module.
        api.setUhfRlmModule(true);
        RFIDWithUHFRLM rlm = RFIDWithUHFRLM.getInstance();
        try {
            assertTrue(rlm.init());
            // In this mode a single inventory returns the PC word 3000 joined in front of the EPC,
            // while readTagFromBuffer below reports PC and EPC separately.
            assertEquals("3000" + EPC1, rlm.inventorySingleTag().getEPC());
            // Bank 3 is USER memory in EPC Gen2; with no EPC given, the read reaches the first
            // tag.
            assertEquals("1111", rlm.readData("00000000", 3, 0, 1));
            assertTrue(rlm.writeData("00000000", 3, 0, 1, "CAFE"));
            assertEquals("CAFE", rlm.readData("00000000", 3, 0, 1, "3000" + EPC1));
            // 000802 is what generateLockCode gives for USER mask 0x50 with action 0x10, as
            // SPUR4LinuxTest checks.
            assertTrue(rlm.lockMem("00000000", "000802"));
            assertTrue(rlm.setEPCAndTIDMode());
            assertTrue(rlm.startInventoryTag(0, 0, 0));
            UHFTAGInfo t = rlm.readTagFromBuffer();
            assertEquals(EPC1, t.getEPC());
            assertEquals("3000", t.getPc());
            assertEquals("E2801160200050AB12341C01", t.getTid());
            assertEquals("-60.50", t.getRssi());
            assertEquals(EPC2, rlm.readTagFromBuffer().getEPC());
            assertNull(rlm.readTagFromBuffer());
            assertTrue(rlm.stopInventory());
            // The kill fails while the kill password is zero. Writing 11223344 into two words at
            // word 0 of bank 0, where Gen2 keeps the kill password, lets the filtered kill of EPC1
            // succeed, after which only EPC2 answers.
            assertFalse(rlm.killTag("00000000"));
            assertTrue(rlm.writeData("00000000", 0, 0, 2, "11223344"));
            assertTrue(rlm.killTag("11223344", "3000" + EPC1));
            assertEquals("3000" + EPC2, rlm.inventorySingleTagUii());
        } finally {
            rlm.setEPCMode();
            rlm.free();
            api.setUhfRlmModule(false);
        }
    }

    @Test
    public void uhfTagReaderEpcModeReadsUserWord() throws Exception {
        // 128 zero hex digits are 32 words of zeros, so 5A5A sits at USER word 32 and is the only
        // nonzero word; getting exactly 5A5A back shows EPC mode reads that one word.
        char[] user = new char[128];
        Arrays.fill(user, '0');
        api.setUhfTags(new DeviceAPI.UhfTag(null, EPC1, null, new String(user) + "5A5A", null, -55, 2));
        UhfTagReader reader = UhfTagReader.getInstance();
        assertTrue(reader.init());
        assertTrue(reader.enterEpcMode());
        UHFTAGInfo t = reader.inventorySingleTag();
        assertEquals(EPC1, t.getEPC());
        assertEquals("5A5A", t.getUser());
        assertEquals("2", t.getAnt());
        assertEquals("-55.00", t.getRssi());
        assertTrue(reader.startInventoryTag());
        assertEquals("5A5A", reader.readTagFromBuffer().getUser());
        assertNull(reader.readTagFromBuffer());
        assertTrue(reader.stopInventory());
        assertTrue(reader.setEPCMode());
        // Back in plain EPC mode the TID is an empty string rather than null.
        assertEquals("", reader.inventorySingleTag().getTid());
        assertTrue(reader.free());
    }
}
