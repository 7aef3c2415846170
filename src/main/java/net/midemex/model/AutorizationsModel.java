package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class AutorizationsModel {
    @Element(name = "DsNomeCliente", required = false)
    public String dsNomeCliente;
    @Element(name = "NrCNPJ", required = false)
    public String nrCNPJ;
    @Element(name = "DsPerfil", required = false)
    public String dsPerfil;
    @Element(name = "DsFilial", required = false)
    public String dsFilial;
    @Element(name = "CdPerfil", required = false)
    public String cdPerfil;
    @Element(name = "CdPessoaAutorizado", required = false)
    public String cdPessoaAutorizado;
    @Element(name = "CdPessoaCliente", required = false)
    public String cdPessoaCliente;
    @Element(name = "CdFilial", required = false)
    public String cdFilial;
}
