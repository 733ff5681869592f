/*
 * Authenticates each incoming SOAP request against the servlet container before the protocol
 * interceptors run. handleMessage keeps an existing container login, otherwise takes credentials
 * from HTTP Basic or, failing that, from a WS-Security UsernameToken, and logs in through the
 * servlet request. It then attaches a security context that asks the request for roles and, when a
 * minimum role is configured, rejects users without it. With no credentials it either answers with
 * a Basic challenge and aborts the chain, or fails with an authentication exception.
 */
package com.drarara.commons.ws.security;

import com.drarara.commons.util.servlet.ServletLoginUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.security.Principal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.common.security.SecurityToken;
import org.apache.cxf.common.security.TokenType;
import org.apache.cxf.common.security.UsernameToken;
import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.interceptor.security.AuthenticationException;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.security.SecurityContext;
import org.apache.cxf.transport.Conduit;
import org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A CXF Interceptor implementing authentication agains a servlet container
 * This interceptor is not protocol specific. It supports 
 * WS-Security UsernameToken and basic authentication.
 * Once authenticated, the user is logged in in the servlet container. 
 * If a minimum required role is set, this role is tested against the 
 * HttpServlet request. Make sure you have a security constraint to
 * reject anonymous users in web.xml and to 
 *   web.xml
 * <pre>
    <security-constraint>
      <web-resource-collection>
        <web-resource-name>securedcollection</web-resource-name>
        <url-pattern>/*</url-pattern>
      </web-resource-collection>

  
      <auth-constraint>
        <role-name>*</role-name>
      </auth-constraint>
    </security-constraint>

 * </pre>
 *
 */
