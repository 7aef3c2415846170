/*
 * Parameters of one call as written to XML. The xmlns attribute is emitted only when it is set,
 * and a null data or imData element is left out.
 */
package net.midemex.request.generic;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Parametros de uma op: the <data> text (escaped as element text) and, when given, imData.
 */
@Root(strict = false)
public class RequestGenericModel {

    @Attribute(name = "xmlns", required = false)
    public String dataXmlns;

    @Element(name = "data", required = false)
    public String dataAttribute;

    @Element(name = "imData", required = false)
    public String imDataAttribute;
}
