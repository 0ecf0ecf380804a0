/*
 * Routes incoming DataObjects to the ModuleListener registered for each notification type, keyed
 * by the type as a string. publish splits traffic by priority: priority 0 objects each get an
 * OnDemandListenerNotifier on a three-worker scheduler. All other objects are queued per region ID
 * in a ListenerNotifier, which drains its queue on a scheduler sized by the regional server count.
 * A registration with a timeout also schedules an ErrorNotifier, which hands the listener a fixed
 * error DataObject unless an on-demand delivery for that type cancels it first. The schedulers and
 * the pending-object counter are static and shared by every instance. shutDown drains the queues,
 * shuts the listeners down and clears the two main schedulers.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.remote.services.noc.RegionalServerHandler;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.itomee.OpmeeHandler;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Element;

/**
 * 
 * 
 * This class is used to manage the Register the listener to listen the DataObject
 * From the Communication Service and disseminate the DataObject to the Relevant
 * Listener.
 */
public class ListenerRegistration
{ 
    /**
     * Maps region ID to the ListenerNotifier currently queueing that region's data. A notifier
     * removes its own entry once its queue is drained.
     */
    private Hashtable probeList = null;
    /**
     * Maps the notification type, as a decimal string, to its single ModuleListener.
     */
    private Hashtable listenerList;
    /**
     * Holds the pending ErrorNotifier for each timed registration, keyed like listenerList, so an
     * on-demand delivery can cancel it.
     */
    private Hashtable errorNotifierList;
    private static Scheduler listenerScheduler = null;
    private static Scheduler onDemandScheduler = null;
    private static Scheduler deregisterScheduler = null;
    /**
     * Error DataObject built once, the first time the deregistration scheduler is created, and
     * handed to listeners whose timed registration expires.
     */
    private static DataObject deregData = null;
    /**
     * Counts non-zero-priority objects accepted by publish and not yet drained by a
     * ListenerNotifier.
     */
    protected static AtomicInteger bufferSize = new AtomicInteger(0);
    private Object shutDownObject = null;

    public ListenerRegistration()
    {
        probeList = new Hashtable();
        listenerList = new Hashtable();
        errorNotifierList = new Hashtable();
        shutDownObject = new Object();
        // The schedulers are static, so only the first instance (or the first after shutDown
        // clears them) creates them. The worker count follows the number of regional servers at
        // that moment.
        if (listenerScheduler == null) {
            int workers_count = RegionalServerHandler.getInstance().getRegionalServerCount();
            listenerScheduler = Scheduler.createScheduler("Opmee_Communication", workers_count);
            listenerScheduler.start();
        }
        
        if(onDemandScheduler == null) {
            onDemandScheduler = Scheduler.createScheduler("Opmee_OnDemandScheduler", 3);
            onDemandScheduler.start();
        }
    }

    /**
     * 
     * This method used to register the listener.
     * @param notificationType
     * @param listener
     * @throws Exception
     */
    public void registerForNotification(int notificationType, ModuleListener listener) throws Exception
    {

        // A second registration for a type already in use is refused. Any failure is rethrown as a
        // plain Exception that carries only the message.
        try
        {   
            String notifTypeStr = String.valueOf(notificationType);
            if (listenerList.get(notifTypeStr) != null){
                throw new IllegalArgumentException("Already registered for this notification Type"); 	  
            }
            listenerList.put(notifTypeStr, listener);
            return;
        } catch (Exception e)
        {
            throw new Exception(e.getMessage());
        }
    }
    
    /**
     * Registers first, so a duplicate type throws before any timer is scheduled. The timeout is in
     * seconds: a timeout of 30 schedules the ErrorNotifier for now plus 30000 ms.
     */
    public void registerForNotification(int notificationType, ModuleListener listener, long timeout) throws Exception
    {	
        registerForNotification(notificationType, listener);
        deregisterScheduler = getDeregistrationScheduler();
        ErrorNotifier en = new ErrorNotifier(notificationType);
        deregisterScheduler.scheduleTask(en, (System.currentTimeMillis() + (timeout*1000L)));
        errorNotifierList.put(String.valueOf(notificationType), en);	
    } 
    
    /**
     * Synchronized so that concurrent timed registrations create the scheduler and the error
     * DataObject only once.
     */
    private synchronized Scheduler getDeregistrationScheduler() {
        if(deregisterScheduler == null) {
            deregisterScheduler = Scheduler.createScheduler("DeRegisterScheduler", 1);
            deregisterScheduler.start();
            createDeregistrationElement();
        }
        return deregisterScheduler;
    }
    
    private void createDeregistrationElement() {
        Properties deregProp = new Properties();
        deregProp.put("Error", "No response from the DMS. The DMS may be down");
        Element deregEle = XmlParseUtil.createNodeFromProperties(deregProp, "Error");
        Element element = XmlParseUtil.createDocElement(deregEle);
        deregData  = DataObjectUtil.getDataObject(element);
    }

    public boolean isNotificationTypeExist(int notificationType){
    	String notifTypeStr = String.valueOf(notificationType);
        if (listenerList.get(notifTypeStr) != null) return true;
            else return false;
    }
    
