/*
 * Describes one operation: its local name, the invoker class that runs it with that invoker's
 * parameters, its output, and an ordered, name-indexed list of input parameters. The order in
 * which input parameters are added is the order in which WSModelBasedService requires the
 * request's child elements, and a parameter that does not accept null is mandatory there.
 */
package com.drarara.commons.ws.generic;

import com.drarara.commons.util.collections.IndexedList;
import com.drarara.commons.util.function.Function;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

public class WebServiceOperation {
    private Class<? extends IWebServiceOperationInvoker> mInvokerClass;
    private String mOperationLocalPartName;
    /**
     * Keyed by parameter name so getInputParameter can find a parameter directly while the list
     * keeps insertion order.
     */
    private IndexedList<String, WebServiceOperationInputParameter> mInputParameters = new IndexedList<String, WebServiceOperationInputParameter>(
            new Function<WebServiceOperationInputParameter, String>() {

                @Override
                public String apply(WebServiceOperationInputParameter pElement) {
                    // noinspection ConstantConditions
                    return pElement.getParameterName();
                }
            });
    private WebServiceOperationOutput mOutput;
    private Map<Object, Object> mInvokerParameters;

    /**
     * Package-private, so code outside this package obtains operations through
     * WebServiceModel.addOperation.
     */
    WebServiceOperation(
            String pOperationLocalPartName,
            Class<? extends IWebServiceOperationInvoker> pInvokerClass,
            Map<Object, Object> pInvokerParameters) {
        mOperationLocalPartName = pOperationLocalPartName;
        mInvokerParameters = pInvokerParameters;
        mInvokerClass = pInvokerClass;
    }

    public Class<? extends IWebServiceOperationInvoker> getInvokerClass() {
        return mInvokerClass;
    }

    public List<WebServiceOperationInputParameter> getInputParameters() {
        return mInputParameters;
    }

    /**
     * Same rule as the request check: every parameter that does not accept null is mandatory. A
     * new set is built on each call.
     */
    public Set<String> getMandatoryInputParamNames() {
        Set<String> mandatoryParams = new HashSet<String>();
        for (Iterator<WebServiceOperationInputParameter> iterator = mInputParameters.iterator(); iterator.hasNext(); ) {
            WebServiceOperationInputParameter param = iterator.next();
            if (!param.isNullAccepted()) {
                mandatoryParams.add(param.getParameterName());
            }
        }
        return mandatoryParams;
    }

    public WebServiceOperationInputParameter getInputParameter(
            String pParameterName) {
        return mInputParameters.getByIndex(pParameterName);
    }

    public WebServiceOperationOutput getOutput() {
        // null until setOutput is called.
        return mOutput;
    }

    /**
     * Appends to the end of the list, so calls must follow the order the request's elements are
     * expected in.
     */
    public WebServiceOperationInputParameter addInputParameters(String pParameterName,
            QName pXSDTypeQName, boolean pNullAccepted) {
        WebServiceOperationInputParameter param = new WebServiceOperationInputParameter(
                pParameterName, pXSDTypeQName, pNullAccepted);
        mInputParameters.add(param);
        return param;
    }

    public void setOutput(WebServiceOperationOutput pOutput) {
        mOutput = pOutput;
    }

    public String getOperationLocalPartName() {
        return mOperationLocalPartName;
    }

    public Map<Object, Object> getInvokerParameters() {
        // Passed to the invoker's init together with the service-wide parameters.
        return mInvokerParameters;
    }
}
