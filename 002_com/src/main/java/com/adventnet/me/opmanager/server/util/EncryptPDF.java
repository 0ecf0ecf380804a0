package com.adventnet.me.opmanager.server.util;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

/**
 * EncryptPDF.java  file format needs to be put into password protected file used same password as Attachment password
 */
public class EncryptPDF {

	/**
	 * Converts the path to a File and delegates; any failure is printed and swallowed, so callers
	 * never see the declared exception.
	 */
	public void doEncryptPDF(String attachedPDF) throws Exception {
		try {
			File pdf = new File(attachedPDF);
			doEncryptPDF(pdf);
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Encrypts the PDF in place, overwriting the same file, using the stored "Attachment" password
	 * as the user password.
	 */
	public void doEncryptPDF(File attachedPDF) throws Exception {
		try {
			
			PDDocument document = PDDocument.load(attachedPDF);
			String password = AttachmentSecurityUtil.getInstance().getPassword("Attachment");
			AccessPermission ap = new AccessPermission();

            // Create a new protection policy and define the permissions you want the user to have.

            // Define the length of the encryption key.
            // Possible values are 40, 128 or 256.
            
			StandardProtectionPolicy spp = new StandardProtectionPolicy(null, password, ap);
            // 128-bit key; 40 and 256 are the other lengths the policy accepts.
            spp.setEncryptionKeyLength(128);

            // Set the permissions
            spp.setPermissions(ap);
         // Now add the protection policy to the document
            document.protect(spp);
            // Saves over the source path, so the unencrypted original is replaced.
            document.save(attachedPDF.getAbsolutePath());
            document.close();
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Same in-place encryption, but with a caller-supplied user password instead of the stored
	 * one.
	 */
	public void doEncryptPDF(File attachedPDF,String password) throws Exception {
		try {
			
			PDDocument document = PDDocument.load(attachedPDF);
			AccessPermission ap = new AccessPermission();

            // Create a new protection policy and define the permissions you want the user to have.

            // Define the length of the encryption key.
            // Possible values are 40, 128 or 256.
            
			StandardProtectionPolicy spp = new StandardProtectionPolicy(null, password, ap);
            spp.setEncryptionKeyLength(128);

            // Set the permissions
            spp.setPermissions(ap);
         // Now add the protection policy to the document
            document.protect(spp);
            document.save(attachedPDF.getAbsolutePath());
            document.close();
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Encrypts each file in turn; the per-file method catches its own errors, so one bad file does
	 * not stop the rest.
	 */
	public void doEncryptPDF(Collection<File> attachedPDF) throws Exception {
		try {
			Iterator<File> it = attachedPDF.iterator();
			while(it.hasNext()) {
				doEncryptPDF(it.next());
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Per-file encryption with one shared password; per-file failures are printed and the loop
	 * continues.
	 */
	public void doEncryptPDF(Collection<File> attachedPDF,String password) throws Exception {
		try {
			Iterator<File> it = attachedPDF.iterator();
			while(it.hasNext()) {
				doEncryptPDF(it.next(),password);
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
