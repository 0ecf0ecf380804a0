/*
 * Encrypts Office Open XML files in place with Apache POI standard encryption. Each file's package
 * is written through an encrypting stream into a new OLE2 container, and that container then
 * overwrites the original file. The password comes either from AttachmentSecurityUtil's
 * "Attachment" entry or from the caller. The collection overloads apply the single-file methods to
 * each file in turn. Errors are printed and not rethrown, so callers are not told when a file is
 * left unencrypted.
 */
package com.adventnet.me.opmanager.server.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * EncryptXLS.java
 * file format needs to be put into password protected file used same password as Attachment password
 *
 */
public class EncryptXLS {

	public void setEncryption(String attachedXLS) throws FileNotFoundException {
		try {
			File xls = new File(attachedXLS);
			setEncryption(xls);
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void setEncryption(File xls) throws FileNotFoundException {
		FileOutputStream fos = null;
		try {
			String password = AttachmentSecurityUtil.getInstance().getPassword("Attachment");
			POIFSFileSystem fs = new POIFSFileSystem();
			EncryptionInfo info = new EncryptionInfo(EncryptionMode.standard);
			Encryptor encrypt = info.getEncryptor();
			// confirmPassword derives the key from the password, so it must run before
			// getDataStream, whose stream writes the encrypted package into fs.
			encrypt.confirmPassword(password);
			OPCPackage opc = OPCPackage.open(xls, PackageAccess.READ_WRITE);
			OutputStream os = encrypt.getDataStream(fs);
			opc.save(os);
			opc.close();
			// The package and the encrypting stream are both closed before the file is reopened
			// for writing, so the container is complete before it replaces the original.
			os.close();
			fos = new FileOutputStream(xls.getAbsolutePath());
			fs.writeFilesystem(fos);
		}catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if(fos != null) {
				try {
					fos.close();
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void setEncryption(File xls,String password) throws FileNotFoundException {
		FileOutputStream fos = null;
		try {
			POIFSFileSystem fs = new POIFSFileSystem();
			EncryptionInfo info = new EncryptionInfo(EncryptionMode.standard);
			Encryptor encrypt = info.getEncryptor();
			encrypt.confirmPassword(password);
			OPCPackage opc = OPCPackage.open(xls, PackageAccess.READ_WRITE);
			OutputStream os = encrypt.getDataStream(fs);
			opc.save(os);
			opc.close();
			os.close();
			fos = new FileOutputStream(xls.getAbsolutePath());
			fs.writeFilesystem(fos);
		}catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if(fos != null) {
				try {
					fos.close();
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Because setEncryption(File) catches its own errors, a failing file does not stop the loop
	 * over the remaining files.
	 */
	public void setEncryption(Collection<File> attachedXLS) throws Exception {
		try {
			Iterator<File> it = attachedXLS.iterator();
			while(it.hasNext()) {
				setEncryption(it.next());
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void setEncryption(Collection<File> attachedXLS,String password) throws Exception {
		try {
			Iterator<File> it = attachedXLS.iterator();
			while(it.hasNext()) {
				setEncryption(it.next(),password);
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
