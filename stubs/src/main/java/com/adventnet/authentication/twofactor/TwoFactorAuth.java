// Stand-in for the host authentication framework's two-factor handler interface: after a login that
// needs a second factor, handle() starts it (true: the login waits for the second factor) and
// validate() checks what the user gave.
package com.adventnet.authentication.twofactor;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface TwoFactorAuth
{
    boolean handle(Long userId, ServletRequest request, ServletResponse response) throws Exception;

    boolean validate(Long userId, HttpServletRequest request, HttpServletResponse response) throws Exception;
}
