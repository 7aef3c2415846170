/*
 * The outer element written for every request. Its root carries the xsi, xsd and soap namespace
 * declarations so that the prefixed names inside it resolve.
 */
package net.midemex.request.generic;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Envelope requisicao: declares the soap prefix that RequestGenericBody's "soap:Body" uses.
 */
@Root(name = "soap:Envelope")
@NamespaceList({
        @Namespace(reference = "http://www.w3.org/2001/XMLSchema-instance", prefix = "xsi"),
        @Namespace(reference = "http://www.w3.org/2001/XMLSchema", prefix = "xsd"),
        @Namespace(reference = "http://schemas.xmlsoap.org/soap/envelope/", prefix = "soap")
})
public class RequestGenericEnvelope {

    // Because the element is optional, a null body is left out of the written XML.
    @Element(name = "soap:Body", required = false)
    public RequestGenericBody body;
}
