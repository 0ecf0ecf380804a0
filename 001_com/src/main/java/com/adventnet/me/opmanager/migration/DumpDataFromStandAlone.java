package com.adventnet.me.opmanager.migration;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The Central server's side of a standalone server's move under it as a probe: the probe being
 * migrated (its name, key, database and OS), the table being stored and the rows stored so far.
 * A table's data comes either as one object (the rows of that table) or, for the tables in the
 * order the probe sent, as the zip file TABLE.zip it uploaded to state/archivedata/zip/Migration,
 * each entry one such object.
 */
public class DumpDataFromStandAlone implements Runnable
{
	private static Logger logger = Logger.getLogger(DumpDataFromStandAlone.class.getName());

	public static String probeName = null;
	public static String authKey = null;
	public static String probeDB = null;
	public static String probeOS = null;
	public static Vector dumpVector = null;
	public static String tableNameInMigration = "";
	public static int count = 0;

	/**
	 * Stores the rows of the table that the object carries; returns how many.
	 */
	public static synchronized int dumpMickeyTableName(DataObject daObj, String tableName) throws Exception
	{
		tableNameInMigration = tableName;
		com.adventnet.persistence.DataObject rows = (com.adventnet.persistence.DataObject) daObj.getObjectData();
		com.adventnet.persistence.DataObject insertDO = DataAccess.constructDataObject();
		int added = 0;
		Iterator itr = rows.getRows(tableName);
		while(itr.hasNext())
		{
			insertDO.addRow((Row) itr.next());
			added++;
		}
		DataAccess.add(insertDO);
		count += added;
		logger.log(Level.INFO, "Migration of {0}: {1} rows of {2} stored", new Object[] {probeName, added, tableName});
		return added;
	}

	public void run()
	{
		count = 0;
		String zipDirName = FileConstants.STATE_DIR + "archivedata" + File.separator + "zip" + File.separator + "Migration";
		for(Object table : dumpVector)
		{
			String tableName = (String) table;
			tableNameInMigration = tableName;
			File zip = new File(zipDirName, tableName + ".zip");
			if(!zip.exists())
			{
				logger.log(Level.INFO, "Migration of {0}: no data for {1}", new Object[] {probeName, tableName});
				continue;
			}
			try(ZipFile zipFile = new ZipFile(zip))
			{
				for(ZipEntry entry : java.util.Collections.list(zipFile.entries()))
				{
					try(ITOMObjectInputStream ois = new ITOMObjectInputStream(zipFile.getInputStream(entry)))
					{
						ois.setClassName("com.me.opmanager.extranet.remote.communication.fw.DataObject");
						dumpMickeyTableName((DataObject) ois.readObject(), tableName);
					}
				}
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE, "Migration of " + probeName + ": cannot store " + tableName, e);
			}
		}
		logger.log(Level.INFO, "Migration of {0} ({1} on {2}) done: {3} rows", new Object[] {probeName, probeDB, probeOS, count});
	}
}
