/*
 * Collects the fields of one request in a single mutable map. Four setters fill it in stages, each
 * copying its own group of keys from a caller's map, and a fifth method adds numbered tag-wrapped
 * strings. The four groups share no key, so calling them in any order gives the same result. opt
 * and cdTipoOrigem are never written by them and keep their starting values.
 */
package net.midemex.model

/**
 * Model de solicitation
 **/
class SolicitationModel{

    /**
     * Every field starts as "" except opt, cdTipoOrigem and nrAutorizacao. The value type Any
     * lets the setters below store values of any type.
     */
    var solicitationData = mutableMapOf<String, Any>(
        "opt" to "portal",
        "cdTipoOrigem" to "6",
        "cdPessoaUsuario" to "",
        "cdPessoaCliente" to "",
        "nrContrato" to "",
        "dsUsuario" to "",
        "nrTelefone" to "",
        "dsNomePassageiro" to "",
        "dsLogradouroOrigem" to "",
        "dsBairroOrigem" to "",
        "nrLatitudeOrigem" to "",
        "nrLongitudeOrigem" to "",
        "nrLatitudeReal" to "",
        "nrLongitudeReal" to "",
        "dsNumeroOrigem" to "",
        "dsReferenciaOrigem" to "",
        "dsLogradouroDestino" to "",
        "nrLatitudeDestino" to "",
        "nrLongitudeDestino" to "",
        "cdFormaPagamento" to "",
        "stAgendamento" to "",
        "dsHashIns" to "",
        "dtAgenda" to "",
        "hrAgenda" to "",
        "stFavorito" to "",
        "dsFavoritoApelido" to "",
        "cdFilial" to "",
        "nrAutorizacao" to 0,
        "nrCepOrigem" to "",
        "cdAtendimentoPreferencia" to "",
        "vlEstimado" to "",
        "vlDistancia" to "",
        "nrIMEI" to "",
        "nrTelefoneSim" to "",
        "cdTipoPlataforma" to "",
        "stVerificadoDuplicidade" to "",
        "nrVersaoApp" to "",
        "nrTelefoneReal" to "",
        "dsDadosTelefone" to "",
        "cdAtendimentoCategoria" to "",
        "dsCidadeOrigem" to "",
        "dsCidadeDestino" to "",
        "dsBairroDestino" to "",
        "dsJIDUsuario" to "",
        "cdApp" to "",
        "dsSourceOrigem" to "",
        "dsSourceDestino" to "")
    /**
     * Inicializa dados pessoais
     **/
    fun setPersonalData(data:Map<String,Any?>){
        // Each value is read by the same key from data and stored unchanged, whatever its type; a
        // missing key or a null value stores "". Keys of data not listed here are ignored, and
        // every call rewrites all eleven keys, so a later call with a partial map blanks the ones
        // it omits.
        solicitationData["cdPessoaUsuario"]     = data["cdPessoaUsuario"]  ?: ""
        solicitationData["cdPessoaCliente"]     = data["cdPessoaCliente"]  ?: ""
        solicitationData["dsUsuario"]           = data["dsUsuario"]        ?: ""
        solicitationData["nrTelefone"]          = data["nrTelefone"]       ?: ""
        solicitationData["dsNomePassageiro"]    = data["dsNomePassageiro"] ?: ""
        solicitationData["nrTelefoneReal"]      = data["nrTelefoneReal"]   ?: ""
        solicitationData["dsDadosTelefone"]     = data["dsDadosTelefone"]  ?: ""
        solicitationData["nrIMEI"]      = data["nrIMEI"]                ?: ""
        solicitationData["nrTelefoneSim"]       = data["nrTelefoneSim"]    ?: ""
        solicitationData["cdTipoPlataforma"]    = data["cdTipoPlataforma"] ?: ""
        solicitationData["dsJIDUsuario"]        = data["dsJIDUsuario"]     ?: ""
    }

