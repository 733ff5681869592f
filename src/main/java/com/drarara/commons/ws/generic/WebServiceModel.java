/*
 * Describes one generic web service: its name, target namespace, optional XML schema and its
 * operations, each bound to an invoker class. Operations are kept in an IndexedList keyed by local
 * name, which is how WSModelBasedService finds the operation for each request.
 */
package com.drarara.commons.ws.generic;

import com.drarara.commons.util.collections.IndexedList;
import com.drarara.commons.util.function.Function;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchema;

public class WebServiceModel {

    /**
     * The key function makes each operation reachable by its local part name through getByIndex.
     */
    private IndexedList<String, WebServiceOperation> mOperations = new IndexedList<String, WebServiceOperation>(
            new Function<WebServiceOperation, String>() {

                @Override
                public String apply(WebServiceOperation pElement) {
                    return pElement.getOperationLocalPartName();
                }
            });

    private String mTargetNameSpace;
    private String mServiceName;
    private XmlSchema mXMLSchema;

    public void setServiceTargetNameSpace(String pTargetNameSpace) {
        mTargetNameSpace = pTargetNameSpace;
    }

    public void setServiceName(String pServiceName) {
        mServiceName = pServiceName;
    }

    /**
     * Creates and registers the operation at once; its input parameters and output are then set on
     * the returned object.
     */
    public WebServiceOperation addOperation(String operationName,
             Class<? extends IWebServiceOperationInvoker> pInvokerClass,
            Map<Object, Object> pInvokerParameters) {
        WebServiceOperation
         operation = new WebServiceOperation(
                operationName, pInvokerClass, pInvokerParameters);
        mOperations.add(operation);
        return operation;
    }

    public WebServiceOperation getOperation(
            String pOperationNameLocalPart) {
        return mOperations.getByIndex(pOperationNameLocalPart);
    }

    /**
     * Returns the model's own list, not a copy.
     */
    public List<WebServiceOperation> getOperations() {
        return mOperations;
    }

    public String getTargetNameSpace() {
        return mTargetNameSpace;
    }

    public String getServiceName() {
        return mServiceName;
    }

    /**
     * Built fresh on each call from the current namespace and name, so it reflects later setter
     * calls.
     */
    public QName getServiceQName() {
        return new QName(mTargetNameSpace, getServiceName());
    }

    public XmlSchema getXMLSchema() {
        return mXMLSchema;
    }

    public void setXMLSchema(XmlSchema pXMLSchema) {
        mXMLSchema = pXMLSchema;
    }

}
