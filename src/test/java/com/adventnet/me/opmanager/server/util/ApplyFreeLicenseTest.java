package com.adventnet.me.opmanager.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.nms.util.CheckLicense;

import org.junit.jupiter.api.Test;
import testsupport.TestServer;

/** The switch to the free licence is refused: no licence validates, and the evaluation stays expired. */
class ApplyFreeLicenseTest
{
    @Test
    void freeLicenceIsNotApplied() throws Exception
    {
        TestServer.start();
        assertFalse(ApplyFreeLicense.validateLicense());
        ApplyFreeLicense.applyLicense();
        assertFalse(CheckLicense.getInstance().isLicenseValid());
        assertTrue(LicenseUtil.isEvaluationUser());
        assertEquals(-1, LicenseUtil.getRemainingEvalDays());
    }
}
