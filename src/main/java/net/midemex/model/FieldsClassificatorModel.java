package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class FieldsClassificatorModel {
    @Element(name = "DsCampo", required = false)
    public String dsCampo;
}
