/*
 * Loads ping settings from the ping properties file into static fields shared with subclasses,
 * which parse ping command output with the compiled patterns. initPingParams must run before any
 * pattern or count is read. It reads the file as text, pulls key=value entries out with a regex,
 * sets the numeric settings, then builds either the Windows or the Unix/Mac patterns depending on
 * os.name. Patterns for the other platform stay null.
 */
package com.me.opmanager.server.statuspoll;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public abstract class PingPatternHandler implements DefaultPingPatterns {

	/**
	 * Holds 4 only until setCommonParams assigns it; after that a missing "count" key gives 1.
	 */
	protected static int count = 4;
	protected static int successCount = 0;
	protected static int failureCount = 0;
	protected static int timeout = 0;
	protected static int retries = 0;
	protected static String packetSize = null;
	protected static boolean useICMPForIntf=false;
	protected static String pingPropsTable = "PingSettings";
	protected static String replyFrom;
	protected static String bytes;
	protected static String unix_matcher;
	protected static String ttlExpiredString=null;
	public static Pattern windows_PacketLossPattern;
	public static Pattern windows_ResponseTimePattern;
	public static Pattern unix_PacketLossPattern;
	public static Pattern unix_ResponseTimePattern;
	
	protected static void initPingParams() throws PingPatternException {
		setParams();
	}

	private static void setParams() throws PingPatternException {
		String text = getPingPropertyAsText();
		setCommonParams(text);
		boolean windows = System.getProperty("os.name").toLowerCase().startsWith("windows");
		if (windows) {
			setWinParams(text);
		} else {
			setUnixParams(text);
		}
	}

	private static void setCommonParams(String text) {
		packetSize = getValue(text, "packetSize", null);
		// A NumberFormatException ends the block at the first bad number, so that setting and
		// every later one keep their previous values, with nothing reported.
		try {
			count = Integer.parseInt(getValue(text, "count", "1"));
			successCount = Integer.parseInt(getValue(text, "successCount", "0"));
			failureCount = Integer.parseInt(getValue(text, "failureCount", "0"));
			// LEE_PING_COUNT of 1, also its default, becomes 1 ping on Windows and 2 elsewhere;
			// any other value, e.g. 5, is used as given.
			if(NmsUtil.leeEnabled) {
			    int lee_count = Integer.parseInt(System.getProperty("LEE_PING_COUNT", "1"));
			    boolean windows = System.getProperty("os.name").toLowerCase().startsWith("windows");
			    count = lee_count == 1 ? windows ? 1 : 2 : lee_count;
			}
			timeout = Integer.parseInt(getValue(text, "timeout", "1"));
			retries = Integer.parseInt(getValue(text, "retries", "0"));
		} catch (NumberFormatException e) {
		}
		OpManagerLogger.printLog(1,"PingPatternHandler :: " + "packet count :: " + count + " timeout :: " + timeout+"  retries :: "+retries);
	}
	/**
	 * Returns the fallback toRet when the key is absent from the text.
	 */
	private static String getValue(String text, String name, String toRet) {
        try {
            toRet = getMatchString(text, name);
        } catch (PingPatternException e) {
        }
        return toRet;
    }
	private static void setWinParams(String text) throws PingPatternException {
		// ReplyFrom, bytes and the response-time and packet-loss keys are required, and a missing
		// one throws; only the TTL-expired text is optional.
		replyFrom = getMatchString(text, "ReplyFrom");
		bytes = getMatchString(text, "bytes");
		try{
			ttlExpiredString = getMatchString(text,"Windows_ttlExpired");
		}catch(PingPatternException e){
			ttlExpiredString = null;
		}
		String responseTime = getMatchString(text, "Windows_ResponseTime");
		String packetLoss = getMatchString(text, "Windows_PacketLoss");
		// For response-time text T, this matches T, one punctuation character, digits and then
		// "ms", so "T=23ms" captures 23.
		windows_ResponseTimePattern = Pattern.compile(responseTime + "\\p{Punct}(\\d+)ms", Pattern.CASE_INSENSITIVE);
		windows_PacketLossPattern = Pattern.compile("(\\d+)\\p{Punct}" + packetLoss, Pattern.CASE_INSENSITIVE);
		// For language "sp", the separator before the loss text must be a literal percent sign
		// rather than any punctuation.
		if(NmsUtil.language != null && "sp".equalsIgnoreCase(NmsUtil.language)){
			windows_PacketLossPattern = Pattern.compile("(\\d+)%" + packetLoss, Pattern.CASE_INSENSITIVE);
		}
	}

	private static void setUnixParams(String text) throws PingPatternException {
		// Overrides whatever successCount the file gave.
		successCount = 2;
		unix_matcher = getMatchString(text, "Unix_Matcher");
		// Whitespace is stripped from the configured texts, so output is matched against them
		// without spaces.
		String responseTime = getMatchString(text, "Unix_ResponseTime").replaceAll("\\s+","");
		String packetLoss = getMatchString(text, "Unix_PacketLoss").replaceAll("\\s+","");
		unix_PacketLossPattern = Pattern.compile("(\\d+)\\p{Punct}" + packetLoss, Pattern.CASE_INSENSITIVE);
		if (System.getProperty("os.name").toLowerCase().startsWith("mac")) {
			// The unescaped dot lets any one character sit between the digit runs, and at least
			// two digits are needed, so "T=0.045ms" gives group 1 "0.045" and group 2 "ms".
			unix_ResponseTimePattern = Pattern.compile(responseTime + "=(\\d+.?\\d+)(\\w+)", Pattern.CASE_INSENSITIVE);
		} else {
			unix_ResponseTimePattern = Pattern.compile(responseTime + "\\p{Punct}(\\d+.?\\d+)(\\w+)" + unix_matcher.replaceAll("\\s+",""), Pattern.CASE_INSENSITIVE);
		}
	}

	private static String getMatchString(String output, String match) throws PingPatternException {
		String NL = System.getProperty("line.separator");
		try {
			// The name is used as an unanchored regex, so the first place name= appears wins, even
			// inside a longer key. (.*) stops at the line end, so the capture is the rest of that
			// line.
			Pattern pt = Pattern.compile(match + "=(.*)" + NL + "*", Pattern.MULTILINE);
			Matcher mt = pt.matcher(output);
			if (mt.find()) {
				return mt.group(1);
			} else {
				throw new PingPatternException("No matcher property for " + match + " in Conf\\Ping.properties");
			}
		} catch (PatternSyntaxException pex) {
			throw new PingPatternException(pex.getMessage(), pex);
		}
	}

	private static String getPingPropertyAsText() throws PingPatternException {
		String toRet = "";
		InputStream is = null;
		try {
			is = new FileInputStream(FileConstants.PING_PROPERTIES);
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuilder text = new StringBuilder();
			String NL = System.getProperty("line.separator");
			String line = null;
			while ((line = br.readLine()) != null) {
				// Only lines whose first character is '#' are dropped; an indented comment line is
				// kept.
				if (!line.trim().equals("") && !line.startsWith("#")) {
					text.append(line + NL);
				}
			}
			toRet = text.toString();
		} catch (IOException io) {
			throw new PingPatternException(io.getMessage(), io);
		} finally {
			// Runs in finally so the file is released even when reading fails; close errors are
			// ignored.
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
		return toRet;
	}
	
	public static boolean useICMPForIntf() {
		return useICMPForIntf;
	}

}
