package net.midemex.model;

/**
 * The logged-in session, stored as Gson JSON by DataManager. A field absent from the JSON keeps
 * its default: null, except appToken ("").
 */
public class LoginModel {
    public String id;
    public String nome;
    public String email;
    public String celular;
    public String pais;
    public String recibo;
    public String perfil;
    public String perfil_padrao;
    public String tipoLogin;
    public String pessoaCliente;
    public String pessoaAutorizado;
    public String nomeCliente;
    public String nomePerfil;
    public String filialContrato;
    public String appToken = "";
}
