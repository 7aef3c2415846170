package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class NetworkDetails {
    @Element(name = "DsNomeFantasia", required = false)
    public String dsNomeFantasia;
    @Element(name = "DsEndereco", required = false)
    public String dsEndereco;
    @Element(name = "DsCidade", required = false)
    public String dsCidade;
    @Element(name = "NrCep", required = false)
    public String nrCep;
    @Element(name = "DsTel1", required = false)
    public String dsTel1;
    @Element(name = "DsEmail", required = false)
    public String dsEmail;
    @Element(name = "DsSite", required = false)
    public String dsSite;
}
