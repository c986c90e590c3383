/*
 * Static helpers convert between byte arrays, lowercase hex strings with two digits per byte, and
 * character strings. They also pad strings to a length and pull one value out of a
 * tag-length-value buffer. The hex-to-text methods parse pairs of hex digits into bytes and then
 * reuse the byte-to-text methods, and the text-to-hex method builds bytes and reuses
 * hexBytetoHexString. No state is kept, so the methods can be called in any order.
 */
package com.lormelix.cardmanager;

import java.io.UnsupportedEncodingException;

public class Conversions {

        //##### Hexbyte2Hexstring dönüşümü tüm byteları kapsıyor?
        public static String hexBytetoHexString(byte[] hex) {
                String result = "";
                // A null array yields an empty string instead of throwing.
                if (hex == null) {
                        return result;
                }

                for (int i = 0; i < hex.length; i++) {
                        // Going through Byte.toString keeps the signed value, so a negative byte
                        // widens to a negative int whose Integer.toHexString has eight digits; the
                        // length-over-two branch keeps the last two, e.g. (byte)0xAB -> -85 ->
                        // "ffffffab" -> "ab".
                        int ipart = Integer.valueOf(Byte.toString(hex[i]));
                        String part = Integer.toHexString(ipart);
                        // Values 0 to 15 give a single digit and get a leading zero, e.g. 10 ->
                        // "a" -> "0a", so every byte adds exactly two characters to the result.
                        if (part.length() == 1) {
                                result = result.concat("0");
                                result = result.concat(part);
                        }
                        else if(part.length()>2){
                               part=part.substring(6, 8);
                               result = result.concat(part);
                        }
                        else {
                                result = result.concat(part);
                                
                        }
                }

                return result;
        }
        
         /**
          * Same conversion as the array overload, for one byte, e.g. (byte)0x05 -> "05" and
          * (byte)0xF0 -> "fffffff0" -> "f0".
          */
         public static String hexBytetoHexString(byte hex) {
                String result = "";
                int ipart = Integer.valueOf(Byte.toString(hex));
                String part = Integer.toHexString(ipart);
                if (part.length() == 1) {
                    result = result.concat("0");
                    result = result.concat(part);
                } else if (part.length() > 2) {
                    part = part.substring(6, 8);
                    result = result.concat(part);
                } else {
                    result = result.concat(part);

                }

                return result;
            }
        //Karakter setindeki Byteları ekranda gösteriyor ... setText tüm byteların gösterilmesi istendiğinde false yapılır.
        public static String hexBytetoPrintableString(byte[] hex, boolean setText) {

                String result = "";

                if (hex.length < 0) {
                        return null;
                }

                for (int i = 0; i < hex.length; i++) {

                        // With setText true, the first 0xFF byte ends the result, so trailing 0xFF
                        // fill is not shown; with false every byte is rendered.
                        if (hex[i] == (byte) 0xFF && setText) {
                                return result;
                        }

                        String part = ".";

                        // Only bytes 0x20 to 0x7E become their own character; control bytes and
                        // 0x80 to 0xFF, which are negative as signed bytes, show as a dot, e.g.
                        // {0x41, 0x0A, 0xC3} -> "A..".
                        if (hex[i] > (byte) 0x1F && hex[i] < (byte) 0x7F) {
                                Character ch = (char) hex[i];
                                part = ch.toString();

                        }
                        result = result.concat(part);

                }

                return result;
        }

        //Her byte'ı doğrudan karaktere çeviriyor; setText kullanılmıyor.
        public static String hexBytetoAsciiString(byte[] hex, boolean setText) {

                String result = "";

                if (hex.length < 0) {
                        return null;
                }

                for (int i = 0; i < hex.length; i++) {

                        String part = ".";
                        // Casting a negative byte to char sign-extends, so 0x80 to 0xFF become
                        // U+FF80 to U+FFFF rather than Latin-1 characters; no byte is filtered.
                        Character ch = new Character((char) hex[i]);
                        part = ch.toString();

                        result = result.concat(part);
                }

                return result;
        }

   public static byte[] hexStringtohexByte(String str) throws UnsupportedEncodingException {
       
            // Each pair of characters becomes one byte, e.g. "0aFF" -> {0x0A, (byte)0xFF}; an odd
            // trailing character is dropped by the integer division, and a non-hex pair makes
            // parseInt throw NumberFormatException.
            byte []bytes = new byte[str.length() / 2];
            for (int i = 0; i < bytes.length; i++) 
            {
                int index = i * 2;
                int value = Integer.parseInt(str.substring(index,  index + 2),  16);
                bytes[i] = (byte) value;
            }
            return bytes;            
    }
    

    
          public static String asciiStrtoHexStr_v10PIN(String str){  //Only for v10card PIN 
        	  // Empty input returns an empty string before the array is indexed.
        	  if("".equals(str))return "";
        	  byte[] bytes = new byte[str.length()];
        	  bytes[0]=Byte.parseByte("01", 16);
        	  for(int i=0;i<str.length();i++){
        		  // Subtracting 48 turns each digit character into its numeric value, e.g. "1234"
        		  // -> bytes 1, 2, 3, 4, which hexBytetoAsciiString turns into chars U+0001 to
        		  // U+0004, so the result holds one raw char per digit rather than hex text.
        		  bytes[i]=(byte)(str.charAt(i)-48); //48 is _0_ ASCII eq. value
        	  }
        	 return hexBytetoAsciiString(bytes,false);
          }
       
