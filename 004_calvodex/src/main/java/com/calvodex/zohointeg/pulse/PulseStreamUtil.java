/*
 * Posts a text message to a Pulse stream with the caller's auth token, skipping null or empty
 * content.
 */
package com.calvodex.zohointeg.pulse;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.zoho.pulse.pulseapi.ZohoPulseAPI;
import com.zoho.pulse.pulseapi.ZohoPulseAPIInterface;

import java.net.URLEncoder;

public class PulseStreamUtil {
   public static void pushStreamToPulse(String authToken, String content){
      if (content != null && !content.equals(""))
      {
         try {
            // Encoded before the call; the failure log below therefore shows the encoded text.
            content = URLEncoder.encode(content, "UTF-8");
            ZohoPulseAPIInterface zpulseAPI = new ZohoPulseAPI();
            zpulseAPI.addStream(authToken, content);
         } catch (Exception ex) {
            // Errors are only logged, so callers never learn whether the post succeeded.
            ex.printStackTrace();
            OpManagerLogger.printLog(4, "Unable to add the stream " + content + " to Pulse. Please check the exception.");
         }
      }
   }
}
