package com.adventnet.me.opmanager.server.commlayer;

/**
 * The client requests the request handlers answer; RequestDispatcher hands each to the handler of
 * its hundreds (4xx: RequestHandler4). The handlers compare the request IDs as numbers.
 */
public interface OpManagerRequestIDs {
}
