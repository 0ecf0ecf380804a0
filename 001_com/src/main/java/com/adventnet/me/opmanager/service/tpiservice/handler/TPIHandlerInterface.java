package com.adventnet.me.opmanager.service.tpiservice.handler;

import com.adventnet.me.opmanager.service.tpiservice.service.TPIService;

import java.util.logging.Logger;

/**
 * A handler of one ticketing or messaging integration: it is given its service (the client of the
 * outside server) and the integration's loggers at start.
 */
public interface TPIHandlerInterface {

    void setService(TPIService service);

    void setLogger(Logger tpilogout, Logger tpilogerr);
}
