/*
 * Reads UHF tags and can switch into a mode in which tag replies are fetched through raw device
 * calls and decoded here instead of by the superclass. enterEpcMode configures the device and sets
 * epcMode. readTagFromBuffer and inventorySingleTag check that flag to choose between the
 * superclass and readTag. setEPCMode and free clear the flag. readTag fetches one frame, either by
 * a single inventory or from the continuous receive buffer, and parseTag turns it into a
 * UHFTAGInfo with PC, EPC, user data, RSSI and antenna.
 */
package com.custom;

import com.rscja.deviceapi.RFIDWithUHFUART;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.utility.LogUtility;
import com.rscja.utility.StringUtility;

import java.text.DecimalFormat;
import java.util.Arrays;

public class UhfTagReader extends RFIDWithUHFUART {
   private static UhfTagReader instance;
   private static final String logTag = new StringBuilder().append(StringUtility.tagPrefix).append("UHFUARTUAE").toString();
   /**
    * True only after enterEpcMode succeeds; cleared by a successful setEPCMode and by free.
    */
   private boolean epcMode = false;
   /**
    * Reused receive buffer for continuous reads; it is shared between calls, and readTagFromBuffer
    * is synchronized around its use.
    */
   private char[] buffer = new char[512];

   protected UhfTagReader() throws ConfigurationException {
   }

   public static synchronized UhfTagReader getInstance() throws ConfigurationException {
      if (instance == null) {
         synchronized (UhfTagReader.class) {
            if (instance == null) {
               instance = new UhfTagReader();
            }
         }
      }

      return instance;
   }

   private synchronized boolean setEpcUserMode() {
      boolean success = true;
      int result;
      // Any non-zero device result counts as failure and is logged; epcMode then stays unchanged.
      if((result = this.getDeviceAPI().UHFSetEPCUserMode((char)3, 32, 1, 0)) != 0) {
         LogUtility.myLogErr(logTag, "setEPCAndTamperAlarm() err :" + result);
         success = false;
      }

      return success;
   }

   private UHFTAGInfo readTag(boolean single) {
      UHFTAGInfo tagInfo = null;

      char[] data;
      if(single) {
         data = this.getDeviceAPI().UHFInventorySingleEPCTIDUSER();
         if(data != null) {
            // The first char is the reply status; only 0 is parsed, and anything else yields null.
            char status = data[0];
            if(status == 0) {
               tagInfo = this.parseTag(data);
            }
         }
      } else {
         int i;
         // Zeroed before each fetch, so bytes left from an earlier, longer frame cannot be parsed
         // as part of this one.
         for(i = 0; i < (data = this.buffer).length; ++i) {
            data[i] = 0;
         }

         // -1 from the device means no frame was received, so null is returned.
         if(this.getDeviceAPI().UHFGetReceived_EX2(this.buffer) != -1) {
            data = this.buffer;
            char status = data[0];
            if(status == 0) {
               tagInfo = this.parseTag(data);
            }
         }
      }

      return tagInfo;
   }

   // Layout: [3..5) PC, [5..epcEnd) EPC, user length and optional user data, then 2 bytes RSSI and 2 bytes antenna
   private UHFTAGInfo parseTag(char[] data) {
      UHFTAGInfo tagInfo = new UHFTAGInfo();
      int pcStart = 3;
      if(data.length <= 2) {
         return null;
      }
      // data[2] counts the PC and EPC bytes that start at index 3. E.g. 14 gives epcEnd 17: PC at
      // 3..5 and a 12-byte EPC at 5..17. Below 5 means there is no room for the PC, and
      // data.length or more leaves no byte for the user length.
      int epcEnd = data[2] + 3;
      if(epcEnd < 5 || epcEnd >= data.length) {
         return null;
      }
      int userStart = epcEnd + 1;
      // data[epcEnd] is the user-data length; RSSI would follow that many bytes after the length
      // byte.
      int rssiStart = userStart + data[epcEnd];
      int rssiEnd;
      int antEnd;
      // A user length of 0 or 1 takes the else branch, which sets user to "" and reads RSSI right
      // after the length byte.
      if(rssiStart - userStart > 1) {
         // The user data plus 2 RSSI and 2 antenna bytes must fit in the frame, otherwise the tag
         // is dropped.
         if(rssiStart + 4 > data.length) {
            return null;
         }
         char[] userBytes = Arrays.copyOfRange(data, userStart, rssiStart);
         tagInfo.setUser(StringUtility.chars2HexString(userBytes, userBytes.length));
         rssiEnd = rssiStart + 2;
         antEnd = rssiEnd + 2;
      } else {
         tagInfo.setUser("");
         rssiEnd = userStart + 2;
         antEnd = rssiEnd + 2;
         rssiStart = userStart;
      }

      // Bounds check for the no-user-data layout; a truncated frame yields null instead of an
      // exception.
      if(antEnd > data.length) {
         return null;
      }

      char[] antBytes = Arrays.copyOfRange(data, rssiEnd, antEnd);
      char[] rssiBytes = Arrays.copyOfRange(data, rssiStart, rssiEnd);
      char[] pcBytes = Arrays.copyOfRange(data, pcStart, 5);
      char[] epcBytes = Arrays.copyOfRange(data, 5, epcEnd);

      // The antenna number is little-endian: bytes {0x01, 0x00} give "1".
      String antenna = ((antBytes[1] & 255) << 8 | antBytes[0] & 255) + "";

      String rssiHex = StringUtility.chars2HexString(rssiBytes, rssiBytes.length);
      String pcHex = StringUtility.chars2HexString(pcBytes, pcBytes.length);
      String epcHex = StringUtility.chars2HexString(epcBytes, epcBytes.length);
      // The two RSSI bytes are read big-endian through their hex text. E.g. "FC18" is 64536, and
      // (65535 - 64536) / 10 = 99.9, shown as "-99.90". Results of 200 or more, or of 0 or less,
      // stay "N/A".
      float rssi = (float)(65535 - Integer.parseInt(rssiHex, 16)) / 10.0F;
      String rssiText = "N/A";
      if(rssi < 200.0F) {
         if(rssi > 0.0F) {
            DecimalFormat format = new DecimalFormat("##0.00");
            rssiText = "-" + format.format((double)rssi);
         }
      }

      tagInfo.setAnt(antenna);
      tagInfo.setRssi(rssiText);
      tagInfo.setPc(pcHex);
      tagInfo.setEPC(epcHex);
      return tagInfo;
   }

   public synchronized boolean enterEpcMode() {
      boolean success = this.setEpcUserMode();
      if(success) {
          this.epcMode = true;
          return true;
      }

      return false;
   }

   @Override
   public synchronized boolean setEPCMode() {
      boolean success = super.setEPCMode();
      if(success) {
          this.epcMode = false;
          return success;
      }

      return false;
   }

   @Override
   public boolean free() {
      // The flag is cleared before the device is released, so the next session starts on the
      // superclass path until enterEpcMode runs again.
      this.epcMode = false;
      return super.free();
   }

   @Override
   public synchronized UHFTAGInfo readTagFromBuffer() {
      return !this.epcMode ? super.readTagFromBuffer() : this.readTag(false);
   }

   @Override
   public synchronized UHFTAGInfo inventorySingleTag() {
      return !this.epcMode ? super.inventorySingleTag() : this.readTag(true);
   }
}
