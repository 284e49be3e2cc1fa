/*
 * Implements a java.nio Charset that converts text to and from a 7-bit single-byte code through
 * two lookup tables: a default table of one byte per character, and an extension table whose
 * characters are written as the escape byte 0x1B followed by a second byte. A static initializer
 * builds forward and reverse hash maps from both tables once per class load. The encoder and
 * decoder inner classes consult those maps, and the static isCharsetGSM7 uses them to size a
 * string without encoding it. Characters absent from both tables become '?' when encoding, and
 * unknown bytes become '?' when decoding.
 */
package com.melsalia.free.sms;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.HashMap;

public class GSMDetectCharset extends Charset{

	/**
	 * Encode maps are keyed by one-character Strings and decode maps by Byte objects, so lookups
	 * must build those same types ("" + ch, new Byte(b)) or they find nothing.
	 */
	protected static HashMap defaultEncodeMap = new HashMap();
	protected static HashMap defaultDecodeMap = new HashMap();
	protected static HashMap extEncodeMap = new HashMap();
	protected static HashMap extDecodeMap = new HashMap();
	/**
	 * Each entry pairs a one-character string with its byte code; every code is between 0 and 127,
	 * so a byte with the high bit set, being negative in Java, is never a key.
	 */
	private static final Object[][] gsmCharacters = {
	   {"@",  Byte.valueOf((byte)  0)},
	   {"£",  Byte.valueOf((byte)  1)},
	   {"$",  Byte.valueOf((byte)  2)},
	   {"¥",  Byte.valueOf((byte)  3)},
	   {"è",  Byte.valueOf((byte)  4)},
	   {"é",  Byte.valueOf((byte)  5)},
	   {"ù",  Byte.valueOf((byte)  6)},
	   {"ì",  Byte.valueOf((byte)  7)},
	   {"ò",  Byte.valueOf((byte)  8)},
	   {"Ç",  Byte.valueOf((byte)  9)},
	   {"\n", Byte.valueOf((byte) 10)},
	   {"Ø",  Byte.valueOf((byte) 11)},
	   {"ø",  Byte.valueOf((byte) 12)},
	   {"\r", Byte.valueOf((byte) 13)},
	   {"Å",  Byte.valueOf((byte) 14)},
	   {"å",  Byte.valueOf((byte) 15)},
	   {"Δ",  Byte.valueOf((byte) 16)},
	   {"_",  Byte.valueOf((byte) 17)},
	   {"Φ",  Byte.valueOf((byte) 18)},
	   {"Γ",  Byte.valueOf((byte) 19)},
	   {"Λ",  Byte.valueOf((byte) 20)},
	   {"Ω",  Byte.valueOf((byte) 21)},
	   {"Π",  Byte.valueOf((byte) 22)},
	   {"Ψ",  Byte.valueOf((byte) 23)},
	   {"Σ",  Byte.valueOf((byte) 24)},
	   {"Θ",  Byte.valueOf((byte) 25)},
	   {"Ξ",  Byte.valueOf((byte) 26)},
	   {"\u001B",  Byte.valueOf((byte) 27)},
	   {"Æ",  Byte.valueOf((byte) 28)},
	   {"æ",  Byte.valueOf((byte) 29)},
	   {"ß",  Byte.valueOf((byte) 30)},
	   {"É",  Byte.valueOf((byte) 31)},
	   {" ",  Byte.valueOf((byte) 32)},
	   {"!",  Byte.valueOf((byte) 33)},
	   {"\"", Byte.valueOf((byte) 34)},
	   {"#",  Byte.valueOf((byte) 35)},
	   {"\u00A4",  Byte.valueOf((byte) 36)},
	   {"%",  Byte.valueOf((byte) 37)},
	   {"&",  Byte.valueOf((byte) 38)},
	   {"'",  Byte.valueOf((byte) 39)},
	   {"(",  Byte.valueOf((byte) 40)},
	   {")",  Byte.valueOf((byte) 41)},
	   {"*",  Byte.valueOf((byte) 42)},
	   {"+",  Byte.valueOf((byte) 43)},
	   {",",  Byte.valueOf((byte) 44)},
	   {"-",  Byte.valueOf((byte) 45)},
	   {".",  Byte.valueOf((byte) 46)},
	   {"/",  Byte.valueOf((byte) 47)},
	   {"0",  Byte.valueOf((byte) 48)},
	   {"1",  Byte.valueOf((byte) 49)},
	   {"2",  Byte.valueOf((byte) 50)},
	   {"3",  Byte.valueOf((byte) 51)},
	   {"4",  Byte.valueOf((byte) 52)},
	   {"5",  Byte.valueOf((byte) 53)},
	   {"6",  Byte.valueOf((byte) 54)},
	   {"7",  Byte.valueOf((byte) 55)},
	   {"8",  Byte.valueOf((byte) 56)},
	   {"9",  Byte.valueOf((byte) 57)},
	   {":",  Byte.valueOf((byte) 58)},
	   {";",  Byte.valueOf((byte) 59)},
	   {"<",  Byte.valueOf((byte) 60)},
	   {"=",  Byte.valueOf((byte) 61)},
	   {">",  Byte.valueOf((byte) 62)},
	   {"?",  Byte.valueOf((byte) 63)},
	   {"\u00A1", Byte.valueOf((byte) 64)},
	   {"A",  Byte.valueOf((byte) 65)},
	   {"B",  Byte.valueOf((byte) 66)},
	   {"C",  Byte.valueOf((byte) 67)},
	   {"D",  Byte.valueOf((byte) 68)},
	   {"E",  Byte.valueOf((byte) 69)},
	   {"F",  Byte.valueOf((byte) 70)},
	   {"G",  Byte.valueOf((byte) 71)},
	   {"H",  Byte.valueOf((byte) 72)},
	   {"I",  Byte.valueOf((byte) 73)},
	   {"J",  Byte.valueOf((byte) 74)},
	   {"K",  Byte.valueOf((byte) 75)},
	   {"L",  Byte.valueOf((byte) 76)},
	   {"M",  Byte.valueOf((byte) 77)},
	   {"N",  Byte.valueOf((byte) 78)},
	   {"O",  Byte.valueOf((byte) 79)},
	   {"P",  Byte.valueOf((byte) 80)},
	   {"Q",  Byte.valueOf((byte) 81)},
	   {"R",  Byte.valueOf((byte) 82)},
	   {"S",  Byte.valueOf((byte) 83)},
	   {"T",  Byte.valueOf((byte) 84)},
	   {"U",  Byte.valueOf((byte) 85)},
	   {"V",  Byte.valueOf((byte) 86)},
	   {"W",  Byte.valueOf((byte) 87)},
	   {"X",  Byte.valueOf((byte) 88)},
	   {"Y",  Byte.valueOf((byte) 89)},
	   {"Z",  Byte.valueOf((byte) 90)},
	   {"Ä",  Byte.valueOf((byte) 91)},
	   {"Ö",  Byte.valueOf((byte) 92)},
	   {"Ñ",  Byte.valueOf((byte) 93)},
	   {"Ü",  Byte.valueOf((byte) 94)},
	   {"§",  Byte.valueOf((byte) 95)},
	   {"\u00BF", Byte.valueOf((byte) 96)},
	   {"a",  Byte.valueOf((byte) 97)},
	   {"b",  Byte.valueOf((byte) 98)},
	   {"c",  Byte.valueOf((byte) 99)},
	   {"d",  Byte.valueOf((byte)100)},
	   {"e",  Byte.valueOf((byte)101)},
	   {"f",  Byte.valueOf((byte)102)},
	   {"g",  Byte.valueOf((byte)103)},
	   {"h",  Byte.valueOf((byte)104)},
	   {"i",  Byte.valueOf((byte)105)},
	   {"j",  Byte.valueOf((byte)106)},
	   {"k",  Byte.valueOf((byte)107)},
	   {"l",  Byte.valueOf((byte)108)},
	   {"m",  Byte.valueOf((byte)109)},
	   {"n",  Byte.valueOf((byte)110)},
	   {"o",  Byte.valueOf((byte)111)},
	   {"p",  Byte.valueOf((byte)112)},
	   {"q",  Byte.valueOf((byte)113)},
	   {"r",  Byte.valueOf((byte)114)},
	   {"s",  Byte.valueOf((byte)115)},
	   {"t",  Byte.valueOf((byte)116)},
	   {"u",  Byte.valueOf((byte)117)},
	   {"v",  Byte.valueOf((byte)118)},
	   {"w",  Byte.valueOf((byte)119)},
	   {"x",  Byte.valueOf((byte)120)},
	   {"y",  Byte.valueOf((byte)121)},
	   {"z",  Byte.valueOf((byte)122)},
	   {"ä",  Byte.valueOf((byte)123)},
	   {"ö",  Byte.valueOf((byte)124)},
	   {"ñ",  Byte.valueOf((byte)125)},
	   {"ü",  Byte.valueOf((byte)126)},
	   {"à",  Byte.valueOf((byte)127)},
	}; 
	
