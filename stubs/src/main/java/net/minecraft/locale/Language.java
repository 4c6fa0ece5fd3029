// Stand-in for Minecraft's Language (caravansconvoys test host): en_us translations loaded with gson from every assets/*/lang/en_us.json on the classpath.
package net.minecraft.locale;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import org.slf4j.Logger;

import net.minecraft.network.chat.FormattedText;

public class Language {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static volatile Language instance;
    private final Map<String, String> table;

    protected Language(Map<String, String> table) {
        this.table = table;
    }

    /**
     * The instance is built from the classpath on first use and never replaced. The game's
     * Language can be swapped through inject when the client language changes, which this stub has
     * no way to do.
     */
    public static Language getInstance() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) instance = new Language(loadDefault());
                l = instance;
            }
        }
        return l;
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return table.getOrDefault(key, fallback);
    }

    public boolean has(String key) {
        return table.containsKey(key);
    }

    /** Stand-in helper (used by I18n): the translated pattern with %s / %N$s / %% filled in; a broken pattern comes back as is. */
    public static String format(String pattern, Object... args) {
        StringBuilder sb = new StringBuilder();
        boolean ok = decompose(pattern, args.length, sb::append, i -> {
            Object a = args[i];
            sb.append(a instanceof FormattedText t ? t.getString() : String.valueOf(a));
        });
        return ok ? sb.toString() : pattern;
    }

    /**
     * Walks a translation pattern: literal runs go to literal, %s (next arg) and %N$s (arg N) go to arg as indexes,
     * %% is a literal percent. Returns false (after possibly partial output) when the pattern is malformed or names
     * an argument that is not there.
     */
    public static boolean decompose(String pattern, int argCount, Consumer<String> literal, IntConsumer arg) {
        StringBuilder lit = new StringBuilder();
        int next = 0;
        int i = 0;
        int n = pattern.length();
        while (i < n) {
            char c = pattern.charAt(i);
            if (c != '%') {
                lit.append(c);
                i++;
                continue;
            }
            int j = i + 1;
            int explicit = -1;
            int d = j;
            while (d < n && Character.isDigit(pattern.charAt(d))) d++;
            if (d > j) {
                if (d >= n || pattern.charAt(d) != '$') return false;
                explicit = Integer.parseInt(pattern.substring(j, d));
                j = d + 1;
            }
            if (j >= n) return false;
            char type = pattern.charAt(j);
            if (type == '%' && explicit < 0) {
                lit.append('%');
            } else if (type == 's') {
                int idx = explicit >= 0 ? explicit - 1 : next++;
                if (idx < 0 || idx >= argCount) return false;
                if (lit.length() > 0) {
                    literal.accept(lit.toString());
                    lit.setLength(0);
                }
                arg.accept(idx);
            } else {
                return false;
            }
            i = j + 1;
        }
        if (lit.length() > 0) literal.accept(lit.toString());
        return true;
    }

    /**
     * The en_us.json of every namespace is read, first from the class loader's assets roots and
     * then from each java.class.path entry, and files already seen are skipped; later files
     * overwrite earlier keys. Vanilla's default table reads only the minecraft namespace file.
     */
    private static Map<String, String> loadDefault() {
        Map<String, String> out = new HashMap<>();
        Set<String> seen = new LinkedHashSet<>();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = Language.class.getClassLoader();
        try {
            Enumeration<URL> roots = cl.getResources("assets");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) scanDir(Paths.get(url.toURI()).getParent(), seen, out);
                else if ("jar".equals(url.getProtocol())) scanJar(((JarURLConnection) url.openConnection()).getJarFile(), seen, out);
            }
        } catch (Exception e) {
            LOGGER.warn("Could not list assets on the class loader: {}", e.toString());
        }
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            File f = new File(entry);
            try {
                if (f.isDirectory()) scanDir(f.toPath(), seen, out);
                else if (f.isFile() && entry.endsWith(".jar")) {
                    try (JarFile jar = new JarFile(f)) {
                        scanJar(jar, seen, out);
                    }
                }
            } catch (IOException e) {
                LOGGER.warn("Could not read {}: {}", entry, e.toString());
            }
        }
        return out;
    }

    private static void scanDir(Path root, Set<String> seen, Map<String, String> out) throws IOException {
        Path assets = root.resolve("assets");
        if (!Files.isDirectory(assets)) return;
        try (Stream<Path> namespaces = Files.list(assets)) {
            for (Path ns : (Iterable<Path>) namespaces::iterator) {
                Path file = ns.resolve("lang").resolve("en_us.json");
                if (Files.isRegularFile(file) && seen.add(file.toAbsolutePath().normalize().toString())) {
                    try (InputStream in = Files.newInputStream(file)) {
                        read(in, file.toString(), out);
                    }
                }
            }
        }
    }

    private static void scanJar(JarFile jar, Set<String> seen, Map<String, String> out) throws IOException {
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            JarEntry e = entries.nextElement();
            if (LANG_FILE.matcher(e.getName()).matches() && seen.add(jar.getName() + "!" + e.getName())) {
                try (InputStream in = jar.getInputStream(e)) {
                    read(in, jar.getName() + "!" + e.getName(), out);
                }
            }
        }
    }

    private static void read(InputStream in, String where, Map<String, String> out) {
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject obj = JsonParser.parseReader(r).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                // Values are stored as written, while the game's loader rewrites %d and %f style
                // specifiers to %s. Here a %d entry makes decompose fail, so format returns that
                // pattern unfilled.
                if (e.getValue().isJsonPrimitive()) out.put(e.getKey(), e.getValue().getAsString());
            }
        } catch (Exception e) {
            LOGGER.warn("Could not load language file {}: {}", where, e.toString());
        }
    }
}
