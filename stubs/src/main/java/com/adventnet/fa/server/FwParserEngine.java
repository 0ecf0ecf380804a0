// Stand-in for the firewall-analysis product's log parser engine (a sibling product, not installed
// here): it has learnt no log formats.
package com.adventnet.fa.server;

import com.adventnet.la.util.pe.ParserEngineContext;

public class FwParserEngine
{
    private static final FwParserEngine INSTANCE = new FwParserEngine();
    private final ParserEngineContext context = new ParserEngineContext();

    public static FwParserEngine getInstance() { return INSTANCE; }

    public ParserEngineContext getContext() { return context; }
}
