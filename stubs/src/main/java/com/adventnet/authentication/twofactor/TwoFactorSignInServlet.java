// Stand-in for the host authentication framework's sign-in pages. /j_security_check checks j_username and
// j_password through PAM; when the user's two-factor login is on (AaaUserTwoFactorDetails), it hands the login to
// the user's TwoFactorAuth (handle), and the session waits for the second factor, which /two_factor_auth takes
// (the handler's validate). Answers "signed in" once the sign-in is done, 401 when it is refused. The signed-in
// session holds the user's USERNAME and userId (as text, as its readers take it); while the second factor is
// awaited, userId is the number the two-factor handlers take.
package com.adventnet.authentication.twofactor;

import com.adventnet.authentication.PAM;
import com.adventnet.authentication.util.AuthUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class TwoFactorSignInServlet extends HttpServlet
{
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        try {
            HttpSession session = request.getSession();
            if (request.getServletPath().equals("/j_security_check")) {
                String name = request.getParameter("j_username");
                if (PAM.login(name, request.getParameter("j_password"), request.getParameter("domainName"), request) == null) {
                    response.sendError(401);
                    return;
                }
                Long userId = AuthUtil.getUserId(name);
                session.setAttribute("userId", userId);
                session.setAttribute("signInName", name);
                if (AuthUtil.isTwofactorLoginEnabled(userId) && AuthUtil.getTwoFactorImpl(userId).handle(userId, request, response)) {
                    session.setAttribute("twoFactorUserId", userId);
                    if (!response.isCommitted()) {
                        response.getWriter().print("two_factor_auth");
                    }
                    return;
                }
            } else {
                Long userId = (Long) session.getAttribute("twoFactorUserId");
                if (userId == null || !AuthUtil.getTwoFactorImpl(userId).validate(userId, request, response)) {
                    if (!response.isCommitted()) {
                        response.sendError(401);
                    }
                    return;
                }
                session.removeAttribute("twoFactorUserId");
            }
            session.setAttribute("userId", String.valueOf(session.getAttribute("userId")));
            session.setAttribute("USERNAME", session.getAttribute("signInName"));
            session.removeAttribute("signInName");
            response.getWriter().print("signed in");
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }
}
