/*
 * Describes multi-block leisure structures as lists of Placement records, each a block state at an
 * offset relative to an anchor, built for a given facing. The methods read default states from
 * Blocks and LeisureBlocks, set direction and part properties, and return the offsets; the caller
 * applies them to a world. AIR entries reserve clearance, and a cell can appear more than once, so
 * list order decides which state comes later. Some methods return an ArrayList, while others
 * return an unmodifiable List.of result.
 */
package com.ixnovik.cities.leisure;

import com.ixnovik.cities.leisure.block.CarouselBlock;
import com.ixnovik.cities.leisure.block.GraffitiBlock;
import com.ixnovik.cities.leisure.block.LeisureProperties;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

public final class LeisurePlacements {

    /**
     * Shared default state of f_50016_, used as the clearance marker wherever a structure reserves
     * free space.
     */
    public static final BlockState AIR = Blocks.f_50016_.m_49966_();

    private LeisurePlacements() {
    }

    /**
     * Ein Block einer Multiblock-Struktur: relative Position + Blockstate.
     */
    public record Placement(BlockPos offset, BlockState state) {
    }

    /**
     * Richtung rechts von {@code facing} (im Uhrzeigersinn gedreht).
     */
    private static Direction right(Direction facing) {
        // mural turns with m_122428_ instead of this helper. noticeBoard places its RIGHT half
        // toward the opposite of this result.
        return facing.m_122427_();
    }

    /**
     * Schaukelgestell mit {@code seats} Sitzen nebeneinander. Pfosten an beiden
     * Enden, Tragbalken oben, Luft über sowie vor und hinter den Sitzen.
     */
    public static List<Placement> swingSet(Direction facing, int seats) {
        // Columns run from i = -1 to seats along right, so seats = 2 gives four columns. Columns
        // -1 and 2 get posts, and 0 and 1 get seats. Each end column yields 4 placements and each
        // seat column 8, for 24 in total.
        List<Placement> list = new ArrayList<>();
        Direction right = right(facing);
        BlockState frame = Blocks.f_49999_.m_49966_();
        BlockState topBeam = frame.m_61124_(RotatedPillarBlock.f_55923_, right.m_122434_());
        // With seats = 0 only the two post columns remain. With seats = -1 a single post column is
        // placed, and below that the loop never runs, so the list is empty.
        for (int i = -1; i <= seats; i++) {
            BlockPos p = BlockPos.f_121853_.m_5484_(right, i);
            // Every column, the end posts included, gets topBeam at m_6630_(3). The beam's axis
            // follows right, so it runs across the whole frame.
            list.add(new Placement(p.m_6630_(3), topBeam));
            if (i == -1 || i == seats) {
                // Pfosten an den Enden
                for (int y = 0; y < 3; y++) {
                    list.add(new Placement(p.m_6630_(y), frame));
                }
            } else {
                list.add(new Placement(p, ((BlockState) LeisureBlocks.SWING_SEAT.get().m_49966_())
                    .m_61124_(HorizontalDirectionalBlock.f_54117_, facing)));
                for (int y = 1; y < 3; y++) {
                    list.add(new Placement(p.m_6630_(y), AIR)); // Raum unter dem Balken
                }
                // Schwungraum vor und hinter dem Sitz
                for (int d = 1; d <= 2; d++) {
                    // Two cells each way along facing and its opposite stay clear, but only at the
                    // seat's own level.
                    list.add(new Placement(p.m_5484_(facing, d), AIR));
                    list.add(new Placement(p.m_5484_(facing.m_122424_(), d), AIR));
                }
            }
        }
        return list;
    }

