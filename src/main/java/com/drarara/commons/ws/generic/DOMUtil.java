/*
 * Helpers that read and adjust W3C DOM trees for the generic web-service layer: they pick an
 * element's child elements against an ordered list of expected names, join an element's direct
 * text, and collect and copy namespace declarations. getDeclaredNamespaces builds the
 * prefix-to-URI map that declareMissingNamespaces writes back onto an element. No state is kept
 * between calls.
 */
package com.drarara.commons.ws.generic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public final class DOMUtil {

    /**
     * List the child elements within the pElement argument <br/>
     * pExpectedChildElementNames and pMandatoryElements list should be of the
     * same size If a mandatory element is missing a runtime exception is thrown
     *
     */
    public static Map<String, Element> getChildElements(Element pElement,
            List<String> pExpectedChildElementNames,
            List<Boolean> pMandatoryElements) {
        // Position in the expected-name list just past the last match; children must appear in
        // list order, so each match moves this forward and earlier names can't match again.
        int searchIndex = 0;
        HashMap<String, Element> elements = new HashMap<String, Element>();
        NodeList childNodes = pElement.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            // We should find a child in the list after the already parsed part.
            Node node = childNodes.item(i);
            // Text, comment and other non-element nodes between children are skipped.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if (searchIndex > pExpectedChildElementNames.size()) {
                    throw new RuntimeException("Extraneous element"
                            + node.getNodeName());
                }
                List<String> candidates = pExpectedChildElementNames.subList(
                        searchIndex, pExpectedChildElementNames.size());
                // found is relative to candidates. Example: expected [a, b, c], mandatory [true,
                // false, true], children a then c: a matches at 0 and searchIndex becomes 1; c is
                // found at 1 in [b, c], optional b is passed over, and searchIndex becomes 1 + 1 +
                // 1 = 3. A second a would then not be found and is rejected.
                int found = candidates.indexOf(node.getNodeName());
                // Check the current element is at an expected position.
                if (found == -1) {
                    throw new RuntimeException("Extraneous element"
                            + node.getNodeName());
                } else {
                    // Each expected name passed over to reach this match is absent, and the
                    // request fails if any of them is mandatory; get(j) needs pMandatoryElements
                    // to be at least as long as the name list.
                    for (int j = searchIndex; j < found + searchIndex; j++) {
                        if (pMandatoryElements.get(j)) {
                            throw new RuntimeException("Missing element "
                                    + pExpectedChildElementNames.get(j));
                        }
                    }

                    // Keyed by the node name as written, including any prefix, so the expected
                    // names must use that same form.
                    elements.put(node.getNodeName(), (Element) node);
                    searchIndex = searchIndex + found + 1;
                }
            }
        }

        // Names after the last match were never seen, so the mandatory rule applies to them too;
        // this also covers an element with no element children.
        for (int j = searchIndex; j < pExpectedChildElementNames.size(); j++) {
            if (pMandatoryElements.get(j)) {
                throw new RuntimeException("Missing element "
                        + pExpectedChildElementNames.get(j));
            }
        }

        return elements;
    }

    public static String getTextValue(Element pElement) {
        if (pElement == null) {
            return null;
        }
        String result = null;
        StringBuilder buffer = null;
        // Only direct Text children are joined (CDATA sections are Text too); text inside nested
        // elements is ignored, and null is returned when there is none. The builder is made only
        // once a second text node appears.
        for (int i = 0; i < pElement.getChildNodes().getLength(); i++) {
            Node node = pElement.getChildNodes().item(i);

            if (node instanceof Text) {
                if(result == null) {
                    result = node.getNodeValue();
                }
                else {
                    if(buffer == null) {
                        buffer = new StringBuilder(result);
                    }
                    buffer.append(node.getNodeValue());
                }
            }
        }
        if(buffer != null) {
            return buffer.toString();
        }
        return result;
    }

    public static Map<String, String> getDeclaredNamespaces(
            Element... pElements) {
        Map<String, String> ns = new HashMap<>();
        for (Element element : pElements) {
            NamedNodeMap attrs = element.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Attr attr = (Attr) attrs.item(i);
                // Only attributes in the xmlns namespace count, which relies on a namespace-aware
                // DOM; later elements in pElements overwrite earlier ones for the same prefix.
                if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI())) {
                    String nsPrefix = attr.getLocalName();
                    // The default namespace declaration (plain xmlns) has no prefix and is stored
                    // under the empty key.
                    if (attr.getPrefix() == null) {
                        nsPrefix="";
                    }
                    String nsURL = attr.getValue();
                    ns.put(nsPrefix, nsURL);
                }
            }

        }

        return ns;
    }

    public static void declareMissingNamespaces(Element pDocumentElement,
            Map<String, String> pNsMap) {
        // Only declarations on this element itself are checked, not inherited ones. Example: map
        // {soap: X, "": Y} on an element already declaring soap adds just xmlns="Y".
        Map<String, String> alreadyDeclared = getDeclaredNamespaces(pDocumentElement);
        for (String nsPrefix : pNsMap.keySet()) {
            if (!alreadyDeclared.containsKey(nsPrefix)) {
                String qualified= XMLConstants.XMLNS_ATTRIBUTE;
                if(!nsPrefix.equals("")) {
                    qualified = qualified + ":" + nsPrefix;
                }
                pDocumentElement.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, qualified,
                        pNsMap.get(nsPrefix));
            }
        }

    }

}
