/*
 * Declares sixteen decoration blocks. Each goes through SrvPort.registerBlock with a supplier, so
 * property builders are passed on rather than built here. Three helpers, decal, paper and metal,
 * give the property sets shared by several blocks; the remaining blocks spell theirs out inline.
 * ALL gathers the sixteen registry objects in one list. Unlike the sibling registration classes,
 * no items are registered here.
 */
package com.ixnovik.cities.deko;

import com.ixnovik.cities.deko.block.BarricadeSofaBlock;
import com.ixnovik.cities.deko.block.BarrierTapeBlock;
import com.ixnovik.cities.deko.block.CeilingDecalBlock;
import com.ixnovik.cities.deko.block.ChildDrawingBlock;
import com.ixnovik.cities.deko.block.ClotheslineBlock;
import com.ixnovik.cities.deko.block.DoorbellPlateBlock;
import com.ixnovik.cities.deko.block.DownpipeBlock;
import com.ixnovik.cities.deko.block.FloorDecalBlock;
import com.ixnovik.cities.deko.block.GutterBlock;
import com.ixnovik.cities.deko.block.HouseNumberBlock;
import com.ixnovik.cities.deko.block.PaperNoteBlock;
import com.ixnovik.cities.deko.block.PhotoFrameBlock;
import com.ixnovik.cities.deko.block.PlasticSheetingBlock;
import com.ixnovik.cities.deko.block.WallCalendarBlock;
import com.ixnovik.cities.deko.block.WallDecalBlock;
import com.ixnovik.cities.deko.block.WallLampBlock;

import de.calsator.world.port211.BlockRegister;
import de.calsator.world.port211.SrvPort;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.RegistryObject;

/** The simple decoration blocks. */
public final class DekoBlocks {
    /**
     * Holds blocks only; no item register exists in this class.
     */
    private static final BlockRegister BLOCKS = BlockRegister.create("b7_cities");

