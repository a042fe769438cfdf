/*
 * Tests debits on the CardWithBYL transit card against a card simulated by DeviceAPI.
 * setTransitCard sets its serial, balance in cents and validity dates, and the card can be
 * replaced or marked faulty between calls. A successful Consume returns a 17-field record, while a
 * refused one returns an array whose first field is a message ending in a negative code.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardWithBYLTest {
    private final DeviceAPI api = DeviceAPI.getInstance();
    /**
     * Eight serial bytes that Consume reports as the hex text 310000010001E240 in field 3.
     */
    private static final byte[] SERIAL = {0x31, 0x00, 0x00, 0x01, 0x00, 0x01, (byte) 0xE2, 0x40};

    @Test
    public void balanceDebitAndPsamId() throws Exception {
        // 1000 cents reads back as the balance "10.00" with the two validity dates as given.
        api.setTransitCard(SERIAL, 1000, 20240101, 20991231);
        CardWithBYL card = CardWithBYL.getInstance();
        assertTrue(card.init());
        assertArrayEquals(new String[]{"10.00", "20240101", "20991231"}, card.getBalance());
        String[] r = card.Consume(0.53f);
        assertEquals(17, r.length);
        assertEquals(14, r[0].length());
        // The 14-character field 0 begins with today's date, so the test doesn't depend on a fixed
        // clock.
        assertTrue(r[0].startsWith(new SimpleDateFormat("yyyyMMdd").format(new Date())));
        assertEquals("00123456", r[2]);
        assertEquals("310000010001E240", r[3]);
        assertEquals("10.0", r[6]);
        assertEquals("0.53", r[7]);
        assertEquals("U65634120000", r[16]);
        // 1000 cents minus the 53-cent debit leaves 947 on the card; field 6 holds the balance
        // before the debit.
        assertEquals(947, api.getTransitCardCents());
        assertEquals("100000001234", card.getPsamCardID());
        assertTrue(card.free());
        // After free, balance and PSAM ID queries return null.
        assertNull(card.getBalance());
        assertNull(card.getPsamCardID());
    }

    @Test
    public void refusedDebitsGiveTheirMessages() throws Exception {
        CardWithBYL card = CardWithBYL.getInstance();
        assertTrue(card.init());
        // The card is replaced after init, so init does not fix which card later debits act on.
        api.setTransitCard(SERIAL, 50, 20240101, 20991231);
        // 50 cents can't cover a 1.00 debit, so the refusal carries code -70.
        assertEquals("余额不足(-70)", card.Consume(1f)[0]);
        api.setTransitCardFaulty(true);
        assertEquals("请重刷故障卡(-66)", card.Consume(0.5f)[0]);
        // A faulty card keeps refusing with -66 until cleanFaultCard clears the flag; the next
        // debit then succeeds with the full 17 fields.
        card.cleanFaultCard();
        assertEquals(17, card.Consume(0.5f).length);
        api.setTransitCard(SERIAL, 50, 20200101, 20201231);
        assertEquals("不在有效期(-212)", card.Consume(0.1f)[0]);
        assertTrue(card.free());
        // Once freed, a debit is refused with code -7 rather than failing outright.
        assertEquals("请重新刷卡(-7)", card.Consume(0.1f)[0]);
    }

    @Test
    public void checkCodeOfADigitSumOfZeroIsZero() throws Exception {
        api.setTransitCard(new byte[8], 100, 20240101, 20991231);
        CardWithBYL card = CardWithBYL.getInstance();
        assertTrue(card.init());
        // With a serial of eight zero bytes, field 16 is U followed by eleven zeros.
        assertEquals("U00000000000", card.Consume(0.01f)[16]);
        assertTrue(card.free());
    }
}
