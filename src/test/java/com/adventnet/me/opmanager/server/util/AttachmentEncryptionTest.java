/*
 * Sets the attachment password through AttachmentSecurityUtil and checks that disabling protection
 * leaves the password in place. It then runs EncryptPDF on a one-page PDF built with PDFBox.
 * Loading the file without a password must fail, and loading it with the stored one must succeed,
 * so EncryptPDF uses the stored password even while protection is reported disabled.
 */
package com.adventnet.me.opmanager.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.junit.jupiter.api.Test;

import testsupport.TestServer;

/** The attachment password kept by AttachmentSecurityUtil and the PDF protection that uses it. */
class AttachmentEncryptionTest
{
    @Test
    void reportPdfIsProtectedWithTheStoredAttachmentPassword() throws Exception
    {
        TestServer.start();
        AttachmentSecurityUtil util = AttachmentSecurityUtil.getInstance();
        assertEquals(AttachmentSecurityUtil.UPDATE_SUCCESS, util.updatePasswordInfo("s3cret!", true, "Attachment"));
        assertTrue(AttachmentSecurityUtil.isEnabled);
        assertEquals("s3cret!", util.getPassword("Attachment"));

        // Turning protection off keeps the stored password.
        assertEquals(AttachmentSecurityUtil.UPDATE_SUCCESS, util.updatePasswordInfo("", false, "Attachment"));
        // The enabled flag is read as a Boolean from the map that isPasswordInfoEnabled returns.
        assertFalse((Boolean) AttachmentSecurityUtil.isPasswordInfoEnabled("Attachment").get("enabled"));
        assertEquals("s3cret!", util.getPassword("Attachment"));

        // A temp file holds the plain PDF, which doEncryptPDF rewrites at the same path.
        File pdf = File.createTempFile("report", ".pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(pdf);
        }
        new EncryptPDF().doEncryptPDF(pdf.getAbsolutePath());
        // The close in the lambda only runs if loading unexpectedly succeeds.
        assertThrows(InvalidPasswordException.class, () -> PDDocument.load(pdf).close());
        try (PDDocument opened = PDDocument.load(pdf, "s3cret!")) {
            assertTrue(opened.isEncrypted());
            assertEquals(1, opened.getNumberOfPages());
        }
    }
}