    /**
     * 
     * @param dataObject DataObject in first brought to this method
     * the incoming DataObject will filter depends on the Priority Bit and if
     * it zero it will directly dissminatin to the listener than will thrown
     * to the ListenerNotifier which provide dissemination on Scheduler thread
     * as well as it will manage listeners dataobject by geting the DMSname and maintain the
     * dataobject in its any data structure. 
     */
    
    public boolean publish(DataObject dataObject)
    {
    	// Returns false when nothing is delivered: a null object, no registered listeners at all,
    	// or an exception while scheduling.
    	if(dataObject == null)
          return false;

        if (listenerList.size()==0) return false;
        int priority = dataObject.getDataPriority();
        try
        {
        	// Priority 0 bypasses the per-region queue. Each such object is scheduled on its own,
        	// 10 ms from now.
        	if (priority==0)
        	{
                        OnDemandListenerNotifier th = new OnDemandListenerNotifier(dataObject);
			onDemandScheduler.scheduleTask(th, (System.currentTimeMillis()+10L));
        	}else{
        		bufferSize.incrementAndGet();
            	    String probeName = dataObject.getRegionID();
                    boolean flag = false;
                    ListenerNotifier ln = null;
                    // Lookup and creation happen under the instance lock, so only one notifier is
                    // created for a new region. A newly created notifier is always scheduled.
                    synchronized(this) {
                        ln = (ListenerNotifier) probeList.get(probeName); 
                        if(ln == null) {
                            ln = new ListenerNotifier(probeName);
                            probeList.put(probeName, ln);
                            flag = true;
                        }
                    } 
                    ln.setDataObject(dataObject);
                    // An existing notifier that is not running is rescheduled so the object just
                    // queued is drained. A running notifier picks it up in its current loop.
                    if(!flag && (!ln.getSchedulerStatus())) {
                        flag = true;
                        probeList.put(probeName, ln);
                    }
                    if(flag) {
                        listenerScheduler.scheduleTask(ln, System.currentTimeMillis());
                    }
        	}//eof else        	
            return true;
        } catch (Exception e)
        {
            OpManagerLogger.DISTERR.fail("Error in publishing element to the listeners", e);
            return false;
        }
    }

    public void deRegister(int notificationType)
    {
    	String notifTypeStr = String.valueOf(notificationType);
        listenerList.remove(notifTypeStr);
    }
    
   /*
 *  This shutdown method will nofity to any data remainng in hashtable to listener in sequential manner
 *  and will check it for every 100 millisecond and also if probelist is empty ( > that data already passed ) it will 
 *  shut of the Listener ( that is BCA, Discovery, Alerts).
  */
    public void shutDown()
    {	
        try {	
                // Polls every 100 ms until all notifiers have removed themselves. Idle notifiers
                // are run directly on the calling thread to empty their queues.
                while(!probeList.isEmpty()) {
                    try {
                        Thread.sleep(100);
                    } catch(Exception e) {
                        // Do Nothing
                    }
                    Enumeration e = probeList.elements();
                    if(e != null) {
                        while(e.hasMoreElements()) {
                            ListenerNotifier ln = (ListenerNotifier) e.nextElement();
                            if(!ln.getSchedulerStatus()) {
                                ln.run();
                            }
                        }
                    }
                }
                 // Each listener is shut down in turn. A failure in one is printed and the rest
                 // still run.
                 Enumeration en = listenerList.elements();
                 while(en.hasMoreElements())
                 {
                    try {
                        ModuleListener module = (ModuleListener)en.nextElement();
                        module.shutDown();
              		}catch(Exception e)
               		{
                        e.printStackTrace();
               		}
                 }
      	}catch(Exception e) {
            e.printStackTrace();
        } finally {
            // Clearing the schedulers makes the next constructor create fresh ones.
            onDemandScheduler = null;
            listenerScheduler = null;
      	}
    }
    
    /**
     * 
     * This class used to dissemination the DataObject to the relevant Listener
     *
     */   
    private class ListenerNotifier implements Runnable 
    {
        /**
         * Queue of DataObjects for one region, appended by publish and consumed from the front by
         * run.
         */
        private Vector dataList = null;
        private String probeName = null;
        private boolean schedulerStatus = false;
        
        public ListenerNotifier(String probeName) {
            dataList = new Vector();
            this.probeName = probeName;
        }
        
        public void setDataObject(DataObject dataObject)
        {
            dataList.add(dataObject);
        }

        public boolean getSchedulerStatus() {
            return this.schedulerStatus;
        }

