/*
 * A field's type and text read from optional XML elements, each null when absent.
 */
package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class RideFieldsClassModel {
    @Element(name = "DsTipoCampo", required = false)
    public String dsTipoCampo;
    @Element(name = "DsCampo", required = false)
    public String dsCampo;
}
