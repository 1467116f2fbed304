/*
 * Stands in for the app's non-account hosts: the geodata host (geodata-provider.example, read by
 * GeoAssets), the update host (updates-host.example, read by NexoraUpdater; the APK honours Range),
 * ipapi.co (IpGeolocationService, answered from the small table below), api.ipify.org (the caller's
 * address) and the diagnostics / health-probe sites (TrafficDiagnostics, XrayConfigAssembler):
 * /generate_204 answers 204, any other path a small 200 page.
 */
package nexora.stub;

import static nexora.stub.AccountApi.obj;
import static nexora.stub.StandInServer.ApiException;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PublicHosts {
    static final int UPDATE_VERSION_CODE = 42;
    static final String UPDATE_VERSION_NAME = "1.42";
    private static final long GEODATA_REVISION = 2025_06_01L;
    private static final Pattern RANGE = Pattern.compile("^bytes=(\\d+)-(\\d*)$");
    /** ipapi.co's answers: IP -> city, region, country code, country name, latitude, longitude. */
    private static final Map<String, Object[]> LOCATIONS = Map.of(
        "127.0.0.1", new Object[] {"Moscow", "Moscow", "RU", "Russia", 55.7558, 37.6173});

    private final byte[] geoip;
    private final byte[] geosite;
    private final byte[] apk = Artifacts.apk("site.talnenor.nexora", UPDATE_VERSION_CODE, UPDATE_VERSION_NAME);

    PublicHosts() {
        Map<String, List<String>> ips = new LinkedHashMap<>();
        ips.put("ru", List.of("5.255.255.0/24", "77.88.0.0/18", "87.240.128.0/18", "95.108.128.0/17", "213.180.192.0/19"));
        ips.put("blocked-ru", List.of("31.13.64.0/18", "157.240.0.0/16", "104.244.40.0/21"));
        ips.put("private", List.of("10.0.0.0/8", "127.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16"));
        geoip = Artifacts.geodata(ips, true);
        Map<String, List<String>> sites = new LinkedHashMap<>();
        sites.put("category-ru", List.of("ru", "su", "xn--p1ai", "yandex.ru", "vk.com", "mts.ru", "gosuslugi.ru"));
        sites.put("banned-ru", List.of("instagram.com", "facebook.com", "twitter.com", "x.com", "linkedin.com"));
        sites.put("category-geoblock-ru", List.of("openai.com", "chatgpt.com", "spotify.com", "netflix.com"));
        sites.put("torrent", List.of("kw:torrent", "kw:tracker", "kw:announce", "rutracker.org"));
        geosite = Artifacts.geodata(sites, false);
    }

    void handle(HttpExchange ex, String host) throws IOException {
        String path = ex.getRequestURI().getPath();
        switch (host) {
            case StandInServer.GEO -> geodata(ex, path);
            case StandInServer.UPDATES -> updates(ex, path);
            case StandInServer.IPAPI -> ipapi(ex, path);
            case StandInServer.IPIFY -> StandInServer.sendText(ex, 200, "text/plain", caller(ex));
            default -> {
                if (!StandInServer.SITES.contains(host)) throw new ApiException(421, "Not served here: " + host);
                if (path.equals("/generate_204")) StandInServer.send(ex, 204, null, new byte[0]);
                else StandInServer.sendText(ex, 200, "text/html", "<html><head><title>" + host
                    + "</title></head><body>" + host + " (NEXORA stand-in)</body></html>");
            }
        }
    }

    private void geodata(HttpExchange ex, String path) throws IOException {
        switch (path) {
            case "/routing/geodata.json" -> StandInServer.sendJson(ex, 200, obj("revision", GEODATA_REVISION,
                "routing", obj("routeOrder", "block-proxy-direct", "domainStrategy", "IPIfNonMatch",
                    "directSites", List.of("geosite:category-ru", "geosite:torrent"), "directIp", List.of("geoip:ru", "geoip:private"),
                    "blockSites", List.of(), "blockIp", List.of(),
                    "proxySites", List.of("geosite:banned-ru", "geosite:category-geoblock-ru"), "proxyIp", List.of("geoip:blocked-ru")),
                "geoip", fileInfo("geoip.dat", geoip), "geosite", fileInfo("geosite.dat", geosite)));
            case "/routing/geoip.dat" -> StandInServer.send(ex, 200, "application/octet-stream", geoip);
            case "/routing/geosite.dat" -> StandInServer.send(ex, 200, "application/octet-stream", geosite);
            default -> throw new ApiException(404, "Not found");
        }
    }

    private static Map<String, Object> fileInfo(String name, byte[] data) {
        return obj("url", "https://" + StandInServer.GEO + "/routing/" + name, "sha256", Artifacts.sha256(data), "sizeBytes", data.length);
    }

    private void updates(HttpExchange ex, String path) throws IOException {
        String apkName = "nexora-android-" + UPDATE_VERSION_CODE + ".apk";
        if (path.equals("/downloads/nexora-android.json")) {
            StandInServer.sendJson(ex, 200, obj("packageName", "site.talnenor.nexora", "versionCode", UPDATE_VERSION_CODE,
                "versionName", UPDATE_VERSION_NAME, "url", "https://" + StandInServer.UPDATES + "/downloads/" + apkName,
                "sha256", Artifacts.sha256(apk), "sizeBytes", apk.length));
            return;
        }
        if (!path.equals("/downloads/" + apkName)) throw new ApiException(404, "Not found");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null) {
            StandInServer.send(ex, 200, "application/vnd.android.package-archive", apk);
            return;
        }
        // Only a single bytes=start-end or bytes=start- range is honoured. A suffix range such as
        // bytes=-500, or a list of ranges, both of which HTTP allows, fails this pattern, so start
        // stays -1 and the request gets 416 instead of content.
        Matcher m = RANGE.matcher(range.trim());
        long start = m.matches() ? Long.parseLong(m.group(1)) : -1;
        long end = m.matches() && !m.group(2).isEmpty() ? Math.min(Long.parseLong(m.group(2)), apk.length - 1) : apk.length - 1;
        if (start < 0 || start >= apk.length || end < start) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + apk.length);
            StandInServer.send(ex, 416, null, new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + apk.length);
        byte[] part = java.util.Arrays.copyOfRange(apk, (int) start, (int) end + 1);
        StandInServer.send(ex, 206, "application/vnd.android.package-archive", part);
    }

    private void ipapi(HttpExchange ex, String path) throws IOException {
        Matcher m = Pattern.compile("^/(?:([^/]+)/)?json/?$").matcher(path);
        if (!m.matches()) throw new ApiException(404, "Not found");
        String ip = m.group(1) != null ? m.group(1) : caller(ex);
        Object[] at = LOCATIONS.get(ip);
        if (at == null) {
            StandInServer.sendJson(ex, 200, obj("ip", ip, "error", true, "reason", "Undefined"));
            return;
        }
        StandInServer.sendJson(ex, 200, obj("ip", ip, "city", at[0], "region", at[1], "country_code", at[2],
            "country_name", at[3], "latitude", at[4], "longitude", at[5], "org", "NEXORA stand-in"));
    }

    private static String caller(HttpExchange ex) {
        return ex.getRemoteAddress().getAddress().getHostAddress();
    }
}
