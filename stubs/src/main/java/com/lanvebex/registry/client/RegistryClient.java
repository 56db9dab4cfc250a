/*
 * Stand-in for the platform registry client: asks the registry service over HTTP which services a
 * platform has (see README: stubs/). It sends GET {url}/api/v1/platforms/{platformId}[?service=name]
 * and reads {"platforms":[{"id":..,"services":[{"name":..,"url":..}]}]}.
 */
package com.lanvebex.registry.client;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

public class RegistryClient {

    private static final RegistryClient INSTANCE = new RegistryClient();

    private volatile String url;

    public static RegistryClient getInstance() {
        return INSTANCE;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCompassUrl(String url) {
        this.url = url;
    }

    public PlatformsDTO getServicesByPlatformNoAuth(String platformId) throws RegistryClientException {
        return getServicesByPlatformNoAuth(platformId, null);
    }

    public PlatformsDTO getServicesByPlatformNoAuth(String platformId, String serviceName) throws RegistryClientException {
        if (url == null || url.isEmpty()) {
            throw new RegistryClientException("no registry URL set");
        }
        String address = url + "/api/v1/platforms/" + URLEncoder.encode(platformId, StandardCharsets.UTF_8)
                + (serviceName == null ? "" : "?service=" + URLEncoder.encode(serviceName, StandardCharsets.UTF_8));
        try {
            HttpURLConnection c = (HttpURLConnection) URI.create(address).toURL().openConnection();
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new RegistryClientException("registry answered " + c.getResponseCode() + " for " + address);
            }
            List<PlatformDTO> platforms = new ArrayList<>();
            try (InputStream in = c.getInputStream(); JsonReader r = Json.createReader(in)) {
                for (JsonValue pv : r.readObject().getJsonArray("platforms")) {
                    JsonObject p = pv.asJsonObject();
                    List<ServiceDTO> services = new ArrayList<>();
                    for (JsonValue sv : p.getJsonArray("services")) {
                        JsonObject s = sv.asJsonObject();
                        if (serviceName == null || serviceName.equalsIgnoreCase(s.getString("name"))) {
                            services.add(new ServiceDTO(s.getString("name"), s.getString("url")));
                        }
                    }
                    platforms.add(new PlatformDTO(p.getString("id"), services));
                }
            }
            return new PlatformsDTO(platforms);
        } catch (java.io.IOException | RuntimeException e) {
            throw new RegistryClientException("registry call failed for " + address + ": " + e.getMessage());
        }
    }
}
