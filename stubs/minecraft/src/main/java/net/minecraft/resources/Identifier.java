// Stand-in for net.minecraft.resources.Identifier (outside code that cannot be had here): the newer name of a "namespace:path" id; one with a ResourceLocation.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.ResourceLocationException;

public class Identifier extends ResourceLocation {
    public static final Codec<Identifier> CODEC = Codec.STRING.comapFlatMap(Identifier::readId, Identifier::toString).stable();

    private Identifier(String namespace, String path) {
        super(assertValidNamespace(namespace, path), assertValidPath(namespace, path), null);
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    public static Identifier parse(String id) {
        String[] parts = split(id, ':');
        return new Identifier(parts[0], parts[1]);
    }

    public static Identifier withDefaultNamespace(String path) {
        return new Identifier(f_179908_, path);
    }

    public static Identifier tryParse(String id) {
        try {
            return parse(id);
        } catch (ResourceLocationException e) {
            return null;
        }
    }

    public static Identifier tryBuild(String namespace, String path) {
        try {
            return new Identifier(namespace, path);
        } catch (ResourceLocationException e) {
            return null;
        }
    }

    private static DataResult<Identifier> readId(String id) {
        try {
            return DataResult.success(parse(id));
        } catch (ResourceLocationException e) {
            return DataResult.error(() -> "Not a valid resource location: " + id + " " + e.getMessage());
        }
    }

    /** The same id as an Identifier. */
    public static Identifier of(ResourceLocation location) {
        return location instanceof Identifier identifier ? identifier : new Identifier(location.m_135827_(), location.m_135815_());
    }

    @Override
    public Identifier withPath(String newPath) {
        return new Identifier(namespace, newPath);
    }

    @Override
    public Identifier withPrefix(String prefix) {
        return new Identifier(namespace, prefix + path);
    }

    @Override
    public Identifier withSuffix(String suffix) {
        return new Identifier(namespace, path + suffix);
    }
}
