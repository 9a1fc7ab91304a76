// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapSerializationEnvelope: writes bodyOut as a
// SOAP 1.1 envelope and reads the reply's Body into bodyIn (a SoapObject, or a SoapFault).
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** .NET style: the body's children take the operation's namespace. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** The reply's first property: a SoapPrimitive for text, a SoapObject for element content. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        SoapObject body = (SoapObject) bodyIn;
        return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
    }

    public byte[] createRequestData() {
        SoapObject request = (SoapObject) bodyOut;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Header />");
        sb.append("<v:Body>");
        sb.append("<").append(request.getName()).append(" xmlns=\"").append(escape(request.getNamespace())).append("\">");
        for (int i = 0; i < request.getPropertyCount(); i++) {
            String name = request.getPropertyName(i);
            Object value = request.getProperty(i);
            sb.append("<").append(name);
            if (!dotNet) {
                sb.append(" xmlns=\"\"");
            }
            if (value == null) {
                sb.append(" />");
            } else {
                sb.append(">").append(escape(value.toString())).append("</").append(name).append(">");
            }
        }
        sb.append("</").append(request.getName()).append(">");
        sb.append("</v:Body></v:Envelope>");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    public void parseResponse(byte[] data) throws IOException {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setExpandEntityReferences(false);
            doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(data));
        } catch (Exception e) {
            throw new IOException("bad SOAP reply: " + e.getMessage(), e);
        }
        Element body = firstChild(doc.getDocumentElement(), "Body");
        if (body == null) {
            throw new IOException("SOAP reply has no Body");
        }
        Element first = firstChild(body, null);
        if (first == null) {
            bodyIn = null;
            return;
        }
        if ("Fault".equals(localName(first))) {
            Element code = firstChild(first, "faultcode");
            Element text = firstChild(first, "faultstring");
            bodyIn = new SoapFault(code == null ? null : code.getTextContent(), text == null ? null : text.getTextContent());
            return;
        }
        bodyIn = toObject(first);
    }

    private static Object toObject(Element e) {
        boolean hasElements = false;
        NodeList children = e.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                hasElements = true;
                break;
            }
        }
        if (!hasElements) {
            return new SoapPrimitive(e.getNamespaceURI(), localName(e), e.getTextContent());
        }
        SoapObject o = new SoapObject(e.getNamespaceURI(), localName(e));
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                o.addProperty(localName((Element) n), toObject((Element) n));
            }
        }
        return o;
    }

    private static Element firstChild(Element parent, String localName) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(localName((Element) n)))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String localName(Element e) {
        return e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
