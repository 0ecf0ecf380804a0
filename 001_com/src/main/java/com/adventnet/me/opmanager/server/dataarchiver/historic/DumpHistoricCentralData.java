/*
 * Takes CSV archives uploaded by probes and files them under the central store, one at a time, on
 * a background worker. addZipToQueue moves an incoming zip into UnProcessed/<probeID>, reads the
 * lookup table and time range out of its name, and puts a HistoricCentralParams on the shared
 * static queue. run takes each entry, extracts the zip into a CSV at a path built from the probe
 * root, module, date and file name, and re-zips it through DumpHistoricDataUtil.zipCSVFile. It
 * then deletes the incoming zip and records the outcome in DataArchiveHistoricFiles. The queue
 * exists only after the constructor has run on a server whose role is 1.
 */
package com.adventnet.me.opmanager.server.dataarchiver.historic;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DumpHistoricCentralData implements Runnable {
    /**
     * Shared by every caller of addZipToQueue and the worker; each construction in server role 1
     * replaces it with a new, empty queue.
     */
    static BlockingQueue<HistoricCentralParams> queue = null;
    static DumpHistoricCentralData handle = null;

    public DumpHistoricCentralData() {
	// In any other role no queue is created here, so addZipToQueue has nothing to put entries on.
	if (NmsUtil.getServerRole() == 1) {
	    queue = new LinkedBlockingQueue();

	    // A worker thread is started only for a handle set before this constructor runs;
	    // getInstance assigns handle only after construction returns.
	    if (handle != null) {
		new Thread(handle).start();
	    }
	}
    }

    /**
     * Synchronized so concurrent first calls build only one instance.
     */
    public static synchronized DumpHistoricCentralData getInstance () {
	if (handle == null) {
	    handle = new DumpHistoricCentralData();
	}

	return handle;
    }

    /**
     * Blocks on take until a zip is queued, then handles entries one at a time in arrival order,
     * adding one status row per entry. An exception escaping the loop ends it, and with it this
     * worker.
     */
    public void run() {
	try {
	    while (true) {
		// Reset for every entry so an earlier success never carries over to the next one.
		int status = HistoricDataConstants.DUMP_FAILED;
		HistoricCentralParams historicCentralParams = queue.take();
		File file = new File(historicCentralParams.zipFileName);
		if (file.exists()) {
		    if (writeAndZipData(historicCentralParams, file)) {
			status = HistoricDataConstants.DUMP_SUCCESS;
			// A failed delete of the incoming zip is only reported; the entry still counts as
			// DUMP_SUCCESS.
			if (deleteZipFile(file)) {
			    System.out.println("Successfully written the archive file");
			} else {
			    System.err.println("Failed to delete zip file");
			}
		    } else {
			System.err.println("Failed to write in csv file");
		    }
		} else {
		    System.out.println("Archive File does not exists");
		}
		updateStatusInDB(historicCentralParams, status);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Returns true only when a target path could be built and zipCSVFile reports success. The CSV
     * path is stored in the params before extraction so updateStatusInDB can record its zip path
     * later; when no path can be built the params keep no CSV file and the row gets '-'.
     */
    private boolean writeAndZipData (HistoricCentralParams historicCentralParams, File zipFile) {
	boolean status = false;
	try {
	    String fileName = getFileNameFromLookUpTable(historicCentralParams);
	    if (fileName == null) {
		return status;
	    }

	    File file = new File(fileName);
	    historicCentralParams.setCSVFile(file);

	    File parentFile = file.getParentFile();
	    if (!parentFile.exists()) {
		parentFile.mkdirs();
	    }
	    if (!file.exists()) {
		file.createNewFile();
	    }

	    InputStream fis = null;
	    ZipInputStream zis = null;
	    FileOutputStream fos = null;
	    BufferedOutputStream bos = null;
	    try {
		fis = new FileInputStream(zipFile);
		zis = new ZipInputStream(new BufferedInputStream(fis));
		ZipEntry zipEntry;
		// Each entry opens a new stream on the same CSV file, which truncates it, so afterwards
		// the file holds the last entry's bytes; a single-entry archive yields exactly its CSV. An
		// archive with no entries leaves the empty file created above.
		while ((zipEntry = zis.getNextEntry()) != null) {
		    byte[] data = new byte[4096];
		    int count;
		    fos = new FileOutputStream(file);
		    bos = new BufferedOutputStream(fos, 4096);
		    while ((count = zis.read(data, 0, 4096)) != -1) {
			bos.write(data, 0, count);
		    }
		    bos.flush();
		}
		// Reached only when extraction threw nothing, so a partial CSV is never zipped.
		status = DumpHistoricDataUtil.zipCSVFile(file);
	    } catch (Exception ex) {
		ex.printStackTrace();
	    } finally {
		try {
		    if (bos != null) {
			bos.close();
		    }
		    if (fos != null) {
			fos.close();
		    }
		    if (zis != null) {
			zis.close();
		    }
		} catch (Exception ex) {
		    ex.printStackTrace();
		}
	    }

	} catch (Exception ex) {
	    ex.printStackTrace();
	    status = false;
	}
	return status;
    }

    private boolean deleteZipFile(File zipFileName) {
	boolean status = false;
	try {
	    status = zipFileName.delete();
	} catch (Exception ex) {
	    ex.printStackTrace();
	    status = false;
	}
	return status;
    }

    /**
     * Adds a new row on every call rather than updating one. startTime and endTime must be decimal
     * millisecond strings; a null or non-numeric value makes parseLong throw, the exception is
     * printed and no row is added. FILE_PATH holds the zip path only on success, otherwise
     * NULL_STR.
     */
    private static void updateStatusInDB (HistoricCentralParams historicCentralParams, int status) {
	try {
	    DataObject dObj = DataAccess.constructDataObject();
	    Row fileRow = new Row(HistoricDataConstants.HISTORIC_TABLE);
	    fileRow.set(HistoricDataConstants.TIME_COLUMN, new Long(System.currentTimeMillis()));
	    fileRow.set(HistoricDataConstants.LOOKUP_COLUMN, historicCentralParams.lookUpTableName);
	    fileRow.set(HistoricDataConstants.STATUS_COLUMN, status);
	    fileRow.set(HistoricDataConstants.STARTTIME_COLUMN, Long.parseLong(historicCentralParams.startTime));
	    fileRow.set(HistoricDataConstants.ENDTIME_COLUMN, Long.parseLong(historicCentralParams.endTime));
	    if (historicCentralParams.getCSVFile() != null && status == HistoricDataConstants.DUMP_SUCCESS) {
		fileRow.set(HistoricDataConstants.PATH_COLUMN, DumpHistoricDataUtil.getZipFilePath(historicCentralParams.getCSVFile()));
	    } else {
		fileRow.set(HistoricDataConstants.PATH_COLUMN, HistoricDataConstants.NULL_STR);
	    }
	    fileRow.set(HistoricDataConstants.PROBEID_COLUMN, historicCentralParams.probeID);
	    dObj.addRow(fileRow);
	    DataAccess.add(dObj);
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    /**
     * Concatenates probe root, module folder, optional date folder and file name with no
     * separators added between them. A missing root, module folder or file name gives null; a
     * missing date folder is simply left out.
     */
    private String getFileNameFromLookUpTable (HistoricCentralParams historicCentralParams) {
	try {
	    String fileName = DumpHistoricDataUtil.getRootPathCentral(historicCentralParams.probeID);
	    if (fileName == null) {
		return null;
	    }

	    String modulePath = DumpHistoricDataUtil.getModuleFolderPath(historicCentralParams.lookUpTableName);
	    if (modulePath == null) {
		return null;
	    }
	    fileName = fileName + modulePath;

	    String datePath = DumpHistoricDataUtil.getDateFolderPath(historicCentralParams.startTime);
	    if (datePath != null) {
		fileName = fileName + datePath;
	    }

	    String fname = DumpHistoricDataUtil.getFileName(historicCentralParams.lookUpTableName, historicCentralParams.startTime, historicCentralParams.endTime);
	    if (fname == null) {
		return null;
	    }
	    else{
		fileName = fileName + fname;
	    }

	    return fileName;
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
	return null;
    }

    /**
     * The zip is moved first and queued only if the rename succeeds, so a zip that cannot be moved
     * stays where it was and is never processed. The queued path is the new location, which run
     * later opens and deletes.
     */
    public static void addZipToQueue (String zipFileName, String probeID) {
	try {
	    if (zipFileName != null) {
		String unprocessedPath = DumpHistoricDataUtil.getRootPath() + HistoricDataConstants.UNPROCESSED;
		String newFileName = unprocessedPath + File.separatorChar + probeID + File.separatorChar + new File(zipFileName).getName();
		// Example: probeID '..' canonicalises the target into the root folder itself, outside
		// unprocessedPath, so the zip is left untouched.
		if (!isInsideFolder(new File(unprocessedPath), new File(newFileName))) {
		    System.err.println("Archive file path is outside the unprocessed folder");
		    return;
		}
		if(new File(zipFileName).renameTo(new File(newFileName))) {
		    String fileName = new File(zipFileName).getName();
		    // Everything from the first '.zip' on is dropped; a name without '.zip' makes
		    // substring throw after the file has already been moved, and nothing is queued.
		    fileName = fileName.substring(0, fileName.indexOf(".zip"));
		    StringTokenizer st = new StringTokenizer(fileName, HistoricDataConstants.DELIM_STR);
		    String lookUpTableName = null;
		    String startTime = null;
		    String endTime = null;
		    String tableName = null;
		    HistoricCentralParams historicCentralParams = null;
		    // Example: 'T1,1000,2000.zip' gives three tokens, so lookup table T1 with start 1000
		    // and end 2000; tokens after the third are ignored. With one or two tokens only the
		    // first is kept as tableName and both times stay null.
		    if (st.countTokens() > 2) {
			lookUpTableName = (String) st.nextElement();
			startTime = (String) st.nextElement();
			endTime = (String) st.nextElement();
			historicCentralParams = new HistoricCentralParams(newFileName, lookUpTableName, startTime, endTime, probeID);
		    } else {
			tableName = (String) st.nextElement();
			historicCentralParams = new HistoricCentralParams(newFileName, tableName, probeID);
		    }
		    queue.put(historicCentralParams);
		}
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    /**
     * Canonical paths resolve '..' and symbolic links before the prefix test; appending the
     * separator stops a sibling such as UnProcessedX from matching and means the base folder
     * itself never counts as inside.
     */
    private static boolean isInsideFolder (File base, File target) throws IOException {
	String basePath = base.getCanonicalPath();
	String targetPath = target.getCanonicalPath();
	return targetPath.startsWith(basePath + File.separator);
    }
}
