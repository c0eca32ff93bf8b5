import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Swaps two resource type ids of package 0x7f in an aapt-built .ap_ (resources.arsc and every
 * compiled XML in it) and in aapt's generated R.java files.
 *
 * Why: aapt v1 aborts with "First type is not attr!" unless attr is type 0x01, while an
 * aapt2-numbered R.java may give 0x01 to another type (anim). The build gives that type a free
 * id in public.xml, lets aapt put attr at 0x01, and then swaps the two ids here.
 *
 * usage: java ResTypeSwap.java APK TYPE_A TYPE_B [R_JAVA_DIR]   (types in hex, e.g. 01 17)
 */
public class ResTypeSwap {
    static int a, b;

    public static void main(String[] args) throws IOException {
        Path apk = Paths.get(args[0]);
        a = Integer.parseInt(args[1], 16);
        b = Integer.parseInt(args[2], 16);
        Path tmp = apk.resolveSibling(apk.getFileName() + ".swap");
        int arsc = 0, xml = 0;
        try (ZipFile in = new ZipFile(apk.toFile());
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
            for (ZipEntry e : java.util.Collections.list(in.entries())) {
                byte[] data;
                try (InputStream is = in.getInputStream(e)) { data = is.readAllBytes(); }
                if (e.getName().equals("resources.arsc")) { data = table(data); arsc++; }
                else if (e.getName().endsWith(".xml") && data.length > 8 && u16(data, 0) == 0x0003) { xmlTree(data); xml++; }
                ZipEntry o = new ZipEntry(e.getName());
                o.setMethod(e.getMethod());
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32(); crc.update(data);
                    o.setSize(data.length); o.setCompressedSize(data.length); o.setCrc(crc.getValue());
                }
                out.putNextEntry(o); out.write(data); out.closeEntry();
            }
        }
        Files.move(tmp, apk, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        int rfiles = 0;
        if (args.length > 3) {
            List<Path> rs;
            try (Stream<Path> s = Files.walk(Paths.get(args[3]))) {
                rs = s.filter(p -> p.getFileName().toString().equals("R.java")).toList();
            }
            Pattern id = Pattern.compile("0x7f([0-9a-fA-F]{2})([0-9a-fA-F]{4})");
            for (Path r : rs) {
                String src = Files.readString(r);
                Matcher m = id.matcher(src);
                StringBuilder sb = new StringBuilder();
                while (m.find()) {
                    int t = Integer.parseInt(m.group(1), 16);
                    m.appendReplacement(sb, String.format("0x7f%02x%s", swap(t), m.group(2)));
                }
                m.appendTail(sb);
                Files.writeString(r, sb.toString());
                rfiles++;
            }
        }
        System.out.printf("ResTypeSwap: types 0x%02x<->0x%02x in resources.arsc (%d), %d compiled XML files, %d R.java files%n",
                a, b, arsc, xml, rfiles);
    }

    static int swap(int t) { return t == a ? b : t == b ? a : t; }

    /** a resource id of package 0x7f with its type swapped, anything else unchanged */
    static int id(int v) {
        if ((v >>> 24) != 0x7f) return v;
        int t = (v >>> 16) & 0xff;
        return (v & 0xff00ffff) | (swap(t) << 16);
    }

    static int u16(byte[] d, int o) { return (d[o] & 0xff) | (d[o + 1] & 0xff) << 8; }
    static int u32(byte[] d, int o) { return u16(d, o) | u16(d, o + 2) << 16; }
    static void w32(byte[] d, int o, int v) { d[o] = (byte) v; d[o + 1] = (byte) (v >> 8); d[o + 2] = (byte) (v >> 16); d[o + 3] = (byte) (v >> 24); }
    static void fixId(byte[] d, int o) { w32(d, o, id(u32(d, o))); }

    /** Res_value at o: size(2) res0(1) dataType(1) data(4) */
    static void value(byte[] d, int o) {
        int type = d[o + 3] & 0xff;
        // TYPE_REFERENCE, TYPE_ATTRIBUTE, TYPE_DYNAMIC_REFERENCE, TYPE_DYNAMIC_ATTRIBUTE
        if (type == 0x01 || type == 0x02 || type == 0x07 || type == 0x08) fixId(d, o + 4);
    }

