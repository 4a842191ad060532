/*
 * Static helpers for a smart-card certificate manager. They parse raw DER bytes of X.509
 * certificates and their extensions into display text, convert between hex text and bytes, and
 * handle a few Android UI chores. The DER readers share three low-level helpers: lenOfTLV gives an
 * element's full size (header plus value), valueIndexOfTLV gives where its value starts, and
 * valueOfTLV copies the value out. The extension parsers walk a buffer by stepping into a
 * constructed element with valueIndexOfTLV or past it with lenOfTLV, and only short-form lengths
 * and the one- and two-byte long forms are understood. Other helpers list certificate files on
 * disk, unpack a PKCS#12 store into an encoded certificate and a serialized key, pin the screen
 * orientation, and show custom toasts.
 */
package com.pelritec.android.cardmanageracr32;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

/**
 * Narzêdzia i rzeczy pomocne do obs³ugi paczki
 *
 */
public class CMUtil {
	/**
	 * Returns the text from startIndex up to the next comma or the end of the string, dropping one
	 * pair of surrounding double quotes when the span both starts and ends with one. Example: for
	 * "A=b,C=d" with startIndex 2, stopIndex stops at 3 and the result is "b". startIndex must be
	 * a valid index, because charAt(startIndex) is read.
	 */
	private static String extractDNString(int startIndex, String DNname) {
		// The scan starts one past startIndex, so the first character always belongs to the value,
		// even when it is a comma.
		int stopIndex = startIndex + 1;
		while( (stopIndex < DNname.length()) && (DNname.charAt(stopIndex) != ',') ) {
			stopIndex++;
		}
		// Quotes are stripped only as a matched pair. A value with just one quote keeps it.
		if( (DNname.charAt(startIndex) == '"') && (DNname.charAt(stopIndex-1) == '"') ) {
			return DNname.substring(startIndex + 1, stopIndex - 1);
		} else {
			return DNname.substring(startIndex, stopIndex);
		}
	}
	
	/**
	 * Wyci¹ga z DN nazwê Common Name (albo dwie jak trzeba) i zwraca wywalaj¹c co nie trzeba.
	 * @param act activity na którym jestesmy, potrzebne do formatDNString
	 * @param DNname DN z którego wyci¹gamy nazwê
	 * @return Nazwa lub nazwy w stringu (rozdzielone spacjami).
	 */
	public static String extractCommonName(Activity act, String DNname) {
		// Stays empty while no lookup succeeds, and each fallback below runs only while it is
		// still empty.
		String returnValue = "";
		int startIndex = DNname.indexOf("");
		if( startIndex != -1 ) {
			// The value is read at a fixed offset of 3 characters past the search hit.
			returnValue = extractDNString(startIndex + 3, DNname);
		}
		if( returnValue.equals("") ) {
			// Second attempt: two values are read at fixed offsets (13 and 12 characters past
			// their own search hits) and joined with a space.
			startIndex = DNname.indexOf("");
			if( startIndex != -1 ) {
				returnValue = extractDNString(startIndex+13, DNname);
				startIndex = DNname.indexOf("");
				returnValue += " " + extractDNString(startIndex+12, DNname);
			}
		}
		if( returnValue.equals("") ) {
			// Last resort: format the whole DN and keep only its first "name = value" line, which
			// is the text before the first newline.
			returnValue = formatDNString(act, DNname);
			returnValue = returnValue.substring(0, returnValue.indexOf('\n'));
		}
		return returnValue;
	}

	//Zwraca dlugosc calego TLV (naglowek + dane).
	private static int lenOfTLV(byte[] der, int startIndex) {
		// Returns 0 when the header lies outside the array or uses a length form other than short,
		// 0x81 or 0x82. Callers treat 0 as "cannot read".
		int len = 0;
		if( (startIndex < 0) || (startIndex + 1 >= der.length) ) {
			return len;
		}
		// Short form: a length byte below 0x80 is the value length itself, and the header is 2
		// bytes. Example: 30 05 gives 5 + 2 = 7.
		if( (der[startIndex+1] & 0x80) == 0 ) {
			len = der[startIndex+1]+2;
		} else {
			// Long form 0x82: two big-endian length bytes and a 4-byte header. Example: 30 82 01
			// 2C gives 0x012C = 300, plus 4 = 304.
			if( der[startIndex+1] == (byte)0x82 ) {
				if( startIndex + 3 >= der.length ) {
					return len;
				}
				// Java bytes are signed, so adding 256 to a negative value gives the unsigned
				// 0..255 byte value.
				short t1 = der[startIndex + 2];
				if( t1 < 0 ) {
					t1 = (short)(t1 + 256);
				}
				len = t1*256;
				t1 = der[startIndex + 3];
				if( t1 < 0 ) {
					t1 = (short)(t1 + 256);
				}
				len += t1 + 4;
			} else {
				// Long form 0x81: one length byte and a 3-byte header. Example: 30 81 C8 gives 200
				// + 3 = 203.
				if( der[startIndex+1] == (byte)0x81 ) {
					if( startIndex + 2 >= der.length ) {
						return len;
					}
					short t1 = der[startIndex + 2];
					if( t1 < 0 ) {
						t1 = (short)(t1 + 256);
					}
					len = t1 + 3;
				}
			}
		}
		return len;
	}
	
	/**
	 * Returns startIndex plus the header size (2, 3 or 4). An unreadable start returns der.length,
	 * which callers catch with "i >= length" checks. An unsupported long form returns startIndex
	 * unchanged, so the index still points at the tag.
	 */
	private static int valueIndexOfTLV(byte[] der, int startIndex) {
		int index = startIndex;
		if( (startIndex < 0) || (startIndex + 1 >= der.length) ) {
			return der.length;
		}
		if( (der[startIndex+1] & 0x80) == 0 ) {
			index += 2;
		} else {
			if( der[startIndex+1] == (byte)0x81 ) {
				index += 3;
			} else {
				if( der[startIndex+1] == (byte)0x82 ) {
					index += 4;
				}
			}
		}
		return index;
	}
	
	private static byte[] valueOfTLV(byte[] der, int startIndex) {
		int len = lenOfTLV(der, startIndex);
		int valueIndex = valueIndexOfTLV(der, startIndex);
		// Rejects an unreadable length, an element running past the buffer, or a value start
		// beyond the element's end.
		if( (len == 0) || (startIndex + len > der.length) || (valueIndex > startIndex + len) ) {
			return null;
		}
		// Value size is the element end minus the value start. Example: 04 03 AA BB CC at 0 gives
		// len 5 and valueIndex 2, so 3 bytes are copied.
		byte[] value = new byte[startIndex + len - valueIndex];
		System.arraycopy(der, valueIndex, value, 0, value.length);
		return value;
	}
	
	/**
	 * Returns the offset of the issuer Name, or 0 when the layout is not recognised. 0 is a safe
	 * failure marker because the issuer can never start there.
	 */
	private static int indexOfIssuer(byte[] cert) {
		// Offset 8 is the first field inside the to-be-signed part when the certificate SEQUENCE
		// and the inner SEQUENCE both use the 4-byte 0x82 length header.
		int index = 8;
		if( cert.length <= index ) {
			return 0;
		}
		// An explicit [0] version wrapper (a0 03 02 01 xx) is 5 bytes long, so skipping 5 lands on
		// the serial number.
		if( cert[index] == (byte)0xa0 ) {
			index += 5;
		} else {
			// Without a version wrapper, the first field must be the serial number INTEGER (tag
			// 0x02).
			if( cert[index] != (byte)0x02 ) {
				return 0;
			}
		}
		// Skips the serial number and then the signature algorithm, which leaves the index on the
		// issuer.
		index+=lenOfTLV(cert, index);
		index+=lenOfTLV(cert, index);
		return index;
	}
	
