package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class DataLogin {
    @Element(name = "DsNome", required = false)
    public String dsNome;
    @Element(name = "DsLogin", required = false)
    public String dsLogin = "";
    @Element(name = "NrCelular", required = false)
    public String nrCelular;
    @Element(name = "CdPaisIdioma", required = false)
    public String cdPaisIdioma;
    @Element(name = "StEmailReciboEletronico", required = false)
    public String stEmailReciboEletronico;
    @Element(name = "CdPerfil", required = false)
    public String cdPerfil;
}
