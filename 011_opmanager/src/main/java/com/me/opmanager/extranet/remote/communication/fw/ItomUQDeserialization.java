/*
 * Rewrites a Java serialization byte stream so that older serialized query objects can still be
 * read, then deserializes it through ITOMObjectInputStream. readoldObject passes the input to
 * modifyStream, which copies it byte by byte into a new buffer. While copying, it swaps the stored
 * serial version UID of four query classes (UpdateQueryImpl, Criteria, Table, Column) for a
 * different fixed value. The rewritten stream is wrapped in an ITOMObjectInputStream that is given
 * a list of class and package names before a single object is read from it.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.util.NVProperties;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.OnDemandReportBuilder;
import com.calvodex.opmanager.server.advancedreports.ondemandreports.OnDemandReportFilterObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.cert.Certificate;
import java.sql.Timestamp;

import org.apache.commons.codec.binary.StringUtils;
import org.w3c.dom.Document;

public class ItomUQDeserialization {

    public ItomUQDeserialization() {
    }

    /**
     * Returns the one top-level object in the stream. The input must be a ByteArrayInputStream
     * because modifyStream resets it to the start and sizes its buffer from available().
     */
    public Object readoldObject(ByteArrayInputStream in) throws IOException, ClassNotFoundException {
        InputStream min = modifyStream(in);
        ITOMObjectInputStream ois = new ITOMObjectInputStream(min);
        // The list mixes exact class names (boxed numbers, primitive arrays, persistence and query
        // types, report types) with two package-like prefixes. It is handed to the stream with
        // setClassName before readObject, so it is in place for the whole read.
        String[] classNames = {Integer.class.getName(), Boolean.class.getName(), Number.class.getName(), Long.class.getName(), Float.class.getName(),
            Double.class.getName(), new int[0].getClass().getName(), new char[0].getClass().getName(), new long[0].getClass().getName(),
            new boolean[0].getClass().getName(), new float[0].getClass().getName(), new double[0].getClass().getName(), WritableDataObject.class.getName(), UpdateQueryImpl.class.getName(), Criteria.class.getName(), Table.class.getName(),
            Column.class.getName(), Row.class.getName(), TableDefinition.class.getName(), Timestamp.class.getName(), UniqueValueHolder.class.getName(),
            Document.class.getName(), ColumnDefinition.class.getName(), PrimaryKeyDefinition.class.getName(),
            Certificate.class.getName(), NVProperties.class.getName(), OnDemandReportBuilder.class.getName(),
            OnDemandReportFilterObject.class.getName(), ReportParams.class.getName(), ReportParams.TimeObject.class.getName(),
            ReportParams.RangeObject.class.getName(), SelectQuery.class.getName(), SelectQueryImpl.class.getName(), StringBuilder.class.getName(), "com.adventnet.persistence.DataObject", "org.apache.xerces.dom",
        "com.adventnet.nms.eventdb"};
        ois.setClassName(classNames);

        return ois.readObject();
    }

    /**
     * Copies every input byte in order into mainBuf. Bytes it replaces are read and overwritten
     * one for one, so the output is as long as the input. Each UID swap drops 8 bytes from the
     * input and writes 8 in their place.
     */
    private InputStream modifyStream(ByteArrayInputStream in) throws IOException {
        byte[] mainBuf = new byte[in.available()];
        int mainLength = 0;
        in.reset();
        int tc = 0;
        byte[] tcBuf = new byte[1];
        byte previousbyte = 0;
        while (in.read(tcBuf, 0, 1) != -1) {
            tc++;
            System.arraycopy(tcBuf, 0, mainBuf, mainLength, 1);
            mainLength += 1;

            // A 0x72 byte directly after 0x73 or 0x78 is taken as the start of a class descriptor:
            // a 2-byte name length, the name, then an 8-byte serial version UID. A 0x72 after any
            // other byte is copied as plain data.
            if (tcBuf[0] == (byte) 0x72 && (previousbyte == (byte) 0x73 || previousbyte == (byte) 0x78)) {

                byte[] classNameLength = new byte[2];
                in.read(classNameLength, 0, 2);
                System.arraycopy(classNameLength, 0, mainBuf, mainLength, 2);
                mainLength += 2;
                ByteBuffer intbuf1 = ByteBuffer.wrap(classNameLength);
                // The length is a signed big-endian short. For example, the bytes 0x00 0x1B give
                // 27. A high byte of 0x80 or more gives a negative value, which the range check
                // below skips.
                int cnl = intbuf1.getShort();

                // Only names from 1 to 199 bytes are consumed here. For any other length, the
                // following bytes are copied one at a time by the outer loop like ordinary data.
                if (cnl > 0 && cnl < 200) {
                    byte[] classNamebytes = new byte[cnl];
                    in.read(classNamebytes, 0, cnl);
                    System.arraycopy(classNamebytes, 0, mainBuf, mainLength, cnl);
                    mainLength += cnl;
                    String className = StringUtils.newStringUtf8(classNamebytes);

                    // Names match case-insensitively. Each of the four blocks reads the stored UID
                    // and rejects the stream with an IOException unless it equals the expected
                    // value. It then writes the replacement UID big-endian in its place.
                    if (className.equalsIgnoreCase("com.adventnet.ds.query.UpdateQueryImpl")) {

                        long expectedOldSUID = 43442366372077660L;
                        long newSUID = 1946717031040477342L;
                        byte[] oldsuidb = new byte[8];
                        in.read(oldsuidb, 0, 8);
                        // BigInteger over 8 bytes gives the same two's-complement big-endian long
                        // that ByteBuffer.getLong would, so negative UIDs such as the Column one
                        // compare correctly.
                        long oldsuid = (new BigInteger(oldsuidb)).longValue();

                        if (oldsuid != expectedOldSUID) {
                            throw new IOException("Unexpected SUID");
                        }
                        ByteBuffer longBuffer1 = ByteBuffer.allocate(8);
                        longBuffer1.putLong(newSUID);
                        System.arraycopy(longBuffer1.array(), 0, mainBuf, mainLength, 8);
                        mainLength += 8;
                    }

                    if (className.equalsIgnoreCase("com.adventnet.ds.query.Criteria")) {

                        long expectedOldCSUID = 6758204501878316333L;
                        long newCSUID = -1975632235835568619L;
                        byte[] oldCsuidb = new byte[8];
                        in.read(oldCsuidb, 0, 8);
                        long oldCsuid = (new BigInteger(oldCsuidb)).longValue();

                        if (oldCsuid != expectedOldCSUID) {
                            throw new IOException("Unexpected SUID");
                        }
                        ByteBuffer longBuffer3 = ByteBuffer.allocate(8);
                        longBuffer3.putLong(newCSUID);
                        System.arraycopy(longBuffer3.array(), 0, mainBuf, mainLength, 8);
                        mainLength += 8;
                    }

                    if (className.equalsIgnoreCase("com.adventnet.ds.query.Table")) {

                        long expectedOldTSUID = 3236810548067485744L;
                        long newTSUID = 8606752790505210237L;
                        byte[] oldTsuidb = new byte[8];
                        in.read(oldTsuidb, 0, 8);
                        long oldTsuid = (new BigInteger(oldTsuidb)).longValue();

                        if (oldTsuid != expectedOldTSUID) {
                            throw new IOException("Unexpected SUID");
                        }
                        ByteBuffer longBuffer4 = ByteBuffer.allocate(8);
                        longBuffer4.putLong(newTSUID);
                        System.arraycopy(longBuffer4.array(), 0, mainBuf, mainLength, 8);
                        mainLength += 8;
                    }

                    if (className.equalsIgnoreCase("com.adventnet.ds.query.Column")) {

                        long expectedOldCLSUID = -5258668749405178799L;
                        long newCLSUID = -1989098407084027698L;
                        byte[] oldCLsuidb = new byte[8];
                        in.read(oldCLsuidb, 0, 8);
                        long oldCLsuid = (new BigInteger(oldCLsuidb)).longValue();

                        if (oldCLsuid != expectedOldCLSUID) {
                            throw new IOException("Unexpected SUID");
                        }
                        ByteBuffer longBuffer5 = ByteBuffer.allocate(8);
                        longBuffer5.putLong(newCLSUID);
                        System.arraycopy(longBuffer5.array(), 0, mainBuf, mainLength, 8);
                        mainLength += 8;
                    }
                }
            }
            previousbyte = tcBuf[0];
        }
        // The result wraps the whole of mainBuf, which has the same length as the input read.
        return new ByteArrayInputStream(mainBuf);
    }
}
