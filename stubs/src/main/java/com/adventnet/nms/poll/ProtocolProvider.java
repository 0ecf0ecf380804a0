// Stand-in for the host framework's poller interface: PollAPI hands each due poll of the provider's
// protocol to collectData.
package com.adventnet.nms.poll;

import java.util.Vector;

public interface ProtocolProvider
{
    void collectData(Vector polledDatas);
}
