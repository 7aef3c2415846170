package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class NetworkModel {
    @Element(name = "CdPessoa", required = false)
    public int cdPessoa;
    @Element(name = "DsNome", required = false)
    public String dsNome;
    @Element(name = "DsCobertura", required = false)
    public String dsCobertura;
    @Element(name = "DsContato", required = false)
    public String dsContato;
}
