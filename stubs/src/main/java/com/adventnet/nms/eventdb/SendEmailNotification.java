// Stand-in for the host framework's mail notification task: runs a mail action on an alarm, on the
// thread (pool) it is handed to.
package com.adventnet.nms.eventdb;

import com.adventnet.me.opmanager.server.SendEmail;
import com.adventnet.nms.alertdb.Alert;

public class SendEmailNotification implements Runnable
{
    private final Alert alert;
    private final SendEmail mailAction;

    public SendEmailNotification(Alert alert, SendEmail mailAction)
    {
        this.alert = alert;
        this.mailAction = mailAction;
    }

    @Override
    public void run()
    {
        mailAction.runAction(alert);
    }

    /** Runs the mail action now, on the caller's thread, and returns the alarm it gives back. */
    public Alert sendEmail()
    {
        return mailAction.runAction(alert);
    }
}
