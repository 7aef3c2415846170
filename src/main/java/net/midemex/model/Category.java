package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A service category. Element names equal the field names, except name.
 */
@Root(strict = false)
public class Category {
    @Element(name = "CdAtendimentoCategoria", required = false)
    public int CdAtendimentoCategoria;
    @Element(name = "DsAtendimentoCategoria", required = false)
    public String name;
    @Element(name = "NrEmbarqueMinuto", required = false)
    public String NrEmbarqueMinuto;
    @Element(name = "VlEstimado", required = false)
    public String VlEstimado;
    @Element(name = "VlDistancia", required = false)
    public String VlDistancia;
    @Element(name = "StMostraValor", required = false)
    public String StMostraValor;
    @Element(name = "CdTipoValorNivel", required = false)
    public int CdTipoValorNivel;
    @Element(name = "DsImagemNome", required = false)
    public String DsImagemNome;
    @Element(name = "DsCategoriaDescritivo", required = false)
    public String DsCategoriaDescritivo;
    @Element(name = "StPrecoFechado", required = false)
    public String StPrecoFechado;
    @Element(name = "NrPreferencia", required = false)
    public String NrPreferencia;
    @Element(name = "StObrigaDestino", required = false)
    public int StObrigaDestino;
    @Element(name = "DsPrecoFechadoTermo", required = false)
    public String DsPrecoFechadoTermo;
    @Element(name = "DsTrajetoLatLng", required = false)
    public String DsTrajetoLatLng;
    @Element(name = "VlPromocao", required = false)
    public String VlPromocao;

    /**
     * A promotion is a promotional price other than empty or "0,00".
     */
    public boolean hasPromotion() {
        return VlPromocao != null && !VlPromocao.trim().isEmpty() && !VlPromocao.trim().equals("0,00");
    }

    public String clearPromotionPrice() {
        return VlPromocao == null ? "" : VlPromocao.trim();
    }
}
