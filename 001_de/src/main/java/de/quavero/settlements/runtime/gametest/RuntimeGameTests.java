/*
 * Builds every runtime game test of this mod into one registrar and hands the resulting functions
 * to the game-test generator. register creates a single environment holder shared by every test,
 * along with several TestData variants that differ in structure id and third argument. It then
 * registers the fixed tests and one test per constant of each scenario enum. A further group,
 * which includes 24 vehicle-grouping variants, is added only when a system property is set.
 */
package de.quavero.settlements.runtime.gametest;

import de.calsator.world.port211.gametest.BuiltinTestFunctions;
import de.calsator.world.port211.gametest.FunctionGameTestInstance;
import de.calsator.world.port211.gametest.GameTestRegistrar;
import de.calsator.world.port211.gametest.TestData;
import de.calsator.world.port211.gametest.TestEnvironmentDefinition;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.loot.LootNodeInteractionMutationGameTestInstance;
import de.quavero.settlements.runtime.loot.LootNodeSessionGameTestInstance;
import de.quavero.settlements.runtime.loot.PhaseFiveFieldLootGameTestInstance;
import de.quavero.settlements.runtime.vending.VendingMenuE2eGameTestInstance;
import de.quavero.settlements.runtime.vending.VendingTransactionGameTestInstance;

import java.util.Collection;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.resources.ResourceLocation;

/**
 * Contains all independent scenarios in one generated-test batch.
 */
public final class RuntimeGameTests {
    private RuntimeGameTests() {
    }

    /**
     * Starts from a new registrar on each call, so the returned collection reflects only what
     * register adds during that call.
     */
    @GameTestGenerator
    public static Collection<TestFunction> generateTests() {
        GameTestRegistrar registrar = new GameTestRegistrar();
        register(registrar);
        return registrar.functions();
    }

