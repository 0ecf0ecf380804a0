package com.me.opmanager.extranet.utils.server;

import com.adventnet.nms.util.FileConstants;

import java.io.File;

/**
 * A folder of the Central/probe communication under the server's state folder ("buffer",
 * "communication/highpriority", "communication/<probe name>"), where data waiting to be sent is kept.
 */
public class FileHandler {

	private File dir;

	public FileHandler(String path) {
		dir = new File(path);
	}

	/**
	 * The path of the named folder under the state folder.
	 */
	public static String getFilePath(String name) {
		return FileConstants.STATE_DIR + name;
	}

	/**
	 * The names of the files waiting in the folder; none when the folder does not exist yet.
	 */
	public String[] list() {
		String[] names = dir.list();
		return names == null ? new String[0] : names;
	}
}
