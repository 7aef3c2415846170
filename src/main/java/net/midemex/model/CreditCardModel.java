package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class CreditCardModel {
    @Element(name = "CdPessoaCartaoCredito", required = false)
    public int cdPessoaCartaoCredito;
    @Element(name = "DsNomeTitulo", required = false)
    public String dsNomeTitulo;
    @Element(name = "NrCartaoTruncado", required = false)
    public String nrCartaoTruncado;
    @Element(name = "NrValidadeMes", required = false)
    public String nrValidadeMes;
    @Element(name = "NrValidadeAno", required = false)
    public String nrValidadeAno;
    @Element(name = "DsMensagemErro", required = false)
    public String dsMensagemErro = "";
}
