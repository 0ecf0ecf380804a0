/*
 * Wraps each lifecycle call inherited from ADSFService (create, start, stop and destroy) so that
 * it reaches the parent only when NmsUtil.isRMMCentral is true. Otherwise the call returns and
 * does nothing.
 */
package com.adventnet.me.itom.framework.rmm;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.service.ADSFService;

/**
 * Runs the ADSF service lifecycle only when running as RMM Central.
 */
public class ITOMADSFService extends ADSFService {
    @Override
    public void create(DataObject configDO) {
        // The flag is read again on every call, so each stage checks it for itself and does not
        // depend on what create did.
        if (NmsUtil.isRMMCentral) {
            super.create(configDO);
        }
    }

    @Override
    public void start() {
        if (NmsUtil.isRMMCentral) {
            super.start();
        }
    }

    @Override
    public void stop() {
        if (NmsUtil.isRMMCentral) {
            super.stop();
        }
    }

    @Override
    public void destroy() {
        if (NmsUtil.isRMMCentral) {
            super.destroy();
        }
    }
}
