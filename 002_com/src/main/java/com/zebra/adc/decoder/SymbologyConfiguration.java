/*
 * Sets whether one barcode symbology is enabled on a decoder by reading its SymbologyConfig,
 * changing it and writing it back. SetSymbologySettings turns the BarcodeSymbologyID into the
 * decoder's numeric id with getID. A first switch then reads the current config and, for
 * symbologies with a length range, also reads the min and max range, and it picks a Mask. A second
 * switch builds the Flags word from the enable argument plus fixed bits. A final block writes
 * either Flags alone or Flags with MinLength and MaxLength, depending on the Mask, and the boolean
 * result is true only when that write succeeds.
 */
package com.zebra.adc.decoder;

import android.util.Log;

import com.quarevel.barcode.Decoder;
import com.quarevel.barcode.DecoderException;
import com.quarevel.barcode.SymbologyConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SymbologyConfiguration 
{
	/**
	 * Gates most of the logging in this class. The MSI and POSTNET cases log through Log.d without
	 * checking it.
	 */
	private boolean DEBUG = true;
	/**
	 * Log tag used by every Log call in this class.
	 */
	private String TAG = "SymbologyConfiguration";
	
    /**
     * Postal configuration codes. Each postal case sets bit 0 when enable is set or postal_config equals its
     * own code; a postal_config of 0 matches none of them.
     */
    private final static int AUS_POST    			    =1;
    private final static int JAPAN_POST              	=3;
    private final static int KIX              			=4;
    private final static int PLANETCODE              	=5;
    private final static int POSTNET              		=6;
    private final static int ROYAL_MAIL   			    =7;
    private final static int UPU_4_STATE              	=9;
    private final static int USPS_4_STATE              	=10;
    private final static int US_POSTALS              	=29;
    private final static int CANADIAN              		=30;
	   
	/**
	 * Symbologies a caller can name. Their declaration order is not the decoder's numbering, so
	 * getID must translate each constant, and its ordinal() can't be sent to the decoder.
	 */
	public enum BarcodeSymbologyID
	{
		SYM_AZTEC,
		SYM_CODABAR,
		SYM_CODE11,
		SYM_CODE128,
		SYM_CODE39,
		SYM_CODE93,
		SYM_COMPOSITE,
		SYM_DATAMATRIX,
		SYM_EAN8,
		SYM_EAN13,
		SYM_INT25,
		SYM_MAXICODE,
		SYM_MICROPDF,
		SYM_PDF417,
		SYM_QR,
		SYM_RSS,
		SYM_UPCA,
		SYM_UPCE0,
		SYM_UPCE1,
		SYM_ISBT,
		SYM_BPO,
		SYM_CANPOST,
		SYM_AUSPOST,
		SYM_IATA25,
		SYM_CODABLOCK,
		SYM_JAPOST,
		SYM_PLANET,
		SYM_DUTCHPOST,
		SYM_MSI,
		SYM_TLCODE39,
		SYM_TRIOPTIC,
		SYM_CODE32,
		SYM_STRT25,
		SYM_MATRIX25,
		SYM_CHINAPOST,
		SYM_KOREAPOST,
		SYM_TELEPEN,
		SYM_COUPONCODE,
		SYM_USPS4CB,
		SYM_IDTAG,
		SYM_GS1_128,
		SYM_HANXIN,
		SYM_GRIDMATRIX,
		SYM_POSTALS,
		SYM_US_POSTALS1,
		SYMBOLOGIES,
		SYM_ALL
	}

    /**
     * Returns true only after decoder.setSymbologyConfig succeeds. It returns false when the range
     * read throws, when the write throws, or when the Mask selects no write. The decoder is called
     * only for ids listed in the first switch. The map argument is only logged, and only when
     * DEBUG is set.
     */
    public boolean SetSymbologySettings (Decoder decoder, BarcodeSymbologyID symbologyID, boolean enable, HashMap<String, Integer> map)
    {
    	// Starts at zero and is filled entirely by the second switch, so it holds only the enable
    	// bit and fixed bits and none of the bits that were read. min and max stay 0 unless the
    	// symbology's case parses the range strings.
    	int flags=0;
    	int min=0;
    	int max=0;
    	int postal_config=0;
   	    // Set only by the length-range group of the first switch and still null for every other
   	    // id. Only cases in that group may call Integer.parseInt on them, because parseInt(null)
   	    // throws NumberFormatException.
   	    String strMinDefault=null;      		
        String strMaxDefault=null;         		
        boolean bNotSupported=false;
    	
        SymbologyConfig symConfig = new SymbologyConfig(0);
        
		int id = getID(symbologyID);
        
        if(DEBUG)
        {
            Log.d(TAG, "SetSymbologySettings BarcodeSymbologyID=" + id + " enable=" + enable);
            
            // A null or empty map skips the loop, so callers may pass either.
            if(map!=null && map.size()>0)
            {
	            Iterator<Map.Entry<String, Integer>> iter = map.entrySet().iterator();
	            while (iter.hasNext())
	            {
	                Map.Entry<String, Integer> entry = (Map.Entry<String, Integer>) iter.next();  // entry: key-value pairs
	                String key = entry.getKey();
	                int val = entry.getValue();
	                Log.d(TAG, "HashMap  key=" + key +"  value=" + val);
	            }
            }
        }
        
        // Assigned before any decoder call, so the reads below and the final write all use this
        // same object with this id.
        symConfig.symID = id;
	    // Sorts the id into one of three groups: length-ranged (Mask 7), flags-only (Mask 1), or
	    // not supported. Each case label here must also have a case in the second switch, or that
	    // switch's default resets Mask to 0 and nothing is written.
	    switch (id)
	    {
	    // Symbologies configured with enable, flags and length range
	    case 0:		// SYM_AZTEC
	    case 1:		// SYM_CODABAR
	    case 2:		// SYM_CODE11
	    case 3:		// SYM_CODE128
	    case 4:		// SYM_CODE39
	    case 6:		// SYM_CODE93
	    case 7:		// SYM_COMPOSITE
	    case 8:		// SYM_DATAMATRIX
	    case 11:	// SYM_INT25
	    case 12:	// SYM_MAXICODE
	    case 13:	// SYM_MICROPDF
	    case 15:	// SYM_PDF417
	    case 17:	// SYM_QR
	    case 18:	// SYM_RSS
	    case 26:	// SYM_IATA25
	    case 27:	// SYM_CODABLOCK
	    case 31:	// SYM_MSI
	    case 35:	// SYM_STRT25
	    case 36:	// SYM_MATRIX25
	    case 38:	// SYM_CHINAPOST
	    case 39:	// SYM_KOREAPOST
	    case 40:	// SYM_TELEPEN
	    case 47:	// SYM_GS1_128
	    case 48:	// SYM_HANXIN
	    {
	        try 
	        {
	            // Fills symConfig with the current settings. A failed read returns false without
	            // a write. For this group, the Flags, MinLength and MaxLength
	            // that were read are overwritten before the write.
	            decoder.getSymbologyConfig(symConfig);
	            // Read as ints and stored as strings. The second switch parses them back and
	            // writes them as MinLength and MaxLength, so the length range the decoder reports
	            // replaces the one that was read.
	            int min_default=decoder.getSymbologyMinRange(id);
	            strMinDefault=Integer.toString(min_default);      		
	            int max_default=decoder.getSymbologyMaxRange(id);
	            strMaxDefault=Integer.toString(max_default);      		
	            if(DEBUG)
	            	Log.i(TAG, "min_default=" + min_default + "  max_default" + max_default);
	        } 
	        catch (DecoderException e1)
	        {
	            return false;
	            
	        }
	        // Selects the final branch that writes Flags, MinLength and MaxLength together.
	        symConfig.Mask = 7;
	        break;
	    }
	    // Symbologies configured with enable and flags only
	    case 9:		// SYM_EAN8
	    case 10:	// SYM_EAN13
	    case 16:	// POSTNET
	    case 19:	// SYM_UPCA
	    case 20:	// SYM_UPCE0
	    case 21:	// SYM_UPCE1
	    case 22:	// SYM_ISBT
	    case 23:	// SYM_BPO
	    case 24:	// SYM_CANPOST
	    case 25:	// SYM_AUSPOST
	    case 28:	// SYM_JAPOST
	    case 29:	// SYM_PLANET
	    case 30:	// SYM_DUTCHPOST
	    case 32:	// SYM_TLCODE39
	    case 33:	// SYM_TRIOPTIC
	    case 34:	// SYM_CODE32
	    case 43:	// SYM_COUPONCODE
	    case 44:	// SYM_USPS4CB
	    case 45:	// SYM_IDTAG
	    case 51:	// SYM_US_POSTALS1
	    {
	        try 
	        {
	            // Unlike the length-range group, a failure here is ignored, so the write still
	            // goes ahead with the new Flags and whatever the read left in symConfig.
	            decoder.getSymbologyConfig(symConfig);
	        } 
	        catch (DecoderException e1)
	        {
	            
	        }
	        // Selects the final branch that writes only Flags, so the MinLength and MaxLength that
	        // were read are sent back unchanged.
	        symConfig.Mask = 1;
	        break;
	    }
	    default:
	    	// No decoder call is made for these ids. Whether a write happens then depends on the
	    	// Mask the second switch leaves.
	    	bNotSupported=true;
	        break;
	    }
	    
		// Builds flags for the id. In the plain cases enable sets bit 0, so true gives 1 and false
		// gives 0. Cases with fixed bits add them whether or not the symbology is enabled.
		switch (id)
		{
			case 0:		// SYM_AZTEC
				{
					flags |= (enable?1:0);
					// Safe to parse only because id 0 is in the length-range group, which filled
					// both strings.
					min = Integer.parseInt(strMinDefault);
					max = Integer.parseInt(strMaxDefault);
				}
				break;
			case 1:		// SYM_CODABAR
				{
					flags |= (enable?1:0);
					flags |= 0;
					flags |= 0;
					flags |= 0;
					min = Integer.parseInt(strMinDefault);
					max = Integer.parseInt(strMaxDefault);
				}
				break;
			case 2:		// SYM_CODE11
				{
					flags |= (enable?1:0);
					// The 2 is ORed in whatever enable is, so enable true gives flags 3 and false
					// gives 2.
					flags |= 2;
					min = Integer.parseInt(strMinDefault);
					max = Integer.parseInt(strMaxDefault);
				}
				break;
			case 3:		// SYM_CODE128
				{
					flags |= (enable?1:0);
					min = Integer.parseInt(strMinDefault);
					max = Integer.parseInt(strMaxDefault);
				}
				break;
			case 4:		// SYM_CODE39
				{
					flags |= (enable?1:0);
					flags |= 0;
					flags |= 0;
					flags |= 0;
					flags |= 0;
					min = Integer.parseInt(strMinDefault);
					max = Integer.parseInt(strMaxDefault);
				}
				break;
			case 6:		// SYM_CODE93
				{
					flags |= (enable?1:0);
					min = Integer.parseInt(strMinDefault);
					max = Integer.parseInt(strMaxDefault);
				}
				break;
			case 22:	// SYM_ISBT
				{
					flags |= (enable?1:0);
				}
				break;
			case 7:		// SYM_COMPOSITE
				{
					flags |= (enable?1:0);
					flags |= 0;
					min = Integer.parseInt(strMinDefault);
					max = Integer.parseInt(strMaxDefault);
				}
				break;
			case 8:		// SYM_DATAMATRIX
				{
					flags |= (enable?1:0);
					min = Integer.parseInt(strMinDefault);
					max = Integer.parseInt(strMaxDefault);
				}
				break;
			case 9:		// SYM_EAN8
				{
					flags |= (enable?1:0);
					flags |= 0;
					flags |= 0;
					flags |= 0;
					flags |= 0;
					flags |= 0;
					break;
				}
			case 10:	// SYM_EAN13
				{
					flags |= (enable?1:0);
					flags |= 0;
					flags |= 0;
					flags |= 0;
					flags |= 0;
					flags |= 0;
				}
				break;
			case 11:	// SYM_INT25
				{
					flags |= (enable?1:0);
					flags |= 0;
					flags |= 0;
					min = Integer.parseInt(strMinDefault);
					max = Integer.parseInt(strMaxDefault);
				}
				break;
			case 26:	// SYM_IATA25
				{
					flags |= (enable?1:0);
					min = Integer.parseInt(strMinDefault);
					max = Integer.parseInt(strMaxDefault);
				}
				break;
			case 12:	// SYM_MAXICODE
				{
					flags |= (enable?1:0);
					min = Integer.parseInt(strMinDefault);
					max = Integer.parseInt(strMaxDefault);
				}
				break;
			case 13:	// SYM_MICROPDF
				{
					flags |= (enable?1:0);
					min = Integer.parseInt(strMinDefault);
					max = Integer.parseInt(strMaxDefault);
				}
				break;
			case 31:	// SYM_MSI
				{
					flags |= (enable?1:0);
					flags |= 0;
					Log.d(TAG, "sym msi flags = " + flags);
						
					min = Integer.parseInt(strMinDefault);
					max = Integer.parseInt(strMaxDefault);
				}
				break;				
			
			case 15:	// SYM_PDF417
				{
					flags |= (enable?1:0);
					min = Integer.parseInt(strMinDefault);
					max = Integer.parseInt(strMaxDefault);
				}
				break;
			case 16:	// POSTNET
				{
					Log.d(TAG, "Configure SYM_POSTNET");
					String temp="0";
					postal_config=Integer.parseInt(temp);
					flags |= (postal_config==POSTNET) ? 1:0;
					Log.d(TAG, "SYM_POSTNET postal_config = " + postal_config);
					Log.d(TAG, "SYM_POSTNET flags = " + flags);
					flags |= 0;
				}
				break;
			case 17:	// SYM_QR
				{
					flags |= (enable?1:0);
					min = Integer.parseInt(strMinDefault);
					max = Integer.parseInt(strMaxDefault);
				}
				break;
			case 18:	// SYM_RSS
				{
					// Enable sets this single bit instead of bit 0, so flags is 33554432 when
					// enabled and 0 when disabled.
					flags |= (enable?33554432:0);
					flags |= 0;
					flags |= 0;
					min = Integer.parseInt(strMinDefault);
					max = Integer.parseInt(strMaxDefault);
				}
				break;
			case 35:	// SYM_STRT25
				{
					flags |= (enable?1:0);
					min = Integer.parseInt(strMinDefault);
					max = Integer.parseInt(strMaxDefault);
				}
				break;
			case 36:	// SYM_MATRIX25
				{
					flags |= (enable?1:0);
					min = Integer.parseInt(strMinDefault);
					max = Integer.parseInt(strMaxDefault);
				}
				break;
			case 19:	// SYM_UPCA
				{
					flags |= (enable?1:0);
					flags |= 0;
					// The 0x40 bit is always kept, so enable true gives flags 0x41 (65) and false
					// gives 0x40 (64).
					flags |= 0x40;
					flags |= 0;
					flags |= 0;
					flags |= 0;
					flags |= 0;
				}
				break;
			case 20:	// SYM_UPCE0
				{
					flags |= (enable?1:0);
					flags |= 0;
					flags |= 0;
					flags |= 0;
					flags |= 0;
					flags |= 0;
					flags |= 0;
					flags |= 0;
				}
				break;
			case 21:	// SYM_UPCE1
				{
					// Enable sets bit 12 (4096) instead of bit 0, so a disabled UPC-E1 writes
					// flags 0.
					flags |= (enable?4096:0);
				}
				break;
			case 24:	// SYM_CANPOST
				{
					String temp="0";
					postal_config=Integer.parseInt(temp);
					flags |= (postal_config==CANADIAN||enable)? 1:0;
				}
				break;
			case 25:	// SYM_AUSPOST
				{
					String temp="0";
					postal_config=Integer.parseInt(temp);
					flags |= (postal_config==AUS_POST||enable)? 1:0;
					temp="0";
					postal_config=Integer.parseInt(temp);
                    // postal_config was just set to 0, so none of these cases match and only bit 0
                    // from enable can end up in flags.
                    switch (postal_config)
                    {
                        case 1:
                        	 flags |= 0x100000;
                        	break;
                        case 2:
                        	flags |= 0x200000;
                        	break;
                        case 3:
                        	flags |= 0x400000;
                        	break;
                    }
				}
				break;
			case 28:	// SYM_JAPOST
				{
					String temp="0";
					postal_config=Integer.parseInt(temp);
					flags |=(postal_config==JAPAN_POST||enable)? 1:0;
				}
				break;
			case 23:	// SYM_BPO
				{
					String temp="0";
					postal_config=Integer.parseInt(temp);
					flags |=(postal_config==ROYAL_MAIL||enable)? 1:0;
				}
				break;
			case 27:	// SYM_CODABLOCK
				{
					flags |= (enable?1:0);
					min = Integer.parseInt(strMinDefault);
					max = Integer.parseInt(strMaxDefault);
				}
				break;
			case 30:	// SYM_DUTCHPOST
				{
					String temp="0";
					postal_config=Integer.parseInt(temp);
					flags |= (postal_config==KIX||enable)? 1:0;
				}
				break;
			case 51:	// SYM_US_POSTALS1
				{
					String temp="0";
					postal_config=Integer.parseInt(temp);
					flags |=(postal_config==US_POSTALS||enable)? 1:0;
				}
				break;
			case 38:	// SYM_CHINAPOST
				{
					flags |= (enable?1:0);
					min = Integer.parseInt(strMinDefault);
					max = Integer.parseInt(strMaxDefault);
				}
				break;
			case 39:	// SYM_KOREAPOST
				{
					flags |= (enable?1:0);
					min = Integer.parseInt(strMinDefault);
					max = Integer.parseInt(strMaxDefault);
				}
				break;
			case 47:	// SYM_GS1_128
				{
					flags |= (enable?1:0);
					min = Integer.parseInt(strMinDefault);
					max = Integer.parseInt(strMaxDefault);
				}
				break;
			case 45:	// SYM_IDTAG
				{
					String temp="0";
					postal_config=Integer.parseInt(temp);
					flags |= (postal_config==UPU_4_STATE||enable)? 1:0;
				}
				break;
			case 32:	// SYM_TLCODE39
				{
					flags |= (enable?1:0);
				}
				break;
			case 33:	// SYM_TRIOPTIC
				{
					flags |= (enable?1:0);
				}
				break;
			case 34:	// SYM_CODE32
				{
					flags |= (enable?1:0);
				}
				break;
			case 40:	// SYM_TELEPEN
				{
					flags |= (enable?1:0);
					flags |= 0;
					min = Integer.parseInt(strMinDefault);
					max = Integer.parseInt(strMaxDefault);
				}
				break;
			case 48:	// SYM_HANXIN
				{
					flags |= (enable?1:0);
					min = Integer.parseInt(strMinDefault);
					max = Integer.parseInt(strMaxDefault);
				}
				break;
			case 5:
			case 37:
			case 41:
			case 42:
			case 46:
			// No flags are built for these ids. For 49, the only one getID returns, the first
			// switch made no decoder call, so the outcome rests on the Mask the SymbologyConfig
			// constructor set.
			case 49:	// SYM_GRIDMATRIX
				break;				
			case 43:	// SYM_COUPONCODE
				{
					flags |= (enable?1:0);
				}
				break;
			case 29:	// SYM_PLANET
				{
					String temp="0";
					postal_config=Integer.parseInt(temp);
					flags |= (postal_config==PLANETCODE||enable)? 1:0;
				}
				break;
			case 44:	// SYM_USPS4CB
				{
					String temp="0";
					postal_config=Integer.parseInt(temp);
					flags |= (postal_config==USPS_4_STATE||enable)? 1:0;
				}
				break;
			// Reached for ids 50, 52 and 100 from getID. A Mask of 0 matches neither write branch,
			// so the method returns false without touching the decoder.
			default:
			{
				symConfig.Mask=0;
				break;
			}
		 } 
	    
	    
	        if(bNotSupported)
	        {
	        	bNotSupported=false;
	        }
	        if (symConfig.Mask == 7)	
	        {
	            // Replaces the Flags that were read outright, rather than merging the new bits
	            // into them.
	            symConfig.Flags = flags;
	            symConfig.MinLength = min;
	            symConfig.MaxLength = max;
	            
	            if (DEBUG)
	            	Log.i(TAG, "111111111  min_default=" + min + "  max_default" + max + "    flags=" + flags);
	            
	            try 
	            {
	                decoder.setSymbologyConfig(symConfig);
	                // Returning inside the try means the trailing log and false are reached only
	                // when the write throws.
	                return true;
	            } 
	            catch (DecoderException e)
	            {
	                // The exception is logged without being rethrown, and control falls through to
	                // return false.
	                if(DEBUG)
	                	Log.d (TAG, "1 EXCEPTION SYMID = ");
	            }
	        }
	        else if (symConfig.Mask == 1)	
	        {
	            // Only Flags changes for Mask 1. MinLength and MaxLength keep the values
	            // getSymbologyConfig read, or the values symConfig already held if that read
	            // failed.
	            symConfig.Flags = flags;
	            try 
	            {
	                if(DEBUG)
	                	Log.i(TAG, "222222222  min_default=" + min + "  max_default" + max + "    flags=" + flags);
	                
	                decoder.setSymbologyConfig(symConfig);
	                return true;
	            } 
	            catch (DecoderException e)
	            {
	                if (DEBUG)
	                	Log.d (TAG, "2 EXCEPTION SYMID = ");
	            }
	        }
	        if (DEBUG) 
        		Log.d (TAG, "SetSymbologySettings--");
	        // Reached after a failed write or when Mask is neither 7 nor 1.
	        return false;        	
    }
	
	/**
	 * Maps each enum constant to the decoder's numeric symbology id. The numbering has gaps, for
	 * example SYM_CODE93 is 6 and SYM_PDF417 is 15, and SYM_ALL maps to 100. Every constant has a
	 * case, so a non-null argument never yields -1. A null argument makes the switch throw
	 * NullPointerException.
	 */
	private int getID(BarcodeSymbologyID symbologyID)
	{
		// Returned only if no case matches, which the case list rules out for non-null input.
		int id=-1;
		
		switch (symbologyID) {
		case SYM_AZTEC:
			id = 0;
			break;
		case SYM_CODABAR:
			id = 1;
			break;
		case SYM_CODE11:
			id = 2;
			break;
		case SYM_CODE128:
			id = 3;
			break;
		case SYM_CODE39:
			id = 4;
			break;
		case SYM_CODE93:
			id = 6;
			break;
		case SYM_COMPOSITE:
			id = 7;
			break;
		case SYM_DATAMATRIX:
			id = 8;
			break;
		case SYM_EAN8:
			id = 9;
			break;
		case SYM_EAN13:
			id = 10;
			break;
		case SYM_INT25:
			id = 11;
			break;
		case SYM_MAXICODE:
			id = 12;
			break;
		case SYM_MICROPDF:
			id = 13;
			break;
		case SYM_PDF417:
			id = 15;
			break;
		case SYM_QR:
			id = 17;
			break;
		case SYM_RSS:
			id = 18;
			break;
		case SYM_UPCA:
			id = 19;
			break;
		case SYM_UPCE0:
			id = 20;
			break;
		case SYM_UPCE1:
			id = 21;
			break;
		case SYM_ISBT:
			id = 22;
			break;
		case SYM_BPO:
			id = 23;
			break;
		case SYM_CANPOST:	// 24
			id = 24;
			break;
		case SYM_AUSPOST:	// 25
			id = 25;
			break;
		case SYM_IATA25:	// 26
			id = 26;
			break;
		case SYM_CODABLOCK:	// 27
			id = 27;
			break;
		case SYM_JAPOST:	// 28
			id = 28;
			break;
		case SYM_PLANET:	// 29
			id = 29;
			break;
		case SYM_DUTCHPOST:	// 30
			id = 30;
			break;
		case SYM_MSI:	// 31
			id = 31;
			break;
		case SYM_TLCODE39:	// 32
			id = 32;
			break;
		case SYM_TRIOPTIC:	// 33
			id = 33;
			break;
		case SYM_CODE32:	// 34
			id = 34;
			break;
		case SYM_STRT25:	// 35
			id = 35;
			break;
		case SYM_MATRIX25:	// 36
			id = 36;
			break;
		case SYM_CHINAPOST:	// 38
			id = 38;
			break;
		case SYM_KOREAPOST:	// 39
			id = 39;
			break;
		case SYM_TELEPEN:	// 40
			id = 40;
			break;
		case SYM_COUPONCODE:	// 43
			id = 43;
			break;
		case SYM_USPS4CB:	// 44
			id = 44;
			break;
		case SYM_IDTAG:	// 45
			id = 45;
			break;
		case SYM_GS1_128:	// 47
			id = 47;
			break;
		case SYM_HANXIN:	// 48
			id = 48;
			break;
		case SYM_GRIDMATRIX:	// 49
			id = 49;
			break;
		case SYM_POSTALS:	// 50
			id = 50;
			break;
		case SYM_US_POSTALS1:	// 51
			id = 51;
			break;
		case SYMBOLOGIES:	// 52
			id = 52;
			break;
		case SYM_ALL:	// 100
			id = 100;
			break;
		default:
			// Not possible
			break;
		}
		
		return id;
	}
}