	/**
	 * Wyci¹ga z TLV certyfikatu (lub nie certyfikatu o takiej strukturze) pierwsz¹ sekwencjê, czyli issuera
	 * @param cert tablica TLV z której chcemy wyci¹gn¹æ issuera.
	 * @return issuer w binarce TLV
	 */
	public static byte[] extractIssuer(byte[] cert) {
		// Copies the issuer element including its tag and length bytes. Returns null when it
		// cannot be located or runs past the array.
		byte[] ret = null;
		int startIndex = indexOfIssuer(cert);
		if( startIndex != 0 ) {
			int len = lenOfTLV(cert, startIndex);
			if( (len != 0) && (startIndex + len <= cert.length) ) {
				ret = new byte[len];
				System.arraycopy(cert, startIndex, ret, 0, len);
			}
		}
		return ret;
	}

	/**
	 * Wyci¹ga z TLV certyfikatu (lub nie certyfikatu o takiej strukturze) drug¹ sekwencjê, czyli subjecta
	 * @param cert tablica TLV z którego chcemy wyci¹gn¹æ subjecta.
	 * @return subject w binarce TLV
	 */
	public static byte[] extractSubject(byte[] cert) {
		byte[] ret = null;
		int startIndex = indexOfIssuer(cert);
		if( startIndex != 0 ) {
			// From the issuer, skips the issuer itself and then the validity element to reach the
			// subject.
			startIndex += lenOfTLV(cert, startIndex);
			startIndex += lenOfTLV(cert, startIndex);
			int len = lenOfTLV(cert, startIndex);
			if( (len != 0) && (startIndex + len <= cert.length) ) {
				ret = new byte[len];
				System.arraycopy(cert, startIndex, ret, 0, len);
			}
		}
		return ret;
	}
	
