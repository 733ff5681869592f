/*
 * Read-only description of an operation result; the WSDL builder turns it into the response
 * wrapper's single return element.
 */
package com.drarara.commons.ws.generic;

import javax.xml.namespace.QName;

public class WebServiceOperationOutput {
	private QName mXSDTypeName;
	private boolean mNullAccepted;
	
	public WebServiceOperationOutput(QName pXSDTypeName,
			boolean pNullAccepted) {
		mXSDTypeName = pXSDTypeName;
		mNullAccepted = pNullAccepted;
	}

	public QName getXSDTypeName() {
		return mXSDTypeName;
	}

	public boolean isNullAccepted() {
		return mNullAccepted;
	}
	
}
