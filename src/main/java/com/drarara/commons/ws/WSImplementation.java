/*
 * Holds one publishable web service: alias, bean, exposed class and JAX-WS handlers, all set once
 * in a constructor. The handler list is stored as passed and returned as is, so changes the caller
 * makes to it show through.
 */
package com.drarara.commons.ws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.ws.handler.Handler;

/**
 * What WSExporter publishes: a web service bean, the class it exposes, the servlet alias it is
 * served at and its JAX-WS handlers.
 */
public class WSImplementation {

	private final String mServletAlias;

	private final Object mWebServiceBean;

	private final Class<?> mExposedClass;

	@SuppressWarnings("rawtypes")
	private final List<Handler> mHandlers;

	public WSImplementation(String pServletAlias, Object pWebServiceBean, Class<?> pExposedClass) {
		// Each instance built this way gets its own fresh empty handler list.
		this(pServletAlias, pWebServiceBean, pExposedClass, new ArrayList<Handler>());
	}

	@SuppressWarnings("rawtypes")
	public WSImplementation(String pServletAlias, Object pWebServiceBean, Class<?> pExposedClass,
			List<Handler> pHandlers) {
		mServletAlias = pServletAlias;
		mWebServiceBean = pWebServiceBean;
		mExposedClass = pExposedClass;
		mHandlers = pHandlers;
	}

	public String getServletAlias() {
		return mServletAlias;
	}

	public Object getWebServiceBean() {
		return mWebServiceBean;
	}

	public Class<?> getExposedClass() {
		return mExposedClass;
	}

	@SuppressWarnings("rawtypes")
	public List<Handler> getHandlers() {
		return mHandlers;
	}

	@Override
	public String toString() {
		// Shows the bean's toString, then @ and the alias, such as bean@/calc.
		return mWebServiceBean + "@" + mServletAlias;
	}
}
