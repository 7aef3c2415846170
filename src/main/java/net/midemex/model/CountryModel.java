package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class CountryModel {
    @Element(name = "CdPais", required = false)
    public String cdPais;
    @Element(name = "DsSigla", required = false)
    public String dsSigla;
}
