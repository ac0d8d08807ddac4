// Stand-in for net.minecraft.resources.ResourceLocation (outside code that cannot be had here): a "namespace:path" id, checked, ordered by path then namespace.
package net.minecraft.resources;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.function.UnaryOperator;
import net.minecraft.ResourceLocationException;

public class ResourceLocation implements Comparable<ResourceLocation> {
    public static final char f_179907_ = ':';
    public static final String f_179908_ = "minecraft";
    public static final String f_179909_ = "realms";
    public static final Codec<ResourceLocation> f_135803_ = Codec.STRING.comapFlatMap(ResourceLocation::m_135837_, ResourceLocation::toString).stable();
    public static final Codec<ResourceLocation> CODEC = f_135803_;
    private static final SimpleCommandExceptionType ERROR_INVALID = new SimpleCommandExceptionType(new com.mojang.brigadier.LiteralMessage("Invalid ID"));

    protected final String namespace;
    protected final String path;

    protected ResourceLocation(String namespace, String path, Void checked) {
        this.namespace = namespace;
        this.path = path;
    }

    public ResourceLocation(String namespace, String path) {
        this(assertValidNamespace(namespace, path), assertValidPath(namespace, path), null);
    }

    public ResourceLocation(String id) {
        this(split(id, ':'));
    }

    private ResourceLocation(String[] parts) {
        this(parts[0], parts[1]);
    }

    /** {namespace, path}; text without the separator is a path in "minecraft". */
    protected static String[] split(String id, char separator) {
        String[] parts = {f_179908_, id};
        int i = id.indexOf(separator);
        if (i >= 0) {
            parts[1] = id.substring(i + 1);
            if (i >= 1) parts[0] = id.substring(0, i);
        }
        return parts;
    }

    // ---- creating ----

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation parse(String id) {
        return new ResourceLocation(id);
    }

    public static ResourceLocation withDefaultNamespace(String path) {
        return new ResourceLocation(f_179908_, path);
    }

    public static ResourceLocation m_135822_(String id, char separator) {
        String[] parts = split(id, separator);
        return new ResourceLocation(parts[0], parts[1]);
    }

    public static ResourceLocation of(String id, char separator) {
        return m_135822_(id, separator);
    }

    /** The id, or null if it is not a valid resource location. */
    public static ResourceLocation m_135820_(String id) {
        try {
            return new ResourceLocation(id);
        } catch (ResourceLocationException e) {
            return null;
        }
    }

    public static ResourceLocation tryParse(String id) {
        return m_135820_(id);
    }

    public static ResourceLocation m_214293_(String namespace, String path) {
        try {
            return new ResourceLocation(namespace, path);
        } catch (ResourceLocationException e) {
            return null;
        }
    }

    public static ResourceLocation tryBuild(String namespace, String path) {
        return m_214293_(namespace, path);
    }

    public static DataResult<ResourceLocation> m_135837_(String id) {
        try {
            return DataResult.success(new ResourceLocation(id));
        } catch (ResourceLocationException e) {
            return DataResult.error(() -> "Not a valid resource location: " + id + " " + e.getMessage());
        }
    }

    public static DataResult<ResourceLocation> read(String id) {
        return m_135837_(id);
    }

    /** Reads an id at the reader (characters allowed in ids, ':' and '/'). */
    public static ResourceLocation m_135818_(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && m_135816_(reader.peek())) reader.skip();
        String id = reader.getString().substring(start, reader.getCursor());
        try {
            return new ResourceLocation(id);
        } catch (ResourceLocationException e) {
            reader.setCursor(start);
            throw ERROR_INVALID.createWithContext(reader);
        }
    }

    public static ResourceLocation read(StringReader reader) throws CommandSyntaxException {
        return m_135818_(reader);
    }

    // ---- reading ----

    public String m_135815_() {
        return path;
    }

    public String getPath() {
        return path;
    }

    public String m_135827_() {
        return namespace;
    }

    public String getNamespace() {
        return namespace;
    }

    public ResourceLocation m_247449_(String newPath) {
        return new ResourceLocation(namespace, assertValidPath(namespace, newPath), null);
    }

    public ResourceLocation withPath(String newPath) {
        return m_247449_(newPath);
    }

    public ResourceLocation m_247266_(UnaryOperator<String> modifier) {
        return m_247449_(modifier.apply(path));
    }

    public ResourceLocation withPath(UnaryOperator<String> modifier) {
        return m_247266_(modifier);
    }

    public ResourceLocation m_246208_(String prefix) {
        return m_247449_(prefix + path);
    }

    public ResourceLocation withPrefix(String prefix) {
        return m_246208_(prefix);
    }

    public ResourceLocation m_266382_(String suffix) {
        return m_247449_(path + suffix);
    }

    public ResourceLocation withSuffix(String suffix) {
        return m_266382_(suffix);
    }

    /** "prefix.namespace.path" with '/' turned into '.'. */
    public String m_214296_(String prefix) {
        return prefix + "." + m_214298_();
    }

    public String toLanguageKey(String prefix) {
        return m_214296_(prefix);
    }

    public String m_214298_() {
        return namespace + "." + path.replace('/', '.');
    }

    public String toLanguageKey() {
        return m_214298_();
    }

    public String m_135828_() {
        return namespace.equals(f_179908_) ? path : toString();
    }

    public String toShortString() {
        return m_135828_();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ResourceLocation other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    /** By path first, then by namespace. */
    @Override
    public int compareTo(ResourceLocation other) {
        int result = path.compareTo(other.path);
        if (result == 0) result = namespace.compareTo(other.namespace);
        return result;
    }

    /** By namespace first, then by path. */
    public int m_214295_(ResourceLocation other) {
        int result = namespace.compareTo(other.namespace);
        return result != 0 ? result : path.compareTo(other.path);
    }

    // ---- validity ----

    public static boolean m_135816_(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
    }

    public static boolean m_135841_(String path) {
        for (int i = 0; i < path.length(); i++) {
            if (!validPathChar(path.charAt(i))) return false;
        }
        return true;
    }

    public static boolean m_135843_(String namespace) {
        for (int i = 0; i < namespace.length(); i++) {
            if (!m_135835_(namespace.charAt(i))) return false;
        }
        return true;
    }

    public static boolean isValidPath(String path) {
        return m_135841_(path);
    }

    public static boolean isValidNamespace(String namespace) {
        return m_135843_(namespace);
    }

    private static boolean validPathChar(char c) {
        return c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '/' || c == '.';
    }

    public static boolean m_135835_(char c) {
        return c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '.';
    }

    public static boolean m_135830_(String id) {
        String[] parts = split(id, ':');
        return m_135843_(parts[0].isEmpty() ? f_179908_ : parts[0]) && m_135841_(parts[1]);
    }

    protected static String assertValidNamespace(String namespace, String path) {
        if (!m_135843_(namespace)) {
            throw new ResourceLocationException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        }
        return namespace;
    }

    protected static String assertValidPath(String namespace, String path) {
        if (!m_135841_(path)) {
            throw new ResourceLocationException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        }
        return path;
    }
}
