/*
 * Parses bytes into DOM documents, serializes nodes back to bytes or text, and runs XPath queries
 * in which the prefix ds maps to the XML-DSig namespace. The mapping travels as a detached
 * element, made by createDSctx, that declares xmlns:ds. evaluate resolves prefixes from that
 * element through an anonymous NamespaceContext, so each XPath helper either takes such an element
 * or builds one from the node's owner document. Signature lookups use the fixed expression
 * //ds:Signature, and sortSignElements orders the results by numeric Id. Parse, transform and
 * XPath errors are wrapped in CryptoException under the XML signature key.
 */
package com.telvatra.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.telvatra.utils.exception.CryptoException;
import com.telvatra.utils.exception.CryptoExceptionKeyHolder;

/**
 * Чтение, запись и XPath-поиск в XML-документах; префикс ds означает пространство имён XML-DSig.
 */
public final class XMLUtils {

    private static final String DS_NS = "http://www.w3.org/2000/09/xmldsig#";

    /**
     * The leading // searches the whole document, so signatures nested at any depth are found, in
     * document order.
     */
    private static final String SIGNATURES = "//ds:Signature";

    private XMLUtils() {
    }

    public static Document readXml(byte[] xml, boolean namespaceAware) throws CryptoException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, elements keep their ds: names but get no namespace URI,
            // so the ds-prefixed queries will not match them.
            factory.setNamespaceAware(namespaceAware);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            // Any parser failure, malformed XML included, is wrapped with the parser's message as
            // the parameter.
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_XML_SIGNATURE, e, e.getMessage());
        }
    }

    /** An element of the document that declares the ds prefix, used as the XPath namespace context. */
    public static Element createDSctx(Document document) {
        // The element is created but never attached, so the document tree is unchanged. It only
        // carries the ds declaration.
        Element context = document.createElementNS(null, "namespaceContext");
        // evaluate reads this declaration either through lookupNamespaceURI or directly as the
        // xmlns attribute whose local name is the prefix.
        context.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:ds", DS_NS);
        return context;
    }

    /** All ds:Signature elements of the document. */
    public static NodeList selectNodeList(Document document, Element nsContext) throws CryptoException {
        return (NodeList) evaluate(document, SIGNATURES, nsContext, XPathConstants.NODESET);
    }

    /** The first ds:Signature element of the document, or null. */
    public static Element selectSingleNode(Document document, Element nsContext) throws CryptoException {
        // A NODE result is the first match in document order, or null when the document has no
        // signature.
        return (Element) evaluate(document, SIGNATURES, nsContext, XPathConstants.NODE);
    }

    /** The element at the XPath (ds prefix allowed) relative to the given element, or null. */
    public static Element selectSingleNode(Element element, String xpath) throws CryptoException {
        // The context is built on the element's owner document, and the path is evaluated from the
        // element itself, so ds:SignedInfo finds a child of that element.
        return (Element) evaluate(element, xpath, createDSctx(element.getOwnerDocument()), XPathConstants.NODE);
    }

    /** The node at the XPath (ds prefix allowed) in the document, or null. */
    public static Node selectSingleNode(Document document, String xpath) throws CryptoException {
        // The return type is Node, not Element, so the XPath may select attributes or text as
        // well.
        return (Node) evaluate(document, xpath, createDSctx(document), XPathConstants.NODE);
    }

    /** The signature elements in the order of their numeric Id (signatures without one come last). */
    public static List<Element> sortSignElements(NodeList nodeList) {
        List<Element> result = new ArrayList<Element>();
        // The NodeList is copied into a list because it cannot be sorted in place. Each item is
        // cast to Element.
        for (int i = 0; i < nodeList.getLength(); i++) {
            result.add((Element) nodeList.item(i));
        }
        // Collections.sort is stable, so entries with equal numbers keep their document order, and
        // so do all entries without a numeric Id. Ids 2, x, 1 come out as 1, 2, x.
        Collections.sort(result, Comparator.comparingLong(XMLUtils::signatureNumber));
        return result;
    }

    private static long signatureNumber(Element signature) {
        try {
            // A missing or non-numeric Id, such as sig-1, fails to parse and gets Long.MAX_VALUE,
            // which places it last.
            return Long.parseLong(signature.getAttribute("Id"));
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }

    public static byte[] xmlToByteArray(Document document) throws CryptoException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The byte form keeps the XML declaration. xmlToString passes true and drops it.
        transform(document, new StreamResult(out), false);
        return out.toByteArray();
    }

    public static String xmlToString(Node node) throws CryptoException {
        StringWriter out = new StringWriter();
        transform(node, new StreamResult(out), true);
        return out.toString();
    }

    private static void transform(Node node, Result result, boolean omitDeclaration) throws CryptoException {
        try {
            // A new identity transformer per call copies the node unchanged apart from the
            // declaration setting. The encoding is the transformer's default, UTF-8 for XML
            // output.
            javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDeclaration ? "yes" : "no");
            transformer.transform(new DOMSource(node), result);
        } catch (Exception e) {
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_XML_SIGNATURE, e, e.getMessage());
        }
    }

    private static Object evaluate(Node node, String expression, final Element nsContext, javax.xml.namespace.QName type)
            throws CryptoException {
        // A new XPath object is made per call because XPath instances are not thread-safe, and
        // none is shared between callers.
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(new NamespaceContext() {
            @Override
            public String getNamespaceURI(String prefix) {
                // A prefix is resolved first by DOM lookup on the context element, then read from
                // the element's own xmlns attribute for that prefix.
                String uri = nsContext.lookupNamespaceURI(prefix);
                if (uri == null) {
                    uri = nsContext.getAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, prefix);
                }
                // An unbound prefix maps to XMLConstants.NULL_NS_URI instead of null, as the
                // NamespaceContext contract requires. getAttributeNS returns an empty value for a
                // missing attribute, and isEmptyString treats that the same way.
                return StringUtils.isEmptyString(uri) ? XMLConstants.NULL_NS_URI : uri;
            }

            @Override
            public String getPrefix(String namespaceURI) {
                // Reverse lookup from URI to prefix is not provided. The queries here only resolve
                // prefixes to URIs.
                return null;
            }

            @Override
            public Iterator<String> getPrefixes(String namespaceURI) {
                return null;
            }
        });
        try {
            return xpath.evaluate(expression, node, type);
        } catch (XPathExpressionException e) {
            // A syntax error in the expression is reported with the expression text as the
            // parameter.
            throw new CryptoException(CryptoExceptionKeyHolder.MESSAGE_ID_XML_SIGNATURE, e, expression);
        }
    }
}