	/**
	 * Codes here are the second byte written after the escape, so each of these characters costs
	 * two bytes.
	 */
	private static final Object[][] gsmExtensionCharacters = {
	   {"^",        Byte.valueOf((byte)20)}, 
	   {" ",        Byte.valueOf((byte)27)},
	   {"{",        Byte.valueOf((byte)40)}, 
	   {"}",        Byte.valueOf((byte)41)}, 
	   {"\\",       Byte.valueOf((byte)47)}, 
	   {"[",        Byte.valueOf((byte)60)}, 
	   {"~",        Byte.valueOf((byte)61)}, 
	   {"]",        Byte.valueOf((byte)62)}, 
	   {"|",        Byte.valueOf((byte)64)}, 
	   {"\u20AC",		Byte.valueOf((byte)101)},
	}; 
	static {
	      // Reverse maps are filled from the same entries, so if a character or code appeared
	      // twice, the later entry would win.
	      int len=gsmCharacters.length;
	      
	      for (int i=0;i<len;i++) {
	         Object[] map=gsmCharacters[i];
	         defaultEncodeMap.put(map[0], map[1]);
	         defaultDecodeMap.put(map[1], map[0]);
	         
	      }

	      len=gsmExtensionCharacters.length;

	      for (int i=0;i<len;i++) {
	         Object[] map=gsmExtensionCharacters[i];

	         extEncodeMap.put(map[0], map[1]);
	         extDecodeMap.put(map[1], map[0]);
	      }
	      
	   }  
	   /**
	    * Charset checks the canonical name and aliases and throws IllegalCharsetNameException for
	    * illegal ones.
	    */
	   protected GSMDetectCharset(String canonical, String[] aliases) {
	      super(canonical, aliases);
	   }
	   
	   
	   /**
	    * A new encoder per call, since encoders keep per-operation state.
	    */
	   public CharsetEncoder newEncoder() {
		      return new Gsm7BitEncoder(this);
		   }

	   
	   public CharsetDecoder newDecoder() {
		      return new Gsm7BitDecoder(this);
		   }

