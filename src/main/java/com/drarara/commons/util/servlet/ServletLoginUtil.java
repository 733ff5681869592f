package com.drarara.commons.util.servlet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class ServletLoginUtil {

	private ServletLoginUtil() {
	}

	/**
	 * Logs the user in to the servlet container with the container's login service, so that
	 * getUserPrincipal and isUserInRole answer for that user from then on. A refused login throws
	 * ServletException.
	 */
	public static void formLogin(HttpServletRequest pRequest, HttpServletResponse pResponse, String pUserName,
			String pPassword) throws ServletException {
		// Checked first, so a missing name or password fails before the container is asked.
		if (pUserName == null || pPassword == null) {
			throw new ServletException("No user name or password given");
		}
		// Under the Servlet API this also throws ServletException if a user is already logged in
		// on the request or the login mechanism does not take a user name and password.
		pRequest.login(pUserName, pPassword);
	}
}
