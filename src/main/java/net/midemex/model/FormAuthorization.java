package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class FormAuthorization {
    @Element(name = "DsCampo", required = false)
    public String dsCampo;
    @Element(name = "DsTipoCampo", required = false)
    public String dsTipoCampo;
    @Element(name = "DsIDTipoCampo", required = false)
    public String dsIDTipoCampo;
    @Element(name = "CdTipoCampoPai", required = false)
    public int cdTipoCampoPai;
    @Element(name = "CampoFilho", required = false)
    public int campoFilho;
    @Element(name = "StVisualizaNaEmissao", required = false)
    public String stVisualizaNaEmissao;
    @Element(name = "StObrigatorioCorrida", required = false)
    public int stObrigatorioCorrida;
    @Element(name = "StListaSelecao", required = false)
    public int stListaSelecao;
    @Element(name = "StPreencher", required = false)
    public int stPreencher;
    @Element(name = "CdPessoaCampoLista", required = false)
    public int cdPessoaCampoLista;
    @Element(name = "DsPessoaCampoLista", required = false)
    public String dsPessoaCampoLista;
    @Element(name = "StSaldo", required = false)
    public int stSaldo;
    @Element(name = "VlSaldo", required = false)
    public String vlSaldo;
}