    /**
     * Rutsche mit Höhe {@code length} (auf 2 bis 6 begrenzt): Säule mit Leiter an
     * der Rückseite, zwei Seitenblöcke oben, Rutschrohr nach vorn mit Auslauf.
     */
    public static List<Placement> slide(Direction facing, int length, LeisureProperties.PlayColor color) {
        // Clamps length to 2..6, so 10 becomes 6 and 0 or a negative value becomes 2. With l = 2
        // the chute has no MIDDLE segment, because i only takes 0 and 1.
        int l = Math.max(2, Math.min(6, length));
        List<Placement> list = new ArrayList<>();
        BlockState chrome = Blocks.f_50132_.m_49966_();
        BlockState plate = Blocks.f_50010_.m_49966_();
        // Säule unter dem Einstieg, oben abgeschlossen
        for (int y = 0; y < l - 1; y++) {
            // For l = 3, plate fills y 0 and 1, and f_50705_ caps the column at y 2.
            list.add(new Placement(BlockPos.f_121853_.m_6630_(y), plate));
        }
        list.add(new Placement(BlockPos.f_121853_.m_6630_(l - 1), Blocks.f_50705_.m_49966_()));
        // Leiter an der Rückseite
        Direction back = facing.m_122424_();
        BlockState ladder = Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, back);
        // The ladder has l cells, matching the column including its cap, placed one step toward
        // back.
        for (int y = 0; y < l; y++) {
            list.add(new Placement(BlockPos.f_121853_.m_121945_(back).m_6630_(y), ladder));
        }
        // Seitenblöcke am Einstieg
        Direction rightSide = right(facing);
        // Both side blocks sit at m_6630_(l), one level above the cap, one on each side.
        list.add(new Placement(BlockPos.f_121853_.m_6630_(l).m_121945_(rightSide), chrome));
        list.add(new Placement(BlockPos.f_121853_.m_6630_(l).m_121945_(rightSide.m_122424_()), chrome));
        // Rutschrohr
        BlockState chute = ((BlockState) LeisureBlocks.SLIDE_CHUTE.get().m_49966_()
            .m_61124_(HorizontalDirectionalBlock.f_54117_, facing)).m_61124_(LeisureProperties.COLOR, color);
        for (int i = 0; i < l; i++) {
            LeisureProperties.SlidePart part = i == 0 ? LeisureProperties.SlidePart.TOP
                : i == l - 1 ? LeisureProperties.SlidePart.BOTTOM
                : LeisureProperties.SlidePart.MIDDLE;
            // Segment i moves i+1 steps along facing and takes m_6630_(l-1-i). For l = 3 that
            // gives the steps (1,2), (2,1), (3,0), so the chute drops one level per step.
            BlockPos p = BlockPos.f_121853_.m_5484_(facing, i + 1).m_6630_(l - 1 - i);
            list.add(new Placement(p, chute.m_61124_(LeisureProperties.SLIDE_PART, part)));
            list.add(new Placement(p.m_7494_(), AIR)); // Sitzraum über dem Rohr
        }
        // END sits at l+1, right after BOTTOM at l, and the clear cell follows at l+2. The total
        // is 4l+4 placements, for example 16 when l = 3.
        list.add(new Placement(BlockPos.f_121853_.m_5484_(facing, l + 1),
            chute.m_61124_(LeisureProperties.SLIDE_PART, LeisureProperties.SlidePart.END)));
        // Freiraum vor dem Auslauf
        list.add(new Placement(BlockPos.f_121853_.m_5484_(facing, l + 2), AIR));
        return list;
    }

    /**
     * Wippe im Anker mit je zwei Blöcken Freiraum (und darüber) nach vorn und
     * hinten.
     */
    public static List<Placement> seesaw(Direction facing) {
        List<Placement> list = new ArrayList<>();
        list.add(new Placement(BlockPos.f_121853_,
            ((BlockState) LeisureBlocks.SEESAW.get().m_49966_())
                .m_61124_(HorizontalDirectionalBlock.f_54117_, facing)));
        // d takes 1 and 2 on both sides, at two levels each, giving 8 clearance cells plus the
        // seesaw itself.
        for (int d = 1; d <= 2; d++) {
            list.add(new Placement(BlockPos.f_121853_.m_5484_(facing, d), AIR));
            list.add(new Placement(BlockPos.f_121853_.m_5484_(facing.m_122424_(), d), AIR));
            list.add(new Placement(BlockPos.f_121853_.m_5484_(facing, d).m_7494_(), AIR)); // Sitzraum
            list.add(new Placement(BlockPos.f_121853_.m_5484_(facing.m_122424_(), d).m_7494_(), AIR));
        }
        return list;
    }

    /**
     * Karussell im Anker mit 5x5 Blöcken Freiraum auf zwei Ebenen drumherum.
     */
    public static List<Placement> carousel() {
        List<Placement> list = new ArrayList<>();
        // x and z each run from -2 to 2, giving 25 columns. Skipping the centre leaves 24, each
        // cleared on two levels, for 48 AIR entries.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                // The continue skips both levels, so the cell above the anchor is not reserved.
                if (x == 0 && z == 0) {
                    continue;
                }
                list.add(new Placement(new BlockPos(x, 0, z), AIR));
                list.add(new Placement(new BlockPos(x, 1, z), AIR));
            }
        }
        // The carousel state is appended after the 48 AIR entries, and none of those share its
        // offset.
        list.add(new Placement(BlockPos.f_121853_,
            ((CarouselBlock) LeisureBlocks.CAROUSEL.get()).m_49966_()));
        return list;
    }

    /**
     * Federwippe im Anker mit einem Luftblock darüber.
     */
    public static List<Placement> springRider(Direction facing, LeisureProperties.RiderFigure figure) {
        // List.of returns an unmodifiable list, unlike the ArrayList results of swingSet or slide,
        // so callers cannot append to it.
        return List.of(
            new Placement(BlockPos.f_121853_,
                ((BlockState) ((BlockState) LeisureBlocks.SPRING_RIDER.get().m_49966_()
                    .m_61124_(HorizontalDirectionalBlock.f_54117_, facing))
                    .m_61124_(LeisureProperties.FIGURE, figure))),
            new Placement(BlockPos.f_121853_.m_7494_(), AIR));
    }

    /**
     * Klettergerüst mit {@code spans} Netzfeldern nebeneinander zwischen zwei
     * Pfosten der Höhe {@code height}, darüber ein durchgehender Querbalken.
     */
    public static List<Placement> climbingFrame(Direction facing, int spans, int height) {
        List<Placement> list = new ArrayList<>();
        Direction right = right(facing);
        BlockState post = Blocks.f_50000_.m_49966_();
        BlockState net = ((BlockState) LeisureBlocks.CLIMBING_NET.get().m_49966_()
            .m_61124_(HorizontalDirectionalBlock.f_54117_, facing));
        // Each of the spans + 2 columns gets height cells plus one on top. So spans = 2 and height
        // = 3 give 4 × 4 = 16 placements, and height 0 leaves only the top row.
        for (int i = -1; i <= spans; i++) {
            BlockPos p = BlockPos.f_121853_.m_5484_(right, i);
            for (int y = 0; y < height; y++) {
                // Pfosten an den Enden, Netze dazwischen.
                list.add(new Placement(p.m_6630_(y), i == -1 || i == spans ? post : net));
            }
            // The top cell reuses post with its axis along right, so the beam spans the whole row,
            // the end posts included.
            list.add(new Placement(p.m_6630_(height),
                post.m_61124_(RotatedPillarBlock.f_55923_, right.m_122434_()))); // Tragejoch
        }
        return list;
    }

    /**
     * Schlafsack, zwei Blöcke im Grundriss: Fußteil im Anker, Kopfteil in
     * Blickrichtung davor.
     */
    public static List<Placement> sleepingBag(String color, Direction facing) {
        // color selects the block from LeisureBlocks.SLEEPING_BAGS. Both halves share facing and
        // differ only in f_49440_: FOOT at the anchor and HEAD one step along facing.
        BlockState foot = ((BlockState) LeisureBlocks.SLEEPING_BAGS.get(color).get().m_49966_()
            .m_61124_(BedBlock.f_54117_, facing))
            .m_61124_(BedBlock.f_49440_, BedPart.FOOT);
        return List.of(
            new Placement(BlockPos.f_121853_, foot),
            new Placement(BlockPos.f_121853_.m_121945_(facing),
                foot.m_61124_(BedBlock.f_49440_, BedPart.HEAD)));
    }

    /**
     * Zelt der Länge {@code length} aus Planen-Stufen, hinten mit Plane
     * geschlossen; ab Länge 2 mit zwei Schlafsäcken im Inneren.
     */
    public static List<Placement> tent(String color, Direction facing, int length) {
        List<Placement> list = new ArrayList<>();
        Block canvas = LeisureBlocks.TENT_CANVAS.get(color).get();
        Block stairs = LeisureBlocks.TENT_CANVAS_STAIRS.get(color).get();
        Direction right = right(facing);
        Direction back = facing.m_122424_();
        // Slice x lies x steps toward back and adds six placements: lower stairs at right 0 and 3,
        // upper stairs at right 1 and 2 one level up, and AIR in the two inner cells.
        for (int x = 0; x < length; x++) {
            BlockPos p = BlockPos.f_121853_.m_5484_(back, x);
            // Dachstufen steigen von beiden Seiten zum First auf.
            list.add(new Placement(p,
                stairs.m_49966_().m_61124_(StairBlock.f_56841_, right)));
            list.add(new Placement(p.m_5484_(right, 3),
                stairs.m_49966_().m_61124_(StairBlock.f_56841_, right.m_122424_())));
            list.add(new Placement(p.m_5484_(right, 1).m_7494_(),
                stairs.m_49966_().m_61124_(StairBlock.f_56841_, right)));
            list.add(new Placement(p.m_5484_(right, 2).m_7494_(),
                stairs.m_49966_().m_61124_(StairBlock.f_56841_, right.m_122424_())));
            // Innenraum freihalten.
            list.add(new Placement(p.m_5484_(right, 1), AIR));
            list.add(new Placement(p.m_5484_(right, 2), AIR));
        }
        // Geschlossene Rückwand, offene Vorderseite.
        BlockPos rear = BlockPos.f_121853_.m_5484_(back, length);
        list.add(new Placement(rear.m_5484_(right, 1), canvas.m_49966_()));
        list.add(new Placement(rear.m_5484_(right, 2), canvas.m_49966_()));
        // Each bag faces back with its head one step further back. With length 1 the head would
        // fall on the rear canvas row, while from length 2 up it stays inside the slices.
        if (length >= 2) {
            // Zwei Schlafsäcke nebeneinander, immer zwei verschiedene Farben.
            String other = "orange".equals(color) ? "blue" : "orange";
            String[] bags = {"olive", other};
            for (int i = 0; i < bags.length; i++) {
                for (Placement s : sleepingBag(bags[i], back)) {
                    // Bag i is shifted right by i+1 onto the inner cells marked AIR earlier, and
                    // these bag entries follow those AIR entries in the list. Length 3 gives 18 +
                    // 2 + 4 = 24 placements.
                    list.add(new Placement(s.offset().m_5484_(right, i + 1), s.state()));
                }
            }
        }
        return list;
    }

    /**
     * Grillplatz: unangezündeter Grill im Anker, drei Sitzplätze im Abstand von
     * zwei Blöcken, dem Grill zugewandt.
     */
    public static List<Placement> grillPlace(Direction facing) {
        List<Placement> list = new ArrayList<>();
        list.add(new Placement(BlockPos.f_121853_,
            ((BlockState) ((BlockState) LeisureBlocks.BBQ_GRILL.get().m_49966_()
                .m_61124_(CampfireBlock.f_51227_, false))
                .m_61124_(CampfireBlock.f_51230_, facing))));
        // Each seat takes the opposite of the direction it was offset along, so all three face the
        // anchor.
        Direction right = right(facing);
        // Holzstamm vorn, Campingstuhl rechts, zweiter Holzstamm links.
        list.add(new Placement(BlockPos.f_121853_.m_5484_(facing, 2),
            ((BlockState) LeisureBlocks.LOG_SEAT.get().m_49966_()
                .m_61124_(HorizontalDirectionalBlock.f_54117_, facing.m_122424_()))));
        list.add(new Placement(BlockPos.f_121853_.m_5484_(right, 2),
            ((BlockState) LeisureBlocks.CAMPING_CHAIR.get().m_49966_()
                .m_61124_(HorizontalDirectionalBlock.f_54117_, right.m_122424_()))));
        list.add(new Placement(BlockPos.f_121853_.m_5484_(right.m_122424_(), 2),
            ((BlockState) LeisureBlocks.LOG_SEAT.get().m_49966_()
                .m_61124_(HorizontalDirectionalBlock.f_54117_, right))));
        return list;
    }

    /**
     * Wandbild {@code variant} aus Breite x Höhe Kacheln, vom Anker aus nach
     * unten gelegt.
     */
    public static List<Placement> mural(String variant, Direction facing) {
        List<Placement> list = new ArrayList<>();
        GraffitiBlock block = LeisureBlocks.GRAFFITI.get(variant).get();
        // Uses m_122428_ rather than the right(facing) helper that the other structures use.
        Direction right = facing.m_122428_();
        for (int row = 0; row < block.height(); row++) {
            for (int col = 0; col < block.width(); col++) {
                // Tiles are numbered row by row from the anchor. With width 3, row 1 column 2 gets
                // TILE 5, and the last tile is width × height − 1.
                list.add(new Placement(
                    BlockPos.f_121853_.m_5484_(right, col).m_6625_(row),
                    ((BlockState) block.m_49966_()
                        .m_61124_(HorizontalDirectionalBlock.f_54117_, facing))
                        .m_61124_(LeisureProperties.TILE, row * block.width() + col)));
            }
        }
        return list;
    }

    /**
     * Shortcut for variant 0.
     */
    public static List<Placement> advertisingColumn(Direction facing) {
        return advertisingColumn(facing, 0);
    }

    /**
     * Dreiteilige Werbesäule; {@code variant} wird auf 0 bis 7 abgebildet.
     */
    public static List<Placement> advertisingColumn(Direction facing, int variant) {
        // floorMod keeps the value within 0..7 even for negative input, so -1 becomes 7 and 9
        // becomes 1.
        BlockState column = ((BlockState) ((BlockState) LeisureBlocks.ADVERTISING_COLUMN.get().m_49966_()
            .m_61124_(HorizontalDirectionalBlock.f_54117_, facing))
            .m_61124_(LeisureProperties.COLUMN_VARIANT, Math.floorMod(variant, 8)));
        return List.of(
            new Placement(BlockPos.f_121853_, column.m_61124_(LeisureProperties.COLUMN_PART, LeisureProperties.ColumnPart.BOTTOM)),
            new Placement(BlockPos.f_121853_.m_7494_(), column.m_61124_(LeisureProperties.COLUMN_PART, LeisureProperties.ColumnPart.MIDDLE)),
            new Placement(BlockPos.f_121853_.m_6630_(2), column.m_61124_(LeisureProperties.COLUMN_PART, LeisureProperties.ColumnPart.TOP)));
    }

    /**
     * Zweiteilige Anschlagtafel: linke Hälfte im Anker, rechte Hälfte gegen den
     * Uhrzeigersinn daneben.
     */
    public static List<Placement> noticeBoard(Direction facing) {
        BlockState state = LeisureBlocks.NOTICE_BOARD.get().m_49966_()
            .m_61124_(HorizontalDirectionalBlock.f_54117_, facing);
        Direction right = right(facing);
        // LEFT stays at the anchor, and RIGHT goes one step toward the opposite of right(facing).
        // Both halves share facing, and the returned list is unmodifiable.
        return List.of(
            new Placement(BlockPos.f_121853_, state.m_61124_(LeisureProperties.BOARD_PART, LeisureProperties.BoardPart.LEFT)),
            new Placement(BlockPos.f_121853_.m_121945_(right.m_122424_()),
                state.m_61124_(LeisureProperties.BOARD_PART, LeisureProperties.BoardPart.RIGHT)));
    }
}
