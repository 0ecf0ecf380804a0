// Stand-in for the host framework's alarm listener interface: told of each alarm change.
package com.adventnet.nms.alertdb;

import com.adventnet.nms.util.XMLNode;

public interface AlertListener
{
    void listenAlert(AlertActionInformer actionInformer);

    void update(XMLNode node);
}
