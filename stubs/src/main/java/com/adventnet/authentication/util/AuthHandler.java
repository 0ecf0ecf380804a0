// Stand-in for the host framework's authentication handler (AuthUtil.getAuthHandler()): its SAML part, the
// single sign-on settings kept in ITOMSAMLSettings (identity provider entity id, login URL, signing certificate),
// turned into the settings of the SAML toolkit. This server is the service provider: its entity id is its own
// address and the response is taken at the URL it was posted to.
package com.adventnet.authentication.util;

import com.adventnet.nms.util.NmsUtil;
import com.onelogin.saml2.settings.Saml2Settings;
import com.onelogin.saml2.settings.SettingsBuilder;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class AuthHandler
{
    public boolean isSamlEnabled(HttpServletRequest request)
    {
        try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT ENABLED FROM ITOMSAMLSettings");
            ResultSet rs = ps.executeQuery()) {
            return rs.next() && rs.getBoolean(1);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public Saml2Settings getSamlSettings(HttpServletRequest request) throws Exception
    {
        Map<String, Object> values = new HashMap<String, Object>();
        try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT IDPENTITYID, IDPLOGINURL, IDPCERTIFICATE, IDPLOGOUTURL FROM ITOMSAMLSettings");
            ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                values.put(SettingsBuilder.IDP_ENTITYID_PROPERTY_KEY, rs.getString(1));
                values.put(SettingsBuilder.IDP_SINGLE_SIGN_ON_SERVICE_URL_PROPERTY_KEY, rs.getString(2));
                values.put(SettingsBuilder.IDP_X509CERT_PROPERTY_KEY, rs.getString(3));
                if (rs.getString(4) != null) {
                    values.put(SettingsBuilder.IDP_SINGLE_LOGOUT_SERVICE_URL_PROPERTY_KEY, rs.getString(4));
                }
            }
        }
        String url = request.getRequestURL().toString();
        String server = url.substring(0, url.length() - request.getRequestURI().length()) + request.getContextPath();
        values.put(SettingsBuilder.STRICT_PROPERTY_KEY, true);
        values.put(SettingsBuilder.SP_ENTITYID_PROPERTY_KEY, server);
        values.put(SettingsBuilder.SP_ASSERTION_CONSUMER_SERVICE_URL_PROPERTY_KEY, url);
        return new SettingsBuilder().fromValues(values).build();
    }
}
