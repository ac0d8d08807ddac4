/*
 * Declares and registers every sewer machine block under one namespace. Each part is a
 * DtcSewerMachineBlock with its own pixel box and light level, and one shared proxy block fills
 * the extra cells of larger machines. All entries are created when the class initializes, and they
 * reach the game only once register hands the register to the mod event bus. Parts and proxy use
 * the same material settings: map colour, strength 4 to break and 8 against explosions, sound, no
 * occlusion, and refusal to be pushed by pistons.
 */
package com.ixnovik.cities.city.v5.block;

import de.calsator.world.port211.BlockRegister;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.RegistryObject;

public final class DtcSewerMachineBlocks {
    private static final BlockRegister BLOCKS =
            BlockRegister.create("b7_cities");

    /**
     * After the name come minX, minY, minZ, maxX, maxY and maxZ in pixels of a north-facing cell,
     * then the emitted light level. This pipe is 8 pixels wide and 12 tall and runs the full depth
     * of the cell.
     */
    public static final RegistryObject<DtcSewerMachineBlock> PIPE =
            part("sewer_pipe", 4, 0, 0, 12, 12, 16, 0);
    public static final RegistryObject<DtcSewerMachineBlock> PIPE_RISER =
            part("sewer_pipe_riser", 4, 0, 4, 12, 16, 16, 0);
    public static final RegistryObject<DtcSewerMachineBlock> PIPE_HUNG =
            part("sewer_pipe_hung", 4, 4, 0, 12, 16, 16, 0);
    public static final RegistryObject<DtcSewerMachineBlock> PIPE_ELBOW =
            part("sewer_pipe_elbow", 4, 0, 0, 12, 12, 12, 0);
    public static final RegistryObject<DtcSewerMachineBlock> PIPE_TEE =
            part("sewer_pipe_tee", 4, 0, 0, 12, 12, 16, 0);
    /**
     * For a north facing, wall-mounted parts keep their box at the z 10..16 end of the cell.
     */
    public static final RegistryObject<DtcSewerMachineBlock> WALL_PIPE =
            part("sewer_wall_pipe", 0, 7, 10, 16, 15, 16, 0);

    public static final RegistryObject<DtcSewerMachineBlock> CABLES =
            part("sewer_cables", 0, 7, 10.5D, 16, 12.6D, 16, 0);
    public static final RegistryObject<DtcSewerMachineBlock> JUNCTION_BOX =
            part("sewer_junction_box", 0, 0, 11.5D, 16, 14.5D, 16, 0);
    public static final RegistryObject<DtcSewerMachineBlock> SWITCH =
            part("sewer_switch", 4, 3, 11.4D, 12, 16, 16, 0);
    // The only light-emitting part.
    public static final RegistryObject<DtcSewerMachineBlock> BULKHEAD_LAMP =
            part("sewer_bulkhead_lamp", 4, 4.5D, 12, 12, 16, 16, 12);
    public static final RegistryObject<DtcSewerMachineBlock> HANDWHEEL =
            part("sewer_handwheel", 2, 2, 11.4D, 14, 14, 16, 0);

    public static final RegistryObject<DtcSewerMachineBlock> GATE_VALVE =
            part("sewer_gate_valve", 1, 0, 0, 15, 16, 16, 0);

    /**
     * Full-cube parts such as the pump unit and ruined forge keep the 0..16 box in every facing,
     * because rotation leaves a full cube unchanged.
     */
    public static final RegistryObject<DtcSewerMachineBlock> PUMP_UNIT =
            part("sewer_pump_unit", 0, 0, 0, 16, 16, 16, 0);
    public static final RegistryObject<DtcSewerMachineBlock> BAR_SCREEN =
            part("sewer_bar_screen", 0, 0, 4, 16, 16, 12, 0);

    /**
     * The cabinet's front at z 5 and the fuse box's front at z 10 match the proxy insets 1 and 2
     * that DtcSewerMachineFootprint assigns to them. Their proxy cells therefore line up with the
     * front of the part.
     */
    public static final RegistryObject<DtcSewerMachineBlock> CONTROL_CABINET =
            part("sewer_control_cabinet", 0, 0, 5, 16, 16, 16, 0);
    public static final RegistryObject<DtcSewerMachineBlock> FUSE_BOX =
            part("sewer_fuse_box", 1, 0, 10, 15, 16, 16, 0);

    public static final RegistryObject<DtcSewerMachineBlock> RUINED_FORGE =
            part("sewer_ruined_forge", 0, 0, 0, 16, 16, 16, 0);
    public static final RegistryObject<DtcSewerMachineBlock> RUINED_CHEMISTRY_BENCH =
            part("sewer_ruined_chemistry_bench", 0, 0, 1, 16, 16, 16, 0);

    /**
     * The proxy uses the same settings as the parts but sets no light level, so its cells give no
     * light.
     */
    public static final RegistryObject<DtcSewerProxyBlock> MACHINE_PROXY =
            BLOCKS.registerBlock(
                    "sewer_machine_proxy",
                    DtcSewerProxyBlock::new,
                    BlockBehaviour.Properties.m_284310_()
                            .m_284180_(MapColor.f_283906_)
                            .m_60913_(4.0F, 8.0F)
                            .m_60918_(SoundType.f_56743_)
                            .m_60955_()
                            .m_222994_()
                            .m_278166_(PushReaction.BLOCK)
            );

    private DtcSewerMachineBlocks() {
    }

    /**
     * Every part goes through this helper, so all parts share one property set and differ only in
     * box and light level. The light function ignores the state and returns the fixed level.
     */
    private static RegistryObject<DtcSewerMachineBlock> part(
            String name,
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ,
            int lightLevel
    ) {
        return BLOCKS.registerBlock(
                name,
                properties -> new DtcSewerMachineBlock(
                        properties,
                        minX,
                        minY,
                        minZ,
                        maxX,
                        maxY,
                        maxZ
                ),
                BlockBehaviour.Properties.m_284310_()
                        .m_284180_(MapColor.f_283906_)
                        .m_60913_(4.0F, 8.0F)
                        .m_60918_(SoundType.f_56743_)
                        .m_60955_()
                        .m_222994_()
                        .m_278166_(PushReaction.BLOCK)
                        .m_60953_(state -> lightLevel)
        );
    }

    /**
     * Must be called with the mod event bus, or none of the blocks declared above get registered.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
    }
}