public class ContainerAuthenticationInterceptor extends
		AbstractPhaseInterceptor<SoapMessage> {

	/**
	 * Security context backed by the servlet request: the principal is captured when it is built,
	 * while role checks are asked of the request each time.
	 */
	private static final class RequestBasedSecurityContext implements
			SecurityContext {
		private final Principal mPrincipal;
		private final HttpServletRequest mRequest;

		public RequestBasedSecurityContext(HttpServletRequest pRequest) {
			mPrincipal = pRequest.getUserPrincipal();
			mRequest = pRequest;
		}

		public Principal getUserPrincipal() {
			return mPrincipal;
		}

		public boolean isUserInRole(String role) {
			return mRequest.isUserInRole(role);
		}
	}

	/**
	 * Null means no role check after authentication.
	 */
	private String mMinimumRequiredRole;

	public String getMinimumRequiredRole() {
		return mMinimumRequiredRole;
	}

	public void setMinimumRequiredRole(String pMinimumRequiredRole) {
		mMinimumRequiredRole = pMinimumRequiredRole;
	}

	public ContainerAuthenticationInterceptor() {
		// Runs in the pre-protocol phase and after the WSS4J interceptor, so a UsernameToken it
		// has processed is already on the message as a SecurityToken.
		super(Phase.PRE_PROTOCOL);
		getAfter().add(WSS4JInInterceptor.class.getName());
	}

	protected final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * True by default: missing credentials produce a 401 Basic challenge instead of an exception.
	 */
	private boolean sendBasicAuthenticationChallenge = true;

	public void setSendBasicAuthenticationChallenge(boolean sendBasicAuthenticationChallenge) {
		this.sendBasicAuthenticationChallenge = sendBasicAuthenticationChallenge;
	}

	public boolean isSendBasicAuthenticationChallenge() {
		return sendBasicAuthenticationChallenge;
	}

	@Override
	public void handleMessage(SoapMessage cxfMessage) throws Fault {
		final HttpServletRequest request = (HttpServletRequest) cxfMessage
				.get("HTTP.REQUEST");
		if (request == null) {
			final String message = "Can't find HttpServletRequest This interceptor requires a AbstractHTTPDestination";
			logger.error(message);
			throwAuthenticationException(cxfMessage, message);
		}

		// A principal already on the request, such as from an earlier container login, is kept and
		// no credentials are checked.
		if (request.getUserPrincipal() != null) {
			logger.debug("Already authenticated as [{}] keep this authentication", request.getUserPrincipal().getName());
		} else {
			// look first for HTTP Basic credentials, then for a WSS UsernameToken
			String username = null;
			String password = null;
			logger.trace("Looking for credentials in HTTP Basic Authentication headers");
			AuthorizationPolicy policy = cxfMessage
					.get(AuthorizationPolicy.class);
			// Basic credentials win: the UsernameToken is only consulted when the message carries
			// no AuthorizationPolicy.
			if (policy != null) {
				username = policy.getUserName();
				password = policy.getPassword();
				logger.trace("Found credentials in HTTP Basic Authentication headers: {}", username);
			} else {
				logger.trace("No credentials found in HTTP Basic Authentication header");

				logger.trace("Looking for credentials in in WSSUsernameToken");
				SecurityToken token = cxfMessage.get(SecurityToken.class);
				if (token != null && token.getTokenType() == TokenType.UsernameToken) {
					UsernameToken ut = (UsernameToken) token;
					// Only plain-text passwords can be passed to the container login; a digest or
					// a missing password type is rejected.
					if (!"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText"
							.equals(ut.getPasswordType())) {
						String msg = "WSUsernameToken found with invalid password type. Only PasswordText password type is supported";
						logger.debug(msg);
						throwAuthenticationException(cxfMessage, msg);
					}
					username = ut.getName();
					password = ut.getPassword();
					logger.trace("Found WSSUsernameToken Authentication header {}", username);
				} else {
					logger.trace("No WSSUsernameToken found");
					String message = "Container Authentication Failed. Cannot find credentials.";
					logger.warn(message);
					// Returns without login and without a security context, since the chain has
					// been aborted and the 401 already written.
					if(sendBasicAuthenticationChallenge) {
						sendBasicAuthenticationChallenge(cxfMessage);
						return;
					}
					throwAuthenticationException(cxfMessage, message);
				}

			}

			HttpServletResponse response = (HttpServletResponse) cxfMessage
					.get("HTTP.RESPONSE");

			try {
				// A ServletException from the login becomes an authentication failure.
				ServletLoginUtil.formLogin(request, response, username,
						password);
				logger.debug("Container Authentication succeedeed for username [{}]", username);
			} catch (ServletException e) {
				String msg = "Container Authentication Failed";
				logger.warn(msg, e);
				throwAuthenticationException(cxfMessage, msg);
			}

		}
		// now user is authenticated on the container, check for role:
		cxfMessage.put(SecurityContext.class, new RequestBasedSecurityContext(
				request));
		if (mMinimumRequiredRole != null) {
			if (!request.isUserInRole(mMinimumRequiredRole)) {
				String message = "AuthenticationFailed. User "
						+ request.getUserPrincipal().getName()
						+ " does not have the required role: "
						+ mMinimumRequiredRole;
				logger.error(message);
				throwAuthenticationException(cxfMessage, message);
			}
		}

	}

	/**
	 * Writes an empty 401 reply directly. The out message received the in message's properties,
	 * including the same protocol header map, so headers added to that map travel with the reply;
	 * the chain is aborted before writing so no later interceptor or the service runs.
	 */
	private void sendBasicAuthenticationChallenge(SoapMessage cxfMessage) {
		Message outMessage =getOutMessage(cxfMessage);
		outMessage.put(Message.RESPONSE_CODE, HttpServletResponse.SC_UNAUTHORIZED);
		@SuppressWarnings("unchecked")
		Map<String, List<String>> responseHeaders = (Map<String, List<String>>) cxfMessage.get(Message.PROTOCOL_HEADERS);
		if(responseHeaders != null) {
			responseHeaders.put("WWW-Authenticate", Arrays.asList("Basic realm=convergence-mdm-ws"));
			responseHeaders.put("Content-Length", Arrays.asList("0"));
		}
		cxfMessage.getInterceptorChain().abort();
		try {
			// Preparing the back channel conduit gives the out message its output stream, which
			// close then flushes and closes to send the reply; an IOException is only printed.
			getConduit(cxfMessage).prepare(outMessage);
			close(outMessage);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reuses the exchange's out message or creates one from the endpoint binding, then copies
	 * every property of the in message onto it.
	 */
	private Message getOutMessage(Message inMessage) {
		Exchange exchange = inMessage.getExchange();
		Message outMessage = exchange.getOutMessage();
		if (outMessage == null) {
			Endpoint endpoint = exchange.get(Endpoint.class);
			outMessage = endpoint.getBinding().createMessage();
			exchange.setOutMessage(outMessage);
		}
		outMessage.putAll(inMessage);
		return outMessage;
	}
	
	private Conduit getConduit(Message inMessage) throws IOException {
		Exchange exchange = inMessage.getExchange();
		// The back channel of the destination that received the request, also stored on the
		// exchange.
		Conduit conduit = exchange.getDestination().getBackChannel(inMessage);
		exchange.setConduit(conduit);

		return conduit;
	}

	private void close(Message outMessage) throws IOException {
		OutputStream os = outMessage.getContent(OutputStream.class);
		os.flush();
		os.close();
	}
	
	/**
	 * Protected hook through which every failure in this class is raised; here it always throws an
	 * AuthenticationException.
	 */
	protected void throwAuthenticationException(Message cxfMessage, String messageText) {
		throw new AuthenticationException(messageText);
	}

}
