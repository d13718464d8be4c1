/*
 * Entry points over XMLUtils for ds-aware XPath: the signature list of a document, built with that
 * document's own ds context, and a single node at any XPath.
 */
package com.telvatra.xpath;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.telvatra.utils.XMLUtils;
import com.telvatra.utils.exception.CryptoException;

/**
 * XPath-поиск в документе с префиксом ds для пространства имён XML-DSig.
 */
public final class XPathAPI {

    private XPathAPI() {
    }

    public static NodeList selectSignatureNodeList(Document document) throws CryptoException {
        return XMLUtils.selectNodeList(document, XMLUtils.createDSctx(document));
    }

    public static Node selectSingleNode(Document document, String xpath) throws CryptoException {
        return XMLUtils.selectSingleNode(document, xpath);
    }
}
