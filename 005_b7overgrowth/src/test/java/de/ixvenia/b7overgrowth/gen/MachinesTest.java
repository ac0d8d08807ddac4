/*
 * Tests Machines.place and Machines.Spec.parse against a room held in memory rather than a world.
 * Room implements Machines.Env: b7$snapshot answers with a fixed grid that is free everywhere,
 * b7$keepsWay returns a flag the test can switch, and b7$write records every placement. The helper
 * place always passes the bounds 0..4 by 0..3, level 64, seed 42 and a lookup that knows only
 * COOLER, so each test varies just the room and the spec string. After a refused placement the
 * tests read Machines.why() for the reason, so it is checked straight after the failing call.
 */
package de.ixvenia.b7overgrowth.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Machine placement in one shop room: the room is given through {@link Machines.Env} as a house's furnishing
 * hands it on (free and open cells on three levels, walls and windows behind cells, doors on the front row).
 */
class MachinesTest {
    /** A room of 5 by 4 inner cells (a 0..4, d 0..3), all free, a door at a = 2 and walls round it. */
    static final class Room implements Machines.Env {
        /**
         * Decides whether the back-wall spots count as windows; with true, a tall machine is
         * refused unless its mode carries +win.
         */
        final boolean windowsAtBack;
        /**
         * Every b7$keepsWay call returns this; set it to false to make place believe the machine
         * would block the way.
         */
        boolean wayKept = true;
        /**
         * Every Placed that place hands to b7$write, in order; the first test compares it with the
         * caller's list to show that both get the same placements.
         */
        final List<Machines.Placed> written = new ArrayList<>();

        Room(boolean windowsAtBack) {
            this.windowsAtBack = windowsAtBack;
        }

        @Override
        public Machines.Room b7$snapshot(int x0, int z0, int x1, int z1, int lo, List<int[]> ground) {
            // Ignores lo and ground and always covers exactly the requested bounds, here a 0..4 by
            // d 0..3.
            Machines.Room room = new Machines.Room(x0, z0, x1, z1, new int[] {2});
            for (int a = x0; a <= x1; a++) {
                for (int d = z0; d <= z1; d++) {
                    // Gives each cell true in every slot of both flag arrays and a zeroed byte per
                    // level, so nothing inside the room is in the way.
                    room.cell(a, d, new boolean[] {true, true, true}, new boolean[] {true, true, true},
                            new byte[3], false);
                }
                // With z1 = 3 the back wall is at d = 3, which is why the first test expects p.ad
                // == 3.
                room.spot(a, z1, 0, windowsAtBack); // the back wall, behind cells facing 0 (to -d)
            }
            for (int d = z0; d <= z1; d++) {
                // The side walls, at a = 0 facing 1 and at a = 4 facing 3, are always plain walls,
                // so only the back wall changes with windowsAtBack.
                room.spot(x0, d, 1, false);
                room.spot(x1, d, 3, false);
            }
            return room;
        }

        @Override
        public boolean b7$keepsWay(int lo, List<int[]> ground) {
            return wayKept;
        }

        @Override
        public void b7$write(int lo, Machines.Placed p) {
            written.add(p);
        }
    }

    /**
     * 1 by 2 by 1 with 3 states, the same figures ShopKindsTest reads for fach_kuehlregal; the 2
     * is what the first test checks as two levels.
     */
    static final Machines.Def COOLER = new Machines.Def("fach_kuehlregal", 1, 2, 1, 3);

    /**
     * The fixed seed makes the picked state the same on every run; the lookup gives null for every
     * id except COOLER's, which is what makes "unknown_machine" unknown.
     */
    static boolean place(Room room, String spec, List<Machines.Placed> list) {
        return Machines.place(room, spec, 0, 0, 4, 3, 64, List.of(), 42L, 0.0, list,
                id -> id.equals(COOLER.id) ? COOLER : null);
    }

    @Test
    void aMachineStandsAgainstTheBackWallFacingIntoTheRoom() {
        Room room = new Room(false);
        List<Machines.Placed> list = new ArrayList<>();
        assertTrue(place(room, "*m:fach_kuehlregal@back", list));
        Machines.Placed p = room.written.get(0);
        assertEquals(list, room.written);
        // Facing 0 points to -d, per the snapshot's back wall, so the machine has its back to the
        // wall at d = 3 and faces into the room.
        assertEquals(0, p.f);
        assertEquals(3, p.ad, "on the hindmost row");
        assertEquals(2, p.cells.length, "two levels");
        // The state must fall within COOLER's three states, 0..2.
        assertTrue(p.state >= 0 && p.state < 3);
    }

    @Test
    void aTallMachineNeedsAWindowlessWallUnlessTheSpecAllowsWindowsAndNeverBlocksTheWay() {
        // Without +win the windowed back wall refuses the two-high cooler.
        assertFalse(place(new Room(true), "fach_kuehlregal@back", new ArrayList<>()));
        assertTrue(Machines.why().contains("window="), Machines.why());
        assertTrue(place(new Room(true), "fach_kuehlregal@back+win", new ArrayList<>()));

        Room blocked = new Room(false);
        blocked.wayKept = false;
        // The back wall is solid here, so only the way check can refuse; written stays empty
        // because nothing reaches b7$write once it fails.
        assertFalse(place(blocked, "fach_kuehlregal@back", new ArrayList<>()));
        assertTrue(blocked.written.isEmpty());
        assertTrue(Machines.why().contains("keepsWay="), Machines.why());
    }

    @Test
    void aRoomUnderTheSpecsMinimumOrWithoutKnownMachinesStaysEmpty() {
        Room room = new Room(false);
        // min:6x4 asks for 6 cells wide, but a runs 0..4, so the room is only 5 wide and place
        // refuses.
        assertFalse(place(room, "fach_kuehlregal@back,min:6x4", new ArrayList<>()));
        assertFalse(place(room, "unknown_machine@back", new ArrayList<>()));
        assertTrue(room.written.isEmpty());
    }

    @Test
    void specsParseIdsModesWindowsAndMinimum() {
        // "min:5x4" fills minW and minD rather than adding a mode, "ahead:a" carries the argument
        // "a", "back-win" turns windows off, and a bare "till" comes back with win true.
        Machines.Spec spec = Machines.Spec.parse("*m:a|b@back-win,till,min:5x4,ahead:a");
        assertEquals(List.of("a", "b"), List.of(spec.ids));
        assertEquals(List.of("back", "till", "ahead"), spec.modes.stream().map(m -> m.name).toList());
        assertEquals(List.of(false, true, false), spec.modes.stream().map(m -> m.win).toList());
        assertEquals("a", spec.modes.get(2).arg);
        assertEquals(5, spec.minW);
        assertEquals(4, spec.minD);
        // A spec without "@" gets the single mode "wall".
        assertEquals("wall", Machines.Spec.parse("x").modes.get(0).name);
    }
}
