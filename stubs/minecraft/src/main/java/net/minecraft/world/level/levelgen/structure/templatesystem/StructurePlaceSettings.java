// Stand-in for net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** How a template is placed: mirror, rotation around a pivot, clipping box, processors and flags. */
public class StructurePlaceSettings {
    private Mirror mirror = Mirror.NONE;
    private Rotation rotation = Rotation.NONE;
    private BlockPos rotationPivot = BlockPos.f_121853_;
    private boolean ignoreEntities;
    private BoundingBox boundingBox;
    private boolean keepLiquids = true;
    private RandomSource random;
    private final List<StructureProcessor> processors = new ArrayList<>();
    private boolean knownShape;
    private boolean finalizeEntities;

    /** setMirror. */
    public StructurePlaceSettings m_74377_(Mirror mirror) {
        this.mirror = mirror;
        return this;
    }

    /** setRotation. */
    public StructurePlaceSettings m_74379_(Rotation rotation) {
        this.rotation = rotation;
        return this;
    }

    /** setBoundingBox. */
    public StructurePlaceSettings m_74381_(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
        return this;
    }

    /** addProcessor. */
    public StructurePlaceSettings m_74383_(StructureProcessor processor) {
        processors.add(processor);
        return this;
    }

    /** setRotationPivot. */
    public StructurePlaceSettings m_74385_(BlockPos pivot) {
        this.rotationPivot = pivot;
        return this;
    }

    /** setIgnoreEntities. */
    public StructurePlaceSettings m_74392_(boolean ignoreEntities) {
        this.ignoreEntities = ignoreEntities;
        return this;
    }

    /** setKnownShape. */
    public StructurePlaceSettings m_74402_(boolean knownShape) {
        this.knownShape = knownShape;
        return this;
    }

    /** setKeepLiquids. */
    public StructurePlaceSettings m_74405_(boolean keepLiquids) {
        this.keepLiquids = keepLiquids;
        return this;
    }

    /** setFinalizeEntities. */
    public StructurePlaceSettings m_163782_(boolean finalizeEntities) {
        this.finalizeEntities = finalizeEntities;
        return this;
    }

    /** setRandom. */
    public StructurePlaceSettings m_230324_(RandomSource random) {
        this.random = random;
        return this;
    }

    /** getRandom: the set random, or one seeded by the position. */
    public RandomSource m_230326_(BlockPos pos) {
        if (random != null) {
            return random;
        }
        // When no random is set, this stub seeds from System.nanoTime or from the packed position.
        // Minecraft seeds from the clock in milliseconds or from a seed hashed from the
        // coordinates, so the palette picks can differ.
        return pos == null ? new LegacyRandomSource(System.nanoTime())
                : new LegacyRandomSource(pos.m_121878_());
    }

    /** getMirror. */
    public Mirror m_74401_() {
        return mirror;
    }

    /** getRotation. */
    public Rotation m_74404_() {
        return rotation;
    }

    /** getRotationPivot. */
    public BlockPos m_74407_() {
        return rotationPivot;
    }

    /** isIgnoreEntities. */
    public boolean m_74408_() {
        return ignoreEntities;
    }

    /** getBoundingBox. */
    public BoundingBox m_74409_() {
        return boundingBox;
    }

    /** getKnownShape. */
    public boolean m_74410_() {
        return knownShape;
    }

    /** getProcessors. */
    public List<StructureProcessor> m_74411_() {
        return processors;
    }

    /** shouldKeepLiquids. */
    public boolean m_74413_() {
        return keepLiquids;
    }

    /** getRandomPalette: one of the palettes, drawn with this settings' random. */
    public StructureTemplate.Palette m_74387_(List<StructureTemplate.Palette> palettes, BlockPos pos) {
        if (palettes.isEmpty()) {
            throw new IllegalStateException("No palettes");
        }
        return palettes.get(m_230326_(pos).m_188503_(palettes.size()));
    }
}