    public static String hexStringtoAsciiString(String str){
    	     
             if(str=="")return "";
    	     // Pairs are decoded as in hexStringtohexByte and rendered with setText false, so 0xFF
    	     // shows as a dot instead of ending the text, e.g. "4142ff" -> "AB.".
    	     byte[] bytes = new byte[str.length()/2];
    	     for (int i=0; i<str.length()/2; i++){
    	    	//get the string part       	     
    	    	 String strpart = str.substring(i*2,(i*2)+2);    
    	    	 bytes[i]=(byte)Integer.parseInt(strpart,16);   
    	    }  
    	    return hexBytetoPrintableString(bytes, false);
    }

    public static String asciiStringtoHexString(String str){
        	  
              if("".equals(str))return "";
        	  byte[] bytes = new byte[str.length()];
        	  bytes[0]=Byte.parseByte("01", 16);
        	  for(int i=0;i<str.length();i++){
        		  // Each char is cast to a byte, which keeps only its low eight bits, e.g. "AB" ->
        		  // {0x41, 0x42} -> "4142".
        		  bytes[i]=(byte)str.charAt(i);
        	  }
        	 return hexBytetoHexString(bytes);
    }

        public static String asn1encoder(byte[] tlv) {

                if (tlv == null) {
                        return null;

                }
                // If the first byte is anything other than 0x02, the whole buffer is hex-encoded.
                // If it is 0x02, the first two bytes (tag and one length byte) are dropped and the
                // rest is hex-encoded without reading the length, e.g. {0x02, 0x02, 0x01, 0x00} ->
                // "0100". An empty array throws at tlv[0].
                if (tlv[0] != 0x02) {
                        return hexBytetoHexString(tlv);
                }
                if (tlv[0] == 0x02) {
                        byte[] value = new byte[tlv.length - 2];
                        System.arraycopy(tlv, 2, value, 0, tlv.length - 2);
                        return hexBytetoHexString(value);
                }

                return null;
        }

        public static byte[] asn1BerTlvDecoder(byte[] tlv, byte wantedTag) {
                //One loop of tlv data
                int flag = 0;
                // Walks entries from offset 0 until the first one whose one-byte tag equals
                // wantedTag, then returns a copy of its value. A length byte of 0x51 means the
                // next byte is the length, 0x52 means the next two bytes are a big-endian length,
                // and any other byte is the length itself. If the tag is absent, the loop only
                // ends by indexing past the end of the array.
                int pointer = 0;
                byte tag;
                int length;
                byte[] value = null;
                while (flag == 0) {
                        ///EMV Structured Format
                        tag = tlv[pointer];
                        if (tag == wantedTag) {
                                flag = 1;
                        }
                        if (tlv[pointer + 1] == 0x51 || tlv[pointer + 1] == 0x52) {

                                if (tlv[pointer + 1] == 0x51) {
                                        length = tlv[pointer + 2] & 0xff;
                                        if (flag == 1) {
                                                value = new byte[length];
                                                System.arraycopy(tlv, pointer + 3, value, 0, length);
                                                break;
                                        }
                                        pointer += 3 + length;
                                } else {//0x52
                                        int MSB = tlv[pointer + 2] & 0xff;
                                        int LSB = tlv[pointer + 3] & 0xff;
                                        // E.g. length bytes 0x01, 0x02 give 1 * 256 + 2 = 258, and
                                        // the value starts four bytes after the tag.
                                        length = MSB * 256 + LSB;
                                        if (flag == 1) {
                                                value = new byte[length];
                                                System.arraycopy(tlv, pointer + 4, value, 0, length);
                                                break;
                                        }
                                        pointer += 4 + length;

                                }

                        } else {
                                ///Short Format
                                length = tlv[pointer + 1] & 0xff;
                                if (flag == 1) {
                                        value = new byte[length];
                                        System.arraycopy(tlv, pointer + 2, value, 0, length);
                                        break;
                                }
                                // Skips the tag, the length byte and the value, e.g. tag, 0x03 and
                                // three value bytes advance the pointer by 5.
                                pointer += 2 + length;
                        }

                }

                return value;
        }

    public static String padLeft(String input, char padChar, int len) { //sola padlemek
        String output = "";
        // If input is already len or longer, padLen is clamped to zero and the input comes back
        // unchanged, never truncated; e.g. padLeft("7", '0', 3) -> "007".
        int padLen = len - input.length();
        if (padLen < 0)
            padLen = 0;
        for (int k = 0; k < padLen; k++)
            output += padChar;
        output += input;
        return output;
    }
    
    public static String padRight(String input, char padChar, int len) { //saga padlemek
        String output = "";
        output += input;
        // Same clamping as padLeft with the padding appended, e.g. padRight("ab", ' ', 4) -> "ab
        // ".
        int padLen = len - input.length();
        if (padLen < 0)
            padLen = 0;
        for (int k = 0; k < padLen; k++)
            output += padChar;
        return output;
    }

}
