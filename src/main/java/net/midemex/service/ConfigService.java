/*
 * Reads the app's server settings in two chained calls. load signs the app in, then loadParams
 * fetches the parameters whatever the sign-in outcome. The answer fills paramIni and config, which
 * getConfigWithName and checkIsOldAppVersion read; until it arrives, they return null and false.
 * Both calls send the same map of cdApp, cdFilial and this build's version name.
 */
package net.midemex.service;

import android.util.Log;

import net.midemex.BuildConfig;
import net.midemex.model.GenericModel;
import net.midemex.model.ParamIni;
import net.midemex.network.RetrofitGenerator;
import net.midemex.response.generic.GenericResponseEnvelope;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The app's settings on the server: GetAPPParamIni's answer, whose DsJsonIni is a JSON object of
 * named config values. Until it arrives every value reads as null and callers use their defaults.
 */
public class ConfigService {

    private final String cdApp = "1";
    private final String cdFilial = "330";
    private ParamIni paramIni;
    private JSONObject config = new JSONObject();

    public String getCdApp() {
        return cdApp;
    }

    public String getCdFilial() {
        return cdFilial;
    }

    /**
     * Signs the app in (GetLoginAPP), then loads its parameters (GetAPPParamIni).
     */
    public void load() {
        // LinkedHashMap keeps the three parameters in the order they are put.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("cdApp", cdApp);
        map.put("cdFilial", cdFilial);
        map.put("nrVersao", BuildConfig.VERSION_NAME);
        RetrofitGenerator.getBaseInterfaceApi().requestWS(new GenericModel().getLoginApp(map))
                .enqueue(new Callback<GenericResponseEnvelope>() {
                    @Override
                    public void onResponse(Call<GenericResponseEnvelope> call, Response<GenericResponseEnvelope> response) {
                        // The sign-in answer is never inspected, so any response, even one with an
                        // error status, moves on to the parameters.
                        loadParams(map);
                    }

                    @Override
                    public void onFailure(Call<GenericResponseEnvelope> call, Throwable t) {
                        Log.e("ConfigService", "GetLoginAPP: " + t.getMessage());
                        // A failed sign-in still loads the parameters.
                        loadParams(map);
                    }
                });
    }

    private void loadParams(Map<String, Object> map) {
        RetrofitGenerator.getBaseInterfaceApi().requestWS(new GenericModel().getAPPParamIni(map))
                .enqueue(new Callback<GenericResponseEnvelope>() {
                    @Override
                    public void onResponse(Call<GenericResponseEnvelope> call, Response<GenericResponseEnvelope> response) {
                        GenericResponseEnvelope body = response.body();
                        if (body == null || body.body == null || body.body.paramIniResponseModel == null
                                || body.body.paramIniResponseModel.paramResult == null) {
                            // An incomplete answer keeps whatever paramIni and config held before.
                            return;
                        }
                        paramIni = body.body.paramIniResponseModel.paramResult;
                        try {
                            // A null DsJsonIni becomes an empty object. Text that fails to parse
                            // keeps the earlier config, even though paramIni has already been
                            // replaced.
                            config = new JSONObject(paramIni.dsJsonIni == null ? "{}" : paramIni.dsJsonIni);
                        } catch (JSONException e) {
                            Log.e("ConfigService", "DsJsonIni: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(Call<GenericResponseEnvelope> call, Throwable t) {
                        Log.e("ConfigService", "GetAPPParamIni: " + t.getMessage());
                    }
                });
    }

    /**
     * The named value of DsJsonIni as text, or null when it is not set.
     */
    public String getConfigWithName(String name) {
        // isNull is true both for a missing key and for a JSON null, and either gives null. Other
        // values come back as text, so {"n": 30} read with "n" gives "30".
        return config.isNull(name) ? null : config.optString(name);
    }

    /**
     * True when this build's version is below the server's NrVersaoMin (compared as numbers, part
     * by part).
     */
    public boolean checkIsOldAppVersion() {
        if (paramIni == null || paramIni.nrVersaoMin == null) return false;
        String[] min = paramIni.nrVersaoMin.split("\\.");
        String[] own = BuildConfig.VERSION_NAME.split("\\.");
        // Parts are compared left to right, and a missing part counts as 0. A build at 1.2 against
        // a minimum of 1.10 compares 1 with 1, then 2 with 10, so it is old. A build at 2.0
        // against 2 is equal and not old.
        for (int i = 0; i < Math.max(min.length, own.length); i++) {
            int a = i < own.length ? Integer.parseInt(own[i]) : 0;
            int b = i < min.length ? Integer.parseInt(min[i]) : 0;
            if (a != b) return a < b;
        }
        return false;
    }
}
