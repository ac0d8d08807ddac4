/*
 * Holds a pack's namespace, id and version; `toString` joins them with colons.
 */
package de.calsator.world.port211;

public record KnownPack(String namespace, String id, String version) {

    @Override
    public String toString() {
        return namespace + ":" + id + ":" + version;
    }

}
