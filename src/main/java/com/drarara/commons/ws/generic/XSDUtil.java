package com.drarara.commons.ws.generic;

import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaAnnotation;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaSequence;

/**
 * Adds types and elements to an XmlSchema, in the schema's target namespace.
 */
public class XSDUtil {

	private final XmlSchema mSchema;

	public XSDUtil(XmlSchema pSchema) {
		mSchema = pSchema;
	}

	/**
	 * Adds a named top-level complex type holding a sequence, and returns the sequence. A null
	 * annotation adds none.
	 */
	public XmlSchemaSequence createSequenceType(String pTypeName, XmlSchemaAnnotation pAnnotation) {
		// Created as top-level (true), so the type becomes a named global type of mSchema.
		XmlSchemaComplexType type = new XmlSchemaComplexType(mSchema, true);
		type.setName(pTypeName);
		XmlSchemaSequence sequence = new XmlSchemaSequence();
		type.setParticle(sequence);
		if (pAnnotation != null) {
			type.setAnnotation(pAnnotation);
		}
		return sequence;
	}

	/**
	 * Adds a local element to the sequence; one that is not required gets minOccurs 0.
	 */
	public XmlSchemaElement addElement(XmlSchemaSequence pSequence, String pName, QName pTypeQName,
			boolean pRequired) {
		// A local element (false): it belongs to the sequence only, not to the schema's top-level
		// elements.
		XmlSchemaElement element = new XmlSchemaElement(mSchema, false);
		element.setName(pName);
		element.setSchemaTypeName(pTypeQName);
		if (!pRequired) {
			// A required element keeps the default minOccurs of 1.
			element.setMinOccurs(0);
		}
		pSequence.getItems().add(element);
		return element;
	}

	/**
	 * Adds a top-level element of the named type of this schema.
	 */
	public XmlSchemaElement createRootElement(String pTypeName, QName pElementQName) {
		// A top-level element of mSchema.
		XmlSchemaElement element = new XmlSchemaElement(mSchema, true);
		// Only the local part of pElementQName is used; the element always lands in the schema's
		// target namespace.
		element.setName(pElementQName.getLocalPart());
		// pTypeName is resolved in this schema's target namespace, so it must name a type defined
		// here.
		element.setSchemaTypeName(new QName(mSchema.getTargetNamespace(), pTypeName));
		return element;
	}
}