    /**
     * Inicializa dados de localização de origem e destino
     **/
    fun setAddressData(data: Map<String, Any?>){
        // Same copy rule for the origin keys: if setAddressData is called twice and the second map
        // lacks nrCepOrigem, nrCepOrigem ends up as "".
        solicitationData["dsLogradouroOrigem"] = data["dsLogradouroOrigem"]    ?: ""
        solicitationData["nrLatitudeOrigem"]   = data["nrLatitudeOrigem"]      ?: ""
        solicitationData["nrLongitudeOrigem"]  = data["nrLongitudeOrigem"]     ?: ""
        solicitationData["dsNumeroOrigem"]     = data["dsNumeroOrigem"]        ?: ""
        solicitationData["nrCepOrigem"]        = data["nrCepOrigem"]           ?: ""
        solicitationData["dsReferenciaOrigem"] = data["dsReferenciaOrigem"]    ?: ""
        solicitationData["nrLatitudeReal"]     = data["nrLatitudeReal"]        ?: ""
        solicitationData["nrLongitudeReal"]    = data["nrLongitudeReal"]       ?: ""

        // The destination keys and the remaining origin neighbourhood, city and source keys follow
        // the same rule; this method writes seventeen keys in all.
        solicitationData["dsLogradouroDestino"] = data["dsLogradouroDestino"] ?: ""
        solicitationData["nrLatitudeDestino"]   = data["nrLatitudeDestino"]   ?: ""
        solicitationData["nrLongitudeDestino"]  = data["nrLongitudeDestino"]  ?: ""
        solicitationData["dsBairroOrigem"]      = data["dsBairroOrigem"]      ?: ""
        solicitationData["dsCidadeOrigem"]      = data["dsCidadeOrigem"]      ?: ""
        solicitationData["dsCidadeDestino"]     = data["dsCidadeDestino"]     ?: ""
        solicitationData["dsBairroDestino"]     = data["dsBairroDestino"]     ?: ""
        solicitationData["dsSourceOrigem"]      = data["dsSourceOrigem"]      ?: ""
        solicitationData["dsSourceDestino"]     = data["dsSourceDestino"]     ?: ""
    }

    /**
     * Inicializa dados de preferência de atendimento
     **/
    fun setPreferenceData(data: Map<String, Any?>){
        // Copies twelve keys by the same rule, including nrContrato, which no other setter writes.
        solicitationData["cdAtendimentoCategoria"]   = data["cdAtendimentoCategoria"]   ?: ""
        solicitationData["cdFormaPagamento"]         = data["cdFormaPagamento"]         ?: ""
        solicitationData["stAgendamento"]            = data["stAgendamento"]            ?: ""
        solicitationData["dtAgenda"]                 = data["dtAgenda"]                 ?: ""
        solicitationData["hrAgenda"]                 = data["hrAgenda"]                 ?: ""
        solicitationData["stFavorito"]               = data["stFavorito"]               ?: ""
        solicitationData["dsFavoritoApelido"]        = data["dsFavoritoApelido"]        ?: ""
        solicitationData["cdAtendimentoPreferencia"] = data["cdAtendimentoPreferencia"] ?: ""
        solicitationData["vlEstimado"]               = data["vlEstimado"]               ?: ""
        solicitationData["vlDistancia"]              = data["vlDistancia"]              ?: ""
        solicitationData["nrContrato"]               = data["nrContrato"]               ?: ""
        // nrAutorizacao starts as the Int 0, but if data lacks it or holds null this line stores
        // the String "", so code reading this key cannot count on one type.
        solicitationData["nrAutorizacao"]            = data["nrAutorizacao"]            ?: ""
    }

    /**
     * Inicializa dados internos do sistema
     **/
    fun setInternalData(data: Map<String, Any?>){
        // Copies five internal keys by the same rule.
        solicitationData["dsHashIns"]               = data["dsHashIns"]               ?: ""
        solicitationData["stVerificadoDuplicidade"] = data["stVerificadoDuplicidade"] ?: ""
        solicitationData["nrVersaoApp"]             = data["nrVersaoApp"]             ?: ""
        solicitationData["cdFilial"]                = data["cdFilial"]                ?: ""
        solicitationData["cdApp"]                   = data["cdApp"]                   ?: ""

    }

    /**
     * Inicializa dados de autorização
     **/
    fun setAutorization(index:Int,form:Map<String, Any?>){
        // Accumulates the tags in a String; for an empty form it stays "" and is still stored.
        var authorizationProperties = ""
        form.forEach{
            // Each entry becomes <key>value</key> through string templates, appended in the form's
            // iteration order, and a null value is written as the text null; for example a=1, b=x
            // yields <a>1</a><b>x</b>.
            authorizationProperties += "<${it.key}>${it.value}</${it.key}>"
        }
        // The key is built from index, so index 2 writes autorizacao2; such keys are not in the
        // initial map and are added here, and a repeat call with the same index replaces the
        // earlier string.
        solicitationData["autorizacao" + index] = authorizationProperties
    }
}
