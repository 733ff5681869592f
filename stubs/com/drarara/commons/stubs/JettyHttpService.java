/*
 * STAND-IN, not part of the library: a small OSGi HttpService for tests and the example, since no
 * OSGi container runs here. It serves the registered servlets from an embedded Jetty 10 on
 * 127.0.0.1, with sessions and a login service holding the users its caller gives, so that
 * request.login, getUserPrincipal and isUserInRole work as in a container.
 */
package com.drarara.commons.stubs;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Password;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

public class JettyHttpService implements HttpService {

	private final Server mServer = new Server();

	private final ServerConnector mConnector = new ServerConnector(mServer);

	private final ServletContextHandler mContext = new ServletContextHandler(
			ServletContextHandler.SESSIONS | ServletContextHandler.SECURITY);

	private final UserStore mUsers = new UserStore();

	private final Map<String, ServletHolder> mServlets = new HashMap<>();

	/**
	 * Listens on 127.0.0.1 at the given port, 0 for a free one.
	 */
	public JettyHttpService(int pPort) {
		mConnector.setHost("127.0.0.1");
		mConnector.setPort(pPort);
		mServer.addConnector(mConnector);
		HashLoginService loginService = new HashLoginService("ws");
		loginService.setUserStore(mUsers);
		ConstraintSecurityHandler security = (ConstraintSecurityHandler) mContext.getSecurityHandler();
		security.setLoginService(loginService);
		security.setAuthenticator(new BasicAuthenticator());
		mServer.setHandler(mContext);
	}

	public JettyHttpService addUser(String pName, String pPassword, String... pRoles) {
		mUsers.addUser(pName, new Password(pPassword), pRoles);
		return this;
	}

	public void start() throws Exception {
		mServer.start();
	}

	public void stop() throws Exception {
		mServer.stop();
	}

	public int getPort() {
		return mConnector.getLocalPort();
	}

	/**
	 * pContext is ignored, so a caller's handleSecurity is never called, unlike an OSGi
	 * HttpService, which calls it before serving each request. Alias syntax is not checked either.
	 */
	@Override
	public synchronized void registerServlet(String pAlias, Servlet pServlet, Dictionary<?, ?> pInitParams,
			HttpContext pContext) throws NamespaceException {
		if (mServlets.containsKey(pAlias)) {
			throw new NamespaceException("Alias already registered: " + pAlias);
		}
		ServletHolder holder = new ServletHolder(pAlias, pServlet);
		if (pInitParams != null) {
			for (Object key : Collections.list(pInitParams.keys())) {
				holder.setInitParameter(key.toString(), pInitParams.get(key).toString());
			}
		}
		mContext.addServlet(holder, "/".equals(pAlias) ? "/*" : pAlias + "/*");
		mServlets.put(pAlias, holder);
	}

	@Override
	public synchronized void unregister(String pAlias) {
		ServletHolder holder = mServlets.remove(pAlias);
		if (holder == null) {
			throw new IllegalArgumentException("Alias not registered: " + pAlias);
		}
		ServletHandler handler = mContext.getServletHandler();
		handler.setServletMappings(Arrays.stream(handler.getServletMappings())
				.filter(mapping -> !mapping.getServletName().equals(pAlias))
				.toArray(org.eclipse.jetty.servlet.ServletMapping[]::new));
		handler.setServlets(Arrays.stream(handler.getServlets())
				.filter(h -> h != holder)
				.toArray(ServletHolder[]::new));
		try {
			holder.stop();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public HttpContext createDefaultHttpContext() {
		return new HttpContext() {
			@Override
			public boolean handleSecurity(HttpServletRequest pRequest, HttpServletResponse pResponse) {
				return true;
			}

			@Override
			public URL getResource(String pName) {
				// Always null here, whereas the default context of an OSGi HttpService looks the
				// name up in the registering bundle.
				return null;
			}

			@Override
			public String getMimeType(String pName) {
				return null;
			}
		};
	}

	@Override
	public void registerResources(String pAlias, String pName, HttpContext pContext) {
		// Resource registration is not supported here, unlike an OSGi HttpService.
		throw new UnsupportedOperationException();
	}
}
