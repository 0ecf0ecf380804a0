/*
 * Holds the raw event lines of one query, keeping up to 10000 in memory and writing each full set
 * to a serialized file in an evtbuffer directory under NmsUtil.AIM_ROOT. Callers add lines with
 * storeEvent, then call initiateReading before using hasMoreEvents and nextEvent. They finish with
 * cleanup, which deletes the files and leaves the object unusable. Reading returns the lines still
 * in memory first, then each file's lines in the order the files were written.
 */
package com.adventnet.me.opmanager.server.wineventlog;

import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Vector;

public class FileBasedEventBuffer implements EventLogBuffer
{
  private Vector outputVec;
  private String name;
   
  private List<String> fileList = new ArrayList<String>();
  private Iterator<String>  fileIt = null,
                      eventsIt = null;
  /**
   * Shared by all buffers. The static block creates the directory or deletes the files already in
   * it when the class loads.
   */
  private static String rootDir = NmsUtil.AIM_ROOT + File.separator+"evtbuffer"+File.separator;
  final static Random fileGen = new Random();
  
  
  static 
  {
     File file = new File(rootDir);
     if(!file.exists())
     {
       file.mkdirs();
     } 
     else 
     {
       File[] existingFiles =file.listFiles();
       for(int i=0;i<existingFiles.length;i++)
       {
         existingFiles[i].delete();
       } 
     }
  }
   
  
  
  public FileBasedEventBuffer(String name) 
  {
    outputVec = new Vector(10000);
    this.name=name;
  }
  
  public void storeEvent(String event) 
  {
    // At 10000 held lines the vector is written out and cleared before the new line is added. With
    // 25000 lines, two files of 10000 are written and 5000 stay in memory, and those 5000 are read
    // back first.
    if(outputVec.size() >= 10000)
    {	
      serializeBuffer();
    }	
    outputVec.add(event);
    
  }

  public void initiateReading() 
  {
    eventsIt=outputVec.iterator();
    fileIt=fileList.iterator();
  }

  /**
   * When the current iterator is exhausted, the next recorded file replaces outputVec and
   * iteration continues over its lines.
   */
  public boolean hasMoreEvents() 
  {
    if(eventsIt.hasNext())
    {
      return true;
    }
    else if ( fileIt.hasNext() )
    {
       deSerializeBuffer(fileIt.next());
       eventsIt=outputVec.iterator();
       return eventsIt.hasNext();
    }
    return false;
  }
  
  /**
   * Returns null when the file no longer exists, leaving outputVec unchanged. Otherwise outputVec
   * becomes the vector read from the file.
   */
  private Vector deSerializeBuffer(String name)
  {
    FileInputStream fin = null;
    ObjectInputStream oin = null;
    try
    {
      File f =new File(name);
      if(!f.exists())
      {
        f=null;
        return null;
      } 
      fin = new FileInputStream(f);
      oin = new ObjectInputStream(fin);
      Vector vector=(Vector)oin.readObject();
      outputVec=vector;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    } 
    finally
    {
      try
      {
       if(fin!=null)
       {
         fin.close();
       }
       if(oin!=null)
       {
         oin.close();      
       }
      } catch(Exception ee)
      {
        ee.printStackTrace();
      }
      fin=null;
      oin=null;
    }
    return outputVec;
  }
  public String nextEvent() 
  {
     return (String)eventsIt.next();
      
  }

  public void cleanup() 
  {
  
    // Afterwards outputVec and fileList are null, so the buffer can no longer be stored to or
    // read.
    outputVec.clear();
    outputVec=null;
    Iterator  fileIterator=fileList.iterator();
    try
    {
      while ( fileIterator.hasNext() )
      {
        File f = new File((String)fileIterator.next());
        if(!f.exists())
        { 
          f =null;
        } 
        if(f != null)
        {
          f.delete();
        }
        f=null;
      }
      fileList.clear();
      fileList=null;
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
 public void serializeBuffer()
  {
    
    FileOutputStream fo = null;
    ObjectOutputStream out = null;
    String fileName = null;
    try
    {
     // The file name is the buffer name plus a random number below 100000. If writing fails, the
     // path is not recorded and the vector is not cleared, so storeEvent tries again on the next
     // line while the vector keeps growing.
     fileName =name+fileGen.nextInt(100000);
     File file=new File(rootDir+fileName);
     fo = new FileOutputStream(file);
     out = new ObjectOutputStream(fo);
     out.writeObject(outputVec);
     out.flush();
     fileList.add(rootDir+fileName);
     outputVec.clear();
    }
    catch(Exception e)
    {
      System.err.println("Error is serialize buffer for the file Name = "+fileName);
      e.printStackTrace();
    }
    finally
    {
      try
      {
        if(fo!=null)
        {  
         fo.close();
        }
        if(out!=null)
        {
          out.close();
        }
      } catch(Exception ex)
      {
        ex.printStackTrace();
      } 
      fo=null;
      out=null;
     }
  }
}
