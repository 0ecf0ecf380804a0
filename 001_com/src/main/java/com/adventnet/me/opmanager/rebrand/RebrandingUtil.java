/*
 * Loads and saves branding properties for the running edition. getInstance hands out one shared
 * instance. In IT360 mode branding comes from a static cache filled from BRANDPROP_PROPERTIES.
 * Otherwise getRebrandProps picks an edition-specific file in CONF_DIR, falls back to
 * brandProps.properties, and keeps the loaded set in an instance field. updateRebrandFile merges
 * the given keys into that set and writes it to the edition's file, refreshing the cache in IT360
 * mode.
 */
package com.adventnet.me.opmanager.rebrand;

import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

public class RebrandingUtil {
	public static RebrandingUtil rUtil = null;
	public boolean oemVersion = false ;
	/**
	 * Static cache read by getReabrandPropsFromHeap; only setRebrandPropsInCache assigns or fills
	 * it.
	 */
	private static Properties brandprops = null;
	/**
	 * Loaded once per instance; later calls return this same object, so updateRebrandFile's
	 * changes show up in it.
	 */
	private Properties rebrandProps;
	public static RebrandingUtil getInstance(){
		if(rUtil == null){
			rUtil = new RebrandingUtil();
		}
		return rUtil;
	}

	/**
	 * The cache is filled at construction only in IT360 mode.
	 */
	private RebrandingUtil(){
		if(IT360Util.isIT360()){
			setRebrandPropsInCache();
		}
	}
	
	/**
	 * True exactly when the BRANDPROP_PROPERTIES file exists; its contents are not read.
	 */
	public boolean isOEM(){
		String fileLocation=FileConstants.BRANDPROP_PROPERTIES;
		File rebrandFile = new File(fileLocation);
		if(rebrandFile.exists()){
			return true;
		}
		return false;
	}
	
	/**
	 * In IT360 mode this returns the cache, which may be null. Otherwise the edition flags are
	 * checked in order and the first true one picks the file; for example, with isNCM and
	 * isOpUtils both true the ncm file is used. CONF_DIR is joined to the name without a
	 * separator.
	 */
	public Properties getRebrandProps() {  
		if(IT360Util.isIT360){
			return brandprops;
		}else{
	 	try	{
	 		if(rebrandProps != null){
	 			return rebrandProps;
	 		}
	 		String fileName = "brandProps.properties";
	 		String fileLocation = FileConstants.CONF_DIR;
	 		if(NmsUtil.isTOPOMAPPER){
	 			fileName = "brandProps_topo.properties";
	 		}else if(NmsUtil.isCIM){
	 			fileName = "brandProps_cim.properties";
	        }else if(NmsUtil.isVMManagerPlus){
	            fileName = "brandProps_vmmanager.properties";
	        }else if(NmsUtil.isRackBuilder){
	            fileName = "brandProps_rackbuilder.properties";
	        }else if(NmsUtil.isNetFlow || NmsUtil.isNetFlowDE){
	        	fileName = "brandProps_netflow.properties";
	        }else if(NmsUtil.isNDP){
	        	fileName = "brandProps_ndp.properties";
	        }else if(NmsUtil.isNCM){
	        	fileName = "brandProps_ncm.properties";
	        }else if(NmsUtil.isOpUtils){
	        	fileName = "brandProps_oputils.properties";
	        }else if(NmsUtil.isFWA){
	        	fileName = "brandProps_fwa.properties";
	        }else if(NmsUtil.isOPMPLUS){
	        	fileName = "brandProps_opmplus.properties";
	        }else if(NmsUtil.isMSPEdition){
	        	fileName = "brandProps_msp.properties";
	        }
	 		File rebrandFile = new File(fileLocation + fileName);
	 		// Used when the edition-specific file is absent.
	 		if(!rebrandFile.exists()){
	 			rebrandFile = new File(fileLocation + "brandProps.properties");
	 		}
	 		// The field is assigned before loading, so a failed load leaves an empty set that
	 		// later calls return.
	 		rebrandProps = new Properties();
			rebrandProps.load(new FileInputStream(rebrandFile));
			return rebrandProps;
	 	}catch(Exception excep){
	 		excep.printStackTrace();
	 	}
	 	return null;
		}
	}
	