    /**
     * The three decal blocks share identical decal() properties and differ only in block class.
     */
    public static final RegistryObject<WallDecalBlock> WALL_DECAL =
            reg("wall_decal", WallDecalBlock::new, DekoBlocks::decal);
    public static final RegistryObject<CeilingDecalBlock> CEILING_DECAL =
            reg("ceiling_decal", CeilingDecalBlock::new, DekoBlocks::decal);
    public static final RegistryObject<FloorDecalBlock> FLOOR_DECAL =
            reg("floor_decal", FloorDecalBlock::new, DekoBlocks::decal);
    /**
     * Paper blocks differ only in map color; the calendar and the child drawing share the same
     * color.
     */
    public static final RegistryObject<PaperNoteBlock> NOTE =
            reg("note", PaperNoteBlock::new, () -> paper(MapColor.f_283930_));
    public static final RegistryObject<PhotoFrameBlock> PHOTO_FRAME =
            reg("photo_frame", PhotoFrameBlock::new, () -> BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283825_).m_60978_(0.4F).m_60918_(SoundType.f_56736_)
                    .m_60910_().m_60955_().m_222994_().m_278166_(PushReaction.DESTROY));
    public static final RegistryObject<WallCalendarBlock> WALL_CALENDAR =
            reg("wall_calendar", WallCalendarBlock::new, () -> paper(MapColor.f_283811_));
    public static final RegistryObject<ChildDrawingBlock> CHILD_DRAWING =
            reg("child_drawing", ChildDrawingBlock::new, () -> paper(MapColor.f_283811_));
    /**
     * Barrier tape and plastic sheeting share sound, flags and push reaction, and differ in map
     * color and the float passed (0.1 versus 0.2).
     */
    public static final RegistryObject<BarrierTapeBlock> BARRIER_TAPE =
            reg("barrier_tape", BarrierTapeBlock::new, () -> BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283913_).m_60978_(0.1F).m_60918_(SoundType.f_56745_)
                    .m_60910_().m_60955_().m_222994_().m_278166_(PushReaction.DESTROY));
    public static final RegistryObject<PlasticSheetingBlock> PLASTIC_SHEETING =
            reg("plastic_sheeting", PlasticSheetingBlock::new, () -> BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283811_).m_60978_(0.2F).m_60918_(SoundType.f_56745_)
                    .m_60910_().m_60955_().m_222994_().m_278166_(PushReaction.DESTROY));
    /**
     * Gutter and downpipe get identical properties from metal with the same color and 1.5F.
     */
    public static final RegistryObject<GutterBlock> GUTTER =
            reg("gutter", GutterBlock::new, () -> metal(MapColor.f_283906_, 1.5F));
    public static final RegistryObject<DownpipeBlock> DOWNPIPE =
            reg("downpipe", DownpipeBlock::new, () -> metal(MapColor.f_283906_, 1.5F));
    /**
     * Doorbell plate and house number match except for map color, and unlike most blocks here they
     * set no push reaction.
     */
    public static final RegistryObject<DoorbellPlateBlock> DOORBELL_PLATE =
            reg("doorbell_plate", DoorbellPlateBlock::new, () -> BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283906_).m_60978_(1.0F).m_60918_(SoundType.f_56743_)
                    .m_60910_().m_60955_().m_222994_());
    public static final RegistryObject<HouseNumberBlock> HOUSE_NUMBER =
            reg("house_number", HouseNumberBlock::new, () -> BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283743_).m_60978_(1.0F).m_60918_(SoundType.f_56743_)
                    .m_60910_().m_60955_().m_222994_());
    /**
     * Starts from metal with 0.8F, then replaces the sound metal set and adds the state-based
     * function WallLampBlock::lightLevel.
     */
    public static final RegistryObject<WallLampBlock> WALL_LAMP = reg("wall_lamp", WallLampBlock::new,
            () -> metal(MapColor.f_283927_, 0.8F).m_60918_(SoundType.f_56762_)
                    .m_60953_(WallLampBlock::lightLevel));
    /**
     * Map color is computed per state by BarricadeSofaBlock::mapColor instead of being fixed.
     */
    public static final RegistryObject<BarricadeSofaBlock> BARRICADE_SOFA =
            reg("barricade_sofa", BarricadeSofaBlock::new, () -> BlockBehaviour.Properties.m_284310_()
                    .m_284495_(BarricadeSofaBlock::mapColor).m_60978_(1.5F).m_60918_(SoundType.f_56745_)
                    .m_60955_().m_278183_().m_278166_(PushReaction.DESTROY));
    public static final RegistryObject<ClotheslineBlock> CLOTHESLINE =
            reg("clothesline", ClotheslineBlock::new, () -> BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283930_).m_60978_(0.2F).m_60918_(SoundType.f_56745_)
                    .m_60910_().m_60955_().m_278183_().m_278166_(PushReaction.DESTROY));

    /**
     * Declared after every block field, because List.of throws on a null element; a block added
     * above must also be added here by hand.
     */
    public static final List<RegistryObject<? extends Block>> ALL = List.of(WALL_DECAL, CEILING_DECAL,
            FLOOR_DECAL, NOTE, PHOTO_FRAME, WALL_CALENDAR, CHILD_DRAWING, BARRIER_TAPE,
            PLASTIC_SHEETING, GUTTER, DOWNPIPE, DOORBELL_PLATE, HOUSE_NUMBER, WALL_LAMP,
            BARRICADE_SOFA, CLOTHESLINE);

    private DekoBlocks() {
    }

    /**
     * The generic type lets each field keep its concrete block class, and the properties supplier
     * is handed on unevaluated.
     */
    private static <B extends Block> RegistryObject<B> reg(String id,
                                                           Function<BlockBehaviour.Properties, B> factory,
                                                           Supplier<BlockBehaviour.Properties> props) {
        return SrvPort.registerBlock(BLOCKS, id, factory, props);
    }

    /**
     * Shared by the three decal blocks, with one fixed map color, sound and push reaction.
     */
    private static BlockBehaviour.Properties decal() {
        return BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283808_).m_280170_()
                .m_60966_().m_60910_().m_60955_().m_222994_().m_60918_(SoundType.f_56742_)
                .m_278166_(PushReaction.DESTROY);
    }

    /**
     * The color is the only argument; sound, flags and push reaction are the same for every paper
     * block.
     */
    private static BlockBehaviour.Properties paper(MapColor color) {
        return BlockBehaviour.Properties.m_284310_().m_284180_(color).m_60966_().m_60910_()
                .m_60955_().m_222994_().m_60918_(SoundType.f_56745_)
                .m_278166_(PushReaction.DESTROY);
    }

    /**
     * The hardness argument is paired with a fixed 3.0F. The builder is returned so callers can
     * chain further setters, as the wall lamp does.
     */
    private static BlockBehaviour.Properties metal(MapColor color, float hardness) {
        return BlockBehaviour.Properties.m_284310_().m_284180_(color).m_60913_(hardness, 3.0F)
                .m_60918_(SoundType.f_56743_).m_60955_().m_222994_();
    }

    static void register(IEventBus bus) {
        BLOCKS.register(bus);
    }
}
