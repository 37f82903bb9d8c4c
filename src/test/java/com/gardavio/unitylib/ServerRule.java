package com.gardavio.unitylib;

import com.gardavio.unitylib.net.ApiService;

import android.support.v4.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import example.server.ApiServer;

import org.junit.rules.ExternalResource;

/**
 * Starts the server stand-in for one test and points the app at it: ApiService.baseUrl for the
 * web API, the JVM's HTTP proxy for the fixed hosts.
 */
public class ServerRule extends ExternalResource {
    public ApiServer server;
    private String baseUrl;

    @Override
    protected void before() throws Exception {
        // FileProvider keeps the roots it resolved in a static cache, and each test has its own
        // storage folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        File hosts = Files.createTempDirectory("hosts").toFile();
        server = new ApiServer(hosts);
        server.proxyThisJvm();
        baseUrl = ApiService.baseUrl;
        ApiService.baseUrl = server.url();
    }

    @Override
    protected void after() {
        server.stop();
        ApiService.baseUrl = baseUrl;
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Writes a file that the server hands out as http://host/path. */
    public File hostFile(String host, String path, byte[] content) throws Exception {
        File file = new File(server.hostFolder(host), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }
}
