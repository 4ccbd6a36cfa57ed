package com.calmevel.morespace.jobs;

import static org.junit.Assert.assertEquals;

import com.calmevel.morespace.JobTestBase;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LoginJobsTest extends JobTestBase {
    @Test
    public void probe() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream("/tmp/h3/standin.p12"), "standin".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "standin".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        System.out.println("server ctx provider " + ctx.getProvider());
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 10);
        s.setHttpsConfigurator(new HttpsConfigurator(ctx));
        s.createContext("/", ex -> { byte[] b = "hello".getBytes(); ex.sendResponseHeaders(200, b.length); ex.getResponseBody().write(b); ex.close(); });
        s.start();
        try {
            System.out.println("platform " + okhttp3.internal.platform.Platform.get().getClass());
            Response r = new OkHttpClient().newCall(new Request.Builder().url("https://api.weixin.qq.com/x").build()).execute();
            assertEquals("hello", r.body().string());
        } finally {
            s.stop(0);
        }
    }
}