    /**
     * Public and separate from generateTests, so any registrar can be filled. The environment is
     * registered first because every TestData below holds its holder.
     */
    public static void register(GameTestRegistrar registrar) {
        Holder<TestEnvironmentDefinition<?>> environment = registrar.registerEnvironment(
                DtcSettlements.id("runtime"), new TestEnvironmentDefinition.AllOf());
        // The shared data uses the vanilla empty structure and 20 as its third argument.
        // macroData, roadData and lootScaleData repeat it with 100, 240 and 260, and only the
        // tests given those objects get the larger value.
        TestData<Holder<TestEnvironmentDefinition<?>>> data = new TestData<>(
                environment, ResourceLocation.withDefaultNamespace("empty"), 20, 0, true);
        registrar.registerTest(DtcSettlements.id("runtime_load_smoke"),
                new FunctionGameTestInstance(BuiltinTestFunctions.ALWAYS_PASS, data));
        registrar.registerTest(DtcSettlements.id("runtime_assets_and_planner"),
                new RuntimeAssertionsGameTestInstance(data));
        TestData<Holder<TestEnvironmentDefinition<?>>> macroData = new TestData<>(
                environment, ResourceLocation.withDefaultNamespace("empty"), 100, 0, true);
        // One test per Scenario constant, named macro_biome_source_ plus the scenario id, so
        // adding a constant adds a test with no change here; the road network loop below works the
        // same way.
        for (MacroBiomeSourceBootstrapGameTestInstance.Scenario scenario
                : MacroBiomeSourceBootstrapGameTestInstance.Scenario.values()) {
            registrar.registerTest(DtcSettlements.id("macro_biome_source_" + scenario.id()),
                    new MacroBiomeSourceBootstrapGameTestInstance(macroData, scenario));
        }
        registrar.registerTest(DtcSettlements.id("shop_door_state_shape_and_halves"),
                new ShopDoorGameTestInstance(data));
        registrar.registerTest(DtcSettlements.id("boarded_door_damage_holes_and_repair"),
                new BoardedDoorGameTestInstance(data));
        registrar.registerTest(DtcSettlements.id("special_door_atomic_shape_and_transform"),
                new SpecialDoorGameTestInstance(data));
        TestData<Holder<TestEnvironmentDefinition<?>>> roadData = new TestData<>(
                environment, ResourceLocation.withDefaultNamespace("empty"), 240, 0, true);
        for (RoadNetworkScenarioGameTestInstance.Scenario scenario
                : RoadNetworkScenarioGameTestInstance.Scenario.values()) {
            registrar.registerTest(DtcSettlements.id("road_network_" + scenario.id()),
                    new RoadNetworkScenarioGameTestInstance(roadData, scenario));
        }
        registrar.registerTest(DtcSettlements.id("mission_sleeper_spawn"),
                new MissionSleeperGameTestInstance(data));
        registrar.registerTest(DtcSettlements.id("loot_session_persistence_and_multiplayer"),
                new LootNodeSessionGameTestInstance(data));
        registrar.registerTest(DtcSettlements.id("phase_five_field_loot_chunk_marker"),
                new PhaseFiveFieldLootGameTestInstance(data));
        TestData<Holder<TestEnvironmentDefinition<?>>> lootScaleData = new TestData<>(
                environment, ResourceLocation.withDefaultNamespace("empty"), 260, 0, true);
        registrar.registerTest(DtcSettlements.id("loot_node_10000_performance"),
                new LootNodeScaleGameTestInstance(lootScaleData));
        // The remaining scenarios only run when enabled through a system property.
        if (Boolean.getBoolean("dtc.runMissionPropertyResetGameTest")) {
            // The property-reset and vehicle tests load structures from this mod's namespace
            // through DtcSettlements.id, instead of the vanilla empty structure.
            TestData<Holder<TestEnvironmentDefinition<?>>> propertyResetData = new TestData<>(
                    environment, DtcSettlements.id("building/haus2/part_0"), 240, 0, true);
            registrar.registerTest(DtcSettlements.id("mission_property_reset_and_loot_reroll"),
                    new MissionPropertyResetGameTestInstance(propertyResetData));
            TestData<Holder<TestEnvironmentDefinition<?>>> vendingData = new TestData<>(
                    environment, ResourceLocation.withDefaultNamespace("empty"), 40, 0, true);
            registrar.registerTest(DtcSettlements.id("paid_vending_atomic_exact_one"),
                    new VendingTransactionGameTestInstance(vendingData));
            TestData<Holder<TestEnvironmentDefinition<?>>> vendingMenuData = new TestData<>(
                    environment, ResourceLocation.withDefaultNamespace("empty"), 100, 0, true);
            registrar.registerTest(DtcSettlements.id("paid_vending_menu_e2e"),
                    new VendingMenuE2eGameTestInstance(vendingMenuData));
            TestData<Holder<TestEnvironmentDefinition<?>>> lootMutationData = new TestData<>(
                    environment, ResourceLocation.withDefaultNamespace("empty"), 120, 0, true);
            registrar.registerTest(DtcSettlements.id("loot_interaction_and_mutation_security"),
                    new LootNodeInteractionMutationGameTestInstance(lootMutationData));
            TestData<Holder<TestEnvironmentDefinition<?>>> vehicleData = new TestData<>(
                    environment, DtcSettlements.id("road/road_straight/part_0"), 60, 0, true);
            List<VehicleGroupingGameTestInstance.VehicleFixture> vehicleFixtures = List.of(
                    new VehicleGroupingGameTestInstance.VehicleFixture("black_pickup",
                            "doomsday_decoration:black_jeep_1", "doomsday_decoration:blackpickuptruck"),
                    new VehicleGroupingGameTestInstance.VehicleFixture("discarded_black_pickup",
                            "doomsday_decoration:discardblackjeep_1",
                            "doomsday_decoration:discardblackpickuptruck"),
                    new VehicleGroupingGameTestInstance.VehicleFixture("grey_jeep",
                            "doomsday_decoration:grey_jeep_1", "doomsday_decoration:grey_jeep_2"));
            // One test per fixture, rotation and mirroring.
            for (VehicleGroupingGameTestInstance.VehicleFixture fixture : vehicleFixtures) {
                // Three fixtures, four rotations (0 to 3) and two mirror states give 24 tests,
                // with names such as vehicle_group_grey_jeep_r3_mirror. Rotation and mirroring are
                // passed unchanged to each instance.
                for (int rotation = 0; rotation < 4; rotation++) {
                    for (boolean mirrored : new boolean[] {false, true}) {
                        registrar.registerTest(DtcSettlements.id("vehicle_group_" + fixture.groupId()
                                        + "_r" + rotation + (mirrored ? "_mirror" : "_plain")),
                                new VehicleGroupingGameTestInstance(vehicleData, fixture, rotation, mirrored));
                    }
                }
            }
        }
    }

}
