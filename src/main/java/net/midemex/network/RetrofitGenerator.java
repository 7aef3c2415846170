/*
 * Builds Retrofit clients for the service interface, sharing one Simple XML serializer and one set
 * of builders across all calls. createService applies two-minute timeouts and a base URL, then
 * creates the proxy. Two lazily created static instances reuse it for the main URL and the
 * repository URL.
 */
package net.midemex.network;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.Strategy;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

public class RetrofitGenerator {

    private static Strategy strategy = new AnnotationStrategy();
    private static Serializer serializer = new Persister(strategy);

    /**
     * A single builder is shared, so every createService call reconfigures that same instance and
     * builds from it.
     */
    private static OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder();

    /**
     * Retrofit tries converter factories in the order they were added, so Simple XML gets to
     * handle a type before Gson is asked.
     */
    private static Retrofit.Builder retrofitBuilder =
            new Retrofit.Builder()
                    .addConverterFactory(SimpleXmlConverterFactory.create(serializer))
                    .addConverterFactory(GsonConverterFactory.create());

    /**
     * Each URL can be overridden by a system property that is read once, when the class loads. The
     * value must end in a slash.
     */
    public static final String BASE_URL = System.getProperty("ws.base.url", "https://api.ride-service.example/WsService/");
    public static final String REPO_URL = System.getProperty("ws.repo.url", "https://repo.ride-service.example/WsService/");

    /**
     * Crea uma interface para  realizar transações com o servidor.
     */
    public static <S> S createService(Class<S> serviceClass, String baseUrl) {

        OkHttpClient httpClient = okHttpClient.connectTimeout(2, TimeUnit.MINUTES)
                .writeTimeout(2, TimeUnit.MINUTES)
                .readTimeout(2, TimeUnit.MINUTES).build();

        Retrofit retrofit = retrofitBuilder.baseUrl(baseUrl)
                .client(httpClient)
                .build();

        Log.e("url", baseUrl);

        return retrofit.create(serviceClass);
    }

    public static BaseInterfaceApi baseInterfaceApi;

    public static BaseInterfaceApi getBaseInterfaceApi() {
        // The instance is built on the first call and reused afterwards. Because the field is
        // public, assigning it from outside replaces the instance that later calls return.
        if (baseInterfaceApi == null) {
            baseInterfaceApi =
                    createService(BaseInterfaceApi.class, BASE_URL);
        }
        return baseInterfaceApi;
    }

    public static BaseInterfaceApi repoInterfaceApi;

    /**
     * Gera uma instancia do repositório central.
     */
    public static BaseInterfaceApi getRepoInterfaceApi() {
        if (repoInterfaceApi == null) {
            repoInterfaceApi =
                    createService(BaseInterfaceApi.class, REPO_URL);
        }
        return repoInterfaceApi;
    }
}
