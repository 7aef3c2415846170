/*
 * Stand-in for the ride service's SOAP web services (Ws*.asmx on BASE_URL and REPO_URL) and for the
 * app's other HTTP calls (card token handler, nearby-places search, profile image); not the real
 * server. JDK only. State lives in memory, computed from the requests, over a small seed.
 */
package net.midemex.stubs.ws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WsStandIn {

    /** Values of GetAPPParamIni's DsJsonIni; tests may change them before the app reads them. */
    public static final Map<String, String> CONFIG = new LinkedHashMap<String, String>();

    private static HttpServer server;
    private static String base = "";
    private static boolean log;

    // ---- reference data (seed) ----
    static final String CLIENT = "700", CORP_DOMAIN = "@empresa.example";
    static final double CITY_LAT = -23.5505, CITY_LNG = -46.6333;
    // cdReferencia, name, street, number, neighbourhood, CEP, lat, lng
    static final String[][] PLACES = {
        {"P1", "Catedral da Sé", "Praça da Sé", "100", "Sé", "01001-000", "-23.5503", "-46.6340"},
        {"P2", "Teatro Municipal", "Praça Ramos de Azevedo", "1", "República", "01037-010", "-23.5452", "-46.6388"},
        {"P3", "Mercado Municipal", "Rua da Cantareira", "306", "Centro", "01024-000", "-23.5417", "-46.6293"},
        {"P4", "Estação da Luz", "Praça da Luz", "1", "Luz", "01120-010", "-23.5346", "-46.6355"},
        {"P5", "Parque Ibirapuera", "Avenida Pedro Álvares Cabral", "0", "Vila Mariana", "04094-050", "-23.5874", "-46.6576"},
        {"P6", "Museu de Arte", "Avenida Paulista", "1578", "Bela Vista", "01310-200", "-23.5614", "-46.6559"}};
    // cd, name, image, base fare, per km, boarding minutes, price level, fixed price, destination required, description
    static final String[][] CATEGORIES = {
        {"1", "Comum", "ion-model-s", "5.00", "2.50", "5", "1", "0", "0", ""},
        {"2", "Executivo", "ion-star", "8.00", "3.80", "8", "3", "1", "1", "Sedãs com ar-condicionado e água."},
        {"3", "Moto", "moto_icon", "3.00", "1.50", "4", "1", "0", "0", ""}};
    static final String FIXED_TERM = "O valor da corrida é fechado e não muda com o trânsito.";
    static final String[][] PREFERENCES = {{"1", "Ar-condicionado"}, {"2", "Porta-malas grande"}, {"3", "Aceita animais"}, {"4", "Silêncio na viagem"}};
    // cd, name, group, type, contract (StContrato), classificators, corporate only
    static final String[][] PAYMENTS = {
        {"1", "Dinheiro", null, "Pagamento no táxi", "0", "0", "0"},
        {"2", "Débito", "Cartão na maquininha", "Pagamento no táxi", "0", "0", "0"},
        {"3", "Crédito", "Cartão na maquininha", "Pagamento no táxi", "0", "0", "0"},
        {"9", "Cartão de crédito", null, "Pagamento no app", "0", "0", "0"},
        {"20", "Faturado", null, "Pagamento no app", "1", "0", "1"},
        {"21", "Voucher corporativo", null, "Pagamento no app", "0", "1", "1"}};
    // contract number, needs classificators
    static final String[][] CONTRACTS = {{"1000", "0"}, {"2000", "1"}};
    static final String[][] COUNTRIES = {{"55", "BR"}, {"351", "PT"}, {"1", "US"}, {"52", "MX"}, {"34", "ES"}};
    static final String[][] CANCEL_REASONS = {{"1", "Demora do motorista"}, {"2", "Mudança de planos"}, {"3", "Solicitei por engano"}, {"4", "Outro motivo"}};
    static final String[][] ATTEST_REASONS = {{"1", "Valor incorreto"}, {"2", "Corrida não realizada"}, {"3", "Trajeto divergente"}};
    static final String[][] PREAUT_REASONS = {{"1", "Fora da política de viagens"}, {"2", "Sem justificativa"}, {"3", "Centro de custo incorreto"}};
    static final String[] LEVELS = {"Péssimo", "Ruim", "Regular", "Bom", "Ótimo"};
    static final String[] RATING_ITEMS = {"Pontualidade", "Limpeza do veículo", "Cordialidade", "Direção segura"};
    // cd, name, coverage, contact, address, city, CEP, e-mail, site, lat, lng
    static final String[][] COMPANIES = {
        {"501", "Rádio Táxi Centro", "Centro", "(11) 3333-1000", "Rua Líbero Badaró, 200", "São Paulo", "01008-000", "contato@taxicentro.example", "https://taxicentro.example", "-23.5480", "-46.6360"},
        {"502", "Cooperativa Sul", "Zona Sul", "(11) 3333-2000", "Avenida Santo Amaro, 1500", "São Paulo", "04506-001", "contato@coopsul.example", "https://coopsul.example", "-23.5990", "-46.6700"},
        {"503", "Táxi Norte", "Zona Norte", "(11) 3333-3000", "Avenida Cruzeiro do Sul, 800", "São Paulo", "02031-000", "contato@taxinorte.example", "https://taxinorte.example", "-23.5160", "-46.6250"},
        {"504", "Moto Leste", "Zona Leste", "(11) 3333-4000", "Rua Tuiuti, 300", "São Paulo", "03081-000", "contato@motoleste.example", "https://motoleste.example", "-23.5400", "-46.5700"}};
    // name, phone, brand, model, plate, prefix
    static final String[][] DRIVERS = {
        {"Carlos Motorista", "11955551111", "Toyota", "Corolla", "ABC1D23", "101"},
        {"Marina Condutora", "11955552222", "Chevrolet", "Onix", "DEF4G56", "102"},
        {"Rafael Piloto", "11955553333", "Honda", "CG 160", "GHI7J89", "103"}};
    static final String DRIVER_COMPANY = "Cooperativa Exemplo", DRIVER_CNPJ = "98.765.432/0001-10";
    // position offsets (degrees) of the free fleet around the city centre
    static final double[][] FLEET = {{0.004, 0.003}, {-0.006, 0.002}, {0.002, -0.007}, {-0.003, -0.004}, {0.009, 0.008}};
    // classificator fields: type, label, id key, parent position (1-based), child index, list, required, balance
    static final String[][] FIELDS = {
        {"dsNomeSolicitante", "Solicitante", "", "0", "0", "1", "1", "0"},
        {"dsClassificador1", "Centro de custo", "cdPessoaCampoLista1", "0", "2", "1", "1", "1"},
        {"dsClassificador2", "Projeto", "cdPessoaCampoLista2", "2", "0", "1", "0", "0"},
        {"dsClassificador3", "Motivo da viagem", "cdPessoaCampoLista3", "0", "0", "0", "0", "0"}};
    // list values: cdTipoCampo, cd, value, parent value, balance
    static final String[][] FIELD_VALUES = {
        {"2", "11", "CC 100 - Comercial", "", "1.500,00"}, {"2", "12", "CC 200 - Operações", "", "-250,00"},
        {"2", "13", "CC 300 - Diretoria", "", "5.000,00"},
        {"3", "21", "Projeto Alfa", "CC 100 - Comercial", ""}, {"3", "22", "Projeto Beta", "CC 100 - Comercial", ""},
        {"3", "23", "Projeto Gama", "CC 200 - Operações", ""}, {"3", "24", "Projeto Delta", "CC 300 - Diretoria", ""}};
    static final int[] MENUS = {54, 55, 56, 57, 58};
    static final int[] CORP_MENUS = {80, 83, 94};
    static final int SEATS = 3;

    // ---- state ----
    static class User {
        String id, email, password, authPassword, name, phone, country = "55", origin = "1", provider = "";
        boolean confirmed;
        byte[] image;
    }

    static class Ride {
        int id, status, driver = -1, rating;
        String user, client, passenger, phone, place, number, reference, olat, olng;
        String dest, dlat, dlng, payment, category, value, distance, hash, schedDate, answer = "", comment = "", ratingLevel = "";
        boolean scheduled, rated;
        String attest = "";
        Date created = new Date(), accepted, started, finished;
        Map<String, String> classes = new HashMap<String, String>();
        List<String[]> history = new ArrayList<String[]>();
        List<Map<String, String>> riders = new ArrayList<Map<String, String>>();
    }

    static Map<String, User> users;
    static List<Ride> rides;
    static List<Map<String, String>> favorites, cards, chat, places;
    static Set<String> tokens;
    static int seq;

    // ---- server ----
    public static synchronized int start(int port) throws IOException {
        stop();
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", WsStandIn::handle);
        server.start();
        base = "http://127.0.0.1:" + getPort() + "/";
        return getPort();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public static int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        log = true;
        start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("WS stand-in on " + base + "  (-Dws.base.url=" + base + " -Dws.repo.url=" + base
                + " -Dcard.token.url=" + base + " -Dnear.search.url=" + base + ")");
    }

    static void reset() {
        users = new LinkedHashMap<String, User>();
        rides = new ArrayList<Ride>();
        favorites = new ArrayList<Map<String, String>>();
        cards = new ArrayList<Map<String, String>>();
        chat = new ArrayList<Map<String, String>>();
        places = new ArrayList<Map<String, String>>();
        tokens = new HashSet<String>();
        seq = 0;
        newUser("passageiro@exemplo.com", "123456", "Paula Passageira", "11987654321", "1", true);
        newUser("gestor" + CORP_DOMAIN, "123456", "Gustavo Gestor", "11912345678", "1", true);
        for (String[] p : PLACES)
            places.add(map("cdReferencia", p[0], "dsNome", p[1], "dsEndereco", p[2], "dsNumero", p[3], "dsBairro", p[4],
                    "nrCep", p[5], "nrLatitude", p[6], "nrLongitude", p[7]));
        String[] kv = {"api_key_google", "stand-in-key", "botao_pedir_corrida", "CATEGORIA", "calcula_estimativa", "true",
                "compartilha_agendamento", "false", "destino_obrigatorio", "false", "email_sugestao_radio", "sugestoes@exemplo.com",
                "lingua_padrao", "55", "link_compartilhar", "https://app.exemplo.com", "link_perfil", "https://portal.exemplo.com",
                "link_termos_de_uso", "https://portal.exemplo.com/termos", "moeda_padrao", "R$", "mostra_chat", "true",
                "mostra_compartilhar", "true", "mostra_sugestoes", "true", "mostra_termos_de_uso", "true",
                "mostrar_login_anonimo", "true", "mostrar_redes", "true", "numero_obrigatorio", "false", "pede_referencia", "false",
                "referencia_obrigatoria", "false", "texto_compartilhar", "Peça sua corrida pelo app:", "tipo_cartao", "COMUM",
                "tipo_veiculo", "1", "url_my_pos", "https://portal.exemplo.com/pagamento"};
        for (int i = 0; i < kv.length; i += 2) if (!CONFIG.containsKey(kv[i])) CONFIG.put(kv[i], kv[i + 1]);
    }

    static void handle(HttpExchange ex) throws IOException {
        byte[] out;
        String type = "text/plain; charset=utf-8";
        int code = 200;
        try {
            // Paths are not looked at for GET requests: the query alone selects the token, venues
            // or image answer, and any POST is read as SOAP, so one base URL can answer for every
            // host the app calls.
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                out = soap(ex.getRequestURI().getPath().toLowerCase(Locale.ROOT), read(ex.getRequestBody())).getBytes(StandardCharsets.UTF_8);
                type = "text/xml; charset=utf-8";
            } else if ("getAPPTokenAcesso".equals(q.get("action"))) {
                out = token().getBytes(StandardCharsets.UTF_8);
            } else if (q.containsKey("ll")) {
                out = venues(q).getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            } else if (q.containsKey("cdTipoImagem") && image(q.get("cdPessoa")) != null) {
                out = image(q.get("cdPessoa"));
                type = "image/jpeg";
            } else {
                code = 404;
                out = "not found".getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // A failure answers HTTP 500 with the exception text as plain text; a SOAP service
            // reports a failure as a soap:Fault in an XML envelope.
            code = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        return m;
    }

    static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    static List<Element> children(Node n) {
        List<Element> l = new ArrayList<Element>();
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element) l.add((Element) c);
        return l;
    }

    static String local(Element e) {
        return (e.getLocalName() != null ? e.getLocalName() : e.getNodeName()).trim();
    }

    /** Reads the operation and its <data> map, answers <Op>Response/<Op>Result. */
    static synchronized String soap(String path, byte[] body) throws Exception {
        // The operation is read from the first element in Body, and the SOAPAction header is
        // ignored; an ASMX service routes on that header by default.
        Element op = children(parse(body).getElementsByTagNameNS("*", "Body").item(0)).get(0);
        String name = local(op), im = null;
        Map<String, String> p = new HashMap<String, String>();
        for (Element c : children(op)) {
            if (local(c).equals("imData")) im = c.getTextContent();
            if (local(c).equals("data") && c.getTextContent().trim().length() > 0)
                for (Element d : children(parse(c.getTextContent().getBytes(StandardCharsets.UTF_8)).getDocumentElement()))
                    p.put(local(d), d.getTextContent().equals("null") ? "" : d.getTextContent());
        }
        String result = answer(name, path, p, im);
        if (log) System.out.println(path + " " + name + " " + p);
        // The reply is always a SOAP 1.1 envelope, even for a SOAP 1.2 request, which an ASMX
        // service would answer in 1.2.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
                + name + "Response xmlns=\"http://tempuri.org/\"><" + name + "Result>" + result + "</" + name + "Result></"
                + name + "Response></soap:Body></soap:Envelope>";
    }

    /**
     * Any operation is answered on any .asmx path, except GetLista, which splits on it; an ASMX
     * endpoint answers only its own methods.
     */
    static String answer(String op, String path, Map<String, String> p, String im) {
        User u = users.get(s(p, "cdPessoaUsuario"));
        switch (op) {
            case "Login": return login(p);
            case "LoginAnonimo": return loginAnonymous(p);
            case "CriaUsuario": return register(p);
            case "ReenviarEmailConfirmacao": return confirm(p);
            case "EsqueceuaSenha":
                return byEmail(s(p, "dsEmail")) == null ? err("E-mail não encontrado.") : ok("Enviamos as instruções para " + s(p, "dsEmail") + ".");
            case "CarregaVariaveis": return dataLogin(users.get(s(p, "cdPessoa")));
            case "RegistraAcesso": case "RegistraJBCon": return u == null ? err("Usuário não encontrado.") : ok("");
            case "GetAPPParamIni": return paramIni();
            case "GetLoginAPP": return ok("");
            case "ListaPessoaAutorizacao": return authorizations(p);
            case "GetListaPais": return table("CountryModel", COUNTRIES, "CdPais", "DsSigla");
            case "GetLoadDadoPessoal": return personalData(u, p);
            case "SalvarDadoPessoal": return savePersonalData(u, p);
            case "SalvarImagemBanco": return saveImage(u, im);
            case "AlterarSenhaPortal": return changePassword(u, p, false);
            case "AlterarSenhaAutorizacao": return changePassword(u, p, true);
            case "GetMenu": return menu(p);
            case "GetAtendimentoCategoria": return categories(p);
            case "GetTaximetroValorEstimado": return estimate(p);
            case "GetAtendimentoPreferencia": return table("PreferenceModel", PREFERENCES, "CdAtendimentoPreferencia", "DsAtendimentoPreferencia");
            case "GetFormaPagamento": return payments(p);
            case "GetValidaContrato": return contract(p);
            case "RegistrarCorrida": return requestRide(u, p);
            case "GetCorridaEmAndamento": return inProgress(ride(p));
            case "ReqMotoPosicao": return positions(p);
            case "ListaCorridaEmAndamento": return rides(p, "running");
            case "ListaCorridaAgendada": return rides(p, "S".equals(s(p, "dsOpt")) || "T".equals(s(p, "dsOpt")) ? s(p, "dsOpt") : "scheduled");
            case "ListaCorridaConcluida": return rides(p, "completed");
            case "GetCorridaDetalhe": return details(ride(p));
            case "ListaCorridaAtividade": return history(ride(p));
            case "GetTipoCorridaCancelamento": return table("CancelOptionsModel", CANCEL_REASONS, "CdTipoCorridaCancelamento", "DsTipoCorridaCancelamento");
            case "CorridaTrocaStatus": return changeStatus(ride(p), p);
            case "GetItemAvaliacao": return ratingItems();
            case "RegistraCorridaItemAvaliacao": return rate(ride(p), p);
            case "LoadMsgChat": return messages(ride(p));
            case "RegistraMsgApp": return sendMessage(u, ride(p), p);
            case "ListaCorridaFavorito": return favoriteList(s(p, "cdPessoaUsuario"));
            case "SalvarPessoaCorridaFavorito": return saveFavorite(u, p);
            case "DelPessoaCorridaFavorito": return remove(favorites, "cdPessoaCorridaFavorito", s(p, "cdPessoaCorridaFavorito"), s(p, "cdPessoaUsuario"), "Favorito removido.");
            case "ListaCartaoCredito": return cardList(s(p, "cdPessoaUsuario"));
            case "Registra": return saveCard(u, p);
            case "Apaga": return remove(cards, "CdPessoaCartaoCredito", s(p, "cdPessoaCartaoCredito"), s(p, "cdPessoaUsuario"), "Cartão removido.");
            case "ListaRCProximo": return companies(p, true);
            case "ListaRCTodos": return companies(p, false);
            case "GetDetEmpresaTaxi": return company(s(p, "cdPessoaFilial"));
            case "GetDetCorridaAutorizacao": return forms();
            case "ListaAutorizadoClassificador": return fieldValues(p);
            case "ListaCampoClassificador": return list("FieldsClassificatorModel", fieldLabels(false));
            case "GetListaPessoaCampoListagemCorrida": return list("RideFieldsClassModel", fieldLabels(true));
            case "ListaCorridaSubAgendada": return riders(ride(p));
            case "RegistraAgendaCaronaCorrida": return joinRide(u, ride(p), p);
            case "GetLista":
                return path.contains("wsatesto") ? corporate(p, "attest") : path.contains("wspreaut") ? corporate(p, "preaut") : corporate(p, "open");
            case "AtestoAprova": return decide(ride(p), "attest", true, p, "");
            case "AtestoReprova": return decide(ride(p), "attest", false, p, name(ATTEST_REASONS, s(p, "cdTipoCorridaAtestoReprova")));
            case "GetListaTipoAtestoReprova": return table("ReproveAttestModel", ATTEST_REASONS, "CdTipoCorridaAtestoReprova", "DsTipoCorridaAtestoReprova");
            case "PreAutAprova": return decide(ride(p), "preaut", true, p, "");
            case "PreAutReprova": return decide(ride(p), "preaut", false, p, name(PREAUT_REASONS, s(p, "cdTipoCorridaDesaprovacao")));
            case "GetListaTipoDesaprovacao": return table("ReprovePreAutModel", PREAUT_REASONS, "CdTipoCorridaDesaprovacao", "DsTipoCorridaDesaprovacao");
            case "GetGeocode": return esc(geocode(d(s(p, "nrLatitude")), d(s(p, "nrLongitude"))));
            case "GetGPD": return esc(gpd(p));
            case "SetGPD": return setGpd(p);
            // An unknown operation still gets a normal response with Status 0, where an ASMX
            // service answers with a SOAP fault.
            default: return err("Operação desconhecida: " + op);
        }
    }

    // ---- accounts ----
    static User newUser(String email, String password, String name, String phone, String origin, boolean confirmed) {
        User u = new User();
        u.id = String.valueOf(users.size() + 1);
        u.email = email;
        u.password = password;
        u.authPassword = password;
        u.name = name;
        u.phone = phone;
        u.origin = origin;
        u.confirmed = confirmed;
        users.put(u.id, u);
        return u;
    }

    static User byEmail(String email) {
        for (User u : users.values()) if (!u.origin.equals("4") && u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    static boolean corporate(User u) {
        return u != null && u.email.toLowerCase(Locale.ROOT).endsWith(CORP_DOMAIN);
    }

    static String login(Map<String, String> p) {
        User u = byEmail(s(p, "dsLogin"));
        boolean social = !s(p, "cdTipoLoginOrigem").equals("1");
        if (u == null || (!social && !u.password.equals(s(p, "dsSenha")))) return err("E-mail ou senha inválidos.");
        if (!u.confirmed) return r("Status", "2", "Msg", "Confirme seu e-mail para entrar.", "Id", u.id);
        return r("Status", "1", "Msg", "", "Id", u.id, "Aux", "u" + u.id);
    }

    static String loginAnonymous(Map<String, String> p) {
        for (User u : users.values()) if (u.origin.equals("4") && u.provider.equals(s(p, "cdUI"))) return r("Status", "1", "Id", u.id);
        User u = newUser("", "", "", "", "4", true);
        u.provider = s(p, "cdUI");
        return r("Status", "1", "Id", u.id);
    }

    static String register(Map<String, String> p) {
        String email = s(p, "dsLogin"), origin = s(p, "cdTipoLoginOrigem");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return err("E-mail inválido.");
        if (s(p, "dsNome").isEmpty() || s(p, "nrTelefone").isEmpty()) return err("Informe nome e telefone.");
        if (origin.equals("1") && s(p, "dsSenha").length() < 4) return err("A senha deve ter ao menos 4 caracteres.");
        if (byEmail(email) != null) return err("E-mail já cadastrado.");
        User u = newUser(email, s(p, "dsSenha"), s(p, "dsNome"), s(p, "nrTelefone"), origin.isEmpty() ? "1" : origin, !origin.equals("1"));
        u.country = s(p, "cdPaisIdioma").isEmpty() ? "55" : s(p, "cdPaisIdioma");
        u.provider = s(p, "providerUserId");
        return r("Status", "1", "Msg", u.confirmed ? "Cadastro realizado." : "Cadastro realizado. Confirme seu e-mail.", "Id", u.id);
    }

    static String confirm(Map<String, String> p) {
        User u = byEmail(s(p, "dsEmail"));
        if (u == null) return err("E-mail não encontrado.");
        if (u.confirmed) return ok("E-mail já confirmado.");
        u.confirmed = true;
        return ok("E-mail confirmado: " + u.email + ".");
    }

    static String dataLogin(User u) {
        if (u == null) return "";
        return r("DsNome", u.name, "DsLogin", u.email, "NrCelular", u.phone, "CdPaisIdioma", u.country,
                "StEmailReciboEletronico", "0", "CdPerfil", "1");
    }

    static String authorizations(Map<String, String> p) {
        User u = users.get(s(p, "cdPessoaUsuario"));
        List<String> l = new ArrayList<String>();
        if (corporate(u)) {
            String[][] profiles = {{"10", "Colaborador"}, {"11", "Gestor"}};
            for (int i = 0; i < profiles.length; i++)
                l.add(r("DsNomeCliente", "Empresa Exemplo Ltda", "NrCNPJ", "12.345.678/0001-90", "DsPerfil", profiles[i][1],
                        "DsFilial", "Matriz", "CdPerfil", profiles[i][0], "CdPessoaAutorizado", String.valueOf(9000 + Integer.parseInt(u.id) * 2 + i),
                        "CdPessoaCliente", CLIENT, "CdFilial", "330"));
        }
        return list("AutorizationsModel", page(l, p));
    }

    static String paramIni() {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> e : CONFIG.entrySet())
            json.append(json.length() > 1 ? "," : "").append(jstr(e.getKey())).append(':').append(jstr(e.getValue()));
        return r("DsShareURL", CONFIG.get("link_compartilhar"), "NrVersaoMin", "0", "DsEmail", CONFIG.get("email_sugestao_radio"),
                "DsJsonIni", json.append('}').toString(), "NrIPLatitude", String.valueOf(CITY_LAT), "NrIPLongitude", String.valueOf(CITY_LNG),
                "DsShareTexto", CONFIG.get("texto_compartilhar"), "CdTipoLayout", "1", "DsAPIKeyGoogleApp", CONFIG.get("api_key_google"));
    }

    static String personalData(User u, Map<String, String> p) {
        if (u == null) return "";
        return r("DsNome", u.name, "NrTelefone", u.phone, "CdPaisIdioma", u.country,
                "DsURLFoto", u.image == null ? null : base + "GetByIdAndTipo?cdPessoa=" + u.id + "&cdTipoImagem=1",
                "CdTipoLoginOrigem", u.origin, "StSenhaPortal", u.origin.equals("4") ? "0" : "1",
                "StSenhaAutorizacao", s(p, "cdPessoaAutorizado").isEmpty() ? "0" : "1",
                "DsTextoSenhaPortal", "Senha usada para entrar no app e no portal.", "DsTextoSenhaAut", "Senha usada para autorizar corridas.");
    }

    static String savePersonalData(User u, Map<String, String> p) {
        if (u == null) return err("Usuário não encontrado.");
        if (s(p, "dsNome").isEmpty() || s(p, "nrTelefone").isEmpty()) return err("Informe nome e telefone.");
        u.name = s(p, "dsNome");
        u.phone = s(p, "nrTelefone");
        if (!s(p, "cdPaisIdioma").isEmpty()) u.country = s(p, "cdPaisIdioma");
        return ok("Dados atualizados.");
    }

    static String saveImage(User u, String im) {
        if (u == null) return err("Usuário não encontrado.");
        try {
            u.image = Base64.getMimeDecoder().decode(im == null ? "" : im);
        } catch (IllegalArgumentException e) {
            return err("Imagem inválida.");
        }
        return u.image.length == 0 ? err("Imagem inválida.") : ok("Imagem salva.");
    }

    static byte[] image(String id) {
        User u = id == null ? null : users.get(id);
        return u == null ? null : u.image;
    }

    static String changePassword(User u, Map<String, String> p, boolean auth) {
        if (u == null) return err("Usuário não encontrado.");
        if (!s(p, "dsSenhaAntiga").equals(auth ? u.authPassword : u.password)) return err("Senha atual incorreta.");
        String n = s(p, "dsSenhaNova1");
        if (n.length() < 4 || !n.equals(s(p, "dsSenhaNova2"))) return err("A nova senha não confere ou é curta demais.");
        if (auth) u.authPassword = n;
        else u.password = n;
        return ok("Senha alterada.");
    }

    static String token() {
        String t = UUID.randomUUID().toString();
        tokens.add(t);
        return t;
    }

    // ---- menu, categories, estimates, payments ----
    static String menu(Map<String, String> p) {
        String user = s(p, "cdPessoaUsuario"), client = client(p);
        List<String> l = new ArrayList<String>();
        for (int m : MENUS) l.add(r("CdMenu", m, "NrNotifica", m == 54 ? select(user, "", "running").size() : m == 55 ? select(user, "", "scheduled").size() : 0));
        if (!client.isEmpty())
            for (int m : CORP_MENUS) l.add(r("CdMenu", m, "NrNotifica", select("", client, m == 80 ? "preaut" : m == 83 ? "attest" : "open").size()));
        return list("MenuModel", l);
    }

    static double km(Map<String, String> p) {
        double d = d(s(p, "nrLatDestino")), g = d(s(p, "nrLngDestino"));
        return d == 0 && g == 0 ? -1 : dist(d(s(p, "nrLatOrigem")), d(s(p, "nrLngOrigem")), d, g) * 1.3;
    }

    static String categories(Map<String, String> p) {
        double km = km(p);
        List<String> l = new ArrayList<String>();
        for (String[] c : CATEGORIES)
            l.add(r("CdAtendimentoCategoria", c[0], "DsAtendimentoCategoria", c[1], "NrEmbarqueMinuto", c[5],
                    "VlEstimado", km < 0 ? "0,00" : money(price(c, km)), "VlDistancia", km < 0 ? "0" : num(km, 1), "StMostraValor", "1",
                    "CdTipoValorNivel", c[6], "DsImagemNome", c[2], "DsCategoriaDescritivo", c[9], "StPrecoFechado", c[7],
                    "NrPreferencia", String.valueOf(PREFERENCES.length), "StObrigaDestino", c[8],
                    "DsPrecoFechadoTermo", c[7].equals("1") ? FIXED_TERM : "", "DsTrajetoLatLng", km < 0 ? "" : route(p)));
        return list("Category", l);
    }

    static String route(Map<String, String> p) {
        return line(d(s(p, "nrLatOrigem")), d(s(p, "nrLngOrigem")), d(s(p, "nrLatDestino")), d(s(p, "nrLngDestino")));
    }

    static double price(String[] category, double km) {
        return Double.parseDouble(category[3]) + Double.parseDouble(category[4]) * Math.max(km, 0);
    }

    static String estimate(Map<String, String> p) {
        double km = km(p);
        if (km < 0) return r("NrDistancia", "0");
        return r("VlMedioFinal", money(price(CATEGORIES[0], km)), "NrDistancia", num(km, 1), "DsTrajetoLatLng", route(p));
    }

    static String payments(Map<String, String> p) {
        boolean corp = !client(p).isEmpty();
        Map<String, String> card = first(cards, "user", s(p, "cdPessoaUsuario"));
        List<String> l = new ArrayList<String>();
        for (String[] m : PAYMENTS)
            if (corp || m[6].equals("0"))
                l.add(r("CdFormaPagamento", m[0], "DsCodigoPagamento", m[0], "StContrato", m[4], "CdTipoFormaPagamento", m[0],
                        "DsFormaPagamento", m[0].equals("9") && card != null ? m[1] + " " + card.get("NrCartaoTruncado") : m[1],
                        "DsFormaPagamentoGrupo", m[2], "DsTipoFormaPagamento", m[3], "NrContrato", "0",
                        "StCartaoCreditoAPP", m[0].equals("9") && card != null ? "1" : "0", "StClassificador", m[5]));
        return list("PaymentMethod", l);
    }

    static String contract(Map<String, String> p) {
        for (String[] c : CONTRACTS) if (c[0].equals(s(p, "nrContrato"))) return r("Status", "1", "Msg", "", "Id", c[0], "Id2", c[1]);
        return err("Contrato não encontrado.");
    }

    // ---- rides ----
    static Ride ride(Map<String, String> p) {
        for (Ride r : rides) if (String.valueOf(r.id).equals(s(p, "cdCorrida"))) return r;
        return null;
    }

    static boolean open(Ride r) {
        return r.status == 1 || r.status == 19 || r.status == 2 || r.status == 3 || r.status == 4;
    }

    /** running, scheduled, completed, S/T (shared schedules), preaut, attest, open (not finalized). */
    static List<Ride> select(String user, String client, String kind) {
        List<Ride> l = new ArrayList<Ride>();
        for (Ride r : rides) {
            boolean mine = r.user.equals(user), ours = !client.isEmpty() && client.equals(r.client), waiting = r.scheduled && r.status == 1;
            if (kind.equals("running") ? mine && open(r) && !waiting
                    : kind.equals("scheduled") || kind.equals("S") ? mine && waiting
                    : kind.equals("T") ? ours && !mine && waiting
                    : kind.equals("completed") ? mine && (r.status == 5 || r.status == 0)
                    : kind.equals("preaut") ? ours && r.status == 32
                    : kind.equals("attest") ? ours && r.status == 5 && r.attest.isEmpty()
                    : ours && open(r)) l.add(r);
        }
        return l;
    }

    static String requestRide(User u, Map<String, String> p) {
        if (u == null) return err("Usuário não encontrado. Entre novamente.");
        for (Ride r : rides) if (!s(p, "dsHashIns").isEmpty() && s(p, "dsHashIns").equals(r.hash)) return r("Status", "1", "Msg", "", "Id", r.id);
        if (d(s(p, "nrLatitudeOrigem")) == 0 && d(s(p, "nrLongitudeOrigem")) == 0) return err("Endereço de origem inválido.");
        if (name(PAYMENTS, s(p, "cdFormaPagamento")) == null) return err("Selecione a forma de pagamento.");
        if (s(p, "cdFormaPagamento").equals("9") && first(cards, "user", u.id) == null) return err("Cadastre um cartão de crédito.");
        boolean scheduled = s(p, "stAgendamento").equals("1");
        if (!scheduled && !s(p, "stVerificadoDuplicidade").equals("1"))
            for (Ride r : select(u.id, "", "running"))
                return r("Status", "2", "Msg", status(r) + "|" + origin(r) + "|" + r.dest + "|" + date(r), "Id", r.id);
        Ride r = new Ride();
        r.id = 1000 + rides.size() + 1;
        r.user = u.id;
        r.client = client(p);
        r.passenger = s(p, "dsNomePassageiro").isEmpty() ? u.name : s(p, "dsNomePassageiro");
        r.phone = s(p, "nrTelefone");
        r.place = s(p, "dsLogradouroOrigem");
        r.number = s(p, "dsNumeroOrigem");
        r.reference = s(p, "dsReferenciaOrigem");
        r.olat = s(p, "nrLatitudeOrigem");
        r.olng = s(p, "nrLongitudeOrigem");
        r.dest = s(p, "dsLogradouroDestino");
        r.dlat = d(s(p, "nrLatitudeDestino")) == 0 ? "0" : s(p, "nrLatitudeDestino");
        r.dlng = d(s(p, "nrLongitudeDestino")) == 0 ? "0" : s(p, "nrLongitudeDestino");
        r.payment = s(p, "cdFormaPagamento");
        r.category = s(p, "cdAtendimentoCategoria");
        r.value = s(p, "vlEstimado");
        r.distance = s(p, "vlDistancia");
        r.hash = s(p, "dsHashIns");
        r.scheduled = scheduled;
        r.schedDate = (s(p, "dtAgenda") + " " + s(p, "hrAgenda")).trim();
        Matcher m = Pattern.compile("<(ds\\w+)>([^<]*)</\\1>").matcher(s(p, "autorizacao1"));
        while (m.find()) if (!m.group(2).isEmpty()) r.classes.put(m.group(1), m.group(2));
        r.status = r.client.isEmpty() ? 1 : 32;
        rides.add(r);
        log(r, scheduled ? "Corrida agendada para " + r.schedDate : "Corrida solicitada");
        if (s(p, "stFavorito").equals("1") && !s(p, "dsFavoritoApelido").isEmpty())
            saveFavorite(u, map("dsApelido", s(p, "dsFavoritoApelido"), "dsLogradouroOrigem", r.place, "dsNumeroOrigem", r.number,
                    "nrLatitudeOrigem", r.olat, "nrLongitudeOrigem", r.olng));
        if (r.status == 32) return r("Status", "32", "Msg", "Sua corrida aguarda a pré-autorização da empresa.", "Id", r.id);
        return r("Status", "1", "Msg", scheduled ? "Corrida agendada." : "Corrida solicitada.", "Id", r.id);
    }

    static void log(Ride r, String obs) {
        r.history.add(new String[]{String.valueOf(r.history.size() + 1), fmt(new Date()), status(r), obs});
    }

    static String status(Ride r) {
        switch (r.status) {
            case 0: return "Cancelada";
            case 1: return r.scheduled ? "Agendada" : "Procurando motorista";
            case 19: case 2: return "Motorista a caminho";
            case 3: return "Motorista no local";
            case 4: return "Em viagem";
            case 5: return "Finalizada";
            case 32: return "Aguardando pré-autorização";
            default: return "Status " + r.status;
        }
    }

    static String statusClass(Ride r) {
        return r.status == 0 ? "danger" : r.status == 5 ? "info" : r.status == 32 || r.scheduled && r.status == 1 ? "warning" : "default";
    }

    static String origin(Ride r) {
        return r.number.isEmpty() ? r.place : r.place + ", " + r.number;
    }

    static String date(Ride r) {
        return r.scheduled && r.schedDate.length() > 0 ? r.schedDate : fmt(r.created);
    }

    static String value(Ride r) {
        if (r.value.length() > 0 && !r.value.equals("0,00")) return r.value;
        double km = r.dlat.equals("0") ? 0 : dist(d(r.olat), d(r.olng), d(r.dlat), d(r.dlng)) * 1.3;
        for (String[] c : CATEGORIES) if (c[0].equals(r.category)) return money(price(c, km));
        return money(price(CATEGORIES[0], km));
    }

    /** Driver position: near the pickup until arrival, then towards the destination. */
    static double[] driverAt(Ride r) {
        double lat = d(r.olat), lng = d(r.olng);
        if (r.status == 19 || r.status == 2) return new double[]{lat + 0.004, lng + 0.003};
        if ((r.status == 4 || r.status == 5) && !r.dlat.equals("0"))
            return r.status == 5 ? new double[]{d(r.dlat), d(r.dlng)} : new double[]{(lat + d(r.dlat)) / 2, (lng + d(r.dlng)) / 2};
        return new double[]{lat, lng};
    }

    static String inProgress(Ride r) {
        if (r == null) return r("CdStatus", "0", "StEmAndamento", "0", "DsStatus", "");
        String[] dr = r.driver < 0 ? null : DRIVERS[r.driver];
        int elapsed = r.accepted == null ? 0 : (int) ((System.currentTimeMillis() - r.accepted.getTime()) / 60000);
        return r("CdStatus", r.status, "NrLatitudeOrigem", r.olat, "NrLongitudeOrigem", r.olng, "NrLatitudeDestino", r.dlat,
                "NrLongitudeDestino", r.dlng, "NrPrevisaoCooperado", 5, "StEmAndamento", open(r) ? 1 : 0, "CdFilial", "330",
                "CdFilialMotorista", dr == null ? 0 : 330, "CdPessoaMotorista", dr == null ? 0 : 100 + r.driver,
                "DsMotoristaNome", dr == null ? null : dr[0], "DsVeiculoMarca", dr == null ? null : dr[2],
                "DsVeiculoModelo", dr == null ? null : dr[3], "DsVeiculoPlaca", dr == null ? null : dr[4],
                "NrTelefone", dr == null ? null : dr[1], "DsStatus", status(r), "CdTipoCorridaInfoPrevisao", "M",
                "NrTempoPosPrevisao", elapsed, "NrPrefixo", dr == null ? null : dr[5]);
    }

    /** Free fleet inside the polygon's box (Status 2, "cf;cp;lat;lng|…"), or the ride's driver (Status 1). */
    static String positions(Map<String, String> p) {
        Ride r = ride(p);
        if (r != null) {
            if (r.driver < 0 || !open(r)) return r("Status", "2", "Msg", "");
            double[] at = driverAt(r);
            return r("Status", "1", "Msg", "330;" + (100 + r.driver) + ";" + num6(at[0]) + ";" + num6(at[1]));
        }
        String[] c = s(p, "dsPoligono").split("[;,]");
        if (c.length < 4) return r("Status", "1", "Msg", "");
        double a = d(c[0]), b = d(c[1]), e = d(c[2]), f = d(c[3]);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < FLEET.length; i++) {
            double lat = CITY_LAT + FLEET[i][0], lng = CITY_LNG + FLEET[i][1];
            if (lat >= Math.min(a, e) && lat <= Math.max(a, e) && lng >= Math.min(b, f) && lng <= Math.max(b, f))
                out.append(out.length() > 0 ? "|" : "").append("330;").append(200 + i).append(';').append(num6(lat)).append(';').append(num6(lng));
        }
        return r("Status", out.length() > 0 ? "2" : "1", "Msg", out.toString());
    }

    static String rides(Map<String, String> p, String kind) {
        String user = s(p, "cdPessoaUsuario");
        List<String> l = new ArrayList<String>();
        Date from = day(s(p, "dtInicial")), to = day(s(p, "dtFinal"));
        for (Ride r : select(user, client(p), kind)) {
            if (kind.equals("completed") && (!s(p, "cdStatus").isEmpty() && !s(p, "cdStatus").equals(String.valueOf(r.status))
                    || from != null && r.created.before(from) || to != null && r.created.getTime() >= to.getTime() + 86400000L)) continue;
            boolean joined = false;
            for (Map<String, String> x : r.riders) joined |= user.equals(x.get("user"));
            l.add(r("CdCorrida", r.id, "DtCorrida", date(r), "DsNomePassageiro", r.passenger, "DsLogradouroOrigem", origin(r),
                    "DsLogradouroDestino", r.dest.isEmpty() ? null : r.dest, "DsStatus", status(r), "DsStatusClasse", statusClass(r),
                    "StSituacao", r.status, "NrVaga", joined ? -1 : SEATS - r.riders.size()));
        }
        return list("RidesModel", kind.equals("completed") ? page(l, p) : l);
    }

    static String details(Ride r) {
        if (r == null) return "";
        String[] dr = r.driver < 0 ? null : DRIVERS[r.driver];
        int level = Math.max(r.rating, 1) - 1;
        List<Object> kv = new ArrayList<Object>();
        String[] base = {"CdCorrida", String.valueOf(r.id), "NrCodCorrida", String.valueOf(r.id), "DsEnderecoOrigem", origin(r),
            "DsEnderecoDestino", r.dest, "DsStatus", status(r), "CdStatus", String.valueOf(r.status), "DsData", date(r),
            "DsDataAtual", fmt(new Date()), "VlCorrida", value(r), "VlKM", r.distance, "NrTelefone", r.phone, "DsNomePassageiro", r.passenger,
            "DsNomeSolicitante", r.classes.containsKey("dsNomeSolicitante") ? r.classes.get("dsNomeSolicitante") : r.passenger,
            "StCancela", r.status == 1 || r.status == 19 || r.status == 2 || r.status == 3 || r.status == 32 ? "1" : "0",
            "DsEmpresa", DRIVER_COMPANY, "DtCorridaInicio", r.started == null ? "" : fmt(r.started),
            "DtCorridaFinal", r.finished == null ? "" : fmt(r.finished), "DsMotoEmpresa", dr == null ? "N/D" : DRIVER_COMPANY,
            "NrLatitudeOrigem", r.olat, "NrLongitudeOrigem", r.olng, "NrLatitudeDestino", r.dlat, "NrLongitudeDestino", r.dlng,
            "DsFormaPagamento", name(PAYMENTS, r.payment), "DsReferenciaOrigem", r.reference,
            "DsTrajetoLatLng", r.dlat.equals("0") ? "" : line(d(r.olat), d(r.olng), d(r.dlat), d(r.dlng)),
            "DsEstabelecimentoNome", DRIVER_COMPANY, "NrEstabelecimentoCNPJ", DRIVER_CNPJ,
            "StAvaliaCorrida", r.status == 5 && !r.rated ? "1" : "0", "NrAvaliacao", String.valueOf(r.rating), "NrAvaliacaoM", "0",
            "NrAvaliacaoV", "0", "DsAvaliacao", r.comment, "DsAvaliacaoResposta", r.answer, "DsTipoAvaliacaoNivel", r.ratingLevel,
            "DsPergunta", question(level), "StRateio", "0", "StRetornaRateio", "0"};
        for (String x : base) kv.add(x);
        if (dr != null) {
            String[] more = {"DsMotoNome", dr[0], "DsMotoTelefone", dr[1], "DsMotoVeiculoModelo", dr[2] + " " + dr[3],
                "DsMotoVeiculoPlaca", dr[4], "DsMotoPrefixo", dr[5]};
            for (String x : more) kv.add(x);
        }
        for (int i = 1; i < FIELDS.length; i++)
            if (r.classes.containsKey(FIELDS[i][0])) {
                kv.add("DsClassificador" + i);
                kv.add(r.classes.get(FIELDS[i][0]));
                kv.add("DsClassificador" + i + "L");
                kv.add(FIELDS[i][1]);
            }
        return r(kv.toArray());
    }

    static String question(int level) {
        return level < 3 ? "O que podemos melhorar?" : "Do que você mais gostou?";
    }

    static String history(Ride r) {
        List<String> l = new ArrayList<String>();
        if (r != null)
            for (String[] h : r.history) l.add(r("CdCorridaAtividade", h[0], "DtOperacao", h[1], "DsStatus", h[2], "DsObs", h[3]));
        return list("HistoricModel", l);
    }

    /** opt "cancela" cancels; any other call with cdStatus moves the ride on (the driver's side, for tests). */
    static String changeStatus(Ride r, Map<String, String> p) {
        if (r == null) return err("Corrida não encontrada.");
        if (s(p, "opt").equals("cancela")) {
            if (!(r.status == 1 || r.status == 19 || r.status == 2 || r.status == 3 || r.status == 32)) return err("Esta corrida não pode mais ser cancelada.");
            String reason = name(CANCEL_REASONS, s(p, "cdTipoCorridaCancelamento"));
            if (reason == null) return err("Selecione o motivo do cancelamento.");
            r.status = 0;
            log(r, reason + (s(p, "dsMotivo").isEmpty() ? "" : ": " + s(p, "dsMotivo")));
            return ok("Corrida cancelada.");
        }
        int to = i(s(p, "cdStatus"));
        if (!(to == 0 || to == 1 || to == 19 || to == 2 || to == 3 || to == 4 || to == 5)) return err("Status inválido.");
        r.status = to;
        if (to >= 2 && r.driver < 0) {
            r.driver = r.category.equals("3") ? 2 : r.id % 2;
            r.accepted = new Date();
        }
        if (to == 4) r.started = new Date();
        if (to == 5) r.finished = new Date();
        log(r, s(p, "dsMotivo"));
        return ok(status(r));
    }

    static String ratingItems() {
        List<String> l = new ArrayList<String>();
        for (int lv = 1; lv <= LEVELS.length; lv++)
            for (int k = 0; k < RATING_ITEMS.length; k++)
                l.add(r("TpAvaliacao", "C", "CdTipoAvaliacaoNivel", lv, "DsTipoAvaliacaoNivel", LEVELS[lv - 1], "DsPergunta", question(lv - 1),
                        "CdTipoAvaliacaoItem", lv * 10 + k + 1, "DsTipoAvaliacaoItem", RATING_ITEMS[k], "StComentarioAvaliacao", "1"));
        return list("ItemRatingModel", l);
    }

    static String rate(Ride r, Map<String, String> p) {
        if (r == null) return err("Corrida não encontrada.");
        if (r.status != 5) return err("A corrida ainda não foi finalizada.");
        int lv = i(s(p, "cdTipoAvaliacaoNivel").isEmpty() ? s(p, "cdTipoAvaliacaoNivelM") : s(p, "cdTipoAvaliacaoNivel"));
        if (lv < 1 || lv > LEVELS.length) return err("Escolha de 1 a 5 estrelas.");
        StringBuilder answer = new StringBuilder();
        for (String id : (s(p, "dsAvaliacaoItem") + "," + s(p, "dsAvaliacaoItemM")).split(","))
            if (i(id) % 10 >= 1 && i(id) % 10 <= RATING_ITEMS.length)
                answer.append(answer.length() > 0 ? ", " : "").append(RATING_ITEMS[i(id) % 10 - 1]);
        r.rating = lv;
        r.rated = true;
        r.ratingLevel = LEVELS[lv - 1];
        r.answer = answer.toString();
        r.comment = s(p, "dsAvaliacao");
        return ok("Avaliação registrada.");
    }

    static String messages(Ride r) {
        List<String> l = new ArrayList<String>();
        for (Map<String, String> m : chat)
            if (r != null && m.get("ride").equals(String.valueOf(r.id)))
                l.add(r("CdStatus", m.get("status"), "DsUsuario", m.get("from"), "DsMsg", m.get("msg"), "HrMsg", m.get("hour")));
        return list("ChatModel", l);
    }

    /** The app's messages get status 18; cdStatus 17 (tests) writes as the driver. */
    static String sendMessage(User u, Ride r, Map<String, String> p) {
        if (r == null || !open(r)) return err("A corrida não está em andamento.");
        if (s(p, "dsMsg").trim().isEmpty()) return err("Digite uma mensagem.");
        boolean driver = s(p, "cdStatus").equals("17");
        chat.add(map("ride", String.valueOf(r.id), "status", driver ? "17" : "18", "msg", s(p, "dsMsg"),
                "from", driver ? (r.driver < 0 ? "Motorista" : DRIVERS[r.driver][0]) : u == null ? r.passenger : u.name,
                "hour", new SimpleDateFormat("HH:mm").format(new Date())));
        return ok("");
    }

    // ---- favorites and cards ----
    static String favoriteList(String user) {
        List<String> l = new ArrayList<String>();
        for (Map<String, String> f : favorites)
            if (f.get("user").equals(user))
                l.add(r("CdPessoaCorridaFavorito", f.get("cdPessoaCorridaFavorito"), "DsApelido", f.get("dsApelido"),
                        "DsLogradouroOrigem", f.get("dsLogradouroOrigem"), "DsNumeroOrigem", f.get("dsNumeroOrigem"),
                        "NrLatitudeOrigem", f.get("nrLatitudeOrigem"), "NrLongitudeOrigem", f.get("nrLongitudeOrigem")));
        return list("FavoritesModel", l);
    }

    static String saveFavorite(User u, Map<String, String> p) {
        if (u == null) return err("Usuário não encontrado.");
        if (s(p, "dsApelido").isEmpty() || s(p, "dsLogradouroOrigem").isEmpty() || d(s(p, "nrLatitudeOrigem")) == 0)
            return err("Informe o endereço e o apelido.");
        Map<String, String> f = first(favorites, "cdPessoaCorridaFavorito", s(p, "cdPessoaCorridaFavorito"));
        for (Map<String, String> x : favorites)
            if (f == null && x.get("user").equals(u.id) && x.get("dsApelido").equalsIgnoreCase(s(p, "dsApelido"))) f = x;
        if (f == null || !f.get("user").equals(u.id)) {
            if (!s(p, "cdPessoaCorridaFavorito").isEmpty()) return err("Favorito não encontrado.");
            favorites.add(f = map("cdPessoaCorridaFavorito", String.valueOf(++seq), "user", u.id));
        }
        for (String k : new String[]{"dsApelido", "dsLogradouroOrigem", "dsNumeroOrigem", "nrLatitudeOrigem", "nrLongitudeOrigem"}) f.put(k, s(p, k));
        return r("Status", "1", "Msg", "Favorito salvo.", "Id", f.get("cdPessoaCorridaFavorito"));
    }

    static String remove(List<Map<String, String>> l, String key, String id, String user, String msg) {
        Map<String, String> x = first(l, key, id);
        if (x == null || !x.get("user").equals(user)) return err("Registro não encontrado.");
        l.remove(x);
        return ok(msg);
    }

    static String cardList(String user) {
        List<String> l = new ArrayList<String>();
        for (Map<String, String> c : cards)
            if (c.get("user").equals(user))
                l.add(r("CdPessoaCartaoCredito", c.get("CdPessoaCartaoCredito"), "DsNomeTitulo", c.get("DsNomeTitulo"),
                        "NrCartaoTruncado", c.get("NrCartaoTruncado"), "NrValidadeMes", c.get("NrValidadeMes"),
                        "NrValidadeAno", c.get("NrValidadeAno"), "DsMensagemErro", ""));
        return list("CreditCardModel", l);
    }

    static String saveCard(User u, Map<String, String> p) {
        if (!tokens.contains(s(p, "dsTokenAcesso"))) return r("Status", "2", "Msg", "Token de acesso inválido.");
        if (u == null) return err("Usuário não encontrado.");
        String n = s(p, "nrCartao").replaceAll("\\D", "");
        int month = i(s(p, "nrValidadeMes"));
        if (n.length() < 13 || n.length() > 19 || !luhn(n)) return err("Número de cartão inválido.");
        if (month < 1 || month > 12 || s(p, "nrValidadeAno").isEmpty()) return err("Validade inválida.");
        if (s(p, "nrCodigoSeguranca").length() < 3) return err("Código de segurança inválido.");
        cards.add(0, map("CdPessoaCartaoCredito", String.valueOf(++seq), "user", u.id, "DsNomeTitulo", s(p, "dsNomeTitulo"),
                "NrCartaoTruncado", "**** **** **** " + n.substring(n.length() - 4), "NrValidadeMes", s(p, "nrValidadeMes"),
                "NrValidadeAno", s(p, "nrValidadeAno")));
        return ok("Cartão cadastrado.");
    }

    static boolean luhn(String n) {
        int sum = 0;
        for (int k = 0; k < n.length(); k++) {
            int v = n.charAt(n.length() - 1 - k) - '0';
            sum += k % 2 == 1 ? (v * 2 > 9 ? v * 2 - 9 : v * 2) : v;
        }
        return sum % 10 == 0;
    }

    // ---- companies ----
    static String companies(Map<String, String> p, boolean near) {
        double lat = d(s(p, "nrLatitude")), lng = d(s(p, "nrLongitude"));
        List<String[]> sorted = new ArrayList<String[]>();
        for (String[] c : COMPANIES) if (!near || dist(lat, lng, d(c[9]), d(c[10])) < 30) sorted.add(c);
        final double la = lat, ln = lng;
        sorted.sort((x, y) -> near ? Double.compare(dist(la, ln, d(x[9]), d(x[10])), dist(la, ln, d(y[9]), d(y[10]))) : x[1].compareTo(y[1]));
        List<String> l = new ArrayList<String>();
        for (String[] c : sorted) l.add(r("CdPessoa", c[0], "DsNome", c[1], "DsCobertura", c[2], "DsContato", c[3]));
        return list("NetworkModel", near ? l : page(l, p));
    }

    static String company(String id) {
        for (String[] c : COMPANIES)
            if (c[0].equals(id))
                return r("DsNomeFantasia", c[1], "DsEndereco", c[4], "DsCidade", c[5], "NrCep", c[6], "DsTel1", c[3], "DsEmail", c[7], "DsSite", c[8]);
        return "";
    }

    // ---- classificators, shared schedules, approvals ----
    static String forms() {
        List<String> l = new ArrayList<String>();
        for (String[] f : FIELDS)
            l.add(r("DsCampo", f[1], "DsTipoCampo", f[0], "DsIDTipoCampo", f[2], "CdTipoCampoPai", f[3], "CampoFilho", f[4],
                    "StVisualizaNaEmissao", "1", "StObrigatorioCorrida", f[6], "StListaSelecao", f[5], "StPreencher", "1",
                    "CdPessoaCampoLista", "0", "DsPessoaCampoLista", "", "StSaldo", f[7], "VlSaldo", "0,00"));
        return list("FormAuthorization", l);
    }

    static List<String> fieldLabels(boolean rideList) {
        List<String> l = new ArrayList<String>();
        for (int k = 0; k < (rideList ? 3 : FIELDS.length); k++)
            if (!rideList || k > 0) l.add(rideList ? r("DsTipoCampo", FIELDS[k][0], "DsCampo", FIELDS[k][1]) : r("DsCampo", FIELDS[k][1]));
        return l;
    }

    static String fieldValues(Map<String, String> p) {
        String type = s(p, "cdTipoCampo"), text = s(p, "dsValor").toLowerCase(Locale.ROOT), parent = s(p, "dsValorPai");
        List<String> l = new ArrayList<String>();
        if (type.equals("1")) {
            for (User u : users.values())
                if (corporate(u) && u.name.toLowerCase(Locale.ROOT).contains(text))
                    l.add(r("CdPessoaCampoLista", u.id, "DsPessoaCampoLista", u.name, "StSaldo", "0", "VlSaldo", "0"));
        } else
            for (String[] v : FIELD_VALUES)
                if (v[0].equals(type) && v[2].toLowerCase(Locale.ROOT).contains(text)
                        && (s(p, "cdTipoCampoPai").equals("0") || parent.isEmpty() || parent.equals(v[3])))
                    l.add(r("CdPessoaCampoLista", v[1], "DsPessoaCampoLista", v[2], "StSaldo", v[4].isEmpty() ? "0" : "1",
                            "VlSaldo", v[4].isEmpty() ? "0" : v[4]));
        return list("FormAuthorization", page(l, p));
    }

    static String riders(Ride r) {
        List<String> l = new ArrayList<String>();
        if (r != null)
            for (Map<String, String> x : r.riders)
                l.add(r("DsNomeSolicitante", x.get("name"), "NrTelefone", x.get("phone"), "DsClassificador1", x.get("dsClassificador1"),
                        "DsClassificador2", x.get("dsClassificador2"), "DsClassificador3", x.get("dsClassificador3")));
        return list("SubScheduledModel", l);
    }

    static String joinRide(User u, Ride r, Map<String, String> p) {
        if (u == null || r == null) return err("Corrida não encontrada.");
        if (!(r.scheduled && r.status == 1)) return err("Esta corrida não está mais agendada.");
        if (r.user.equals(u.id)) return err("Você já é o solicitante desta corrida.");
        for (Map<String, String> x : r.riders) if (x.get("user").equals(u.id)) return err("Você já reservou esta corrida.");
        if (r.riders.size() >= SEATS) return err("Não há vagas nesta corrida.");
        r.riders.add(map("user", u.id, "name", s(p, "dsNomePassageiro").isEmpty() ? u.name : s(p, "dsNomePassageiro"),
                "phone", s(p, "nrTelefone"), "dsClassificador1", s(p, "dsClassificador1"), "dsClassificador2", s(p, "dsClassificador2"),
                "dsClassificador3", s(p, "dsClassificador3")));
        log(r, "Carona reservada por " + u.name);
        return ok("Reserva realizada.");
    }

    static String corporate(Map<String, String> p, String kind) {
        List<String> l = new ArrayList<String>();
        for (Ride r : select("", client(p), kind))
            l.add(r("CdCorrida", r.id, "DtCorrida", date(r), "DsNomePassageiro", r.passenger,
                    "DsClassificador1", r.classes.get("dsClassificador1"), "DsClassificador2", r.classes.get("dsClassificador2"),
                    "DsLogradouroOrigem", origin(r), "DsLogradouroDestino", r.dest, "VlEstimado", value(r), "VlCorrida", value(r)));
        return list("AttestModel", page(l, p));
    }

    static String decide(Ride r, String kind, boolean approve, Map<String, String> p, String reason) {
        if (r == null || !select("", client(p), kind).contains(r)) return err("Corrida não encontrada ou já analisada.");
        if (!approve && reason == null) return err("Selecione o motivo.");
        String obs = approve ? "" : reason + (s(p, "dsPreAutMotivoObs").isEmpty() ? "" : ": " + s(p, "dsPreAutMotivoObs"));
        if (kind.equals("attest")) r.attest = approve ? "A" : "R";
        else r.status = approve ? 1 : 0;
        log(r, (kind.equals("attest") ? (approve ? "Atesto aprovado" : "Atesto reprovado") : approve ? "Pré-autorização aprovada"
                : "Pré-autorização reprovada") + (obs.isEmpty() ? "" : " - " + obs));
        return ok(approve ? "Aprovado." : "Reprovado.");
    }

    // ---- addresses (repository) ----
    static Map<String, String> nearest(double lat, double lng) {
        Map<String, String> best = null;
        for (Map<String, String> x : places)
            if (best == null || dist(lat, lng, d(x.get("nrLatitude")), d(x.get("nrLongitude")))
                    < dist(lat, lng, d(best.get("nrLatitude")), d(best.get("nrLongitude")))) best = x;
        return best;
    }

    static String geocode(double lat, double lng) {
        Map<String, String> x = nearest(lat, lng);
        String city = x.get("dsCidade") == null ? "São Paulo" : x.get("dsCidade");
        return "<data>" + r("dsLogradouro", x.get("dsEndereco"), "nrNumero", x.get("dsNumero"), "dsBairro", x.get("dsBairro"),
                "dsCidade", city, "nrCEP", x.get("nrCep"), "dsEnderecoFormatado",
                x.get("dsEndereco") + ", " + x.get("dsNumero") + " - " + x.get("dsBairro") + ", " + city) + "</data>";
    }

    static String gpd(Map<String, String> p) {
        String opt = s(p, "opt");
        if (opt.equals("getRoutes"))
            return "<data>" + r("status", "1", "dsLatLng", line(d(s(p, "nrLatitudeOrigem")), d(s(p, "nrLongitudeOrigem")),
                    d(s(p, "nrLatitudeDestino")), d(s(p, "nrLongitudeDestino")))) + "</data>";
        if (opt.equals("getDetails")) {
            Map<String, String> x = first(places, "cdReferencia", s(p, "cdReferencia"));
            return x == null ? "<data></data>" : "<data>" + r("status", "1", "dsEndereco", x.get("dsEndereco"), "dsNumero", x.get("dsNumero"),
                    "nrLatitude", x.get("nrLatitude"), "nrLongitude", x.get("nrLongitude")) + "</data>";
        }
        String term = s(p, "dsTermo").toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder("<data>");
        for (Map<String, String> x : places)
            if (!term.isEmpty() && (x.get("dsNome") + " " + x.get("dsEndereco")).toLowerCase(Locale.ROOT).contains(term))
                out.append("<row>").append(r("dsPlace", x.get("dsNome") + " - " + x.get("dsEndereco") + ", " + x.get("dsNumero"),
                        "cdReferencia", x.get("cdReferencia"))).append("</row>");
        return out.append("</data>").toString();
    }

    static String setGpd(Map<String, String> p) {
        if (s(p, "cdReferencia").isEmpty() || d(s(p, "nrLatitude")) == 0) return "0";
        Map<String, String> x = first(places, "cdReferencia", s(p, "cdReferencia"));
        if (x == null) places.add(x = new HashMap<String, String>());
        for (String k : new String[]{"cdReferencia", "dsEndereco", "dsNumero", "dsBairro", "dsCidade", "nrCep", "nrLatitude", "nrLongitude"})
            x.put(k, s(p, k));
        x.put("dsNome", s(p, "dsNome").isEmpty() ? s(p, "dsEndereco") : s(p, "dsNome"));
        return "1";
    }

    /** Nearby places as the venues search answers them: {"response":{"venues":[{id,name,location:{address,lat,lng}}]}}. */
    static String venues(Map<String, String> q) {
        String[] ll = q.get("ll").split(",");
        double lat = d(ll[0]), lng = d(ll.length > 1 ? ll[1] : "0");
        String term = q.containsKey("query") ? q.get("query").toLowerCase(Locale.ROOT) : "";
        StringBuilder out = new StringBuilder();
        synchronized (WsStandIn.class) {
            for (Map<String, String> x : places)
                if ((x.get("dsNome") + " " + x.get("dsEndereco")).toLowerCase(Locale.ROOT).contains(term)
                        && dist(lat, lng, d(x.get("nrLatitude")), d(x.get("nrLongitude"))) < 10)
                    out.append(out.length() > 0 ? "," : "").append("{\"id\":").append(jstr(x.get("cdReferencia"))).append(",\"name\":")
                            .append(jstr(x.get("dsNome"))).append(",\"location\":{\"address\":").append(jstr(x.get("dsEndereco") + ", " + x.get("dsNumero")))
                            .append(",\"lat\":").append(jstr(x.get("nrLatitude"))).append(",\"lng\":").append(jstr(x.get("nrLongitude"))).append("}}");
        }
        return "{\"response\":{\"venues\":[" + out + "]}}";
    }

    // ---- helpers ----
    static String s(Map<String, String> p, String k) {
        String v = p.get(k);
        return v == null ? "" : v.trim();
    }

    static String client(Map<String, String> p) {
        String c = s(p, "cdPessoaCliente");
        return c.equals("0") ? "" : c;
    }

    static double d(String v) {
        try {
            return Double.parseDouble(v.trim().replace(',', '.'));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static int i(String v) {
        return (int) d(v);
    }

    static double dist(double a, double b, double c, double e) {
        double x = Math.toRadians(c - a), y = Math.toRadians(e - b);
        double h = Math.sin(x / 2) * Math.sin(x / 2) + Math.cos(Math.toRadians(a)) * Math.cos(Math.toRadians(c)) * Math.sin(y / 2) * Math.sin(y / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /** A straight route of 11 points, "lat,lng;lat,lng;…". */
    static String line(double a, double b, double c, double e) {
        StringBuilder out = new StringBuilder();
        for (int k = 0; k <= 10; k++)
            out.append(k > 0 ? ";" : "").append(num6(a + (c - a) * k / 10)).append(',').append(num6(b + (e - b) * k / 10));
        return out.toString();
    }

    static String num6(double v) {
        return String.format(Locale.US, "%.6f", v);
    }

    static String num(double v, int decimals) {
        return String.format(new Locale("pt", "BR"), "%." + decimals + "f", v);
    }

    static String money(double v) {
        return num(v, 2);
    }

    static String fmt(Date date) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(date);
    }

    static Date day(String v) {
        try {
            return v.isEmpty() ? null : new SimpleDateFormat("dd/MM/yyyy").parse(v);
        } catch (ParseException e) {
            return null;
        }
    }

    static String name(String[][] table, String cd) {
        for (String[] row : table) if (row[0].equals(cd)) return row[1];
        return null;
    }

    static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<String, String>();
        for (int k = 0; k < kv.length; k += 2) m.put(kv[k], kv[k + 1]);
        return m;
    }

    static Map<String, String> first(List<Map<String, String>> l, String key, String value) {
        for (Map<String, String> m : l) if (value.equals(m.get(key))) return m;
        return null;
    }

    /** Rows nrInicial..nrFinal (both included), or all of them without nrInicial. */
    static <T> List<T> page(List<T> l, Map<String, String> p) {
        if (s(p, "nrInicial").isEmpty()) return l;
        int from = Math.min(i(s(p, "nrInicial")), l.size()), to = s(p, "nrFinal").isEmpty() ? l.size() : Math.min(i(s(p, "nrFinal")) + 1, l.size());
        return l.subList(from, Math.max(from, to));
    }

    static String esc(String v) {
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    static String jstr(String v) {
        return "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Elements from name/value pairs; null values are left out. */
    static String r(Object... kv) {
        StringBuilder out = new StringBuilder();
        for (int k = 0; k < kv.length; k += 2)
            if (kv[k + 1] != null) out.append('<').append(kv[k]).append('>').append(esc(String.valueOf(kv[k + 1]))).append("</").append(kv[k]).append('>');
        return out.toString();
    }

    static String ok(String msg) {
        return r("Status", "1", "Msg", msg);
    }

    static String err(String msg) {
        return r("Status", "0", "Msg", msg);
    }

    static String list(String entry, List<String> items) {
        StringBuilder out = new StringBuilder();
        for (String x : items) out.append('<').append(entry).append('>').append(x).append("</").append(entry).append('>');
        return out.toString();
    }

    static String table(String entry, String[][] rows, String cdName, String dsName) {
        List<String> l = new ArrayList<String>();
        for (String[] row : rows) l.add(r(cdName, row[0], dsName, row[1]));
        return list(entry, l);
    }
}
