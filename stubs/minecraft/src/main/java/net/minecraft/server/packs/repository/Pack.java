// Stand-in for net.minecraft.server.packs.repository.Pack (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.packs.repository;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.flag.FeatureFlagSet;

/** A pack as the repository offers it: id, title, how to open it, and where it sorts. */
public class Pack {
    private final String id;
    private final ResourcesSupplier resources;
    private final Component title;
    private final Info info;
    private final boolean required;
    private final Position defaultPosition;
    private final boolean fixedPosition;
    private final PackSource packSource;

    private Pack(String id, boolean required, ResourcesSupplier resources, Component title, Info info,
            Position defaultPosition, boolean fixedPosition, PackSource packSource) {
        this.id = id;
        this.resources = resources;
        this.title = title;
        this.info = info;
        this.required = required;
        this.defaultPosition = defaultPosition;
        this.fixedPosition = fixedPosition;
        this.packSource = packSource;
    }

    /** create */
    public static Pack m_245512_(String id, Component title, boolean required, ResourcesSupplier resources, Info info,
            PackType type, Position position, boolean fixedPosition, PackSource source) {
        // The pack type is ignored here, while the game's Pack.create uses it to work out whether
        // the pack's format is compatible.
        return new Pack(id, required, resources, title, info, position, fixedPosition, source);
    }

    /** getId */
    public String m_10446_() {
        return id;
    }


    /** open */
    public PackResources m_247366_() {
        return resources.m_247679_(id);
    }

    /** isRequired */
    public boolean m_10449_() {
        return required;
    }


    /** getDefaultPosition */
    public Position m_10451_() {
        return defaultPosition;
    }



    @FunctionalInterface
    public interface ResourcesSupplier {
        /** open */
        PackResources m_247679_(String id);
    }

    /** What pack.mcmeta says: description, formats, required features, hidden. */
    public record Info(Component f_243733_, int f_243766_, int f_243863_, FeatureFlagSet f_244322_,
            boolean hidden) {
    }

    public enum Position {
        TOP,
        BOTTOM
    }
}
