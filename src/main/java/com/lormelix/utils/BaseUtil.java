/*
 * Static helpers for a desktop smart-card client: date and hex formatting, Base64 encoding,
 * digests, DN attribute extraction, file and stream I/O, and Swing message dialogs. printLog and
 * getLogfile share one append-only log file in the user's home directory: printLog writes to it
 * through writeFileLog, and getLogfile reads it back whole. Base64 output comes from encode, which
 * splits input into 3-byte groups for encodeFullBlock and encodeBlock, and both map bits through
 * getChar. checkPkcs11Wrapper copies a bundled library resource into a system folder through
 * writePkcsFile, and falls back to showMessage and a save dialog when that fails.
 */
package com.lormelix.utils;

import com.lormelix.enums.LogType;
import com.lormelix.exception.EtugramCardException;

import java.awt.Component;
import java.awt.Font;
import java.awt.TrayIcon;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.UUID;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class BaseUtil {

	private static final String m_timeFormat = "HH:mm:ss.SSS";
	private static final String m_dateFormat = "dd.MM.yyyy HH:mm:ss";
	private static final String m_jsonDateFormat = "'new Date('yyyy, MM, dd, HH, mm, ss')'";

	/**
	 * A multiple of 4, so encode does not round it down when it is passed as the wrap width.
	 */
	public static final int BASE64DEFAULTLENGTH = 64;
	public static final String LINE_SEPARATOR = "\n";
	
	public static final String imagePath="/tr/ebg/etugramcard/images/";

	/**
	 * Returns a fresh object on each call; only writePkcsFile and checkPkcs11Wrapper need an
	 * instance.
	 */
	public static BaseUtil getInstance() {
		return new BaseUtil();
	}

	public static String getGuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * A null date yields null. A new formatter per call keeps formatter state from being shared
	 * across threads.
	 */
	public static String date2str(Date d) {
		String s = null;
		try {
			SimpleDateFormat f = new SimpleDateFormat(m_dateFormat);
			if (d != null)
				s = f.format(d);
		} catch (Exception ex) {
			System.err.println("Error formating date: " + ex);
		}
		return s;
	}

	/**
	 * Returns null for a null date. Formatting errors are printed to stderr and also yield null.
	 */
	public static String date2json(Date d) {
		String s = null;
		try {
			// The quoted parts are literal text. A script Date counts months from 0, so the month is
			// written one lower: 5 March gives new Date(yyyy, 02, 05, ...).
			SimpleDateFormat f = new SimpleDateFormat(m_jsonDateFormat);
			if (d != null)
				s = f.format(d).replaceFirst(", \\d\\d, ", String.format(", %02d, ", d.getMonth()));
		} catch (Exception ex) {
			System.err.println("Error formating date: " + ex);
		}
		return s;
	}

	/**
	 * convert time to String
	 * 
	 * @param d
	 *            Date object
	 * @return time as string
	 */
	public static String time2str(Date d) {
		String s = null;
		try {
			SimpleDateFormat f = new SimpleDateFormat(m_timeFormat);
			if (d != null)
				s = f.format(d);
		} catch (Exception ex) {
			System.err.println("Error formating date: " + ex);
		}
		return s;
	}

	/**
	 * creates hex string from byte array
	 * 
	 * @param arr
	 *            byte array
	 * @return equivalent hex String
	 */
	public static String bin2hex(byte[] arr) {
		// Integer.toHexString sign-extends negative bytes, so (byte)0x80 gives "ffffff80". Only
		// the last two digits are kept, and a single digit such as "a" is padded to "0a".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < arr.length; i++) {
			String str = Integer.toHexString(arr[i]);
			if (str.length() == 2)
				sb.append(str);
			if (str.length() < 2) {
				sb.append("0");
				sb.append(str);
			}
			if (str.length() > 2)
				sb.append(str.substring(str.length() - 2));
		}
		return sb.toString();
	}

	/**
	 * Reads two characters per byte. An odd-length or non-hex string throws inside the loop, and
	 * the bytes decoded before that point are returned. A null string gives an empty array.
	 */
	public static byte[] hex2bin(String hexString) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			for (int i = 0; hexString != null && i < hexString.length(); i += 2) {
				String tmp = hexString.substring(i, i + 2);
				Integer x = new Integer(Integer.parseInt(tmp, 16));
				bos.write(x.byteValue());
			}
		} catch (Exception ex) {
			System.err.println("Error converting hex string: " + ex);
		}
		return bos.toByteArray();
	}

	/**
	 * alg is a MessageDigest algorithm name; an unknown name throws NoSuchAlgorithmException.
	 */
	public static byte[] getDigest(byte[] tohash, String alg)
			throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance(alg);
		return md.digest(tohash);
	}

	/**
	 * Takes the text after the first "CN=" up to the next comma, or up to the closing quote when
	 * the value is quoted. For "CN=Test User,O=Org", idx1 is 3 and the comma is at 12, so idx2 is
	 * 11 and the result is "Test User". When no terminator is found, idx2 is negative and the rest
	 * of the string is returned.
	 */
	public static String getCN(String dn) {
		String cn = null;
		int idx1 = 0, idx2 = 0;
		System.out.println("DN: " + dn);
		idx1 = dn.indexOf("CN=");
		if (idx1 >= 0) {
			idx1 += 3;
			if (dn.charAt(idx1) == '"') {
				idx1++;
				idx2 = dn.indexOf("\"", idx1) - 1;
			} else {
				idx2 = dn.indexOf(",", idx1) - 1;
			}
			if (idx2 > 0) {
				cn = dn.substring(idx1, idx2 + 1);
			} else
				cn = dn.substring(idx1);
			System.out.println("CN: " + cn);
		}
		return cn;
	}

	/**
	 * Same scan as getCN, keyed on "SERIALNUMBER=". Both the DN and the result are printed to
	 * stdout.
	 */
	public static String getSerialnumber(String dn) {
		String serialNumber = null;
		int idx1 = 0, idx2 = 0;
		System.out.println("DN: " + dn);
		idx1 = dn.indexOf("SERIALNUMBER=");
		if (idx1 >= 0) {
			idx1 += "SERIALNUMBER=".length();
			if (dn.charAt(idx1) == '"') {
				idx1++;
				idx2 = dn.indexOf("\"", idx1) - 1;
			} else {
				idx2 = dn.indexOf(",", idx1) - 1;
			}
			if (idx2 > 0) {
				serialNumber = dn.substring(idx1, idx2 + 1);
			} else
				serialNumber = dn.substring(idx1);
			System.out.println("SN: " + serialNumber);
		}
		return serialNumber;
	}

	public static byte[] str2data(String str, String codepage)
			throws UnsupportedEncodingException {
		return str.getBytes(codepage);
	}

	/**
	 * BigInteger reads the array as big-endian two's complement, so {0xFF} gives -1, and {0x00,
	 * 0xFF} gives 255.
	 */
	public static BigInteger ByteToBigInteger(byte[] value) {
		return new BigInteger(value);
	}

	/**
	 * The level prefix goes only to the console. The file receives just the timestamped message.
	 */
	public static void printLog(LogType logType , String message) {
			if(logType==LogType.INFO)
				System.out.print("INFO:");
			else if(logType==LogType.DEBUG)
				System.out.print("DEBUG:");
			else if(logType==LogType.WARN)
				System.out.print("WARN:");
			else if(logType==LogType.ERROR)
				System.out.print("ERROR:");
			String logMessage="["+time2str(new Date())+"] "+message;
			System.out.println(logMessage);
			
			writeFileLog(logMessage);
			
	}

	/**
	 * With MessageType.NONE, msg is treated as a PKCS#11 return-code name. Known codes are
	 * replaced by fixed text and given a severity, and any other text is shown as a warning. For
	 * every other type, msg is shown as is.
	 */
	public static void showMessage(TrayIcon.MessageType type, String msg,
			Component frame) {
		String msgContent = null;
		if (type == TrayIcon.MessageType.NONE) {
			if (msg.equals("OK")) {
				msgContent = "\u00c4\u00b0\u00c5\u0178lem Ba\u00c5\u0178ar\u00c4\u00b1l\u00c4\u00b1 bir \u00c5\u0178ekilde ger\u00c3\u00a7ekle\u00c5\u0178ti";
				type = TrayIcon.MessageType.INFO;
			} else if (msg.equals("CKR_PIN_INCORRECT")) {
				msgContent = "Yanl\u00c4\u00b1\u00c5\u0178 Pin Numaras\u00c4\u00b1";
				type = TrayIcon.MessageType.WARNING;
			} else if (msg.equals("CKR_PIN_INVALID")) {
				msgContent = "Ge\u00c3\u00a7ersiz Pin Numaras\u00c4\u00b1";
				type = TrayIcon.MessageType.WARNING;
			} else if (msg.equals("CKR_PIN_LEN_RANGE")) {
				msgContent = "Pin Numaran\u00c4\u00b1z Ge\u00c3\u00a7ersiz bir uzunlukta";
				type = TrayIcon.MessageType.ERROR;
			} else if (msg.equals("CKR_PIN_LOCKED")) {
				msgContent = "Pin Kilitlendi";
				type = TrayIcon.MessageType.WARNING;
			} else {
				type = TrayIcon.MessageType.WARNING;
				msgContent = msg;
			}
		} else
			msgContent = msg;

		String boxHead;
		int messageIcon;

		switch (type) {
		case INFO:
			boxHead = "Bilgilendirme";
			messageIcon = JOptionPane.INFORMATION_MESSAGE;
			break;
		case WARNING:
			messageIcon = JOptionPane.WARNING_MESSAGE;
			boxHead = "Uyar\u00c4\u00b1";
			break;
		// Reached for ERROR. NONE never gets here, because the branch above always replaces it.
		default:
			messageIcon = JOptionPane.WARNING_MESSAGE;
			boxHead = "Uyari";
			break;
		}

		// Sets the font globally in UIManager, so every later option pane uses it too.
		UIManager
				.put("OptionPane.messageFont", new FontUIResource(new Font(
						"Segoe UI", Font.BOLD, 15)));
		JOptionPane.showMessageDialog(frame, msgContent, boxHead, messageIcon);
	}

	/**
	 * wrap is rounded down to a multiple of 4 (66 becomes 64), and a value of 3 or less disables
	 * line breaks. encLen is only an initial buffer size: 10 bytes give (12/3)*4 = 16 characters,
	 * plus room for separators.
	 */
	public static String encode(byte[] raw, int wrap) {
		int encLen = (raw.length + 2) / 3 * 4;
		if (wrap > 3) {
			wrap -= wrap % 4;
			encLen += 2 * encLen / wrap;
		} else {
			wrap = Integer.MAX_VALUE;
		}

		StringBuffer encoded = new StringBuffer(encLen);
		int len3 = raw.length / 3 * 3;
		int outLen = 0;
		for (int i = 0; i < len3; i += 3) {
			// A newline is added before a block that would overflow the line, so no line ends with
			// a separator.
			if (outLen + 4 > wrap) {
				encoded.append(LINE_SEPARATOR);
				outLen = 0;
			}
			encoded.append(encodeFullBlock(raw, i));
			outLen += 4;
		}

		// With 49 bytes and wrap 64, the 16 full blocks fill the line exactly, so the padded final
		// block starts on a new line. With 48 bytes, nothing follows and no newline is added.
		if (outLen >= wrap && len3 < raw.length) {
			encoded.append(LINE_SEPARATOR);
		}

		if (len3 < raw.length) {
			encoded.append(encodeBlock(raw, raw.length, len3));
		}

		return encoded.toString();
	}

	/**
	 * Packs three bytes big-endian into 24 bits, then takes 6-bit groups from the low end and
	 * fills the output from index 3 backwards.
	 */
	protected static char[] encodeFullBlock(byte[] raw, int offset) {
		int block = 0;
		for (int i = 0; i < 3; i++) {
			block <<= 8;
			block += 0xff & raw[offset + i];
		}

		block = ((raw[offset] & 0xff) << 16) + ((raw[offset + 1] & 0xff) << 8)
				+ (raw[offset + 2] & 0xff);

		// now extract 4 6-bit blocks and look them up in char table
		char[] base64 = new char[4];
		for (int j = 3; j >= 0; j--) {
			int sixBit = block & 0x3f;
			base64[j] = getChar(sixBit);
			block >>= 6;
		}

		return base64;
	}

	/**
	 * Maps 0-25 to A-Z, 26-51 to a-z, 52-61 to 0-9, 62 to '+' and 63 to '/'. Any value outside
	 * 0-63 gives '?'.
	 */
	protected static char getChar(int sixBit) {
		if (sixBit >= 0 && sixBit < 26) {
			return (char) ('A' + sixBit);
		}

		if (sixBit >= 26 && sixBit < 52) {
			return (char) ('a' + (sixBit - 26));
		}

		if (sixBit >= 52 && sixBit < 62) {
			return (char) ('0' + (sixBit - 52));
		}

		if (sixBit == 62) {
			return '+';
		}

		if (sixBit == 63) {
			return '/';
		}

		return '?';
	}

	/**
	 * Encodes the last one or two bytes; positions past the end of the array count as zero. slack
	 * is the number of real bytes minus one.
	 */
	protected static char[] encodeBlock(byte[] raw, int rawLen, int offset) {
		int block = 0;
		int slack = rawLen - offset - 1;
		int end = (slack >= 2) ? 2 : slack;
		for (int i = 0; i < 3; i++) {
			byte b = (offset + i < raw.length) ? raw[offset + i] : (byte) 0;
			// Converts the signed byte to 0-255 so that adding it does not borrow from the higher
			// bits.
			int neuter = (b < 0) ? b + 256 : b;
			block <<= 8;
			block += neuter;
		}

		// now extract 4 6-bit blocks and look them up in char table
		char[] base64 = new char[4];
		for (int j = 3; j >= 0; j--) {
			int sixBit = block & 0x3f;
			base64[j] = getChar(sixBit);
			block >>= 6;
		}

		// One leftover byte (slack 0) ends in "==", and two leftover bytes (slack 1) end in a
		// single "=".
		if (slack < 1) {
			base64[2] = '=';
		}

		if (slack < 2) {
			base64[3] = '=';
		}

		return base64;
	}

	public static byte[] getBytesFromFile(File file) throws IOException {

		// The array size is an int, so files longer than Integer.MAX_VALUE are rejected before
		// allocation.
		long length = file.length();
		if (length > Integer.MAX_VALUE) {
			throw new IOException("File is too large!");
		}
		byte[] bytes = new byte[(int) length];

		int offset = 0;
		int numRead = 0;

		InputStream is = new FileInputStream(file);
		try {

			// read may return fewer bytes than requested, so it loops until the array is full or
			// read returns -1.
			while (offset < bytes.length
					&& (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
				offset += numRead;
			}
		} finally {
			is.close();
		}

		// An early end of stream leaves the array partly filled, which is reported as an
		// IOException instead of returning short data.
		if (offset < bytes.length) {
			throw new IOException("Could not completely read file "
					+ file.getName());
		}

		return bytes;
	}

	/**
	 * Failures are printed and swallowed, so logging never interrupts the caller. Each entry is
	 * prefixed with CRLF and a space.
	 */
	private static void writeFileLog(String msj) {
		try {
			String tempPath = System.getProperty("user.home");
			FileWriter fw = new FileWriter(tempPath + "/etugracm-log.txt", true); // the
																		// true
																		// will
																		// append
																		// the
																		// new
																		// data
			fw.write("\r\n "+msj);// appends the string to the file
			fw.close();

		} catch (Exception ex) {
			System.out
					.println("msj can't be saved to log file caused by  : "
							+ ex.getMessage());
		}
	}

	/**
	 * Reads the same file that writeFileLog appends to. A missing or unreadable file becomes
	 * CANT_READ_LOGFILE.
	 */
	public static byte[] getLogfile() throws EtugramCardException {
		try {
			String tempPath = System.getProperty("user.home");
			File logfile = new File(tempPath + "/etugracm-log.txt");
			return getBytesFromFile(logfile);
		} catch (Exception ex) {
			throw new EtugramCardException(EtugramCardException.CANT_READ_LOGFILE,
					"Log Dosyası Alınamadı! Sebep :" + ex.getMessage());
		}
	}

	/**
	 * Overwrites any existing file. Errors during the final flush or close are ignored, while
	 * errors from opening or writing propagate.
	 */
	public static void writeBytesToFile(File theFile, byte[] bytes)
			throws IOException {

		BufferedOutputStream bos = null;

		try {
			FileOutputStream fos = new FileOutputStream(theFile);
			bos = new BufferedOutputStream(fos);
			bos.write(bytes);
		} finally {
			if (bos != null) {
				try {
					bos.flush();
					bos.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Reads 16 KB chunks until -1 and collects them in memory. The stream is not closed here, so
	 * the caller still owns it.
	 */
	public static byte[] getByteArrayFromInputStream(InputStream in)
			throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int nRead;
		byte[] data = new byte[16384];
		while ((nRead = in.read(data, 0, data.length)) != -1) {
			buffer.write(data, 0, nRead);
		}
		buffer.flush();

		return buffer.toByteArray();
	}

	/**
	 * Copies a classpath resource byte-for-byte to the given file.
	 */
	public void writePkcsFile(File pkcsWrapFile) throws IOException {
		InputStream pkcsIn = getClass().getResourceAsStream(
				"/tr/ebg/wrapper/pkcs11wrapper.dll");
		byte[] wrapperFile = getByteArrayFromInputStream(pkcsIn);
		writeBytesToFile(pkcsWrapFile, wrapperFile);
	}

	/**
	 * The presence of SysWOW64 selects that folder over System32. The library is written only when
	 * it is missing, and success returns true. Any failure logs the error, shows a message, and
	 * offers a save dialog for a manual copy; false is returned whether or not the user saves.
	 */
	public Boolean checkPkcs11Wrapper(Component fromObj) throws IOException {
		Boolean isX86 = true;
		String filePath = "c:\\windows\\system32\\";
		String filePath64 = "c:\\windows\\SysWOW64\\";
		if (new File(filePath64).exists())
			isX86 = false;
		try {
			if (isX86) {
				File pkcsWrapFile = new File(filePath + "pkcs11wrapper.dll");
				if (!pkcsWrapFile.exists())
					writePkcsFile(pkcsWrapFile);
			} else {
				File pkcsWrapFile = new File(filePath64 + "pkcs11wrapper.dll");
				if (!pkcsWrapFile.exists())
					writePkcsFile(pkcsWrapFile);
			}
			return true;
		} catch (Exception ex) {
			printLog(LogType.ERROR,"Occuring un expected error When saving pkcs11Wrapper to system :"+ex.getMessage());
			if (isX86)
				showMessage(
						TrayIcon.MessageType.ERROR,
						"Pkcs11Wrapper Dll'i  Y\u00c3\u00bcklenemedi.L\u00c3\u00bctfen C:\\Windows\\System32 klas\u00c3\u00b6r\u00c3\u00bcn\u00c3\u00bcn Alt\u00c4\u00b1na kopyalay\u00c4\u00b1n\u00c4\u00b1z",
						null);
			else
				showMessage(
						TrayIcon.MessageType.ERROR,
						"Pkcs11Wrapper Dll'i  Y\u00c3\u00bcklenemedi.L\u00c3\u00bctfen C:\\Windows\\SysWOW64  klas\u00c3\u00b6r\u00c3\u00bcn\u00c3\u00bcn Alt\u00c4\u00b1na kopyalay\u00c4\u00b1n\u00c4\u00b1z",
						null);
			JFileChooser fileCh = new JFileChooser();
			fileCh.setApproveButtonToolTipText("pkcs11wrapper.dll Dosyas\u00c4\u00b1n\u00c4\u00b1z Kaydediniz");
			fileCh.setApproveButtonText("Kaydet");
			File wrapFile = new File("pkcs11wrapper.dll");
			fileCh.setSelectedFile(wrapFile);
			int returnVal = fileCh.showSaveDialog(fromObj);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File saveFile = fileCh.getSelectedFile();
				writePkcsFile(saveFile);
				showMessage(TrayIcon.MessageType.INFO, "Dosya Kay\u00c4\u00b1t Edildi.",
						null);
			} else
				showMessage(TrayIcon.MessageType.INFO, "\u00c4\u00b0\u00c5\u0178lem \u00c4\u00b0ptal Edildi.",
						null);
			return false;
		}
	}
	public static boolean InsertLog(String UreitmId,String TcKimlikNo,String Aciklama,String CertificateSN, String Hata,String islemiYapan,String Sonuc) throws EtugramCardException{
		try{
			String log=UreitmId+";"+TcKimlikNo+";"+Aciklama+";"+CertificateSN+";"+Hata+";"+islemiYapan+";"+Sonuc+";"+19;
			
			return true;
		}catch(Exception ex){
			throw new EtugramCardException(50,"Uretim Log can't be inserted caused by :"+ ex.getMessage());
		}
	}
	public static byte[] getHash(byte [] data) throws NoSuchAlgorithmException	{
		return MessageDigest.getInstance("SHA-256").digest(data);
	}
	
	/**
	 * The value runs from after attr= up to the next ',' or '/', or to the end of the string. For
	 * "O=Org,C=US" and attr "O", the result is "Org". Quotes are not handled, and a null DN or a
	 * missing attribute gives null.
	 */
	public static String getDnPart(String dn,String attr)	{
		String name = null;
		int idx1,idx2;
		if(dn != null)	{
			idx1 = dn.indexOf(attr + "=");
			if(idx1 != -1)	{
				idx1 += (attr.length() + 1);
				idx2 = idx1;		
				while((idx2 < dn.length()) && (dn.charAt(idx2) != ',') && (dn.charAt(idx2) != '/'))
					idx2++;
				name = dn.substring(idx1, idx2);	
			}
		}
		return name;
	}
	/**
	 * Encodes as UTF-8. Exceptions are passed to EtugramCardException.handleException with code 8.
	 */
	public static byte[] stringToByte(String strValue) throws EtugramCardException	{
		byte[] bValue = null;
		try	{
			bValue = strValue.getBytes("UTF-8");
		}
		catch (Exception ex)	{
			EtugramCardException.handleException(ex,8);
		}	
		return bValue;
	}
	/**
	 * Decodes as UTF-8, with the same exception handling as stringToByte.
	 */
	public static String byteToString(byte[] bValue) throws UnsupportedEncodingException, EtugramCardException	{
		String decodedString = null;		
		try	{
			decodedString = new String(bValue,"UTF-8");
		}
		catch (Exception ex)	{
			EtugramCardException.handleException(ex,8);
		}
		return decodedString;
	}		
	public static String getTempPath() throws EtugramCardException {
		try {
			return System.getProperty("java.io.tmpdir");	
		}
		catch(Exception ex) {
			throw new EtugramCardException(EtugramCardException.CANT_GET_TEMP_PATH,ex.getMessage());
		}		
	}

	/**
	 * Unlike bin2hex, this does not pad: 0x0A gives "a" and 0xFF gives "ff".
	 */
	public static String byteToHex(byte b) {
		int i = b & 0xFF;
		return Integer.toHexString(i);
	}
	
	/**
	 * Drops everything up to the last '/' and then the last '\\', and returns the text after the
	 * first dot of the name that remains. "C:\\dir\\a.tar.gz" gives "tar.gz", a name with no dot
	 * gives "", and null gives null.
	 */
	public static String getExtensionFromName(String filename) {
	    if (filename == null) {
	        return null;
	    }
	    String afterLastSlash = filename.substring(filename.lastIndexOf('/')+1);
	    int afterLastBackslash = afterLastSlash.lastIndexOf('\\') + 1;
	    int dotIndex = afterLastSlash.indexOf('.', afterLastBackslash);
	    return (dotIndex == -1) ? "" : afterLastSlash.substring(dotIndex + 1);
	}
	
	/**
	 * Built from a new GregorianCalendar, so it holds the current time in the default time zone.
	 */
	public static XMLGregorianCalendar getXMLGregorianCalendarNow() throws DatatypeConfigurationException	{
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        DatatypeFactory datatypeFactory = DatatypeFactory.newInstance();
        return datatypeFactory.newXMLGregorianCalendar(gregorianCalendar);
	}

	/**
	 * Uses the first interface that reports a hardware address, written as uppercase hex pairs
	 * joined by dashes, such as "00-1A-2B-3C-4D-5E". Interfaces without an address are skipped,
	 * and the result is empty when none has one.
	 */
	public static String getMacAddress() throws EtugramCardException {	
    	try {
    		StringBuilder sb = new StringBuilder();
            Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
            while( networks.hasMoreElements()) {
                NetworkInterface inter = networks.nextElement();
                byte[] mac = inter.getHardwareAddress();
                if( mac == null )
                    continue;
                for( int i = 0; i < mac.length; i++ ) {
                    sb.append( String.format( "%02X%s", mac[i], ( i < mac.length - 1 ) ? "-" : "" ));
                }
                break;
          }
          return sb.toString();
        } catch (Exception ex) {
        	throw new EtugramCardException(EtugramCardException.CANT_HANDLE_MACADDRESS,"MAC Adresi Alınamdı!");
        }	
}
}