	   public boolean contains(Charset cs) {
		      // override to return true if this (our) Charset can handle all of the
		      // chars that the specified Charset can handle.
		      return false;
		   }
	   
	   private boolean debug = false;
	   
	   
	   /**
	    * Returns the number of 7-bit units the string needs: 1 per default-table character, 2 per
	    * extension character, or -1 at the first character in neither. Examples: "a{" gives 1 + 2
	    * = 3; any character outside both tables gives -1; the empty string gives 0.
	    */
	   public static int isCharsetGSM7(String cb) {
		      int contCarFactur=0;
		   boolean isUnicode = false;
		   for(int i=0; i<cb.length(); i++){
			   char ch = cb.charAt(i);
		      {
		    	  // Lookup is per UTF-16 char, so each half of a surrogate pair is checked on its
		    	  // own and found in neither map.
		    	  Byte b=(Byte) defaultEncodeMap.get(""+ch);

		         if (b != null) 
		            contCarFactur++;
		         else 
		         {
		        	 Byte b1=(Byte) extEncodeMap.get(""+ch);
		            
		            if (b1 == null){
		            	return -1;
		            }
		            else
		               contCarFactur+=2;
		         }
		      };
		  }
		   if(isUnicode)
			   contCarFactur = -1;
			return contCarFactur;
	}
	   
