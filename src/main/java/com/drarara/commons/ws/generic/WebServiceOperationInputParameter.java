/*
 * Read-only description of one operation input: its name, XSD type and whether null is allowed,
 * from which the WSDL builder makes a wrapper child element.
 */
package com.drarara.commons.ws.generic;

import javax.xml.namespace.QName;

public class WebServiceOperationInputParameter {
	private String mParameterName;
	private QName mXSDTypeName;
	private boolean mNullAccepted;
	
	public WebServiceOperationInputParameter(String pParameterName,
			QName pXSDTypeName, boolean pNullAccepted) {
		mParameterName = pParameterName;
		mXSDTypeName = pXSDTypeName;
		mNullAccepted = pNullAccepted;
	}
	public String getParameterName() {
		return mParameterName;
	}
	public QName getXSDTypeName() {
		return mXSDTypeName;
	}
	public boolean isNullAccepted() {
		return mNullAccepted;
	}
	
	@Override
	public String toString() {
		// Only the name is returned, so logs show parameters by name.
		return mParameterName;
	}
	

}
