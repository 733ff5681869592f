package com.drarara.commons.ws.generic;

import java.util.Map;

import javax.xml.ws.WebServiceContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Interface of a web service operation that is invoked by a generic Web Service
 * Adapter.
 * <p>
 * A generic Web Service Adapter must have :
 * <ul>
 * <li>A WSDL file with operation name and envelope body
 * <li>A java implementation of this {@link IWebServiceOperationInvoker}
 * interface to perform the wanted operation. The implementation class is
 * registered as a property of the generic Web Service Adapter.
 * </ul>
 */
public interface IWebServiceOperationInvoker {

	/**
	 * Initialize the invoker, during the Web Service Adapter initialization.
	 * 
	 * @param connections
	 *            Data connections to connect to external resources, databases,
	 *            files... The key of this map is the logical connection name.
	 * @param options
	 *            The settings to use for the invoker.
	 * @param context
	 *            Context of the Web Service Adapter. The implementer can add
	 *            objects into this context.
	 */
	public void init(Map<Object, Object> connections, Map<Object, Object> options, WebServiceContext context);

	/**
	 * This method is invoked every time a web service is received, on the
	 * generic Web Service Adapter operation endpoint.
	 * 
	 * @param inputDocument
	 *            Input document object
	 * @param inputElement
	 *            Input element
	 * @param context
	 *            SOAP Context of this WS request
	 * @param outputParams
	 *            Output parameters into a Map
	 * @return Output result of the WS operation into an Element
	 */
	public Element invoke(final Document inputDocument, final Element inputElement, final WebServiceContext context,
			final Map<String, Element> outputParams);

}
