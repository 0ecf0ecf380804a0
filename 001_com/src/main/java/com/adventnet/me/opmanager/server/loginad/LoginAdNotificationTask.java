/*
 * Converts one creator record into display properties for a login ad. Installs whose locale is
 * zh_CN or ja_JP get that language's text and link when a link exists for it; all others get the
 * default rich text. Anchor markup is parsed for the link and its text. For image ads, the image
 * is fetched into the ITOM directory under a name keyed by creator ID and kept only if Tika
 * detects an image type. deleteOlderImages later removes files by the same naming scheme.
 */
package com.adventnet.me.opmanager.server.loginad;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class LoginAdNotificationTask {

	LoginAdNotificationUtil util = null;

	/**
	 * Lazily created shared instance, guarded by the synchronized getInstance.
	 */
	private static LoginAdNotificationTask adTask = null;

	String filePath = FileConstants.ITOM_DIR;
	/**
	 * Base name for saved banners: creator 42 becomes ITOMEvents_42.jpg. downloadImageOrText,
	 * downloadImage and deleteOlderImages all derive the same path from it.
	 */
	String fileName = "ITOMEvents.jpg";

	public LoginAdNotificationTask() {
		util = LoginAdNotificationUtil.getInstance();
		// Replaces the JVM-wide default HTTPS socket factory, so every HttpsURLConnection in the
		// process is affected, not just this class.
		initSSLCertificate();
	}

	public static synchronized LoginAdNotificationTask getInstance() {
		if (adTask == null) {
			adTask = new LoginAdNotificationTask();
		}
		return adTask;
	}

	private static void initSSLCertificate() {

		try {
			SSLContext sc = SSLContext.getInstance("SSL");
			// null trust managers: the platform's default certificate validation is used
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (GeneralSecurityException e) {
			// A failed SSL setup escapes the constructor as an Error rather than a checked
			// exception.
			throw new ExceptionInInitializerError(e);
		}
	}

	public Properties downloadImageOrText(Properties creatorProps) {
		// Unboxing cast, so "creatorID" must be present and a Long or this line throws.
		long adID = (long) creatorProps.get("creatorID");
		String hyperLink = (String) creatorProps.get("hyperLink");
		String ChineseUrl = (String) creatorProps.get("ChineseUrl");
		String JapaneseUrl = (String) creatorProps.get("JapaneseUrl");
		// Builds the install locale from NmsUtil, for example "zh_CN".
		final String installLanguage = NmsUtil.language + "_" + NmsUtil.country;
		String ChineseText = (String) creatorProps.get("ChineseText");
		String JapaneseText = (String) creatorProps.get("JapaneseText");
		String richText = (String) creatorProps.get("richText");
		Properties props = new Properties();
		props.put("LAST_MODIFIED_TIME", util.getTimeInMillis((String) creatorProps.get("ModifiedTime")));
		props.put("CREATOR_ID", adID);
		props.put("SHOW_CURRENT_AD", true);
		props.put("START_TIME", util.getTimeInMillis((String) creatorProps.get("startTime")));
		props.put("END_TIME", util.getTimeInMillis((String) creatorProps.get("endTime")));
		props.put("AD_TYPE", "Text");
		// TRANSLATED_TEXT is stored before setAdLink runs, because setAdLink reads it to choose
		// between TRANSLATED_HYPERLINK and AD_HYPERLINK.
		if ("zh_CN".equals(installLanguage) && ChineseUrl != null) {
			props.put("TRANSLATED_TEXT", ChineseText);
			setAdLink(ChineseUrl, props);
		} else if ("ja_JP".equals(installLanguage) && JapaneseUrl != null) {
			props.put("TRANSLATED_TEXT", JapaneseText);
			setAdLink(JapaneseUrl, props);
		} else {
			props.put("AD_TEXT", richText);
			setAdLink(hyperLink, props);
		}
		// "adType" must be non-null here, since equals is called on it.
		if (creatorProps.get("adType").equals("Image")) {
			String imageSource = (String) creatorProps.get("adImage");
			// An empty source skips the download, and a failed download leaves AD_TYPE as "Text".
			boolean isFileDownloaded = (String.valueOf(util.isEmpty(imageSource)).equals("true")) ? false
					: downloadImage(imageSource, hyperLink, adID);
			if (isFileDownloaded) {
				props.put("AD_TYPE", "Image");
				String imageName = FileConstants.ITOM_DIR + fileName.substring(0, fileName.lastIndexOf(".")) + "_"
						+ adID + ".jpg";
				props.put("AD_BANNER_PATH", imageName);
				OpManagerLogger.printLog(4, "PUSH_NOTIFICATION::Required Image file is downloaded:" + imageName);
			}
		}
		if (creatorProps.get("Ad_Property") != null) {
			props.put("AD_PROPERTY", (String) creatorProps.get("Ad_Property"));
		}
		if (creatorProps.get("Country") != null) {
			props.put("COUNTRY", (String) creatorProps.get("Country"));
		}

		OpManagerLogger.printLog(4, "PUSH_NOTIFICATION:: downloaded creator Properties:" + props);
		return props;
	}

	public boolean downloadImage(String imageProp, String hyperLink, long creatorId) {
		String imageUrl = getImageUrl(imageProp);
		if (!util.isEmpty(imageUrl)) {
			BufferedInputStream bis = null;
			BufferedOutputStream bos = null;
			try {
				File adFolderFile = new File(FileConstants.ITOM_DIR);
				if (!adFolderFile.exists()) {
					adFolderFile.mkdir();
				}
				// Drops the last path segment. For "/a/b/img.jpg" the segment is "/img.jpg" and
				// the prefix kept is "/a/b".
				String partOfImage = imageUrl.split(imageUrl.substring(imageUrl.lastIndexOf("/")))[0];
				String publishId = null;
				// The QA parameter selects which stored key is inserted into the image URL.
				if ("YES".equals(NmsUtil.getParameter("PushNotification.QAForm"))) {
					publishId = ITOMSecurityUtil.getInstance().getExternalAuthKey("opm",
							"loginAdImageQA");
				}
				else {
					publishId = ITOMSecurityUtil.getInstance().getExternalAuthKey("opm",
							"loginAdImage");
				}
				if (publishId == null) {
					OpManagerLogger.printLog(2,
							"LoginAdNotificationUtil.publishId() ::: publishId cannot be null");
					return false;
				}
				// The key goes between prefix and file name: prefix "/a/b" with key K gives host +
				// "/a/b/K/img.jpg".
				String fullURL = "https://creator.zoho.com" + partOfImage + "/" + publishId
						+ imageUrl.substring(imageUrl.lastIndexOf("/"));
				URL url = new URL(fullURL);
				bis = new BufferedInputStream(url.openStream());
				// This fileName still refers to the field, because the local of the same name is
				// declared on the next line.
				String imageName = fileName.substring(0, fileName.lastIndexOf(".")) + "_" + creatorId + ".jpg";
				String fileName = FileConstants.ITOM_DIR + imageName;
				OpManagerLogger.printLog(4, "PUSH_NOTIFICATION:New image fileName :" + fileName);
				bos = new BufferedOutputStream(new FileOutputStream(new File(fileName)));
				// Copies in 1 KB chunks until read returns -1.
				byte[] input = new byte[1024];
				boolean eof = false;
				while (!eof) {
					int length = bis.read(input);
					if (length == -1) {
						eof = true;
					} else {
						bos.write(input, 0, length);
					}
				}
				bos.flush();
				bis.close();
				bos.close();
				// The type is detected from file content, not from the extension; a file that is
				// not an image is deleted and false returned.
				String mimeType=SecurityUtil.getMimeTypeUsingTika(new File(fileName), imageName);
				OpManagerLogger.printLog(1, "PUSH_NOTIFICATION:New image fileName :" + fileName +" Mimetype :: "+mimeType);
				if(mimeType!=null && mimeType.toLowerCase().startsWith("image/")){
				return true;
				}
				else{
					new File(fileName).delete();
					return false;
				}
				
			} catch (IOException e) {
				e.printStackTrace();
				OpManagerLogger.printLog(4, "PUSH_NOTIFICATION:::Error in downloading image: " + imageUrl);
			} finally {
				try {
					if (bis != null) {
						bis.close();
					}
					if (bos != null) {
						bos.flush();
						bos.close();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		}
		return false;
	}

	public String getImageUrl(String imageProp) {
		String imageUrl = "";
		// Non-greedy, so only the first quoted value is captured, and the spaces around "=" must
		// match exactly. For src = "/x/y.jpg" it yields "/x/y.jpg"; with no match the result is
		// "".
		Pattern p = Pattern.compile("src = \"(.*?)\"");
		Matcher m = p.matcher(imageProp);
		if (m.find()) {
			imageUrl = m.group(1);
		}
		return imageUrl;
	}

	public void setAdLink(String hyperLink, Properties adProps) {
		// Expects markup like <a href="P" target="_blank">Go</a>. Text after the first quote is
		// cut before '" target', giving link "P", and the text between ">" and "</" gives "Go".
		String firstHalf = hyperLink.substring((hyperLink.indexOf("\"") + 1));
		String link = firstHalf.split(firstHalf.substring(firstHalf.indexOf("\" target")))[0];
		String hyperText = hyperLink.substring(hyperLink.indexOf(">") + 1);
		hyperText = hyperText.substring(0, hyperText.indexOf("</"));
		if (adProps.get("TRANSLATED_TEXT") != null) {
			adProps.put("TRANSLATED_HYPERLINK", link);
		} else {
			adProps.put("AD_HYPERLINK", link);
		}
		adProps.put("AD_HYPERTEXT", hyperText);
		OpManagerLogger.printLog(4, "PUSH_NOTIFICATION:::HyperLink set:::::::::::" + link);
	}
	/**
	 * Deletes banners for the given creator IDs; a missing file is only logged.
	 */
	public void  deleteOlderImages( ArrayList<Long> creatorIdsFromCreator){
		for(int i=0;i<creatorIdsFromCreator.size();i++){
			Long creatorId=creatorIdsFromCreator.get(i);
			String imageName = FileConstants.ITOM_DIR + fileName.substring(0, fileName.lastIndexOf(".")) + "_"+ creatorId + ".jpg";
			File adFolderFile = new File(imageName);
			if(! adFolderFile.exists()){
				OpManagerLogger.printLog(4, "PUSH_NOTIFICATION::: ERRORR WHILE DELETING .. Image to delete:" + imageName	+ " is not found");
			}else{
				adFolderFile.delete();
			}
		}
	}
}