	/**
	 * Zamienia wszystkie ma³e litery w stringu na du¿e i w stringu wywala wszystkie spacje, przecinki, œrednki i ³¹czniki.
	 * W zwi¹zku z tym mo¿e wywaliæ jakieœ niepasuj¹ce badziewia w œrodku i wywin¹æ nam numer.
	 * @param txt string do przerobienia
	 * @param acceptNonParityString czy ma byæ akceptowany string ze spacjami nie dziel¹cymi stringa przez 2
	 * @return zwraca binarke zapisan¹ w stringu
	 */
	public static byte[] txt2bin(String txt, boolean acceptNonParityString) {
		// Example: "0a 1B" is normalised to "0A1B" and becomes {0x0A, 0x1B}. An empty string gives
		// an empty array, since a count of 0 is even.
		byte[] result = null;
		char[] tempString = new char[txt.length()];
		int tempStringLen = 0;
		for(int i=0;i<txt.length();i++) {
			switch(txt.toCharArray()[i]) {
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9': {
					tempString[tempStringLen] = txt.toCharArray()[i];
					tempStringLen++;
				} break;
				case 'a':
				case 'A': {
					tempString[tempStringLen] = 'A';
					tempStringLen++;
				} break;
				case 'b':
				case 'B': {
					tempString[tempStringLen] = 'B';
					tempStringLen++;
				} break;
				case 'c':
				case 'C': {
					tempString[tempStringLen] = 'C';
					tempStringLen++;
				} break;
				case 'd':
				case 'D': {
					tempString[tempStringLen] = 'D';
					tempStringLen++;
				} break;
				case 'e':
				case 'E': {
					tempString[tempStringLen] = 'E';
					tempStringLen++;
				} break;
				case 'f':
				case 'F': {
					tempString[tempStringLen] = 'F';
					tempStringLen++;
				} break;
				// Space, semicolon, comma and hyphen are separators and are skipped wherever they
				// appear.
				case ' ':
				case ';':
				case ',':
				case '-': {
				} break;
				default: {
					// Any other character rejects the whole input with null.
					return result;
				}
			}
		}
		// An odd digit count is either rejected or padded with a leading '0'. Example: "ABC"
		// becomes "0ABC" and then {0x0A, 0xBC}.
		if(tempStringLen%2 == 1) {
			if(acceptNonParityString == false) {
				return result;
			} else {
				char[] temp2 = new char[tempStringLen+1]; 
				temp2[0] = '0';
				System.arraycopy(tempString, 0, temp2, 1, tempStringLen);
				tempString = temp2;
				tempStringLen++;
			}
		}
		// Each digit pair becomes one byte: the first digit is shifted into the high nibble and
		// the second is added as the low nibble. Example: "B7" gives 11 << 4 = 0xB0, plus 7 =
		// 0xB7.
		result = new byte[tempStringLen/2];
		for(int i=0;i<result.length;i++) {
			if(tempString[i*2] >= '0' && tempString[i*2] <= '9') {
				result[i] = (byte)((tempString[i*2]-'0') << 4);
			} else {
				result[i] = (byte)((tempString[i*2]-'A'+10) << 4);
			}
			if(tempString[i*2+1] >= '0' && tempString[i*2+1] <= '9') {
				result[i] += (byte)(tempString[i*2+1]-'0');
			} else {
				result[i] += (byte)(tempString[i*2+1]-'A'+10);
			}
		}
		return result;
	}

	/**
	 * Zami³uje binarkê na ze³ntego stringa hex
	 * @param bin binarka do przerobienia
	 * @param spaceChar rodzaj separatora
	 * @return zwraca binarke zapisan¹ w stringu
	 */
	public static String bin2txt(byte[] bin, char spaceChar) {
		// A separator of '\0' means no separator. The buffer holds 2 chars per byte, or 3 per byte
		// minus the final separator, so a non-empty bin is required when a separator is used.
		char[] temp;
 		if(spaceChar == '\0') {
 			temp = new char[bin.length*2]; 
 		} else {
 			temp = new char[bin.length*3 - 1];
 		}
 		int tempIndex = 0;
 		for(int i=0;i<bin.length;i++) {
 			short bin_i = (short)bin[i];
 			if(bin_i < 0) {
 				bin_i = (short)(bin_i+256);
 			}
 			// The nibble is added to '0'. Values above 9 overshoot '9', and adding 'A'-'9'-1 (7)
 			// moves them to 'A'..'F'. Example: 0xB7 is 183; 183/16 = 11 becomes 'B', and 183%16 =
 			// 7 becomes '7'.
 			temp[tempIndex] = (char)('0'+bin_i/16);
 			if(temp[tempIndex] > '9') {
 				temp[tempIndex] += ('A'-'9'-1);
 			}
 			tempIndex++;
 			temp[tempIndex] = (char)('0'+bin_i%16);
 			if(temp[tempIndex] > '9') {
 				temp[tempIndex] += ('A'-'9'-1);
 			}
 			tempIndex++;
 			// Separators go only between bytes, never after the last one.
 			if((spaceChar != '\0') && (i!=bin.length-1)) {
 				temp[tempIndex] = spaceChar;
 				tempIndex++;
 			}
 		}
 		return new String(temp);
	}

	/**
	 * U³adza NrSeryjny karty we wspólstawiên najbardziej wykorzystywana
	 * @param sn Nrseryjny do spacjowania
	 * @return Nr seryjny ze spacjami
	 */
	public static String spaceCardSerialNr(String sn) {
		// Splits into 4-character groups, for at most the first three breaks. The insert positions
		// 4, 9 and 14 allow for the spaces already added. Example: "1234567890123456" becomes
		// "1234 5678 9012 3456", and anything past 16 characters stays in the last group.
		StringBuilder ret = new StringBuilder(sn);
		if(ret.length() > 4) {
			ret.insert(4, ' ');
		}
		if(ret.length() > 9) {
			ret.insert(9, ' ');
		}
		if(ret.length() > 14) {
			ret.insert(14, ' ');
		}
		return ret.toString();
	}
	
	/**
	 * Zamienia tablicê bitow¹ na binarkê
	 * @param bits Tablica bitowa
	 * @return Binarka
	 */
	public static byte[] bitString2bin(boolean[] bits) {
		// Packs bits most-significant first: bit i sets position 7 - i%8 of its byte. Example:
		// {true, false, true} gives 0b10100000 = 0xA0.
		ArrayList<Byte> bList = new ArrayList<Byte>();
		int i;
		byte b = (byte)0;
		for(i=0;i<bits.length;i++) {
			if( bits[i] ) {
				b = (byte)((1 << (7-(i % 8))) | b);
			}
			// A byte is flushed after every eighth bit.
			if((i % 8) == 7) {
				bList.add(b);
				b = (byte)0;
			}
		}
		// A partial last byte is kept with its unused low bits set to zero.
		if( (bits.length % 8) != 0 ) {
			bList.add(b);
		}
		byte[] returnValue = new byte[bList.size()];
		for(i=0;i<returnValue.length;i++) {
			returnValue[i] = bList.get(i);
		}
		return returnValue;
	}
	
	/**
	 * Expects "#" followed by the hex of a DER SEQUENCE of UTF8Strings, and joins the strings with
	 * ", ". Returns null when the input is not in that form.
	 */
	private static String parsePostalAddress(String postalAddressBinaryString) {
		String s = null;
		if (postalAddressBinaryString.startsWith("#")) {
			byte[] paBin = CMUtil.txt2bin(postalAddressBinaryString.substring(1), false);
			// The whole decoded buffer must be exactly one SEQUENCE (tag 0x30) of at most 129
			// bytes. That keeps the length in short form, so the content starts at offset 2.
			if (paBin != null && paBin.length >= 2 && paBin[0] == (byte)0x30 && CMUtil.lenOfTLV(paBin, 0) == paBin.length && paBin.length <= 129) {
				String ret = "";
				int i = 2;
				int len;
				// Reads consecutive UTF8String (0x0C) elements with short-form lengths. The loop
				// stops at the first other tag or at a length that overruns the buffer.
				while (i + 1 < paBin.length && paBin[i] == 0x0C) {
					len = paBin[i+1];
					if (len < 0 || i + 2 + len > paBin.length) {
						break;
					}
					byte[] t1 = new byte[len];
					System.arraycopy(paBin, i+2, t1, 0, len);
					// Bytes are turned into text with the platform default charset.
					ret = ret + new String(t1) + ", ";
					i += len+2;
				}
				// Drops the trailing ", ". The result stays null when no string was read.
				if (ret.length() >= 2) {
					s = ret.substring(0, ret.length() - 2);
				}
			}
		}
		return s;
	}

	/**
	 * Same "#hex" input form, but for a single IA5String (tag 0x16) filling the whole buffer. Its
	 * entire value becomes the result.
	 */
	private static String parseIA5String(String ia5String) {
		String s = null;
		if (ia5String.startsWith("#")) {
			byte[] ia5Bin = CMUtil.txt2bin(ia5String.substring(1), false);
			if (ia5Bin != null && ia5Bin.length >= 2 && ia5Bin[0] == (byte)0x16 && CMUtil.lenOfTLV(ia5Bin, 0) == ia5Bin.length && ia5Bin.length <= 129) {
				byte[] t1 = new byte[ia5Bin.length-2];
				System.arraycopy(ia5Bin, 2, t1, 0, ia5Bin.length-2);
				s = new String(t1);
			}
		}
		return s;
	}
	
	/**
	 * Formatuje DN do bardziej poda¿nej formy z dziœlonym nowymi linami (do Toasta œwietnie sie nada
	 * @param act Activity z którego ma³pujemy (do chasorfu)
	 * @param DNname DN do pospawdzenia
	 * @return Sformatowany DN
	 */
	public static String formatDNString(Activity act, String DNname) {
		// Emits one "name = value" line per '=' in the DN. A name reaches back to the previous ",
		// " and a value runs forward to the next ", ". Example: "CN=Jan, O=Firma" gives "CN =
		// Jan\nO = Firma". The if-chain below renames some attributes and decodes some values,
		// picking each branch by a case-insensitive match on the name.
		String returnValue = "";
		int indexOfValue = 0;
		while (true) {
			// Searching from indexOfValue+1 moves past the previous '=', and the first search
			// starts at 1.
			indexOfValue = DNname.indexOf('=', indexOfValue+1);
			if (indexOfValue == -1) {
				break;
			}
			if (returnValue.length() != 0) {
				returnValue += '\n';
			}
			int j = indexOfValue;
			// Walks back until a comma followed by a space. If there is none, j reaches 0 and the
			// name starts at the beginning of the string.
			while (j != 0)
			{
				// Only ", " separates attributes, so a comma with no space after it stays inside a
				// value.
				if (DNname.toCharArray()[j] == ',' && DNname.toCharArray()[j+1] == ' ') {
					j += 2;
					break;
				}
				j--;
			}
			String valueName = DNname.substring(j, indexOfValue);
			j = indexOfValue;
			// Walks forward to the next ", ". Stepping back 2 leaves j on the value's last
			// character, and without a separator j stops at the last index.
			while ((j+1 != DNname.toCharArray().length))
			{
				if (DNname.toCharArray()[j] == ' ' && DNname.toCharArray()[j-1] == ',') {
					j -= 2;
					break;
				}
				j++;
			}
			// In the example, the first '=' is at 2, j stops at 5 and the value is substring(3,
			// 6), which is "Jan".
			String valueValue = DNname.substring(indexOfValue+1, j+1);
			if (valueName.equalsIgnoreCase("")) {
				if (valueValue.startsWith("\"") && valueValue.endsWith("\""))
					valueValue = valueValue.substring(1, valueValue.length()-1);
			} else {
				if (valueName.equalsIgnoreCase("")) {
					valueName = "";
					// A "#16..." hex value is decoded from index 5, skipping the '#', the two tag
					// digits and the two length digits.
					if (valueValue.startsWith("#16"))
						valueValue = new String(txt2bin(valueValue.substring(5), false));
				} else {
					if (valueName.equalsIgnoreCase("")) {
						valueName = "";
					} else {
						if (valueName.equalsIgnoreCase("")) {
							valueName = "SERIALNUMBER";
						} else {
							if (valueName.equalsIgnoreCase("")) {
								valueName = "";
							} else {
								if (valueName.equalsIgnoreCase("")) {
									valueName = "POSTALADDRESS";
									// Hex-encoded postal addresses become comma-joined text. An
									// unparsable value is kept as it was.
									String localValue = parsePostalAddress(valueValue);
									if (localValue != null) {
										valueValue = localValue;
									}
								} else {
									if (valueName.equalsIgnoreCase("")) {
										valueName = "";
										// Hex-encoded IA5String values are shown as text when
										// parseIA5String succeeds.
										String localValue = parseIA5String(valueValue);
										if (localValue != null) {
											valueValue = localValue;
										}
									}
								}
							}
						}
					}
				}
			}
			returnValue += valueName + " = " + valueValue;
		}
		return returnValue;
	}
	
	/**
	 * Porównuje ze sob¹ dwie tablice bajtów
	 */
	public static boolean byteArrayCmp(byte[] arr1, int arr1index,
			byte[] arr2, int arr2index, int len) {
		// True only when all len bytes match and both ranges fit in their arrays. A byte that
		// differs or a range that runs past its array gives false, and len 0 gives true.
		boolean returnValue = false;
		int i;
		for (i = 0; i < len; i++) {
			if (arr1.length > (arr1index+i) && arr2.length > (arr2index+i)) {
				if (arr1[arr1index + i] != arr2[arr2index + i])
					return returnValue;
			} else {
				return returnValue;
			}
		}
		returnValue = true;
		return returnValue;
	}
	
	/**
	 * Parsuje dane zapisane w formacie qcstatementów
	 * 
	 * @param act
	 *            - notnie strony wywo³uj¹cej
	 * @param qcStatements
	 *            - statements w binarce
	 * @return - opis statementów w tekœcie
	 */
	public static String parseQcStatements(Activity act, byte[] qcStatements) {
		// The default result is a hex dump of the whole input, so a layout that is not recognised
		// is still shown.
		String ret = CMUtil.bin2txt(qcStatements, ' ');
		// Requires an OCTET STRING with a 1..127 short-form length that wraps a SEQUENCE with its
		// own 2-byte header, so the first statement SEQUENCE sits at offset 4.
		if (   qcStatements.length > 4
			&& qcStatements[0] == 0x04
			&& qcStatements[2] == 0x30
			&& qcStatements[4] == 0x30
			&& qcStatements[1] <= 127
			&& qcStatements[1] > 0 ) {
			// qcSlen is the end of the OCTET STRING content, and statements are read from offset 4
			// up to it.
			int qcSlen = qcStatements[1] + 2;
			int statementNr = 1;
			for (int i = 4; i < qcSlen;) {
				// The first two branches match fixed 10-byte statements byte for byte and print a
				// localized label for each.
				if (   i+10 <= qcStatements.length 
					&& CMUtil.byteArrayCmp(qcStatements, i, new byte[] {0x30, 0x08, 0x06, 0x06, 0x04, 0x00, (byte)0x8e, 0x46, 0x01, 0x01}, 0, 10) ) {
					// The first recognised statement replaces the hex dump, and later ones are
					// appended on new lines with a running [n] number.
					if (statementNr == 1) {
						ret = "";
					} else {
						ret += "\n";
					}
					ret += "[" + statementNr + "] " + act.getString(R.string.TCertQCStatementsQcCompilance);
					statementNr++;
					i += 10;
					continue;
				} else if (   i+10 <= qcStatements.length
						   && CMUtil.byteArrayCmp(qcStatements, i, new byte[] {0x30, 0x08, 0x06, 0x06, 0x04, 0x00, (byte)0x8e, 0x46, 0x01, 0x04}, 0, 10) ) {
					if (statementNr == 1) {
						ret = "";
					} else {
						ret += "\n";
					}
					ret += "[" + statementNr + "] " + act.getString(R.string.TCertQCStatementsQcSSCD);
					statementNr++;
					i += 10;
					continue;
				} else if (   i+16 <= qcStatements.length
						   && CMUtil.byteArrayCmp(qcStatements, i, new byte[] {}, 0, 15) ) {
					if (statementNr == 1) {
						ret = "";
					} else {
						ret += "\n";
					}
					ret += "[" + statementNr + "] " + act.getString(R.string.TCertQCStatementsSubjectSignatureType) + " ";
					switch (qcStatements[i+15]) {
					case 1:
						ret += act.getString(R.string.TCertQCStatementsSubjectSignatureType1);
						break;
					case 2:
						ret += act.getString(R.string.TCertQCStatementsSubjectSignatureType2);
						break;
					case 3:
						ret += act.getString(R.string.TCertQCStatementsSubjectSignatureType3);
						break;
					case 4:
						ret += act.getString(R.string.TCertQCStatementsSubjectSignatureType4);
						break;
					default:
						ret += String.valueOf(qcStatements[i+15]);
					}
					statementNr++;
					i += 16;
					continue;
				} else if (   i+12 <= qcStatements.length
						   && CMUtil.byteArrayCmp(qcStatements, i, new byte[] {}, 0, 12) ) {
					if (statementNr == 1) {
						ret = "";
					} else {
						ret += "\n";
					}
					ret += "[" + statementNr + "] " + act.getString(R.string.TCertQCStatementsQcRFC3739);
					statementNr++;
					i += 12;
					continue;
				} else {
					// Any other statement is dumped as hex, header included. Its short-form length
					// must be non-negative and fit in the buffer, otherwise parsing stops and
					// keeps what was built so far. Example: 30 03 06 01 2A is dumped as 5 bytes.
					if (   i + 1 >= qcStatements.length
						|| qcStatements[i+1] < 0
						|| i + qcStatements[i+1] + 2 > qcStatements.length ) {
						break;
					}
					if (statementNr == 1) {
						ret = "";
					} else {
						ret += "\n";
					}
					ret += "[" + statementNr + "] ";
					byte[] unknownStatement = new byte[qcStatements[i+1] + 2];
					System.arraycopy(qcStatements, i, unknownStatement, 0, unknownStatement.length);
					ret += CMUtil.bin2txt(unknownStatement, ' ');
					statementNr++;
					i += unknownStatement.length;
					continue;
				}
			}
		}
		return ret;
	}
	
	//Funkcja czyta otherName
	public static String parseAltNameOtherName(byte[] altNameBin) {
		// Expects a [0] otherName (0xa0) with an OID at offset 2. It then skips the OID and a [0]
		// wrapper and returns the string inside. Example: a0 0c 06 03 2a 03 04 a0 05 0c 03 41 42
		// 43 gives "ABC".
		String s = null;
		if (altNameBin.length >= 10 && altNameBin[0] == (byte)0xa0 && altNameBin[2] == 0x06) {
			// Skips the 2-byte otherName header and the whole OID element (2 + length). A
			// negative, long-form length byte fails the i >= 4 check.
			int i = altNameBin[3]+4;
			if (i >= 4 && i < altNameBin.length && altNameBin[i] == (byte)0xa0) {
				i += 2;
				if (i + 1 < altNameBin.length) {
					switch (altNameBin[i]) {
					// Accepted string tags are UTF8String, NumericString, PrintableString,
					// IA5String and VisibleString. Any other tag gives null.
					case (byte)0x0c: case (byte)0x12: case (byte)0x13: case (byte)0x16: case (byte)0x1a: {
						int len = altNameBin[i+1];
						if (len >= 0 && i + 2 + len <= altNameBin.length) {
							byte[] localString = new byte[len];
							System.arraycopy(altNameBin, i+2, localString, 0, len);
							s = new String(localString);
						}
						} break;
					default:
						break;
					}
				}
			}
		}
		return s;
	}
	
	//Funkcja czyta dane z CRL distribution points
	public static String parseCRLDistributionPoints(byte[] crlBin) {
		// Walks OCTET STRING, then the SEQUENCE of distribution points, then each point's [0] and
		// its nested [0]. It takes one name per point and returns one name per line, or null as
		// soon as any step fails.
		String s = null;
		if (crlBin.length >= 12 && crlBin[0] == (byte)0x04) {
			int i = valueIndexOfTLV(crlBin, 0);
			if (i < crlBin.length && crlBin[i] == (byte)0x30) {
				i = valueIndexOfTLV(crlBin, i);
				if (i < crlBin.length) {
					String local_s = ""; 
					while (i < crlBin.length) {
						if (crlBin[i] == (byte)0x30) {
							i = valueIndexOfTLV(crlBin, i);
							if (i < crlBin.length && crlBin[i] == (byte)0xa0) {
								i = valueIndexOfTLV(crlBin, i);
								if (i < crlBin.length && crlBin[i] == (byte)0xa0) {
									i = valueIndexOfTLV(crlBin, i);
									if (i < crlBin.length) {
										// len includes the name's own header. lenLen recomputes
										// the header size from len so that only the value bytes
										// are copied. Example: 86 1A plus 26 bytes gives len 28,
										// lenLen 2 and 26 bytes of text.
										int len = lenOfTLV(crlBin, i);
										if (i+len <= crlBin.length) {
											int lenLen = 2;
											if (len > 127) {
												lenLen++;
											}
											if (len > 255) {
												lenLen++;
											}
											if (len < lenLen) {
												return s;
											}
											byte[] crlName = new byte[len-lenLen];
											System.arraycopy(crlBin, i+lenLen, crlName, 0, len-lenLen);
											local_s += new String(crlName) + "\n";
											// After one name the next byte must start another
											// distribution point SEQUENCE. A second name or any
											// extra field in the same point ends in null.
											i += len;
										} else {
											return s;
										}
									} else {
										return s;
									}
								} else {
									return s;
								}
							} else {
								return s;
							}
						} else {
							return s;
						}
					}
					// Removes the final newline. The loop runs at least once and every pass either
					// appends a line or returns.
					s = local_s.substring(0, local_s.length() - 1);
				}
			}
		}
		return s;
	}
	
	/**
	 * Walks OCTET STRING, then SEQUENCE, then each field. 0x80 is printed as a key identifier in
	 * hex and 0x82 as a serial number in hex. 0xa1 is read as its first GeneralName, and other
	 * tags get a hex header and value. Any malformed step returns null.
	 */
	public static String parseAuthorityKeyIdentifier(Context ctx, byte[] authKeyID) {
		String returnValue = null;
		if (authKeyID.length == 0 || authKeyID[0] != (byte)0x04) {
			return null;
		}
		int i = valueIndexOfTLV(authKeyID, 0);
		if (i >= authKeyID.length) {
			return null;
		}
		if (authKeyID[i] != (byte)0x30) {
			return null;
		}
		i = valueIndexOfTLV(authKeyID, i);
		if (i < authKeyID.length)
		{
			returnValue = "";
			while (i < authKeyID.length) {
				int len = lenOfTLV(authKeyID, i);
				if (i+len <= authKeyID.length) {
					// Header size is inferred from len, the same way as in
					// parseCRLDistributionPoints.
					int lenLen = 2;
					if (len > 127)
						lenLen++;
					if (len > 255)
						lenLen++;
					if (len < lenLen)
						return null;
					byte[] authKeyIDVal = new byte[len-lenLen];
					System.arraycopy(authKeyID, i+lenLen, authKeyIDVal, 0, len-lenLen);
					if (authKeyID[i] == (byte)0x80) {
						returnValue += ctx.getString(R.string.TCertAuthorityKeyIdentifierKeyIdentifier) + " " + CMUtil.bin2txt(authKeyIDVal, ' ') + "\n";
					} else if (authKeyID[i] == (byte) 0xa1) {
						returnValue += ctx.getString(R.string.TCertAuthorityKeyIdentifierCertIssuer) + "\n";
						// The [1] value wraps a GeneralName, and its tag in authKeyIDVal[0]
						// decides how the value is shown.
						int generalNameIndex = valueIndexOfTLV(authKeyIDVal, 0);
						if (authKeyIDVal.length == 0 || generalNameIndex > authKeyIDVal.length) {
							return null;
						}
						byte[] generalNameValue = new byte[authKeyIDVal.length - generalNameIndex];
						System.arraycopy(authKeyIDVal, generalNameIndex, generalNameValue, 0, authKeyIDVal.length - generalNameIndex);
						switch (authKeyIDVal[0]) {
						case (byte)0xa0: case (byte)0xa1: case (byte)0xa2: case (byte)0xa6: case (byte)0xa7: {
							returnValue += new String(generalNameValue);
							} break;
						// A directory name is parsed as an X500Principal and formatted line by
						// line. ctx must be an Activity for the cast, and a DN rejected by the
						// parser falls back to hex.
						case (byte)0xa4: {
							try {
								X500Principal x500 = new X500Principal(generalNameValue);
								returnValue += formatDNString((Activity)ctx, x500.getName(""));
							} catch (IllegalArgumentException ex) {
								returnValue += CMUtil.bin2txt(generalNameValue, ' ');
							}
							} break;
						default: {
								returnValue += CMUtil.bin2txt(generalNameValue, ' ');
							}
						}
						returnValue += '\n';
					} else if (authKeyID[i] == (byte) 0x82) {
						returnValue +=   ctx.getString(R.string.TCertAuthorityKeyIdentifierCertificateSerialNumber) + " "
							+ CMUtil.bin2txt(authKeyIDVal, ' ') + "\n";
					} else {
						byte[] tlvHeader = new byte[Math.min(lenLen + 1, len)];
						System.arraycopy(authKeyID, i, tlvHeader, 0, tlvHeader.length);
						returnValue += CMUtil.bin2txt(tlvHeader, ' ') + " " + CMUtil.bin2txt(authKeyIDVal, ' ') + "\n";
					}
					// Moves to the next field. The loop ends when i reaches the buffer end.
					i += len; 
				} else {
					return null;
				}
			}
			returnValue = returnValue.substring(0, returnValue.length()-1);
		}
		return returnValue;
	}
	
	/**
	 * Builds a short algorithm-and-size label. For RSA the size is the modulus bit length (a
	 * 2048-bit modulus gives 2048), and the elliptic-curve branch uses the curve's field size in
	 * bits. An algorithm that matches no branch gives an empty string.
	 */
	public static String getPublicKeyInfo(PublicKey key) {
		String returnValue = "";
		if (key.getAlgorithm().equals("RSA")) {
			returnValue = "RSA " + String.valueOf (((RSAPublicKey)key).getModulus().bitLength()) + "";
		} else if (key.getAlgorithm().equals("")) {
			returnValue = "" + ((ECPublicKey)key).getParams().getCurve().getField().getFieldSize() + "";
		} else if (key.getAlgorithm().equals("")) {
			returnValue = "";
			if (CMUtil.byteArrayCmp(key.getEncoded(), 13, new byte[] {}, 0, 11)) {
				returnValue += "";
			}
		}
		return returnValue;
	}
	
	public static String parseNetscapeCertType(Context ctx, byte[] netCertType) {
		String s = null;
		// Expects OCTET STRING 04 04 wrapping BIT STRING 03 02. Byte 4 is the unused-bits count
		// and byte 5 holds the flags.
		if (netCertType.length >= 6 && netCertType[0] == 0x04 && netCertType[1] == 0x04 && netCertType[2] == 0x03 && netCertType[3] == 0x02) {
			String local_s = "";
			// Each set flag bit from 0x80 down adds one localized line, and 0x08 is not checked.
			// Example: flags 0xA0 give the SSL-client and S/MIME lines.
			if ((netCertType[5] & 0x80) == 0x80) {
				local_s += ctx.getString(R.string.TNetscapeCertTypeSSLClientAuthentication) + "\n";
			}
			if ((netCertType[5] & 0x40) == 0x40) {
				local_s += ctx.getString(R.string.TNetscapeCertTypeSSLServerAuthentication) + "\n";
			}
			if ((netCertType[5] & 0x20) == 0x20) {
				local_s += ctx.getString(R.string.TNetscapeCertTypeSMIME) + "\n";
			}
			if ((netCertType[5] & 0x10) == 0x10) {
				local_s += ctx.getString(R.string.TNetscapeCertTypeObjectSigning) + "\n";
			}
			if ((netCertType[5] & 0x04) == 0x04) {
				local_s += ctx.getString(R.string.TNetscapeCertTypeSSLCA) + "\n";
			}
			if ((netCertType[5] & 0x02) == 0x02) {
				local_s += ctx.getString(R.string.TNetscapeCertTypeSMIMECA) + "\n";
			}
			if ((netCertType[5] & 0x01) == 0x01) {
				local_s += ctx.getString(R.string.TNetscapeCertTypeObjectSigningCA) + "\n";
			}
			// Returns null when no flag is set, otherwise the lines without the final newline.
			if (local_s.length() != 0) {
				s = local_s.substring(0, local_s.length() - 1);
			}
		}
		return s;
	}
	
	/**
	 * Needs at least 3 bytes from startIndex and a readable element. The tag at startIndex picks
	 * raw text, an X500 name, or a hex fallback.
	 */
	private static String parseGeneralName(Context ctx, byte[] name, int startIndex) {
		if (name.length - startIndex < 3) {
			return null;
		}
		byte[] nameBytes = CMUtil.valueOfTLV(name, startIndex);
		if (nameBytes == null) {
			return null;
		}
		switch (name[startIndex]) {
		// These tags have their value bytes shown directly as text.
		case (byte)0x80: case (byte)0x81: case (byte)0x82: case (byte)0x86: case (byte)0x87: {
				return new String(nameBytes);
			}
		case (byte)0x84: {
				try {
					X500Principal x500 = new X500Principal(nameBytes);
					// ctx must be an Activity for the cast. A DN that X500Principal rejects drops
					// through to the hex fallback.
					return CMUtil.formatDNString((Activity)ctx, x500.getName(""));
				} catch (IllegalArgumentException ex) {
					break;
				}
			}
		}
		return CMUtil.bin2txt(name, ' ');
	}
	
	/**
	 * Walks OCTET STRING, then SEQUENCE, then each AccessDescription SEQUENCE of an OID and a
	 * location. Only two recognised access methods produce output, and unknown ones are skipped
	 * silently.
	 */
	public static String parseAuthorityInformationAccess(Context ctx, byte[] aia) {
		String returnValue = null;
		if (aia.length < 16 || aia[0] != (byte)0x04) {
			return null;
		}
		int i = CMUtil.valueIndexOfTLV(aia, 0);
		if (i >= aia.length || aia[i] != (byte)0x30) {
			return null;
		}
		i = CMUtil.valueIndexOfTLV(aia, i);
		if (i >= aia.length) {
			return null;
		}
		returnValue = "";
		while (i < aia.length) {
			if (aia[i] != (byte)0x30) {
				return null;
			}
			i = CMUtil.valueIndexOfTLV(aia, i);
			if (i >= aia.length || aia[i] != (byte)0x06) {
				return null;
			}
			if (i + 1 >= aia.length) {
				return null;
			}
			int len = (int)aia[i+1];
			// The OID length must be short form and leave at least one byte after it for the
			// location.
			if (len < 0 || i + 1 + len >= aia.length) {
				return null;
			}
			// A method is recognised when its OID has 8 content bytes that match one of two fixed
			// patterns.
			if (   len == 8 
				&& CMUtil.byteArrayCmp(aia, i+2, new byte[] {}, 0, 8)
				) {
				// Skips the OID element (len + 2) to the GeneralName, prints it, then skips the
				// GeneralName too.
				i += len+2;
				returnValue += ctx.getString(R.string.TAuthorityInformationAccessOCSP) + " " + parseGeneralName(ctx, aia, i) + "\n";
				i += CMUtil.lenOfTLV(aia, i);
			} else if (   len == 8 
					&& CMUtil.byteArrayCmp(aia, i+2, new byte[] {}, 0, 8)
					) {
				i += len+2;
				returnValue += ctx.getString(R.string.TAuthorityInformationAccessCAIssuers) + " " + parseGeneralName(ctx, aia, i) + "\n";
				i += CMUtil.lenOfTLV(aia, i);
			} else {
				i += len+2;
				i += CMUtil.lenOfTLV(aia, i);
			}
		}
		// Returns null when nothing was recognised. Otherwise it drops the final newline.
		if (returnValue.length() != 0) {
			returnValue = returnValue.substring(0, returnValue.length()-1);
		} else {
			return null;
		}
		return returnValue;
	}
	
	/**
	 * Turns OID content bytes into dotted text. The first byte holds the first two arcs, and each
	 * later arc is base-128 with the high bit meaning "more bytes follow". Example: 2A 86 48 86 F7
	 * 0D gives "1.2.840.113549" (0x2A = 42 gives 1.2; 86 48 gives 6*128 + 72 = 840). Returns null
	 * when the range overruns the array.
	 */
	private static String oid2String(byte[] oid, int startIndex, int length) {
		if (oid.length < startIndex + length)
			return null;
		String returnValue = "";
		if (oid[startIndex] >= 80) {
			returnValue += "2." + (oid[startIndex]-80) + '.';
		} else if (oid[startIndex] >= 40) {
			returnValue += "1." + (oid[startIndex]-40) + '.';
		} else {
			returnValue += "0." + oid[startIndex] + '.';
		}
		long value = 0;
		for (int i = startIndex+1; i < startIndex+length; i++) {
			if (value != 0)
				value <<= 7;
			// The low 7 bits of each byte are added. A byte without the high bit (non-negative as
			// a signed byte) completes the arc.
			value |= oid[i] & 0x7F;
			if (oid[i] >= 0) {
				returnValue += value + ".";
				value = 0;
			}
		}
		// A pending value at the end means the last arc was cut off, so the OID is rejected.
		if (value != 0)
			return null;
		// Removes the trailing dot.
		returnValue = returnValue.substring(0, returnValue.length()-1);
		return returnValue;
	}
	
	/**
	 * Walks OCTET STRING, then SEQUENCE, then each PolicyInformation: a policy OID followed by
	 * optional qualifiers. Each qualifier is either a pointer string (IA5String) or a notice
	 * SEQUENCE with an optional reference and optional text. Every output item is a labelled line,
	 * and any unexpected tag or overrun returns null for the whole extension.
	 */
	public static String parseCertificatePolicies(Context ctx, byte[] certPolic) {
		String returnValue = null;
		if (certPolic.length < 24) {
			return null;
		}
		if (certPolic[0] != (byte)0x04) {
			return null;
		}
		int i = CMUtil.valueIndexOfTLV(certPolic, 0);
		if (i >= certPolic.length) {
			return null;
		}
		if (certPolic[i] != (byte)0x30) {
			return null;
		}
		i = CMUtil.valueIndexOfTLV(certPolic, i);
		if (i >= certPolic.length) {
			return null;
		}
		returnValue = "";
		while(i < certPolic.length) {
			if (certPolic[i] != (byte)0x30) {
				return null;
			}
			// policyEnd marks the end of this PolicyInformation, so the code can tell whether
			// qualifiers follow the OID.
			int policyEnd = i + CMUtil.lenOfTLV(certPolic, i);
			i = CMUtil.valueIndexOfTLV(certPolic, i);
			if (i >= certPolic.length) {
				return null;
			}
			if (certPolic[i] != 0x06) {
				return null;
			}
			if (i + 1 >= certPolic.length) {
				return null;
			}
			int len = certPolic[i+1];
			// Only short-form OID lengths are handled.
			if (len < 0 || len > 127) {
				return null;
			}
			if (i + 1 + len >= certPolic.length) {
				return null;
			}
			returnValue += ctx.getString(R.string.TCertificatePoliciesPolicyIdentifier) + " ";
			String oidString = oid2String(certPolic, i+2, len);
			if (oidString == null) {
				return null;
			}
			if (oidString.contentEquals("")) {
				returnValue += ctx.getString(R.string.TCertificatePoliciesAnyPolicy);
			} else {
				returnValue += oidString;
			}
			returnValue += "\n";
			i += len+2;
			// A policy with no qualifiers moves straight on to the next one.
			if (i >= policyEnd) {
				continue;
			}
			if (certPolic[i] != (byte)0x30) {
				return null;
			}
			int policyQualifiersLen = CMUtil.lenOfTLV(certPolic, i);
			if (i + policyQualifiersLen > certPolic.length) {
				return null;
			}
			int k = CMUtil.valueIndexOfTLV(certPolic, i);
			// k - i is the offset inside the qualifiers SEQUENCE, so qualifiers are read until its
			// length is used up.
			while (k-i < policyQualifiersLen) {
				if (certPolic[k] != (byte)0x30) {
					return null;
				}
				k = CMUtil.valueIndexOfTLV(certPolic, k);
				if (k + 1 >= certPolic.length) {
					return null;
				}
				if (certPolic[k] != 0x06) {
					return null;
				}
				// Every qualifier id must be an OID with exactly 8 content bytes, and the two
				// branches match it against fixed patterns.
				if (certPolic[k+1] != 0x08) {
					return null;
				}
				if (CMUtil.byteArrayCmp(certPolic, k+2, new byte[] {}, 0, 8)) {
					returnValue += ctx.getString(R.string.TCertificatePoliciesPolicyQualifierId) + " " 
									+ ctx.getString(R.string.TCertificatePoliciesPolicyQualifierIdCPS) + "\n";
					// Skips the 10-byte qualifier-id element. The pointer string must follow.
					k += 10;
					if (k >= certPolic.length || certPolic[k] != 0x16) {
						return null;
					}
					returnValue += ctx.getString(R.string.TCertificatePoliciesPolicyQualifier) + " ";
					byte[] CPSuri = CMUtil.valueOfTLV(certPolic, k);
					if (CPSuri == null) {
						return null;
					}
					returnValue += new String(CPSuri) + "\n";
					k += CMUtil.lenOfTLV(certPolic, k);
				} else if (CMUtil.byteArrayCmp(certPolic, k+2, new byte[] {}, 0, 8)) {
					returnValue += ctx.getString(R.string.TCertificatePoliciesPolicyQualifierId) + " " 
									+ ctx.getString(R.string.TCertificatePoliciesPolicyQualifierIdUnotice) + "\n";
					k += 10;
					if (k >= certPolic.length || certPolic[k] != (byte)0x30) {
						return null;
					}
					returnValue += ctx.getString(R.string.TCertificatePoliciesPolicyQualifier) + " ";
					k = CMUtil.valueIndexOfTLV(certPolic, k);
					if (k >= certPolic.length) {
						return null;
					}
					if (certPolic[k] == (byte)0x30) {
						returnValue += ctx.getString(R.string.TCertificatePoliciesNoticeReference)
									+ " ";
						k = CMUtil.valueIndexOfTLV(certPolic, k);
						if (k >= certPolic.length) {
							return null;
						}
						switch (certPolic[k]) {
						case 0x0c: case 0x16: case 0x1a: {
								returnValue += ctx.getString(R.string.TCertificatePoliciesOrganization)
								+ " ";
								byte[] DisplayText = CMUtil.valueOfTLV(certPolic, k);
								if (DisplayText == null) {
									return null;
								}
								returnValue += new String(DisplayText) + "\n";
								// Skips the organization string and then the element after it
								// inside the notice reference, printing neither.
								k += CMUtil.lenOfTLV(certPolic, k);
								k += CMUtil.lenOfTLV(certPolic, k);
							} break;
						default: {
								return null;
							}
						}
					}
					// Explicit text is optional and is read only while k is still inside the
					// qualifiers.
					if (k-i < policyQualifiersLen) {
						switch (certPolic[k]) {
						case 0x0c: case 0x16: case 0x1a: {
								returnValue += ctx.getString(R.string.TCertificatePoliciesDisplayText)
										+ " ";
								byte[] DisplayText = CMUtil.valueOfTLV(certPolic, k);
								if (DisplayText == null) {
									return null;
								}
								returnValue += new String(DisplayText) + "\n";
								k += CMUtil.lenOfTLV(certPolic, k);
							} break;
						default: {
								return null;
							}
						}
					}
				} else {
					return null;
				}
			}
			// Moves past the qualifiers. They are taken to be the last part of the
			// PolicyInformation.
			i += policyQualifiersLen;
		}
		if (returnValue.length() == 0) {
			return null;
		}
		returnValue = returnValue.substring(0, returnValue.length()-1);
		return returnValue;
	}
	
	/**
	 * Pins the orientation that is currently shown by combining the configuration orientation with
	 * the display rotation. Example: rotation 180 in portrait gives reverse portrait.
	 * unlockScreenOrientation undoes this by handing orientation back to the sensor.
	 */
	@SuppressWarnings("deprecation")
	public static void lockScreenOrientation(Activity act) {
		int orientation = act.getApplicationContext().getResources().getConfiguration().orientation;
		int rotation = act.getWindowManager().getDefaultDisplay().getRotation();
		DisplayMetrics metrics = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		if (rotation == Surface.ROTATION_0) {
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} else if (rotation == Surface.ROTATION_90) {
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}   else if (rotation == Surface.ROTATION_180) {
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
		}  else if (rotation == Surface.ROTATION_270) {
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
		}
	}
	
	public static void unlockScreenOrientation(Activity act) {
		act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
	
	
	/**
	 * Error codes 48 and 50 share one localized message, and 224 and 225 each have their own. Any
	 * other code is formatted with String.format from the generic error text, errorText and
	 * errorCode.
	 */
	public static String getCardErrorText(Context ctx, String errorText, int errorCode) {
		String returnValue;
		switch (errorCode) {
		case 48: case 50:
			returnValue = ctx.getString(R.string.ToCardRemoved);
			break;
		case 224:
			returnValue = ctx.getString(R.string.ToNoCardInReader);
			break;
		case 225:
			returnValue = ctx.getString(R.string.ToUnknownCard);
			break;
		default:
			returnValue = String.format("", ctx.getString(R.string.ToCardErrorText), errorText, errorCode);
		}
		return returnValue;
	}
	
	/**
	 * Searches startLocation recursively, depth-first. Hidden or unreadable directories are
	 * skipped, and a listFiles failure yields an empty list. File names are matched in lower case,
	 * and a file whose name fits both enabled searches is added twice.
	 */
	public static ArrayList<File> listCertificateFiles(File startLocation, boolean searchPKCS12, boolean searchCER) {
		ArrayList<File> returnValue = new ArrayList<File>();
		if (startLocation.exists() && startLocation.canRead() && !startLocation.isHidden()) {
			File[] fileList = startLocation.listFiles();
			if (fileList == null) {
				return returnValue;
			}
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i].isDirectory()) {
					// The recursive call applies the exists, readable and not-hidden checks to
					// each subdirectory.
					returnValue.addAll(listCertificateFiles(fileList[i], searchPKCS12, searchCER));
				} else {
					if (fileList[i].isFile() && fileList[i].exists() && fileList[i].canRead()) {
						if (   searchPKCS12
							&& (   fileList[i].getName().toLowerCase().endsWith("")
								|| fileList[i].getName().toLowerCase().endsWith("") ) ) {
							returnValue.add(fileList[i]);
						}
						if (   searchCER
							&& (   fileList[i].getName().toLowerCase().endsWith("")) ) {
							returnValue.add(fileList[i]);
						}
					}
				}
			}
		}
		return returnValue;
	}
	
	public static String getCertificateFileName(Activity act, byte[] cert) {
		// This default is returned whenever parsing throws.
		String ret = "certificate.cer";
		try {
			CertificateFactory certFactory = CertificateFactory.getInstance("");
			InputStream in = new ByteArrayInputStream(cert);
			X509Certificate x509 = (X509Certificate) certFactory.generateCertificate(in);
			// Takes the subject's common name and cuts it at the first ';'.
			ret = CMUtil.extractCommonName(act, x509.getSubjectX500Principal().toString());
			if (ret.contains(";")) {
				ret = ret.substring(0, ret.indexOf(';'));
			}
			char[] cn = ret.toCharArray();
			for (int i = 0; i < cn.length; i++) {
				// Every character other than an ASCII letter or digit becomes '_'. Example: "Jan
				// Kowalski" becomes "Jan_Kowalski".
				if (   cn[i] < '0'
					|| (cn[i] > '9' && cn[i] < 'A')
					|| (cn[i] > 'Z' && cn[i] < 'a')
					|| cn[i] > 'z'
					) {
					cn[i] = '_';
				}
			}
			ret = new String(cn) + "";
		} catch (Exception ex) {
		}
		return ret;
	}

	/**
	 * Pairs a DER-encoded certificate with its private key in Java serialization form, as produced
	 * by parsePfxFile.
	 */
	public static class CertAndKey {
		public byte[] encodedCert;
		public byte[] serializedKey;
		public CertAndKey(byte[] encodedCert, byte[] serializedKey) {
			this.encodedCert = encodedCert;
			this.serializedKey = serializedKey;
		}
	}
	
	/**
	 * Returns null after showing a warning toast when the store will not open, holds no key entry,
	 * or has a certificate or key of the wrong type. context must be an Activity for the toasts.
	 */
	public static CertAndKey parsePfxFile(Context context, InputStream in, String password) {
		CertAndKey returnValue = null;
		Certificate cert = null;
		Key key = null;
		try {
	        KeyStore keyStore = KeyStore.getInstance("PKCS12");
	        keyStore.load(in, password.toCharArray());
	        // Takes the first alias that has a key, together with its certificate. If no alias has
	        // one, key stays null and the file is reported as invalid.
	        for(Enumeration<String> e = keyStore.aliases(); e.hasMoreElements(); ) {
	        	String bagName = e.nextElement();
	            cert = keyStore.getCertificate(bagName);
	            key = keyStore.getKey(bagName, password.toCharArray());
	        	if (key != null) {
	        		break;
	        	}
           }
		} catch (Exception ex) {
			// Any failure while loading or reading the store is reported as a wrong password.
			ToastWarning((Activity)context, context.getString(R.string.ToCertFilePasswordInvalid));
			return null;
		}
		if (cert == null || key == null) {
			ToastWarning((Activity)context, context.getString(R.string.ToCertFileInvalid));
			return returnValue;
		}
		if (!cert.getType().equals("")) {
			ToastWarning((Activity)context, context.getString(R.string.ToCertTypeInvalid));
			return returnValue;
		}
		if (!key.getAlgorithm().equals("RSA")) { //Chwilowo tylko RSA na chomiaczka
			ToastWarning((Activity)context, context.getString(R.string.ToCertKeyInvalid));
			return returnValue;
		}
		//sprawdzamy, czy klucz jest pelnym kluczem RSA CRT
		try {
			// A key that is not an RSA CRT key fails the cast. The resulting exception and any
			// missing component both lead to the key-invalid warning.
			RSAPrivateCrtKey rsaKey = (RSAPrivateCrtKey)key;
			if (   rsaKey.getCrtCoefficient() == null
				|| rsaKey.getModulus() == null
				|| rsaKey.getPrimeExponentP() == null
				|| rsaKey.getPrimeExponentQ() == null
				|| rsaKey.getPrimeP() == null
				|| rsaKey.getPrimeQ() == null
				|| rsaKey.getPrivateExponent() == null
				|| rsaKey.getPublicExponent() == null
				) {
				throw new Exception();
			}
		} catch (Exception ex) {
			ToastWarning((Activity)context, context.getString(R.string.ToCertKeyInvalid));
			return returnValue;
		}
		// A failure while encoding or serializing leaves the result null with no toast.
		try {
			byte[] certEncoded = cert.getEncoded();
	        ByteArrayOutputStream keyStream = new ByteArrayOutputStream();
	        ObjectOutputStream keyWriter = new ObjectOutputStream(keyStream);
	        keyWriter.writeObject(key);
	        byte[] keySerialized = keyStream.toByteArray ();
	        returnValue = new CertAndKey(certEncoded, keySerialized);
		} catch (Exception ex) {
		}
		return returnValue;
	}

	/**
	 * Format daty, na którym siê opieram
	 * 
	 * @param d
	 *            data do przerobienia
	 * @return data w formacie string
	 */
	public static String date2txt(Date d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		// Calendar months start at 0, so 1 is added to get the calendar month number.
		return String.format("", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Wysy³a wypowiedŸ na ekran u¿ytkownika w oryginalnym Toascie naszym
	 * 
	 * @param act - Activity naszej aplikacji
	 * @param text - text jaki chcemy przekazaæ
	 */
	public static void ToastWarning(Activity act, String text) {
		// Builds a long, centred toast from the warning layout and puts text into its text view.
		// The layout root is looked up in the activity's current view tree.
		LayoutInflater inflater = act.getLayoutInflater();
		View layout = inflater.inflate(R.layout.toastwarning, (ViewGroup) act
				.findViewById(R.id.LToastWarningRoot));
		Toast to = new Toast(act);
		to.setDuration(Toast.LENGTH_LONG);
		to.setGravity(Gravity.CENTER, 0, 0);
		to.setView(layout);
		TextView tv = (TextView) layout.findViewById(R.id.TToastWarningText);
		tv.setText(text);
		to.show();
	}

	/**
	 * Same as ToastWarning, but uses the info layout and its text view.
	 */
	public static void ToastInfo(Activity act, String text) {
		LayoutInflater inflater = act.getLayoutInflater();
		View layout = inflater.inflate(R.layout.toastinfo, (ViewGroup) act
				.findViewById(R.id.LToastInfoRoot));
		Toast to = new Toast(act);
		to.setDuration(Toast.LENGTH_LONG);
		to.setGravity(Gravity.CENTER, 0, 0);
		to.setView(layout);
		TextView tv = (TextView) layout.findViewById(R.id.TToastInfoText);
		tv.setText(text);
		to.show();
	}
}
