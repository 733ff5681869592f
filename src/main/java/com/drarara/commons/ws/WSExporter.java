/*
 * Publishes each web service implementation as its own servlet on an OSGi HttpService, backed by a
 * fresh CXF bus and server, and tracks the running ones by servlet alias. startService checks that
 * the alias is free, builds a bus (registering SOAP bindings and HTTP and SOAP transports when the
 * SOAP binding lookup fails), registers a CXFNonSpringServlet under the alias, and then builds a
 * CXF server. Model-based beans get a generated WSDL and any other bean is published from its
 * JAX-WS annotations; both paths add WS-Security and role-checking interceptors. The HttpService
 * must be bound before any start or stop, and the alias map is shared state guarded by
 * synchronizing on the map itself.
 */
package com.drarara.commons.ws;

import com.drarara.commons.ws.generic.WSModelBasedService;
import com.drarara.commons.ws.generic.WebServiceModel;
import com.drarara.commons.ws.generic.WebServiceWSDLBuilder;
import com.drarara.commons.ws.security.ContainerAuthenticationInterceptor;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Definition;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.cxf.Bus;
import org.apache.cxf.BusException;
import org.apache.cxf.BusFactory;
import org.apache.cxf.binding.BindingFactoryManager;
import org.apache.cxf.binding.soap.SoapBindingFactory;
import org.apache.cxf.binding.soap.SoapTransportFactory;
import org.apache.cxf.databinding.source.SourceDataBinding;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.frontend.ServerFactoryBean;
import org.apache.cxf.jaxb.JAXBDataBinding;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.jaxws.binding.soap.JaxWsSoapBindingConfiguration;
import org.apache.cxf.jaxws.support.JaxWsImplementorInfo;
import org.apache.cxf.jaxws.support.JaxWsServiceFactoryBean;
import org.apache.cxf.transport.DestinationFactoryManager;
import org.apache.cxf.transport.http.HTTPTransportFactory;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;
import org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor;
import org.apache.cxf.wsdl.WSDLManager;
import org.apache.cxf.wsdl11.WSDLManagerImpl;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WSExporter {

	/**
	 * Created with getClass(), so a subclass logs under its own name.
	 */
	protected Logger mLogger = LoggerFactory.getLogger(getClass());

	/**
	 * Set by bindHTTPService and read directly by startService and every unregister path.
	 */
	private HttpService mHttpService;

	/**
	 * Keyed by servlet alias. An entry exists only once servlet registration and server creation
	 * have both succeeded, and all access synchronizes on this map.
	 */
	private Map<String, WSHolder> mRunningServices = new HashMap<String, WSHolder>();

	/**
	 * Copied into the authentication interceptor when a server is created, so a change affects
	 * only services started afterwards.
	 */
	private String mMinimumRequiredRole;

	/**
	 * Read in doPublish, so like the role it only affects later starts.
	 */
	private boolean mMTOMEnabled = false;

	/**
	 * Read in configureInInterceptors when a server is created.
	 */
	private boolean mValidateSchema = false;

	public String getMinimumRequiredRole() {
		return mMinimumRequiredRole;
	}

	public void setMinimumRequiredRole(String pMinimumRequiredRole) {
		mMinimumRequiredRole = pMinimumRequiredRole;
	}

	public void bindHTTPService(HttpService pHttpService) {
		mHttpService = pHttpService;
	}

	/**
	 * The reference is cleared whichever service is passed in.
	 */
	public void unbindHTTPService(HttpService pHttpService) {
		mHttpService = null;
	}

	/**
	 * Bookkeeping for one running service; the exposed class passed to the constructor is not
	 * stored.
	 */
	private static class WSHolder {
		private String mServletAlias;

		private Server mServer;

		private Object mServiceImpl;

		private WSHolder(final Object pServiceImpl, Class<?> pExposedClass,
				final String pServletAlias, Server pServer) {
			mServiceImpl = pServiceImpl;
			mServletAlias = pServletAlias;
			mServer = pServer;
		}

		public String getServletAlias() {
			return mServletAlias;
		}

		public Server getServer() {
			return mServer;
		}

		public Object getServiceImpl() {
			return mServiceImpl;
		}

		/**
		 * Returns the same value as getServletAlias.
		 */
		public String getAlias() {
			return mServletAlias;
		}

		/**
		 * Displays the webservice implementation together with its servlet
		 * alias.
		 */
		@Override
		public String toString() {
			return mServiceImpl.toString() + "@" + mServletAlias;
		}
	}

	/**
	 * Unregisters the servlet before destroying the CXF server. The caller removes the map entry,
	 * so if either call throws, the entry stays.
	 */
	private void internalUnregisterService(WSHolder pHolder) {
		mHttpService.unregister(pHolder.getServletAlias());
		pHolder.getServer().destroy();
		mLogger.info("Web Service {} at url {} is now disabled",
				pHolder.getServiceImpl(), pHolder.getAlias());
	}

	/**
	 * Start the given Web Service and return metadata about it
	 * 
	 * @param pWSImpl
	 * @return the holder of the started service
	 */
	public WSHolder startService(WSImplementation pWSImpl) {
		WSHolder wsHolder;
		synchronized (mRunningServices) {
			// A duplicate alias is rejected before any bus or servlet exists, so nothing needs
			// undoing.
			if (mRunningServices.containsKey(pWSImpl.getServletAlias())) {
				throw new RuntimeException(
						"A service is already running at the given alias");
			}
			mLogger.debug("Publishing Web Service {} at url {}",
					pWSImpl.toString(), pWSImpl.getServletAlias());

			// Each service gets its own servlet and bus, so stopping one does not touch the
			// others.
			final CXFNonSpringServlet servlet = new CXFNonSpringServlet();

			// Create a new bus.
			Bus bus = BusFactory.newInstance("org.apache.cxf.bus.CXFBusFactory").createBus();
			
			// Configure bindings (at least Soap HTTP bindings) if not already done.
			try {
				// If no factory is registered for the SOAP namespace, the BusException sends
				// control to the manual registration below.
				BindingFactoryManager bindManager = bus.getExtension(BindingFactoryManager.class);
				bindManager.getBindingFactory("http://schemas.xmlsoap.org/wsdl/soap/");  // check SOAP HTTP Bindings
			} catch (BusException e) {
				if (mLogger.isDebugEnabled()) {
					mLogger.debug("CXF is not yet configured, attempt to configure it manually", e);
				}				
				// The factories are registered with the bus's managers for each namespace they
				// serve.
				BindingFactoryManager bindingManager = bus.getExtension(BindingFactoryManager.class);
				SoapBindingFactory soapBindingFactory = new SoapBindingFactory(bus); // Registers SOAP bindings
				for (String ns : soapBindingFactory.getActivationNamespaces()) {
					bindingManager.registerBindingFactory(ns, soapBindingFactory);
				}
				// Transport factories are registered for every transport id each one reports.
				DestinationFactoryManager destManager = bus.getExtension(DestinationFactoryManager.class);
				HTTPTransportFactory httpTransport = new HTTPTransportFactory(); // Registers HTTP transport (for http:// and https://)
				for (String ns : httpTransport.getTransportIds()) {
					destManager.registerDestinationFactory(ns, httpTransport);
				}
				SoapTransportFactory soapTransport = new SoapTransportFactory(); // Register Soap Transport
				for (String ns : soapTransport.getTransportIds()) {
					destManager.registerDestinationFactory(ns, soapTransport);
				}
			}

			// The bus is attached before registration, because the HttpService initializes the
			// servlet while registering it.
			servlet.setBus(bus);

			try {
				HttpService httpService = mHttpService;
				// Registered with the default context and an empty init-parameter table.
				HttpContext httpContext = httpService.createDefaultHttpContext();
				httpService.registerServlet(pWSImpl.getServletAlias(), servlet,
						new Hashtable<String, Object>(), httpContext);			
			} catch (Exception e) {
				String msg = MessageFormat
						.format("Problem registering HTTP Servlet with alias {0} for Web Service {1}",
								pWSImpl.getServletAlias(),
								pWSImpl.getWebServiceBean().toString());
				mLogger.error(msg, e);
				// The servlet was never registered, so no destroy of it will shut this bus down.
				bus.shutdown(false);
				throw new RuntimeException(msg, e);
			}

			try {
				// The server is created on the same bus with address "/", so it answers under the
				// servlet alias.
				Server server = doCreateServer(pWSImpl, bus);
				wsHolder = new WSHolder(pWSImpl, pWSImpl.getExposedClass(),
						pWSImpl.getServletAlias(), server);

				// The service becomes visible to stopService only here, after both steps have
				// succeeded.
				mRunningServices.put(pWSImpl.getServletAlias(), wsHolder);
				mLogger.info("Web Service {} published at url {}",
						pWSImpl.getWebServiceBean(), pWSImpl.getServletAlias());
			} catch (RuntimeException ex) {
				String msg = MessageFormat.format(
						"Problem creating CXF Service for Web Service {0}",
						pWSImpl.getWebServiceBean().toString());
				mLogger.error(msg, ex);
				// A failure while unregistering is only logged, so the server-creation error is
				// the one rethrown.
				try {
					mHttpService.unregister(pWSImpl.getServletAlias());
				} catch (RuntimeException e) {
					mLogger.debug("Unregistering servlet failed!!! ", e);
				}
				throw new RuntimeException(msg, ex);
			}
		}
		return wsHolder;
	}

	private Server createWSModelBasedService(WSImplementation pWSImpl, Bus bus) {
		WSModelBasedService dataWebService = (WSModelBasedService) pWSImpl
				.getWebServiceBean();

		WebServiceModel wsModel = dataWebService.getWebServiceModel();
		String wsdlURL = "semgeneric://"
				+ dataWebService.getWebServiceModel().getServiceQName()
						.toString();

		// The cast requires the bus's WSDL manager to be WSDLManagerImpl; it supplies the WSDL
		// factory and extension registry that the builder needs.
		WSDLManagerImpl wsdlManagerImpl = (WSDLManagerImpl) bus
				.getExtension(WSDLManager.class);

		WSDLFactory wsdlFactory = wsdlManagerImpl.getWSDLFactory();
		DocumentBuilder docBuilder;
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed because WSDL and schema elements are identified by
			// namespace.
			docBuilderFactory.setNamespaceAware(true);
			docBuilder = docBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}

		WebServiceWSDLBuilder wsdlBuilder = new WebServiceWSDLBuilder(wsModel,
				wsdlFactory, wsdlManagerImpl.getExtensionRegistry(), docBuilder);

		Definition wsdlDefinition = wsdlBuilder.getDefinition();

		// Hand the generated XML Schema to the service.
		dataWebService.setSchema(wsdlBuilder.getSchema());

		// The definition must be registered before doPublish creates the server, which reads it
		// through wsdlURL.
		wsdlManagerImpl.addDefinition(wsdlURL, wsdlDefinition);

		JaxWsImplementorInfo implementorInfo = new JaxWsImplementorInfo(
				pWSImpl.getWebServiceBean().getClass());
		JaxWsServiceFactoryBean serviceFactoryBean = new JaxWsServiceFactoryBean(
				implementorInfo);

		serviceFactoryBean.setWsdlURL(wsdlURL);
		serviceFactoryBean.setServiceName(wsModel.getServiceQName());
		serviceFactoryBean.setEndpointName(WebServiceWSDLBuilder
				.getEndpointName(wsModel.getServiceQName()));
		// With the source binding, operations receive and return raw XML rather than JAXB objects,
		// matching the generated schema.
		serviceFactoryBean.setDataBinding(new SourceDataBinding());

		return doPublish(pWSImpl, bus, serviceFactoryBean);
	}

	private Server doCreateServer(WSImplementation pWSImpl, Bus bus) {
		// Model-based beans take the generated-WSDL path; every other bean is published from its
		// JAX-WS annotations.
		if (pWSImpl.getWebServiceBean() instanceof WSModelBasedService) {
			return createWSModelBasedService(pWSImpl, bus);
		} else {

			return createJAXWSServer(pWSImpl, bus);
		}
	}

	private Server createJAXWSServer(WSImplementation pWSImpl, Bus bus) {
		JaxWsImplementorInfo implementorInfo = new JaxWsImplementorInfo(
				pWSImpl.getWebServiceBean().getClass());
		JaxWsServiceFactoryBean serviceFactoryBean = new JaxWsServiceFactoryBean(
				implementorInfo);

		// The service name comes from the implementation class's annotations, and JAXB maps the
		// payloads.
		serviceFactoryBean.setServiceName(implementorInfo.getServiceName());
		serviceFactoryBean.setDataBinding(new JAXBDataBinding());

		return doPublish(pWSImpl, bus, serviceFactoryBean);
	}

	protected Server doPublish(WSImplementation pWSImpl, Bus bus,
			JaxWsServiceFactoryBean pServiceFactoryBean) {

		JaxWsServerFactoryBean serverFactory = new JaxWsServerFactoryBean(
				pServiceFactoryBean);
		// The cast requires the factory's binding configuration to be the JAX-WS SOAP one.
		JaxWsSoapBindingConfiguration jaxws = (JaxWsSoapBindingConfiguration) serverFactory
				.getBindingConfig();
		jaxws.setMtomEnabled(mMTOMEnabled);
		serverFactory.setBus(bus);

		serverFactory.setServiceClass(pWSImpl.getExposedClass());
		// The address is relative to the servlet, so the endpoint sits at the servlet alias
		// itself.
		serverFactory.setAddress("/");

		serverFactory.setServiceBean(pWSImpl.getWebServiceBean());

		// Add the web service handlers
		if (!pWSImpl.getHandlers().isEmpty()) {
			// Handlers are added only when the list is non-empty.
			serverFactory.addHandlers(pWSImpl.getHandlers());
		}
		
		// The context class loader is switched to CXF's own loader while the server is built and
		// restored in finally, even if creation fails.
		ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(ServerFactoryBean.class.getClassLoader());
			// Create the server
			Server server = serverFactory.create();

			// Add the WS-Security and authentication interceptors
			configureInInterceptors(server);

			return server;
		} finally {
			Thread.currentThread().setContextClassLoader(oldClassLoader);			
		}
	}

	public boolean isValidateSchema() {
		return mValidateSchema;
	}

	public void setValidateSchema(boolean pValidateSchema) {
		mValidateSchema = pValidateSchema;
	}

	protected void configureInInterceptors(Server server) {
		Map<String, Object> inProps = new HashMap<String, Object>();
		// WSS4J is set to expect a UsernameToken with a plain-text password.
		inProps.put("action", "UsernameToken");
		inProps.put("passwordType", "PasswordText");

		WSS4JInInterceptor wssIn = new WSS4JInInterceptor(inProps);
		// Setting ignoreActions stops WSS4J from requiring the incoming security actions to match
		// the configured ones.
		wssIn.setIgnoreActions(true);

		// The UsernameToken is not validated by WSS4J; the role check is done by the interceptor
		// added below.
		server.getEndpoint().put("ws-security.validate.token", "false");

		// Schema validation is enabled only if the flag was set before the service started.
		if (mValidateSchema == true) {
			// Enable input message schema validation for JAX-WS services using
			// the following line.
			server.getEndpoint().put("schema-validation-enabled", "true");
		}
		server.getEndpoint().getInInterceptors().add(wssIn);

		// Configure an interceptor authorizing connections containing the
		// matching role
		ContainerAuthenticationInterceptor authInterceptor = new ContainerAuthenticationInterceptor();
		// A null role is passed through as it stands.
		authInterceptor.setMinimumRequiredRole(mMinimumRequiredRole);
		server.getEndpoint().getInInterceptors().add(authInterceptor);
	}

	/**
	 * This methods stops the running alias.
	 * 
	 * @param pServletAlias
	 */
	public void stopService(String pServletAlias) {
		synchronized (mRunningServices) {
			// An unknown alias is ignored, so stopping twice is harmless.
			WSHolder holder = mRunningServices.get(pServletAlias);
			if (holder == null) {
				return;
			}
			internalUnregisterService(holder);
			// Removed only after unregistering succeeds; if that throws, the alias stays marked as
			// running.
			mRunningServices.remove(pServletAlias);
		}

	}

	public Set<String> getRunningServiceAliases() {
		// A copy taken under the lock, so a later start or stop does not change it while the caller
		// iterates.
		synchronized (mRunningServices) {
			// A copy taken under the lock, so later starts or stops do not change what the caller
			// iterates.
			return new HashSet<String>(mRunningServices.keySet());
		}
	}

	public void stopAllServices() {
		synchronized (mRunningServices) {
			mLogger.info("Stopping All WS...");
			Iterator<Map.Entry<String, WSHolder>> iterator = mRunningServices
					.entrySet().iterator();
			// Removing through the iterator avoids a ConcurrentModificationException while the map
			// is being emptied.
			while (iterator.hasNext()) {
				WSHolder holder = iterator.next().getValue();
				// If one unregister throws, that entry and the later ones stay in the map.
				internalUnregisterService(holder);
				iterator.remove();
			}
			mLogger.info("Stopping All WS Done");
		}

	}

	/**
	 * @return the mMTOMEnabled
	 */
	public boolean isMTOMEnabled() {
		return mMTOMEnabled;
	}

	/**
	 * @param pEnableMTOM
	 */
	public void setMTOMEnabled(boolean pEnableMTOM) {
		mMTOMEnabled = pEnableMTOM;
	}

}
