/*
 * Serves every operation of a WebServiceModel as a JAX-WS payload-mode provider. invoke reads the
 * operation name from the message context, optionally validates the request payload against
 * mSchema, splits the payload's children into named parameters with DOMUtil.getChildElements, and
 * passes them to a per-operation invoker that is created on first use and cached. The invoker's
 * result is wrapped in a response element in the model's target namespace, optionally validated,
 * and returned. The message context cast relies on Apache CXF, and cached invokers are shared by
 * all requests to this instance.
 */
package com.drarara.commons.ws.generic;

import com.drarara.commons.util.time.Duration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.Schema;
import javax.xml.validation.Validator;
import javax.xml.ws.Provider;
import javax.xml.ws.Service;
import javax.xml.ws.ServiceMode;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.WebServiceProvider;
import javax.xml.ws.handler.MessageContext;

import org.apache.cxf.jaxws.context.WrappedMessageContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

@ServiceMode(value = Service.Mode.PAYLOAD)
@WebServiceProvider
public class WSModelBasedService implements Provider<DOMSource> {

    private Logger mLogger = LoggerFactory.getLogger(getClass());

    /**
     * Injected by the JAX-WS container; read on each invoke and handed to invokers when they are
     * initialised.
     */
    @Resource
    private WebServiceContext mWebServiceContext;
    private WebServiceModel mWebServiceModel;
    /**
     * Invokers keyed by operation local name, filled lazily by getOperationHandler and never
     * removed.
     */
    private Map<String, IWebServiceOperationInvoker> mHandlerMap = new ConcurrentHashMap<String, IWebServiceOperationInvoker>();
    /**
     * Service-wide parameters given to every invoker's init alongside its own operation's
     * parameters.
     */
    private Map<Object, Object> mWebServiceParameters;
    /**
     * Namespace-aware builder; invoke uses it to create a fresh output document per request.
     */
    private DocumentBuilder mNSAwareXMLDocumentBuilder;
    /**
     * Input is validated by default and output is not; both checks do nothing while mSchema is
     * null.
     */
    private boolean mValidateInputPayloadSchema = true;
    private boolean mValidateOutputPayloadSchema = false;
    /**
     * Compiled schema shared by input and output validation; null turns validation off.
     */
    private Schema mSchema;

    public Schema getSchema() {
        return mSchema;
    }

    public void setSchema(Schema pSchema) {
        mSchema = pSchema;
    }

