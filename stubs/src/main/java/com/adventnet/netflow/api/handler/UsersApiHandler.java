// Stand-in for the flow-analyzer's user API: the users of this server (AaaLogin), and its guest users
// (none here, as the flow analyzer is not installed).
package com.adventnet.netflow.api.handler;

import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsersApiHandler
{
    private static final UsersApiHandler INSTANCE = new UsersApiHandler();

    public static UsersApiHandler getInstance() { return INSTANCE; }

    public ArrayList<Map> getAllUsers(String apiKey) throws Exception
    {
        ArrayList<Map> users = new ArrayList<Map>();
        try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement("SELECT USER_ID, NAME FROM AaaLogin ORDER BY USER_ID");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Map user = new HashMap();
                user.put("uID", rs.getLong(1));
                user.put("userName", rs.getString(2));
                users.add(user);
            }
        }
        return users;
    }

    public List<Long> getGuestUserIDList() { return new ArrayList<Long>(); }
}