    // ---- compiled XML (ResXMLTree) ----
    static void xmlTree(byte[] d) {
        int pos = u16(d, 2);
        while (pos < d.length) {
            int type = u16(d, pos), hsize = u16(d, pos + 2), size = u32(d, pos + 4);
            if (type == 0x0180) { // RES_XML_RESOURCE_MAP_TYPE: uint32 ids
                for (int o = pos + hsize; o < pos + size; o += 4) fixId(d, o);
            } else if (type == 0x0102) { // START_ELEMENT: attrExt after the 16-byte node header
                int ext = pos + hsize;
                int attrStart = u16(d, ext + 8), attrSize = u16(d, ext + 10), count = u16(d, ext + 12);
                for (int i = 0; i < count; i++) value(d, ext + attrStart + i * attrSize + 12);
            } else if (type == 0x0104) { // CDATA: data(4) then Res_value
                value(d, pos + hsize + 4);
            }
            pos += size;
        }
    }

    // ---- resources.arsc (ResTable) ----
    static byte[] table(byte[] d) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int hsize = u16(d, 2);
        out.write(d, 0, hsize);
        int pos = hsize;
        while (pos < d.length) {
            int type = u16(d, pos), size = u32(d, pos + 4);
            byte[] chunk = java.util.Arrays.copyOfRange(d, pos, pos + size);
            if (type == 0x0200) chunk = pkg(chunk);
            out.write(chunk);
            pos += size;
        }
        byte[] r = out.toByteArray();
        w32(r, 4, r.length);
        return r;
    }

    static byte[] pkg(byte[] d) throws IOException {
        int hsize = u16(d, 2);
        int pkgId = u32(d, 8);
        if (pkgId != 0x7f) return d;
        int typeStrings = u32(d, 8 + 4 + 256);
        // the type string pool: swap the offsets of strings a-1 and b-1 (names follow the ids)
        int sp = typeStrings, spH = u16(d, sp + 2), count = u32(d, sp + 8);
        if (Math.max(a, b) > count) throw new IllegalStateException("type string pool has only " + count + " names");
        int oa = sp + spH + 4 * (a - 1), ob = sp + spH + 4 * (b - 1);
        int ta = u32(d, oa); w32(d, oa, u32(d, ob)); w32(d, ob, ta);

        // walk the chunks after the header's string pools; group spec/type chunks by type id
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        TreeMap<Integer, ByteArrayOutputStream> byType = new TreeMap<>();
        List<byte[]> other = new ArrayList<>();
        int pos = hsize;
        while (pos < d.length) {
            int type = u16(d, pos), size = u32(d, pos + 4);
            byte[] c = java.util.Arrays.copyOfRange(d, pos, pos + size);
            if (type == 0x0202 || type == 0x0201) { // TYPE_SPEC / TYPE
                int tid = swap(c[8] & 0xff);
                c[8] = (byte) tid;
                if (type == 0x0201) typeChunk(c);
                byType.computeIfAbsent(tid, k -> new ByteArrayOutputStream()).write(c);
            } else if (byType.isEmpty()) {
                head.write(c); // type/key string pools come before any type chunk
            } else {
                other.add(c);
            }
            pos += size;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(d, 0, hsize);
        out.write(head.toByteArray());
        for (ByteArrayOutputStream t : byType.values()) out.write(t.toByteArray());
        for (byte[] c : other) out.write(c);
        byte[] r = out.toByteArray();
        w32(r, 4, r.length);
        return r;
    }

    /** ResTable_type: entries' values, bag parents and bag keys */
    static void typeChunk(byte[] c) {
        int hsize = u16(c, 2);
        int flags = c[9] & 0xff;
        if ((flags & 0x01) != 0) throw new IllegalStateException("sparse type chunks are not handled");
        int entryCount = u32(c, 12), entriesStart = u32(c, 16);
        for (int i = 0; i < entryCount; i++) {
            int off = u32(c, hsize + 4 * i);
            if (off == 0xffffffff) continue;
            int e = entriesStart + off;
            int esize = u16(c, e), eflags = u16(c, e + 2);
            if ((eflags & 0x0001) != 0) { // FLAG_COMPLEX: ResTable_map_entry
                fixId(c, e + 8); // parent
                int n = u32(c, e + 12);
                int m = e + esize;
                for (int j = 0; j < n; j++, m += 12) {
                    fixId(c, m);      // name (attr id)
                    value(c, m + 4);  // value
                }
            } else {
                value(c, e + esize);
            }
        }
    }
}
