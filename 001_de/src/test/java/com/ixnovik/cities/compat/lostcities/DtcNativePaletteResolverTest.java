/*
 * Checks how DtcNativePaletteResolver resolves a palette entry for a lectern. The test builds one
 * part call over a single 16 by 16 source floor and a palette with one entry, resolves them, and
 * inspects the entry for 'L': its helper, the state written first and the final state.
 */
package com.ixnovik.cities.compat.lostcities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;
import com.ixnovik.cities.city.terrace.execution.TerracedNativePayloadPlan;
import com.ixnovik.cities.city.terrace.execution.TerracedNativeTilePlan;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mcjty.lostcities.worldgen.lost.regassets.PaletteRE;

import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class DtcNativePaletteResolverTest {

    @Test
    void pointOfInterestBlockIsFlushedAsDirtAndRestoredByItsPostTodo() {
        // Row 0 holds 'L' at column 0 followed by 15 spaces, and the loop pads with 15 blank rows,
        // so the floor is exactly 16 rows of 16 characters with one lectern.
        List<String> rows = new ArrayList<>(List.of("L" + " ".repeat(15)));
        while (rows.size() < 16) rows.add(" ".repeat(16));
        // Every offset is zero, there is no rotation and the hard-air mode is AIR, so only the
        // palette decides the result; the source floor gets the rows built above.
        TerracedNativePayloadPlan.PartCall call = new TerracedNativePayloadPlan.PartCall("root",
                new TerracedNativeTilePlan.Chunk(0, 0), "pad", "building", "native", "multi", "part", "palette",
                0, 0, 0, TerracedNativeTilePlan.Rotation.ROTATE_NONE, TerracedNativePayloadPlan.HardAirMode.AIR,
                0, 64, 64, new TerracedNativePayloadPlan.SourceFloor("part", rows));
        PaletteRE palette = new PaletteRE(JsonParser.parseString(
                "{\"palette\":[{\"char\":\"L\",\"block\":\"minecraft:lectern\"}]}").getAsJsonObject());

        DtcNativePaletteResolver.ResolvedEntry lectern = DtcNativePaletteResolver.resolve(call, palette).entries().get('L');

        // The entry must be restored afterwards: it is first written as the default state of
        // Blocks.f_50493_ and only later as the lectern's default state.
        assertEquals(DtcNativePaletteResolver.Helper.POI_RESTORE, lectern.helper());
        assertEquals(Optional.of(Blocks.f_50493_.m_49966_()), lectern.flushedState());
        assertEquals(Optional.of(Blocks.LECTERN.m_49966_()), lectern.finalState());
    }
}
