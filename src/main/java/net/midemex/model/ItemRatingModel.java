package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ItemRatingModel {
    @Element(name = "TpAvaliacao", required = false)
    public String tpAvaliacao;
    @Element(name = "CdTipoAvaliacaoNivel", required = false)
    public int cdTipoAvaliacaoNivel;
    @Element(name = "DsTipoAvaliacaoNivel", required = false)
    public String dsTipoAvaliacaoNivel;
    @Element(name = "DsPergunta", required = false)
    public String dsPergunta;
    @Element(name = "CdTipoAvaliacaoItem", required = false)
    public Integer cdTipoAvaliacaoItem;
    @Element(name = "DsTipoAvaliacaoItem", required = false)
    public String dsTipoAvaliacaoItem;
    @Element(name = "StComentarioAvaliacao", required = false)
    public String stComentarioAvaliacao;
    @Element(name = "DsMotoristaFotoURL", required = false)
    public String dsMotoristaFotoURL;
}