        /**
         * Marks itself busy while draining. Each queued DataObject carries a Vector of inner
         * DataObjects, and each inner object is routed by its own notification type. The counter
         * is decremented once per outer object even when processing it throws.
         */
        public synchronized void run()
        {
            schedulerStatus = true;
            while (!dataList.isEmpty()) {
                try
                {
                    DataObject dataObject = (DataObject)dataList.remove(0);
                    Vector dataObjectVec = (Vector)dataObject.getObjectData();
                    // Runs once per element, always removing index 0, so the inner objects are
                    // delivered in their stored order.
                    for (int i = dataObjectVec.size();i > 0;i--)
                    {
                        int count = 1;
                        // Waits up to 29 one-second intervals for the database connection, then
                        // continues whether or not it came back.
                        while(!NmsUtil.isDBConnectionAlive && count < 30)
                        {
                            OpManagerLogger.DISTERR.fail("DB not Alive so stopping the Process :: "+NmsUtil.isDBConnectionAlive, null);
                            Thread.sleep(1000);
                            count++;
                        }
                        DataObject dataObj = (DataObject)dataObjectVec.remove(0);
                        int notificationType = dataObj.getNotificationType();
                        String notType = String.valueOf(notificationType);
                        ModuleListener listener = (ModuleListener)listenerList.get(notType);
                        long time = 0;
                        // With no listener for the type, or a region rejected by isValidProbe, the
                        // object is dropped, the client is told and the loss is logged. The audit
                        // then records a time of 0.
                        if (listener!=null && isValidProbe(this.probeName))
                        {
                            long startTime = System.currentTimeMillis();
                            listener.setRequest(dataObj);
                            time = System.currentTimeMillis() - startTime;
                        }else{
                            sendErrorToClient();
                            OpManagerLogger.DISTERR.fail("Data lost for Region "+this.probeName+" since DMSname is invalid or no listener registered for module id. "+ notType, null);
                        }
                        DataCollectionAudit.getInstance().increamentModuleDataCount(this.probeName, notType, time);
                    }
                }catch (Exception e)
                {
                    OpManagerLogger.DISTERR.fail("Error occurs in processing the data in Listener Registration", e);
                }
                bufferSize.decrementAndGet();
            }
            // Removing the entry lets the next publish for this region create a fresh notifier,
            // and lets shutDown's wait end.
            probeList.remove(this.probeName);
            schedulerStatus = false;
        }

        /**
         * Sends the data-lost message on a new thread for each dropped object, so the drain loop
         * is not held up. Under server role 2 the region display name is replaced with a fixed
         * name.
         */
        public void sendErrorToClient()
        {
            try {
                final Runnable r = () -> {
                    String name = OpmeeHandler.getInstance().getProbeDisplayName(ListenerNotifier.this.probeName);
                    if(NmsUtil.getServerRole() == 2) {
                        name = "OpManager Central";
                    }
                    DistributedNocUtil.getInstance().sendErrMsgtoClient(MessageFormat.format(NmsUtil.GetString("webclient.enterprise.data.lost"), name)); 
                };
                final Thread sendMessage = new Thread(r);
                sendMessage.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    } 
    /**
     * 
     * This class is used to dissminate the OnDemand data for every notification once data reterived the 
     * the respective ErrorNotifier will be removed from the DerigstrationScheduler 
     *
     */
    private class OnDemandListenerNotifier implements Runnable
    {
        private DataObject dataObject = null;	

        public OnDemandListenerNotifier(DataObject dataObj) {
            dataObject = dataObj;
        }

	/**
	 * Delivers one on-demand object. On success it removes the pending ErrorNotifier for that type
	 * and cancels its task, so no error object follows.
	 */
	public void run()
	{	
            try
            {
                int notificationType = dataObject.getNotificationType();
                String notType = String.valueOf(notificationType);
                ModuleListener listener = (ModuleListener)listenerList.get(notType);
                if (listener!=null)
                {
                    listener.setRequest(dataObject);
                    ErrorNotifier en = (ErrorNotifier)errorNotifierList.remove(notType);
                    if (en!=null)  deregisterScheduler.removeTask(en);
                }else
                {
                    OpManagerLogger.DISTERR.fail("Data lost since the DMS is invalid or no listener registered.", null);
                }
            }catch (Exception e)
            {
                OpManagerLogger.DISTERR.fail("Error occurs in processing the data in Listener Registration", e);
            }
	}
    }
	/**
	 * 
	 * if ondemand listerner has no channel registered then dissemination will not occured.
	 * so it will check after particular time stamp to check listener availability
	 * and send error object
	 *
	 */
    private class ErrorNotifier implements Runnable
    {
        private int notification = 0;

        public ErrorNotifier(int notificationType) {
            notification = notificationType;
        }

		/**
		 * Fires when the timeout passes without an on-demand delivery. The listener gets the
		 * shared error DataObject and stays registered. Only the pending entry is removed.
		 */
		public void run() {
			ModuleListener listener = (ModuleListener)listenerList.get(String.valueOf(notification));
			if (listener!=null)
            {
                listener.setRequest(deregData);
				errorNotifierList.remove(String.valueOf(notification));
            }else
            {
                OpManagerLogger.DISTERR.fail("Data lost since no listener registered.", null);
            }
		}
    }
    
    /**
     * Always accepts the region. It is protected, so a subclass can override it to reject regions
     * in ListenerNotifier.run.
     */
    protected  boolean isValidProbe(String probeName) {
        return true;
    }
}
