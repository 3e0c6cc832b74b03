/*
 * Drives one aapt run over the app's and the libraries' resources, then exchanges resource types 1
 * and 3 of package 0x7f everywhere they appear. main unpacks each AAR, gathers classes, res
 * folders and manifest packages, and runs aapt. Only then does it call swapApk, which sends
 * resources.arsc through swapTable and swapPackage and compiled XML through swapXml, all ending in
 * swapId. The same exchange is then applied to the generated R.java text, so Java constants and
 * binary ids match; running either rewrite twice would undo it.
 */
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
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Build step (JDK only): unpacks the AARs that Maven copied to BUILD/aars, puts their classes in
 * BUILD/classes, runs aapt over src/main/res and the libraries' res into BUILD/resources.ap_ with
 * an R class for every library, then swaps the resource types 0x01 and 0x03 of package 0x7f:
 * aapt wants attr first, while the committed R classes hold attr at 0x7f03.
 * Usage: java tools/ResourceStep.java BUILD framework-res.apk
 */
public class ResourceStep {
    /**
     * args[0] is the build folder and args[1] the framework APK given to -I; unpacked AARs and
     * generated R sources are wiped so nothing stale survives, while classes is only overwritten
     * file by file.
     */
    public static void main(String[] args) throws Exception {
        Path build = Paths.get(args[0]);
        Path unpacked = build.resolve("aar-unpacked");
        Path classes = build.resolve("classes");
        Path gen = build.resolve("generated-sources/r");
        deleteTree(unpacked);
        deleteTree(gen);
        Files.createDirectories(classes);
        Files.createDirectories(gen);

        List<Path> aars;
        try (Stream<Path> s = Files.walk(build.resolve("aars"))) {
            // Sorting keeps the order of the appended -S folders, and so the whole aapt command,
            // the same on every run.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-A", "src/main/assets", "-I", args[1],
                "-F", build.resolve("resources.ap_").toString(), "-J", gen.toString(), "-S", "src/main/res"));
        List<String> packages = new ArrayList<>();
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = unpacked.resolve(name);
            unzip(Files.newInputStream(aar), dir);
            try (Stream<Path> s = Files.walk(dir)) {
                // Every jar inside the AAR is spilled into the shared classes folder, so a later
                // library's class replaces an earlier one at the same path.
                for (Path jar : s.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList())) {
                    unzip(Files.newInputStream(jar), classes);
                }
            }
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                fixResources(res);
                command.add("-S");
                command.add(res.toString());
            }
            Path rTxt = dir.resolve("R.txt");
            // Only libraries whose R.txt lists resources need an R class; each manifest package is
            // added once, and --extra-packages gets them colon-separated.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                String manifest = Files.readString(dir.resolve("AndroidManifest.xml"));
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
            }
        }
        command.add("--extra-packages");
        command.add(String.join(":", packages));
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        // A non-zero exit stops the build before any rewrite touches a half-written package.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // The committed R classes are the ones compiled.
        Files.deleteIfExists(gen.resolve("com/melrevio/entregador/R.java"));
        Files.deleteIfExists(gen.resolve("androidx/recyclerview/R.java"));
        swapApk(build.resolve("resources.ap_"));
        try (Stream<Path> s = Files.walk(gen)) {
            for (Path r : s.filter(p -> p.getFileName().toString().equals("R.java")).collect(Collectors.toList())) {
                // One pass over each file exchanges the prefixes, so no constant is swapped twice:
                // 0x7f010005 becomes 0x7f030005, 0x7f030002 becomes 0x7f010002, and 0x7f020001
                // stays.
                Matcher m = Pattern.compile("0x7f0([13])([0-9a-f]{4})").matcher(Files.readString(r));
                StringBuilder out = new StringBuilder();
                while (m.find()) m.appendReplacement(out, "0x7f0" + (m.group(1).equals("1") ? "3" : "1") + m.group(2));
                m.appendTail(out);
                Files.writeString(r, out.toString());
            }
        }
    }

    /** The rewrites that let aapt 10 (API 29) read the libraries' resources. */
    static void fixResources(Path res) throws IOException {
        try (Stream<Path> s = Files.list(res)) {
            for (Path dir : s.collect(Collectors.toList())) {
                // Folders like values-v31 are removed whole; values-v21 or values-v3 stay, because
                // the pattern needs a digit after -v3.
                if (dir.getFileName().toString().matches(".*-v3\\d.*")) deleteTree(dir);
            }
        }
        try (Stream<Path> s = Files.walk(res)) {
            for (Path xml : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String text = Files.readString(xml);
                String fixed = text.replace("<id name=", "<item type=\"id\" name=")
                        .replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:")
                        .replace("\"@id/", "\"@+id/");
                if (!fixed.equals(text)) Files.writeString(xml, fixed);
            }
        }
    }

    /**
     * Only the type byte of a 0x7f id changes, so 0x7f010005 becomes 0x7f030005; an id of another
     * package such as 0x01010000, or of another type such as 0x7f020001, comes back unchanged.
     */
    static int swapId(int id) {
        if ((id >>> 24) != 0x7f) return id;
        int type = (id >>> 16) & 0xff;
        if (type == 1) return (id & 0xff00ffff) | 0x30000;
        if (type == 3) return (id & 0xff00ffff) | 0x10000;
        return id;
    }

    static int swapType(int type) {
        return type == 1 ? 3 : type == 3 ? 1 : type;
    }

    /** Swaps the value of a Res_value at offset if it is a reference or an attribute. */
    static void swapValue(ByteBuffer b, int offset) {
        // Byte 3 of a Res_value is its data type and bytes 4 to 7 its data; only the four
        // reference and attribute kinds listed carry an id there.
        int dataType = b.get(offset + 3) & 0xff;
        if (dataType == 0x01 || dataType == 0x02 || dataType == 0x07 || dataType == 0x08) {
            b.putInt(offset + 4, swapId(b.getInt(offset + 4)));
        }
    }

    static void swapApk(Path apk) throws IOException {
        // The copy goes to a temp file that replaces the APK only once every entry is written, so
        // a failure midway leaves the original in place.
        Path tmp = apk.resolveSibling("resources.ap_.tmp");
        try (ZipFile zip = new ZipFile(apk.toFile());
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
            for (ZipEntry entry : zip.stream().collect(Collectors.toList())) {
                byte[] data = zip.getInputStream(entry).readAllBytes();
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (entry.getName().equals("resources.arsc")) swapTable(b);
                else if (data.length > 8 && b.getShort(0) == 0x0003) swapXml(b);
                ZipEntry copy = new ZipEntry(entry.getName());
                copy.setMethod(entry.getMethod());
                // ZipOutputStream throws on a STORED entry without size and CRC; taking them from
                // the rewritten bytes is right, since every swap edits in place and keeps the
                // length.
                if (entry.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    copy.setSize(data.length);
                    copy.setCompressedSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                out.putNextEntry(copy);
                out.write(data);
                out.closeEntry();
            }
        }
        Files.move(tmp, apk, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** A compiled XML: its resource map and every attribute value. */
    static void swapXml(ByteBuffer b) {
        // Chunks are walked by the size at offset 4 of each, starting after the file header, until
        // fewer than 8 bytes remain.
        int pos = b.getShort(2) & 0xffff;
        while (pos + 8 <= b.limit()) {
            int type = b.getShort(pos) & 0xffff;
            int headerSize = b.getShort(pos + 2) & 0xffff;
            int size = b.getInt(pos + 4);
            if (type == 0x0180) {
                for (int i = pos + headerSize; i < pos + size; i += 4) b.putInt(i, swapId(b.getInt(i)));
            } else if (type == 0x0102) {
                int ext = pos + headerSize;
                // The attribute extension follows the node header, with its start, size and count
                // fields at offsets 8, 10 and 12; each attribute's Res_value lies 12 bytes in,
                // after namespace, name and raw value.
                int attrStart = b.getShort(ext + 8) & 0xffff;
                int attrSize = b.getShort(ext + 10) & 0xffff;
                int count = b.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < count; i++) swapValue(b, ext + attrStart + i * attrSize + 12);
            }
            pos += size;
        }
    }

    /** resources.arsc: type names, type spec and type chunk ids, values, bag parents and keys. */
    static void swapTable(ByteBuffer b) {
        int pos = b.getShort(2) & 0xffff;
        while (pos < b.limit()) {
            int type = b.getShort(pos) & 0xffff;
            int size = b.getInt(pos + 4);
            if (type == 0x0200 && b.getInt(pos + 8) == 0x7f) swapPackage(b, pos);
            pos += size;
        }
    }

    static void swapPackage(ByteBuffer b, int pkg) {
        int headerSize = b.getShort(pkg + 2) & 0xffff;
        // The type strings offset follows the 8-byte header, the 4-byte id and the 256-byte name.
        int typeStrings = pkg + b.getInt(pkg + 8 + 4 + 256);
        // The type string pool lists the type names by id: swap the offsets of names 1 and 3.
        int poolHeader = b.getShort(typeStrings + 2) & 0xffff;
        int first = typeStrings + poolHeader;
        // The pool's offsets follow its header, index 0 naming type 1 and index 2, 8 bytes on,
        // naming type 3; exchanging the two offsets swaps the names without moving a string.
        int name1 = b.getInt(first);
        b.putInt(first, b.getInt(first + 8));
        b.putInt(first + 8, name1);

        int pos = pkg + headerSize;
        int end = pkg + b.getInt(pkg + 4);
        while (pos < end) {
            int type = b.getShort(pos) & 0xffff;
            int chunkHeader = b.getShort(pos + 2) & 0xffff;
            int size = b.getInt(pos + 4);
            if (type == 0x0202) {
                b.put(pos + 8, (byte) swapType(b.get(pos + 8) & 0xff));
            } else if (type == 0x0201) {
                b.put(pos + 8, (byte) swapType(b.get(pos + 8) & 0xff));
                int count = b.getInt(pos + 12);
                int entriesStart = pos + b.getInt(pos + 16);
                for (int i = 0; i < count; i++) {
                    // Entry offsets follow the chunk header and count from the entries start read
                    // at offset 16; -1 marks an entry absent from this configuration.
                    int offset = b.getInt(pos + chunkHeader + i * 4);
                    if (offset == -1) continue;
                    int entry = entriesStart + offset;
                    int entrySize = b.getShort(entry) & 0xffff;
                    int flags = b.getShort(entry + 2) & 0xffff;
                    // A map entry holds its parent at offset 8 and its map count at 12, followed
                    // after its header by 12-byte maps, each a 4-byte attribute name and a
                    // Res_value.
                    if ((flags & 0x0001) != 0) {
                        b.putInt(entry + 8, swapId(b.getInt(entry + 8)));
                        int maps = b.getInt(entry + 12);
                        int map = entry + entrySize;
                        for (int j = 0; j < maps; j++, map += 12) {
                            b.putInt(map, swapId(b.getInt(map)));
                            swapValue(b, map + 4);
                        }
                    } else {
                        swapValue(b, entry + entrySize);
                    }
                }
            }
            pos += size;
        }
    }

    static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // Entries whose normalized path lands outside dir are skipped; parent folders are
                // created because zips need not list them.
                Path target = dir.resolve(e.getName()).normalize();
                if (!target.startsWith(dir)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    zip.transferTo(bytes);
                    Files.write(target, bytes.toByteArray());
                }
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order deletes children before their parents, as Files.delete refuses a
            // non-empty folder.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
