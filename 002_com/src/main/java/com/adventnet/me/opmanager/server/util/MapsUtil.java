package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.regex.Pattern;

/**
 * The Google map page (FileConstants.MAP_HTML_FILE): the map key a user gives, the checksum of an
 * uploaded page and its copy in place of the page.
 */
public class MapsUtil {

	private static MapsUtil mapsUtil = null;
	private static final Pattern INVALID_KEY = Pattern.compile("(?i).*([<>\"'/]|script|javascript:).*", Pattern.DOTALL);

	public static synchronized MapsUtil getInstance() {
		if (mapsUtil == null) {
			mapsUtil = new MapsUtil();
		}
		return mapsUtil;
	}

	/** A key holds none of &lt; / &gt; " ' nor script. */
	public boolean isValidMapKey(String mapKey) {
		return mapKey != null && !mapKey.trim().isEmpty() && !INVALID_KEY.matcher(mapKey).matches();
	}

	/** The MD5 checksum of the file, in lower-case hex. */
	public String getFileChecksum(File file) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	public boolean copyFile(File from, File to) {
		try {
			if (to.getParentFile() != null) {
				to.getParentFile().mkdirs();
			}
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "MapsUtil:: copyFile " + from + " to " + to, ex);
			return false;
		}
	}

	/** Puts the map key into the page's map script address (key=...), after "sensor=false&language=en". */
	public void replaceContentInExistingFile(String fileName, String mapKey) {
		try {
			File file = new File(fileName);
			String content = new String(Files.readAllBytes(file.toPath()), "UTF-8");
			if (content.matches("(?s).*sensor=false&language=en&key=[^\"'&\\s]*.*")) {
				content = content.replaceAll("sensor=false&language=en&key=[^\"'&\\s]*", "sensor=false&language=en&key=" + java.util.regex.Matcher.quoteReplacement(mapKey));
			} else {
				content = content.replace("sensor=false&language=en", "sensor=false&language=en&key=" + mapKey);
			}
			Files.write(file.toPath(), content.getBytes("UTF-8"));
		} catch (Exception ex) {
			OpManagerLogger.printErr(1, "MapsUtil:: replaceContentInExistingFile " + fileName, ex);
		}
	}
}
