/*
 * Binary files the stand-in serves, built in memory: the device QR code PNG (the account API's
 * /qr), the Xray geodata files geoip.dat / geosite.dat (protobuf GeoIPList / GeoSiteList, for the
 * geodata host) and the update APK (a zip with a binary AndroidManifest.xml, deliberately unsigned,
 * for the update host).
 */
package nexora.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Artifacts {
    private Artifacts() {}

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    static byte[] sha256Bytes(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha256(byte[] data) { return hex(sha256Bytes(data)); }

    // ---- QR-like PNG ----

    /** A 25x25 two-dimensional code drawn from the link's hash, with three finder squares. */
    static byte[] qrPng(String link) {
        // Only the three finder squares follow the QR layout; every other module is a SHA-256 bit,
        // with no timing, format or data encoding. A scanner therefore cannot read the link back
        // from this image, as it could from a real QR code of the same link.
        int modules = 25, scale = 8, quiet = 4, size = (modules + 2 * quiet) * scale;
        boolean[][] dark = new boolean[modules][modules];
        byte[] bits = sha256Bytes(link.getBytes(StandardCharsets.UTF_8));
        int bit = 0;
        for (int y = 0; y < modules; y++) {
            for (int x = 0; x < modules; x++) {
                if (bit / 8 >= bits.length) {
                    bits = sha256Bytes(bits);
                    bit = 0;
                }
                dark[y][x] = ((bits[bit / 8] >> (bit % 8)) & 1) == 1;
                bit++;
            }
        }
        for (int[] corner : new int[][] {{0, 0}, {modules - 7, 0}, {0, modules - 7}}) {
            for (int y = -1; y <= 7; y++) {
                for (int x = -1; x <= 7; x++) {
                    int cx = corner[0] + x, cy = corner[1] + y;
                    if (cx < 0 || cy < 0 || cx >= modules || cy >= modules) continue;
                    int ring = Math.max(Math.abs(x - 3), Math.abs(y - 3));
                    dark[cy][cx] = ring != 2 && ring <= 3;
                }
            }
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int py = 0; py < size; py++) {
            raw.write(0); // filter: none
            for (int px = 0; px < size; px++) {
                int mx = px / scale - quiet, my = py / scale - quiet;
                boolean on = mx >= 0 && my >= 0 && mx < modules && my < modules && dark[my][mx];
                raw.write(on ? 0 : 255);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        Le ihdr = new Le().be32(size).be32(size);
        ihdr.out.writeBytes(new byte[] {8, 0, 0, 0, 0}); // 8-bit grayscale
        pngChunk(png, "IHDR", ihdr.bytes());
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat, new Deflater(9))) {
            raw.writeTo(z);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        pngChunk(png, "IDAT", idat.toByteArray());
        pngChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void pngChunk(ByteArrayOutputStream png, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        png.writeBytes(new Le().be32(data.length).bytes());
        png.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
        png.writeBytes(data);
        png.writeBytes(new Le().be32((int) crc.getValue()).bytes());
    }

    // ---- Xray geodata (protobuf) ----

    /**
     * GeoIPList / GeoSiteList: entry(1) { country_code(1), cidr or domain(2) }, where CIDR is
     * { ip(1), prefix(2) } and Domain is { type(1): 0 plain keyword ("kw:" here) or 2 domain, value(2) }.
     */
    static byte[] geodata(Map<String, List<String>> tags, boolean ip) {
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        tags.forEach((tag, values) -> {
            ByteArrayOutputStream entry = new ByteArrayOutputStream();
            pbBytes(entry, 1, tag.toUpperCase().getBytes(StandardCharsets.UTF_8));
            for (String value : values) {
                ByteArrayOutputStream item = new ByteArrayOutputStream();
                if (ip) {
                    // Only dotted IPv4 values of the form a.b.c.d/n are handled, and each address
                    // is written as 4 bytes. Xray's CIDR field also takes 16-byte IPv6 addresses,
                    // which no value given here can produce.
                    String[] parts = value.split("[./]");
                    byte[] address = new byte[4];
                    for (int i = 0; i < 4; i++) address[i] = (byte) Integer.parseInt(parts[i]);
                    pbBytes(item, 1, address);
                    pbVarint(item, 2, Integer.parseInt(parts[4]));
                } else {
                    boolean keyword = value.startsWith("kw:");
                    // Only Xray's plain (0) and domain (2) types are written; its regex (1) and
                    // full (3) domain types never appear in this data.
                    pbVarint(item, 1, keyword ? 0 : 2);
                    pbBytes(item, 2, value.substring(keyword ? 3 : 0).getBytes(StandardCharsets.UTF_8));
                }
                pbBytes(entry, 2, item.toByteArray());
            }
            pbBytes(list, 1, entry.toByteArray());
        });
        return list.toByteArray();
    }

    private static void pbVarint(ByteArrayOutputStream out, int field, long value) {
        varint(out, (long) field << 3);
        varint(out, value);
    }

    private static void pbBytes(ByteArrayOutputStream out, int field, byte[] data) {
        varint(out, ((long) field << 3) | 2);
        varint(out, data.length);
        out.writeBytes(data);
    }

    private static void varint(ByteArrayOutputStream out, long value) {
        while ((value & ~0x7fL) != 0) {
            out.write((int) ((value & 0x7f) | 0x80));
            value >>>= 7;
        }
        out.write((int) value);
    }

    // ---- update APK ----

    /** An unsigned APK: binary AndroidManifest.xml (package, versionCode, versionName, uses-sdk) and a note. */
    static byte[] apk(String packageName, int versionCode, String versionName) {
        // The archive holds only the binary manifest and a text note, with no classes.dex,
        // resources or signature block. Android's installer rejects it, where a built and signed
        // APK would install.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zipEntry(zip, "AndroidManifest.xml", manifest(packageName, versionCode, versionName));
            zipEntry(zip, "assets/stand-in.txt", ("NEXORA " + versionName + " (" + versionCode
                + ") served by the stand-in update host. Not signed: the app must refuse it.\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void zipEntry(ZipOutputStream zip, String name, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(1_735_689_600_000L); // fixed time: the same bytes on every start
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    /** Android's binary XML (ResXMLTree): string pool, resource map, namespace and element chunks. */
    static byte[] manifest(String packageName, int versionCode, String versionName) {
        // Attribute names with resource ids come first; the resource map covers indexes 0..3.
        String[] strings = {"versionCode", "versionName", "minSdkVersion", "targetSdkVersion", "android",
            "http://schemas.android.com/apk/res/android", "package", "manifest", packageName, versionName, "uses-sdk"};
        int[] resIds = {0x0101021b, 0x0101021c, 0x0101020c, 0x01010270};
        int android = 5, none = -1;
        Le data = new Le();
        Le pool = new Le();
        int[] offsets = new int[strings.length];
        for (int i = 0; i < strings.length; i++) {
            offsets[i] = pool.out.size();
            pool.u16(strings[i].length());
            pool.out.writeBytes(strings[i].getBytes(StandardCharsets.UTF_16LE));
            pool.u16(0);
        }
        while (pool.out.size() % 4 != 0) pool.out.write(0);
        int poolHeader = 28 + 4 * strings.length;
        data.u16(0x0001).u16(28).u32(poolHeader + pool.out.size()).u32(strings.length).u32(0).u32(0).u32(poolHeader).u32(0);
        for (int offset : offsets) data.u32(offset);
        data.out.writeBytes(pool.bytes());
        data.u16(0x0180).u16(8).u32(8 + 4 * resIds.length);
        for (int id : resIds) data.u32(id);
        data.u16(0x0100).u16(16).u32(24).u32(1).u32(none).u32(4).u32(android);
        // manifest: versionCode (int), versionName (string), package (string)
        data.u16(0x0102).u16(16).u32(36 + 3 * 20).u32(1).u32(none).u32(none).u32(7).u16(20).u16(20).u16(3).u16(0).u16(0).u16(0);
        attr(data, android, 0, none, 0x10, versionCode);
        attr(data, android, 1, 9, 0x03, 9);
        attr(data, none, 6, 8, 0x03, 8);
        data.u16(0x0102).u16(16).u32(36 + 2 * 20).u32(2).u32(none).u32(none).u32(10).u16(20).u16(20).u16(2).u16(0).u16(0).u16(0);
        attr(data, android, 2, none, 0x10, 26);
        attr(data, android, 3, none, 0x10, 35);
        data.u16(0x0103).u16(16).u32(24).u32(2).u32(none).u32(none).u32(10);
        data.u16(0x0103).u16(16).u32(24).u32(3).u32(none).u32(none).u32(7);
        data.u16(0x0101).u16(16).u32(24).u32(3).u32(none).u32(4).u32(android);
        byte[] body = data.bytes();
        Le file = new Le().u16(0x0003).u16(8).u32(8 + body.length);
        file.out.writeBytes(body);
        return file.bytes();
    }

    private static void attr(Le out, int ns, int name, int raw, int type, int value) {
        out.u32(ns).u32(name).u32(raw).u16(8).u16(type << 8).u32(value);
    }

    /** A little byte writer: little-endian u16/u32 for binary XML, big-endian for PNG. */
    private static final class Le {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Le u16(int v) { out.write(v & 0xff); out.write((v >> 8) & 0xff); return this; }
        Le u32(int v) { u16(v & 0xffff); return u16((v >>> 16) & 0xffff); }
        Le be32(int v) { for (int s = 24; s >= 0; s -= 8) out.write((v >>> s) & 0xff); return this; }
        byte[] bytes() { return out.toByteArray(); }
    }
}
