package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class FavoritesModel {
    @Element(name = "CdPessoaCorridaFavorito", required = false)
    public int cdPessoaCorridaFavorito;
    @Element(name = "DsApelido", required = false)
    public String dsApelido;
    @Element(name = "DsLogradouroOrigem", required = false)
    public String dsLogradouroOrigem;
    @Element(name = "DsNumeroOrigem", required = false)
    public String dsNumeroOrigem = "";
    @Element(name = "NrLatitudeOrigem", required = false)
    public String nrLatitudeOrigem;
    @Element(name = "NrLongitudeOrigem", required = false)
    public String nrLongitudeOrigem;
}
