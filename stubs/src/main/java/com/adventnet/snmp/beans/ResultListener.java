// Stand-in for the SNMP library's asynchronous result listener (com.adventnet.snmp.beans.ResultListener).
package com.adventnet.snmp.beans;

public interface ResultListener {

    void setResult(ResultEvent re);
}
