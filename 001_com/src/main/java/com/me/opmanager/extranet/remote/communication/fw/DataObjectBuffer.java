package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A buffer of data waiting to be sent to a peer (a probe's folder under state/communication). The
 * data added is kept in memory and written to the folder as one file for every maxObjects added
 * (and for what is left at close), in the order of adding: file names are the time written and a
 * sequence number, so that the sender reads them back in order.
 */
public class DataObjectBuffer
{
	private static final AtomicLong SEQUENCE = new AtomicLong();
	private final File dir;
	private final int maxObjects;
	private final List<DataObject> objects = new ArrayList<DataObject>();
	private boolean closed = false;

	public DataObjectBuffer(String dirName, int maxObjects) throws IOException
	{
		this.dir = new File(dirName);
		this.maxObjects = maxObjects < 1 ? 1 : maxObjects;
		if(!dir.isDirectory() && !dir.mkdirs())
		{
			throw new IOException("Cannot create the buffer folder " + dirName);	//No I18N
		}
	}

	public synchronized void add(DataObject dataObject) throws IOException
	{
		if(closed)
		{
			throw new IOException("The buffer " + dir + " is closed");	//No I18N
		}
		objects.add(dataObject);
		if(objects.size() >= maxObjects)
		{
			flush();
		}
	}

	private void flush() throws IOException
	{
		if(objects.isEmpty())
		{
			return;
		}
		String name = System.currentTimeMillis() + "_" + SEQUENCE.incrementAndGet();	//No I18N
		File temp = new File(dir, name + ".tmp");	//No I18N
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp));
		try
		{
			out.writeObject(new ArrayList<DataObject>(objects));
		}
		finally
		{
			out.close();
		}
		if(!temp.renameTo(new File(dir, name + ".obj")))	//No I18N
		{
			throw new IOException("Cannot store the buffer file " + temp);	//No I18N
		}
		OpManagerLogger.DISTOUT.log("DataObjectBuffer: " + objects.size() + " object(s) written to " + dir, 3);	//No I18N
		objects.clear();
	}

	public synchronized void close() throws IOException
	{
		if(!closed)
		{
			flush();
			closed = true;
		}
	}
}