	   /**
	    * Declares at most one char per byte, since an escape pair also yields a single char.
	    */
	   private class Gsm7BitDecoder extends CharsetDecoder {
		      Gsm7BitDecoder(Charset cs) {
		         super(cs, 1f, 1f);
		      }

		      /**
		       * Reads bytes while both buffers have room, emitting one char per default code or
		       * escape pair.
		       */
		      protected CoderResult decodeLoop(ByteBuffer bb, CharBuffer cb) {
		         CoderResult cr=CoderResult.UNDERFLOW;
		         String s =null;
		         byte b;
		         
		         while (bb.hasRemaining() && cb.hasRemaining())  {
		            b = bb.get();
		               s=(String)defaultDecodeMap.get(new Byte(b));
		               if (s != null) {
		                  char ch=s.charAt(0);
		                  
		                  if (ch == 0x1B) { //this is the escape to extension table character
		                     // The escape and its code are read together. With no code left yet,
		                     // the escape is pushed back for the caller's next call.
		                     if (!bb.hasRemaining()) {
		                        bb.position(bb.position()-1);
		                        // The loop ends with the result still UNDERFLOW, telling the
		                        // caller to supply more input while the escape stays unread.
		                        break;
		                     }
		                     b=bb.get();
		                     
		                     s=(String)extDecodeMap.get(new Byte(b));
		                     if (s != null) {
		                        ch=s.charAt(0);
		                        cb.put(ch);
		                     } else { //not a valid ext character
		                        // An unknown extension code consumes both bytes and emits a single
		                        // '?'.
		                        cb.put('?');
		                     }
		                  } else { //normal operation
		                     cb.put(ch);
		                     
		                  }
		               } else { //not a valid character
		                  cb.put('?');
		               
		               }
		         }
		         // OVERFLOW means the output filled while input remained; otherwise UNDERFLOW
		         // reports that all input was used or an escape awaits its second byte.
		         if (bb.hasRemaining() && !cb.hasRemaining()) cr=CoderResult.OVERFLOW;

		         return cr;
		      }
		   }

	   
	   /**
	    * Declares an average of one byte per char and a maximum of two, the size of an escape
	    * pair.
	    */
	   private class Gsm7BitEncoder extends CharsetEncoder {
		      Gsm7BitEncoder(Charset cs) {
		         super(cs, 1f, 2f);
		      }
		      

		      protected CoderResult encodeLoop(CharBuffer cb, ByteBuffer bb) {
		         CoderResult cr=CoderResult.UNDERFLOW;
		         while (cb.hasRemaining() && bb.hasRemaining()) {
		               char ch=cb.get();
		            // The default table is checked first, so a character present in both maps is
		            // written as one byte.
		            Byte b=(Byte) defaultEncodeMap.get(""+ch);
		               if (b != null) {
		                  bb.put(b.byteValue());
		               } else  {
		            	   Byte b1=(Byte) extEncodeMap.get(""+ch);
		            	   
		            	   if (b1 == null) {
		            		   // (byte) '?' is 63, the same code the default table gives '?'.
		            		   bb.put((byte) '?');
		            	   } else {
		            		   // An escape pair must be written whole; with under two bytes of
		            		   // room the char is pushed back and OVERFLOW returned, so the caller
		            		   // drains output and retries.
		            		   if (bb.remaining() < 2) {
		                           cb.position(cb.position()-1);
		                           cr= CoderResult.OVERFLOW;
		                           break;
		                        }
		            		   bb.put((byte) 0x1B);
		            		   bb.put( b1.byteValue());
		            	   }
		               }
		         }
		         // Any unread input at exit means output ran out, so the result becomes OVERFLOW.
		         if (cb.hasRemaining()) cr=CoderResult.OVERFLOW;
		         return cr;
		      }
		   }
}