    public WSModelBasedService(WebServiceModel pWebServiceModel,
            Map<Object, Object> pWebServiceParams) {
        mWebServiceModel = pWebServiceModel;
        mWebServiceParameters = pWebServiceParams;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            factory.setNamespaceAware(true);
            mNSAwareXMLDocumentBuilder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }

    }

    public boolean isValidateInputPayloadSchema() {
        return mValidateInputPayloadSchema;
    }

    public void setValidateInputPayloadSchema(
            boolean pValidateInputPayloadSchema) {
        this.mValidateInputPayloadSchema = pValidateInputPayloadSchema;
    }

    public boolean isValidateOutputPayloadSchema() {
        return mValidateOutputPayloadSchema;
    }

    public void setValidateOutputPayloadSchema(
            boolean pValidateOutputPayloadSchema) {
        this.mValidateOutputPayloadSchema = pValidateOutputPayloadSchema;
    }

    public WebServiceModel getWebServiceModel() {
        return mWebServiceModel;
    }

    private IWebServiceOperationInvoker getOperationHandler(WebServiceOperation op) {
        String opLocalName = op.getOperationLocalPartName();
        // Double-checked creation: the outer check avoids locking once an invoker exists, and the
        // inner check under the lock ensures only one instance is created and initialised per
        // operation. The map is concurrent, so the unlocked reads are safe during a put.
        if (!mHandlerMap.containsKey(opLocalName)) {
            synchronized (mHandlerMap) {
                if (!mHandlerMap.containsKey(opLocalName)) {
                    IWebServiceOperationInvoker handler;
                    // If creation or init throws, nothing is stored, so the next request for that
                    // operation tries again.
                    try {
                        handler = op.getInvokerClass().newInstance();
                        handler.init(mWebServiceParameters,
                                op.getInvokerParameters(), mWebServiceContext);
                    } catch (Exception e) {
                        throw new RuntimeException(MessageFormat.format(
                                "Error initializing operation handler for operation {0}",
                                opLocalName), e);
                    }
                    mHandlerMap.put(opLocalName, handler);
                }
            }
        }
        return mHandlerMap.get(opLocalName);

    }

    @Override
    public DOMSource invoke(DOMSource pRequest) {
        // The operation comes from the WSDL operation the runtime matched, not from the payload
        // element's name; only its local part is used for the model lookup.
        QName operationQName = (QName) mWebServiceContext
                .getMessageContext().get(MessageContext.WSDL_OPERATION);

        if (operationQName == null) {
            throw new RuntimeException("WSDL_OPERATION returned null !!!");
        }
        WebServiceOperation op = mWebServiceModel.getOperation(operationQName
                .getLocalPart());
        if (op == null) {
            throw new RuntimeException(
                    "WSDL_OPERATION returned an unknow operation !!!"
                            + operationQName);
        }
        mLogger.debug("invoking method {} ", operationQName.getLocalPart());
        if(mValidateInputPayloadSchema){
            long startValidTime =System.currentTimeMillis();
            // Namespace declarations on the SOAP envelope and body lie outside the payload, so
            // they are read from the full SOAP message and passed to validateSchema.
            SOAPMessage soapMessage = ((WrappedMessageContext) mWebServiceContext.getMessageContext()).getWrappedMessage().getContent(SOAPMessage.class);
            try {
                // Body declarations are applied last and so win over envelope declarations for the
                // same prefix, as the inner scope does in XML.
                Map<String, String> nsMap = DOMUtil.getDeclaredNamespaces(soapMessage.getSOAPPart().getEnvelope(), soapMessage.getSOAPBody());
                validateSchema(pRequest, nsMap);
            } catch(SOAPException e1){
                throw new RuntimeException(e1);
            } catch (SAXException e) {
                // Schema errors are wrapped with their message in the text; a SOAP access failure
                // is wrapped as is.
                throw new RuntimeException("Invalid Input Body content: "+e.getMessage(), e);

            }
            mLogger.debug("Input validation duration: {} ", Duration.fromMilliseconds(System.currentTimeMillis()-startValidTime));
        }
        Element requestElement = (Element) pRequest.getNode();
        List<String> inputParamNames = new ArrayList<String>();
        List<Boolean> mandatoryParams = new ArrayList<Boolean>();
        // Parallel lists in declared parameter order: a parameter is mandatory unless it accepts
        // null, and getChildElements then requires the payload's children in this order.
        for (WebServiceOperationInputParameter inputParam : op
                .getInputParameters()) {
            inputParamNames.add(inputParam.getParameterName());
            mandatoryParams.add(!inputParam.isNullAccepted());
        }
        Map<String, Element> pOperationParametersValues = DOMUtil
                .getChildElements(requestElement, inputParamNames,
                        mandatoryParams);

        // The empty return element is created here with no namespace and handed to the invoker,
        // which returns the element to append, or null for an empty response.
        Document docForOutput = mNSAwareXMLDocumentBuilder.newDocument();
        Element emptyReturnElement = docForOutput.createElement("return");
        Element actualReturnElement;
        long startOperationInvoke = System.currentTimeMillis();
        // The finally logs the invoke time even when the invoker throws.
        try {
            actualReturnElement = getOperationHandler(op).invoke(docForOutput,
                    emptyReturnElement, mWebServiceContext,
                    pOperationParametersValues);
        } finally {
            mLogger.debug("Operation invoke duration: {}", Duration.fromMilliseconds(System.currentTimeMillis() - startOperationInvoke));
        }

        // Named with the fixed prefix ns1 in the model's target namespace, using the response
        // element name WebServiceWSDLBuilder gives the operation.
        Element responseElement = docForOutput
                .createElementNS(mWebServiceModel.getTargetNameSpace(), "ns1:" + WebServiceWSDLBuilder.getOperationResponseElementName(op));
        if(actualReturnElement != null) {
            responseElement.appendChild(actualReturnElement);
        }

        DOMSource response = new DOMSource(responseElement);
        if (mValidateOutputPayloadSchema) {
            long startValidTime = System.currentTimeMillis();

            try {
                // The response was built here, so no outer declarations are merged and the element
                // is validated without cloning.
                validateSchema(response, Collections.EMPTY_MAP);
            } catch (SAXException e) {
                throw new RuntimeException("Invalid Message Output: "+e.getMessage(), e);
            }
            mLogger.debug("Input validation duration: {} ", Duration.fromMilliseconds(System.currentTimeMillis() - startValidTime));
        }

        return response;
    }

    /**
     * Does nothing when no schema is set.
     */
    private void validateSchema(DOMSource pSource, Map<String, String> pNsContext) throws SAXException {
        if (mSchema != null) {
            Element elementToValidate = (Element) pSource.getNode();
            // The request element is cloned before declarations are added, so the caller's payload
            // tree is left unchanged; the copy carries the envelope and body declarations itself
            // when handed to the validator.
            if (!pNsContext.isEmpty()) {
                elementToValidate = (Element) elementToValidate.cloneNode(true);
                DOMUtil.declareMissingNamespaces(elementToValidate, pNsContext);
            }
            Element nsAwareElement = elementToValidate;
            //Steps : export Element to stream , parse content. (obsolete)
            boolean makeNSAware = false;
            if(makeNSAware) {
                try {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    Transformer transf = TransformerFactory.newInstance()
                            .newTransformer();
                    transf.transform(new DOMSource(elementToValidate), new StreamResult(System.out));
                    transf.transform(new DOMSource(elementToValidate), new StreamResult(outputStream));
                    nsAwareElement = mNSAwareXMLDocumentBuilder.parse(
                            new ByteArrayInputStream(outputStream.toByteArray())).getDocumentElement();
                } catch (TransformerConfigurationException e) {
                    throw new RuntimeException(e);
                } catch (TransformerFactoryConfigurationError e) {
                    throw new RuntimeException(e);
                } catch (TransformerException e) {
                    throw new RuntimeException(e);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            try {
                // A new Validator per call, since Validator instances are not thread-safe while a
                // Schema may be shared.
                Validator newValidator = mSchema.newValidator();
                newValidator.validate(new DOMSource(nsAwareElement));
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    @Override
    public String toString() {
            return mWebServiceModel.getServiceQName().toString();
    }
}
