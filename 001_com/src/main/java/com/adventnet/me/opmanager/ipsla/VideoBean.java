/*
 * Sets up a video-type IPSLA operation on top of the UDP echo bean. The instance methods write the
 * protocol and a profile string into the inherited ipslaMonEchoTable and read the profile back as
 * a codec number. The operation type is fixed at 22. getIpslavideoBBean builds a sample bean with
 * ports, an owner, a scheduler and two reaction configs. main sends that bean to a device through
 * MediationAPI.configureAccessPoint.
 */
package com.adventnet.me.opmanager.ipsla;

import com.adventnet.wifi.mediation.Device;
import com.adventnet.wifi.mediation.MediationAPI;
import com.adventnet.wifi.mediation.SNMPCredentials;
import com.adventnet.wifi.mediation.beans.AbstractBean;
import com.adventnet.wifi.mediation.beans.IpslaMonitorScheduler;
import com.adventnet.wifi.mediation.beans.IpslaReactionConfigBean;
import com.adventnet.wifi.mediation.beans.IpslaUDPEchoBean;
import com.adventnet.wifi.mediation.exception.InvalidInputsException;

import java.util.ArrayList;
import java.util.logging.Logger;

public class  VideoBean extends   IpslaUDPEchoBean{
    
    public static final int   VIDEO_PROTOCOL=37;
    public static final int   VIDEO_TYPE=22;
    public static final String IPTV_PROFILE = "IPTV";
    public static final String TELEPRESENCE_PROFILE = "TELEPRESENCE";
    public static final String IPVSC_PROFILE = "IPVSC";
    /**
     * Both toString and main log at FINER, so their output shows only when this logger's level
     * allows it.
     */
    private static Logger nfLogger = Logger.getLogger("com.adventnet.netflow");
    
    
    public void setVideoProtocolType() throws Exception{
        
        ipslaMonEchoTable.set("echoProtocol",VIDEO_PROTOCOL);
    }
    
    /**
     * Writes IPTV first and then overwrites it for 5 or 6, so any other codec, such as 4 or 9,
     * leaves IPTV.
     */
    public void setVIDEOCodecType(int codecType) {
        
        ipslaMonEchoTable.set("videoprofile",IPTV_PROFILE);
        if(codecType== 5) {
            
            ipslaMonEchoTable.set("videoprofile",TELEPRESENCE_PROFILE);
        }
        else if(codecType== 6) {
            
            ipslaMonEchoTable.set("videoprofile",IPVSC_PROFILE);
        }
    }
    
    /**
     * Reverses setVIDEOCodecType with a case-insensitive match: TELEPRESENCE gives 5, IPVSC gives
     * 6, and IPTV or any other profile gives 4, so a codec of 9 reads back as 4.
     */
    public int  getVIDEOCodec(){
        
        int codecInt = 4;
        String profileType = (String)ipslaMonEchoTable.getString("videoprofile");
        if(profileType.equalsIgnoreCase(TELEPRESENCE_PROFILE)) {
            
            codecInt = 5;
        }
        else if(profileType.equalsIgnoreCase(IPVSC_PROFILE)) {
            
            codecInt = 6;
        }
        return codecInt;
    }
    
    public int getIpslaOperationType() {
        
        return VIDEO_TYPE;
    }
    
    /**
     * Returns an empty string, so concatenating this bean adds nothing; the table contents reach
     * only the FINER log.
     */
    public String toString()
    {
        nfLogger.finer(" IpslavideoBean : "+ipslaMonEchoTable);
        return "";
    }
    
    /**
     * Source and target hosts are set to empty strings, while the ports are fixed at 64026 and
     * 64024.
     */
    public static AbstractBean  getIpslavideoBBean() {
        
        VideoBean  videoB = new VideoBean();
        videoB.setOperationId(234);
        videoB.setSourceHost("");
        videoB.setSourcePort(64026);
        videoB.setTargetHost("");
        videoB.setTargetPort(64024);
    
    IpslaMonitorScheduler ipslaScheduler = new IpslaMonitorScheduler();        
        long startTimeCenti = System.currentTimeMillis()+6000;
        
        ipslaScheduler.setStartTime(189705000l);
        // 2147483647 equals Integer.MAX_VALUE.
        ipslaScheduler.setLifeTime(2147483647l); 
        ipslaScheduler.setAgeout(6);      
        
        IpslaReactionConfigBean ipslaReactionBean = new IpslaReactionConfigBean(6);
        
      
        ipslaReactionBean.setFallingThreshold(200);
        ipslaReactionBean.setRisingThreshold(359);
        ipslaReactionBean.setThresholdType(2,null);
       
            
        IpslaReactionConfigBean triggerTimeout = new IpslaReactionConfigBean(7);
        ipslaReactionBean.setThresholdType(2,null);
      
      
        // The threshold config goes in first and the second config after it, and
        // setReactionTriggers receives them in that order.
        ArrayList ipslaReactionBeanList =new  ArrayList();
        ipslaReactionBeanList.add(ipslaReactionBean);
        ipslaReactionBeanList.add(triggerTimeout);
       
        videoB.setOwner("NETFLOW");
        videoB.setReactionTriggers(ipslaReactionBeanList);
        videoB.setOperationScheduler(ipslaScheduler);
        return videoB;
    }
    
    /**
     * Sends the sample bean to a device over SNMP port 161 with a 30000 timeout.
     * InvalidInputsException is caught, and each of its error codes is logged with its index. Any
     * other exception leaves main through its throws clause.
     */
    public static void main(String arr[])throws Exception{
        
        Device device = new Device("",1, 104);
        SNMPCredentials sc = new SNMPCredentials(161, "private", "private");
        sc.setTimeout(30000);
        device.setSNMPCredentials(sc);
        AbstractBean b = getIpslavideoBBean();
        try{
        MediationAPI.configureAccessPoint(device,b);
        }catch(InvalidInputsException e){
            int err[] = e.getErrors();
            for(int i=0;i<err.length;i++){
                nfLogger.finer("err"+i+":"+err[i]);
            }
            e.printStackTrace();
        }
    }
    
}
