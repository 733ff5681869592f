/*
 * Generates a WSDL 1.1 Definition from a WebServiceModel in document/literal wrapped style over
 * SOAP HTTP. getDefinition drives the build: createPortType adds one operation per model
 * operation, with wrapper elements and messages, then the model's schema is embedded as the types
 * section, buildBinding mirrors the port type operations with SOAP extensions, and a single
 * service with one port finishes it. The result is cached, so later calls and getSchema share the
 * same definition. Every name is derived from the service name or from each operation's local
 * name.
 */
package com.drarara.commons.ws.generic;

import com.ibm.wsdl.extensions.schema.SchemaImpl;

import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.cxf.binding.soap.SOAPBindingUtil;
import org.apache.cxf.binding.soap.wsdl.extensions.SoapAddress;
import org.apache.cxf.binding.soap.wsdl.extensions.SoapBinding;
import org.apache.cxf.binding.soap.wsdl.extensions.SoapBody;
import org.apache.cxf.binding.soap.wsdl.extensions.SoapOperation;
import org.apache.cxf.wsdl.WSDLConstants;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class WebServiceWSDLBuilder {
	/**
	 * Appended to the service name for the port; getEndpointName applies the same rule, so both
	 * stay in step.
	 */
	private static final String PORT_SUFFIX = "Port";
	/**
	 * Name of the only child element in every response wrapper that carries a result.
	 */
	public static final String RETURN_ELEMENT_NAME = "return";
	private static final String RESPONSE_SUFFIX = "Response";
	private WSDLFactory mWSDLFactory;
	private WebServiceModel mWebServiceModel;
	private ExtensionRegistry mExtensionRegistry;
	/**
	 * Never changed in the shown code, so every SOAP extension created here is the SOAP 1.1
	 * variant.
	 */
	private boolean isSOAP12 = false;
	/**
	 * Cached result of getDefinition; null until the first build completes.
	 */
	private Definition mDefinition;
	private DocumentBuilder mDocumentBuilder;

	public WebServiceWSDLBuilder(WebServiceModel pWebServiceModel,
			WSDLFactory pWSDLFactory, ExtensionRegistry pExtensionRegistry, DocumentBuilder pDocumentBuilder) {
		mWebServiceModel = pWebServiceModel;
		mWSDLFactory = pWSDLFactory;
		mExtensionRegistry = pExtensionRegistry;
		mDocumentBuilder = pDocumentBuilder;
	}

	/**
	 * The model's schema compiled for validation, as getDefinition left it (with the wrapper types).
	 */
	public Schema getSchema() {
		// Called for its side effect: building the definition runs createPortType over the model's
		// schema before it is compiled below.
		getDefinition();
		try {
			return SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(
					new DOMSource(mWebServiceModel.getXMLSchema().getSchemaDocument()));
		} catch (SAXException | XmlSchemaSerializer.XmlSchemaSerializerException e) {
			throw new RuntimeException(e);
		}
	}

	public Definition getDefinition() {
		// Later calls reuse the cached definition; the field is set only at the end of a
		// successful build, so a thrown WSDLException leaves it null and a later call builds
		// again.
		if(mDefinition != null){
			return mDefinition;
		}
		try {
			final Definition definition = mWSDLFactory.newDefinition();
			final QName serviceName = new QName(
					mWebServiceModel.getTargetNameSpace(),
					mWebServiceModel.getServiceName());
			definition.setExtensionRegistry(mExtensionRegistry);
			definition.setQName(serviceName);
			definition.setTargetNamespace(mWebServiceModel
					.getTargetNameSpace());

			definition.addNamespace("xsd",
					"http://www.w3.org/2001/XMLSchema");
			definition.addNamespace("tns", mWebServiceModel
					.getTargetNameSpace());
			definition.addNamespace("soap",
					"http://schemas.xmlsoap.org/wsdl/soap/");

			final XmlSchema xmlSchema = mWebServiceModel.getXMLSchema();
			// Built before the types section and the binding, because buildBinding walks the
			// operations it creates.
			PortType portType = createPortType(definition, xmlSchema);
			final Types types = definition.createTypes();

			// create xsd schema and add it to types extensibility elements
			final Document doc = mDocumentBuilder.newDocument();

			final Element schemaElement = doc
					.createElementNS("http://www.w3.org/2001/XMLSchema",
							"schema");
			schemaElement.setAttribute("xmlns",
					"http://www.w3.org/2001/XMLSchema");
			doc.appendChild(schemaElement);
			SchemaImpl schemaImpl = new SchemaImpl();
			schemaImpl.setRequired(true);
			schemaImpl.setElementType(WSDLConstants.QNAME_SCHEMA);
			try {
				// Embeds the document element of the model's schema as the WSDL types section.
				schemaImpl.setElement(xmlSchema.getSchemaDocument()
						.getDocumentElement());
			} catch (XmlSchemaSerializer.XmlSchemaSerializerException e) {
				throw new RuntimeException(e);
			}
			types.addExtensibilityElement(schemaImpl);
			definition.setTypes(types);
			Binding binding = buildBinding(definition, portType);
			Service service = definition.createService();
			// Same namespace and local name as the definition's QName.
			service.setQName(new QName(mWebServiceModel
					.getTargetNameSpace(), mWebServiceModel
					.getServiceName()));
			Port port = definition.createPort();
			// For a service named Orders the port is OrdersPort.
			port.setName(mWebServiceModel.getServiceName() + PORT_SUFFIX);
			port.setBinding(binding);
			SoapAddress soapAddress = (SoapAddress) SOAPBindingUtil
					.createSoapAddress(mExtensionRegistry, isSOAP12);
			soapAddress.setLocationURI("dummylocation");
			port.addExtensibilityElement(soapAddress);
			service.addPort(port);

			definition.addService(service);
			mDefinition = definition;
		} catch (final WSDLException ex) {
			throw new RuntimeException(ex);
		}
		return mDefinition;
	}

	private Binding buildBinding(Definition pDefinition, PortType pPortType)
			throws WSDLException {
		Binding binding = pDefinition.createBinding();
		binding.setUndefined(false);
		binding.setPortType(pPortType);
		// For a service Orders the binding is named OrdersSoapBinding in the target namespace.
		QName bindingQName = new QName(mWebServiceModel.getTargetNameSpace(),
				mWebServiceModel.getServiceName() + "SoapBinding");
		binding.setQName(bindingQName);
		for (final Object portOperationObject : pPortType.getOperations()) {
			Operation portOperation = (Operation) portOperationObject;
			BindingOperation bindingOperation = pDefinition
					.createBindingOperation();
			bindingOperation.setName(portOperation.getName());
			bindingOperation.setOperation(portOperation);
			SoapOperation soapOperation = (SoapOperation) SOAPBindingUtil
					.createSoapOperation(mExtensionRegistry, isSOAP12);
			// Document style with an empty SOAP action; the bodies of input and output below are
			// literal.
			soapOperation.setSoapActionURI("");
			soapOperation.setStyle("document");
			bindingOperation.addExtensibilityElement(soapOperation);
			BindingInput bindingInput = pDefinition.createBindingInput();
			// Input name is the operation name and output name adds Response, matching the names
			// createPortType gave the port type input and output, so the binding operation lines
			// up with them.
			String inputName = portOperation.getName();
			bindingInput.setName(inputName);
			SoapBody inputBody = (SoapBody) SOAPBindingUtil.createSoapBody(
					mExtensionRegistry, BindingInput.class, isSOAP12);
			inputBody.setUse("literal");
			bindingInput.addExtensibilityElement(inputBody);
			bindingOperation.setBindingInput(bindingInput);
			BindingOutput bindingOutput = pDefinition.createBindingOutput();
			String outputName = portOperation.getName() + RESPONSE_SUFFIX;
			bindingOutput.setName(outputName);
			SoapBody outputBody = (SoapBody) SOAPBindingUtil.createSoapBody(
					mExtensionRegistry, BindingOutput.class, isSOAP12);
			outputBody.setUse("literal");
			bindingOutput.addExtensibilityElement(outputBody);
			bindingOperation.setBindingOutput(bindingOutput);
			binding.addBindingOperation(bindingOperation);
		}
		// The binding-level SOAP extension is added after the operations and also declares
		// document style over the SOAP HTTP transport.
		SoapBinding soapBinding = (SoapBinding) SOAPBindingUtil
				.createSoapBinding(mExtensionRegistry, isSOAP12);
		soapBinding.setStyle("document");
		soapBinding.setTransportURI("http://schemas.xmlsoap.org/soap/http");
		binding.addExtensibilityElement(soapBinding);
		pDefinition.addBinding(binding);
		return binding;
	}

	private PortType createPortType(Definition definition,
			XmlSchema pSchema) {
		PortType portType = definition.createPortType();
		QName portTypeQName = new QName(mWebServiceModel.getTargetNameSpace(),
				mWebServiceModel.getServiceName());
		portType.setUndefined(false);
		portType.setQName(portTypeQName);
		// Wrapper types and root elements below are all created through this helper over the
		// passed schema.
		XSDUtil xsd = new XSDUtil(pSchema);
			for (final WebServiceOperation op : mWebServiceModel
					.getOperations()) {
				final Operation wsdlOp = definition.createOperation();
				// Example: an operation getUser with parameter id gives input element getUser with
				// a sequence holding id, output element getUserResponse holding return, and
				// messages getUser and getUserResponse.
				wsdlOp.setName(op.getOperationLocalPartName());
				wsdlOp.setUndefined(false);

				// add Input for operation
				final Input input = definition.createInput();
				String inputName = op.getOperationLocalPartName();
				input.setName(inputName);
				QName inputElementQName = new QName(mWebServiceModel
						.getTargetNameSpace(), inputName);
				// The wrapper sequence takes the operation's local name; one child element per
				// input parameter follows, in the order getInputParameters returns them.
				XmlSchemaSequence inputType = xsd.createSequenceType(
						inputElementQName.getLocalPart(), null);
				for (WebServiceOperationInputParameter inputParam : op
						.getInputParameters()) {
					xsd.addElement(inputType, inputParam.getParameterName(),
							inputParam.getXSDTypeName(),
							!inputParam.isNullAccepted());// minOccurs = 0
															// when it is
															// nullable
				}

				xsd.createRootElement(inputElementQName.getLocalPart(),
						inputElementQName);
				// The input message has the same name as its wrapper element.
				input.setMessage(createMessage(inputName,
						definition, inputElementQName));
				wsdlOp.setInput(input);
				
				final Output output = definition.createOutput();
				String outputName = getOperationResponseElementName(op);
				QName outputElementQName = new QName(mWebServiceModel.getTargetNameSpace(), outputName);
				XmlSchemaSequence outputType = xsd.createSequenceType(
						outputElementQName.getLocalPart(), null);
				// With no output the response wrapper stays an empty sequence, still declared as
				// an element so the output message has a part to reference.
				if (op.getOutput() != null) {
					xsd.addElement(outputType, RETURN_ELEMENT_NAME, op
							.getOutput().getXSDTypeName(), !op.getOutput()
							.isNullAccepted());// minOccurs = 0 when it is
												// nullable
				}
				xsd.createRootElement(outputElementQName.getLocalPart(),
						outputElementQName);
				output.setMessage(createMessage(outputName,
						definition, outputElementQName));
				output.setName(outputName);
				wsdlOp.setOutput(output);
				portType.addOperation(wsdlOp);
			}
		definition.addPortType(portType);
		return portType;
	}

	/**
	 * Shared naming rule for response wrapper elements and output messages: getUser becomes
	 * getUserResponse.
	 */
	public static String getOperationResponseElementName(WebServiceOperation op) {
		return op.getOperationLocalPartName() + RESPONSE_SUFFIX;
	}

	/**
	 * Creates a message named in the target namespace and registers it on the definition, with a
	 * single part named parameters that refers to the wrapper element, as the wrapped style
	 * expects.
	 */
	private Message createMessage(String pMessageName,
			Definition pDefinition, QName pPartReferencedElementQName) {
		final Message message = pDefinition.createMessage();
		message.setQName(new QName(mWebServiceModel.getTargetNameSpace(),
				pMessageName));
		message.setUndefined(false);
		pDefinition.addMessage(message);

		final Part part = pDefinition.createPart();
		part.setName("parameters");
		part.setElementName(pPartReferencedElementQName);
		message.addPart(part);

		return message;
	}

	/**
	 * Gives the port QName for a service QName, e.g. {ns}Orders to {ns}OrdersPort, the name
	 * getDefinition gives the port.
	 */
	public static QName getEndpointName(QName pServiceQName) {
		return new QName(pServiceQName.getNamespaceURI(),
				pServiceQName.getLocalPart() + PORT_SUFFIX);
	}

}
