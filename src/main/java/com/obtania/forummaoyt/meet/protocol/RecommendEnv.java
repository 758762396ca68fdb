/*
 * Environment whose addresses are filled in at run time through setters, starting from empty
 * strings except the base URL, which the constructor copies from DevEnv or ReleaseEnv. The raw
 * setters reduce URLs to parts: the HTTP address keeps only scheme, host and port, and the IM
 * address is split into host and a separate port.
 */
package com.obtania.forummaoyt.meet.protocol;

import java.net.URL;

public class RecommendEnv extends AbsEnv {

    private String envName = "Recommend";
    private String baseUrl = "";
    private String baseHttpUrl = "";
    private String rtcUrl = "";
    private String imUrl = "";
    /**
     * Stays 8000 until a parsed IM URL carries an explicit positive port.
     */
    private int imPort = 8000;
    private String imImageUrl = "";  //有可能有端口号"_"，需要SSL信任处理。

    public RecommendEnv(boolean devModeForEnv) {
        baseUrl = devModeForEnv ? new DevEnv().getBaseUrl() : new ReleaseEnv().getBaseUrl();
    }

    public void setEnvName(String envName) {
        this.envName = envName;
    }

    public void setBaseUrl(String url) {
        this.baseUrl = url;
    }

    public void setRawBaseHttpUrl(String url) {
        baseHttpUrl = extractBaseUrl(url);
    }

    public void setRtcUrl(String url) {
        rtcUrl = url;
    }

    public void setRawImUrl(String url) {
        try {
            // java.net.URL has no handler for wss, so the scheme is swapped to http only to parse
            // it; a wss URL with port 9000 yields its host and port 9000.
            if (null != url && url.startsWith("wss://")) {
                String other = url.replace("wss://", "http://");
                URL urlHttp = new URL(other);
                imUrl = urlHttp.getHost();
                setImPort(urlHttp.getPort());
                return;
            }

            boolean hasHttpScheme = null != url && (url.startsWith("http://") || url.startsWith("https://"));
            // A bare host or host:port gets http prepended so URL can parse it.
            URL urlHttp = new URL(hasHttpScheme ? url : "http://" + url);
            imUrl = urlHttp.getHost();
            setImPort(urlHttp.getPort());
        } catch (Exception e) {
            e.printStackTrace();

            // If parsing failed, retry on the raw string; if that fails too, imUrl and imPort keep
            // their earlier values.
            try {
                URL urlHttp = new URL(url);
                imUrl = urlHttp.getHost();
                setImPort(urlHttp.getPort());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    //有可能有端口号"_"，需要SSL信任处理。
    public void setImImageUrl(String url) {
        imImageUrl = url;
    }

    public int getImPort() {
        return imPort;
    }

    private void setImPort(int port) {
        // URL.getPort returns -1 when no port is given; that is ignored here so the earlier port
        // survives.
        if (port <= 0) return;
        imPort = port;
    }

    private String extractBaseUrl(String url) {
        try {
            URL urlHttp = new URL(url);
            int port = urlHttp.getPort();
            return urlHttp.getProtocol() + "://"
                    + urlHttp.getHost() + (port > 0 ? (":" + port + "/") : "/");
        } catch (Exception e) {
            e.printStackTrace();
            return url;
        }
    }

    @Override
    public String getEnvName() {
        return envName;
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public String getBaseHttpUrl() {
        return baseHttpUrl;
    }

    @Override
    public String getRTCUrl() {
        return rtcUrl;
    }

    @Override
    public String getIMUrl() {
        return imUrl;
    }

    @Override
    public String getIMImageUrl() {
        return imImageUrl;
    }

}