	/**
	 * Editions not listed here, such as the topo, CIM or NDP flags, write to BRANDPROP_PROPERTIES.
	 */
	public void updateRebrandFile(Properties props) {
		FileOutputStream fos = null;
		try {
			String fileLocation = FileConstants.BRANDPROP_PROPERTIES;
			if(NmsUtil.isNetFlow || NmsUtil.isNetFlowDE){
				fileLocation = FileConstants.CONF_DIR + File.separator + "brandProps_netflow.properties";
			}else if(NmsUtil.isNCM){
				fileLocation = FileConstants.CONF_DIR + File.separator + "brandProps_ncm.properties";
	        }else if(NmsUtil.isOpUtils){
	        	fileLocation = FileConstants.CONF_DIR + File.separator + "brandProps_oputils.properties";
	        }else if(NmsUtil.isFWA){
	        	fileLocation = FileConstants.CONF_DIR + File.separator + "brandProps_fwa.properties";
	        }else if(NmsUtil.isOPMPLUS){
	        	fileLocation = FileConstants.CONF_DIR + File.separator + "brandProps_opmplus.properties";
	        }else if(NmsUtil.isMSPEdition){
	        	fileLocation = FileConstants.CONF_DIR + File.separator + "brandProps_msp.properties";
	        }
			File rebrandFile = new File(fileLocation);
			// The branding as read (getRebrandProps loads it once), then the file's values over it.
			getRebrandProps();
			if(rebrandFile.exists()){
				rebrandProps.load(new FileInputStream(rebrandFile));
			}else
			{
				rebrandFile.createNewFile();
			}
			// Keys passed by the caller override both the loaded branding and the file's values.
			Enumeration propertyNames = props.propertyNames();
			while(propertyNames.hasMoreElements()){
				String key = (String)propertyNames.nextElement();
				String value = props.getProperty(key);
				rebrandProps.setProperty(key, value);
			}
			// The whole merged set is written, so the file ends up holding every loaded key, not
			// only the ones passed in.
			fos = new FileOutputStream(rebrandFile);
			rebrandProps.store(fos, null);
			if(IT360Util.isIT360){
				setRebrandPropsInCache();
			}
			
		}catch(Exception excep){
			excep.printStackTrace();
		}finally{
			try{
				if(fos != null){
				fos.close();
				}
			}catch(Exception e){
				
			}
		}
	}
	 
	/**
	 * Read fresh on every call and not cached; returns null if the file cannot be loaded.
	 */
	public Properties getDefaultRebrandProps() {  
	 	try	{
	 		String fileLocation = FileConstants.CONF_DIR + "DefaultBrandProps.properties";
	 		File defaultRebrandFile = new File(fileLocation);
	 		Properties defaultRebrandProps = new Properties();
			defaultRebrandProps.load(new FileInputStream(defaultRebrandFile));
			return defaultRebrandProps;
	 	}catch(Exception excep){
	 		excep.printStackTrace();
	 	}
	 	return null;
	}
	
	/**
	 * In IT360 mode the file is loaded into the existing cache object, so keys from earlier loads
	 * remain unless overwritten. Otherwise the cache points at whatever getRebrandProps returns.
	 */
	private void setRebrandPropsInCache() {
				
		InputStream is =null;
		try{
		if(!IT360Util.isIT360){
			brandprops = getRebrandProps();
		} else{
		try {
			if(brandprops == null){
				brandprops = new Properties();
			}
			String fileLocation = FileConstants.BRANDPROP_PROPERTIES;
			File rebrandFile = new File(fileLocation);
			is=new FileInputStream(rebrandFile);
			brandprops.load(is);
	 	} catch (Exception e) {
			e.printStackTrace();
		} finally {
		if (null != is) {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
	 }
	}
		
	}catch(Exception e){
		e.printStackTrace();
	}
	}
	
	/**
	 * Does no loading; returns null until setRebrandPropsInCache has run.
	 */
	public Properties getReabrandPropsFromHeap(){
		return brandprops;
	}
	
}
