/*
 * Holds a sign's content as immutable data and converts it to a single string for storage and
 * back. The factories choose a size from the text lengths and put the posts under the outer
 * columns. encode and decode use ASCII control characters as delimiters, and clean() keeps these
 * out of every text, so user text never disturbs the splitting. Equality and hashing go through
 * encode(), so two contents are equal exactly when they encode alike.
 */
package com.ixnovik.roadnetwork.roadsign;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * What a road sign shows: a style, its rows and the board size in cells. A text may hold a German
 * and an English version joined by the unit separator (0x1F, see {@link #pair}); {@link #localized}
 * picks one. {@link #encode()} gives the string kept in the block entity.
 */
public final class RoadSignContent {
    /** Joins the German and the English version of a text. */
    public static final char SEPARATOR = 0x1F;
    /** Widest board, in cells (the render box reaches seven blocks to the side). */
    public static final int MAX_WIDTH = 7;
    public static final int MAX_HEIGHT = 3;
    public static final int MAX_ROWS = 6;
    private static final int MAX_TEXT = 64;
    private static final String VERSION = "1";
    /**
     * FIELD, ROW and ITEM separate header fields, rows and row items in encode(). All three are
     * ISO control characters, so clean() turns any of them in a text into a space.
     */
    private static final char FIELD = 0x1D;
    private static final char ROW = 0x1E;
    private static final char ITEM = 0x1C;

    public enum Style {
        /** Yellow direction board with arrows. */
        DIRECTION,
        /** White table of destinations with dividers. */
        TABLE,
        /** White board with plain lines. */
        NOTICE,
        /** Place-name sign: the place, then a line under it. */
        PLACE,
        /** Square tunnel sign with the clearance. */
        TUNNEL,
        /** Square dead-end sign. */
        DEAD_END,
        /** Triangular road-works warning. */
        ROADWORKS
    }

    public enum Arrow {
        NONE,
        LEFT,
        HALF_LEFT,
        STRAIGHT,
        HALF_RIGHT,
        RIGHT
    }

    /** One line: text, optional road shield, optional distance, arrow. */
    public record Row(String text, String shield, String distance, Arrow arrow) {
        public Row {
            text = clean(text);
            shield = clean(shield);
            distance = clean(distance);
            Objects.requireNonNull(arrow, "arrow");
        }

        public Row(String text) {
            this(text, "", "", Arrow.NONE);
        }
    }

    private final Style style;
    private final List<Row> rows;
    private final int width;
    private final int height;
    private final boolean small;
    private final int[] postColumns;

    /**
     * Checks the row count, the size in cells and that there are one or two post columns inside
     * the width. It then copies the rows and the posts, so later changes by the caller have no
     * effect.
     */
    public RoadSignContent(Style style, List<Row> rows, int width, int height, boolean small, int[] postColumns) {
        this.style = Objects.requireNonNull(style, "style");
        this.rows = List.copyOf(rows);
        if (this.rows.size() > MAX_ROWS) {
            throw new IllegalArgumentException("too many rows: " + this.rows.size());
        }
        if (width < 1 || width > MAX_WIDTH || height < 1 || height > MAX_HEIGHT) {
            throw new IllegalArgumentException("sign size " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        this.small = small;
        if (postColumns.length < 1 || postColumns.length > 2) {
            throw new IllegalArgumentException("a sign stands on one or two posts");
        }
        for (int column : postColumns) {
            if (column < 0 || column >= width) {
                throw new IllegalArgumentException("post column " + column + " outside width " + width);
            }
        }
        this.postColumns = postColumns.clone();
    }

    /** A board of the given style, sized to its rows. */
    public static RoadSignContent board(Style style, List<Row> rows) {
        if (style != Style.DIRECTION && style != Style.TABLE && style != Style.NOTICE) {
            throw new IllegalArgumentException("not a board style: " + style);
        }
        int longest = 0;
        for (Row row : rows) {
            // A row's length is its text, distance and shield, each at its longer language, plus 3
            // for an arrow and 1 when a distance is present. For example, 6 text chars, 5 distance
            // chars and an arrow give 6 + 5 + 3 + 1 = 15.
            int length = displayLength(row.text()) + displayLength(row.distance()) + displayLength(row.shield())
                    + (row.arrow() == Arrow.NONE ? 0 : 3) + (row.distance().isEmpty() ? 0 : 1);
            longest = Math.max(longest, length);
        }
        // About five characters fit in one cell at the board's text size.
        int width = Math.max(2, Math.min(MAX_WIDTH, (longest + 4) / 5 + 1));
        // With the longest row at 15, the width is (15 + 4) / 5 + 1 = 4 cells. Three rows give a
        // height of (3 + 1) / 2 = 2, so each cell holds two rows, and both values are clamped
        // between their minimum and MAX_WIDTH or MAX_HEIGHT.
        int height = Math.max(1, Math.min(MAX_HEIGHT, (rows.size() + 1) / 2));
        return new RoadSignContent(style, rows, width, height, false, posts(width));
    }

    /** A place-name sign. */
    public static RoadSignContent place(String name, String line) {
        // A null or empty second line gives a one-row sign.
        List<Row> rows = line == null || line.isEmpty() ? List.of(new Row(name)) : List.of(new Row(name), new Row(line));
        // Four characters fit per cell here, so a 10-character name gives (10 + 3) / 4 + 1 = 4
        // cells, clamped to between 2 and MAX_WIDTH.
        int width = Math.max(2, Math.min(MAX_WIDTH, (Math.max(displayLength(name), displayLength(line)) + 3) / 4 + 1));
        return new RoadSignContent(Style.PLACE, rows, width, 1, false, posts(width));
    }

    /** A small square or triangular sign on one post. */
    public static RoadSignContent small(Style style, String text) {
        if (style != Style.TUNNEL && style != Style.DEAD_END && style != Style.ROADWORKS) {
            throw new IllegalArgumentException("not a small style: " + style);
        }
        // A null or empty text gives a sign with no rows; small signs are always 1 by 1 on post 0.
        List<Row> rows = text == null || text.isEmpty() ? List.of() : List.of(new Row(text));
        return new RoadSignContent(style, rows, 1, 1, true, new int[]{0});
    }

    private static int[] posts(int width) {
        return width == 1 ? new int[]{0} : new int[]{0, width - 1};
    }

    public Style style() {
        return style;
    }

    public List<Row> rows() {
        return rows;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public boolean small() {
        return small;
    }

    /** Face cells that stand on posts. */
    public int[] postColumns() {
        return postColumns.clone();
    }

    /** The content with every paired text resolved to German or English. */
    public RoadSignContent localized(boolean german) {
        List<Row> resolved = new ArrayList<>(rows.size());
        for (Row row : rows) {
            resolved.add(new Row(pick(row.text(), german), pick(row.shield(), german),
                    pick(row.distance(), german), row.arrow()));
        }
        return new RoadSignContent(style, resolved, width, height, small, postColumns);
    }

    /**
     * Both halves are cleaned first, so a null half becomes empty: pair(null, "Exit") gives the
     * separator followed by Exit.
     */
    public static String pair(String german, String english) {
        return clean(german) + SEPARATOR + clean(english);
    }

    /** The German part of a line; a line without separator is returned whole. */
    public static String german(String line) {
        int at = line.indexOf(SEPARATOR);
        return at < 0 ? line : line.substring(0, at);
    }

    /** The English part of a line; a line without separator is returned whole. */
    public static String english(String line) {
        int at = line.indexOf(SEPARATOR);
        return at < 0 ? line : line.substring(at + 1);
    }

    private static String pick(String line, boolean german) {
        return german ? german(line) : english(line);
    }

    /** Length of the longer language version. */
    static int displayLength(String line) {
        // A null line counts as 0. For a paired line with an 8-character German half and a
        // 4-character English half, the result is 8, so sizing fits the longer language.
        if (line == null) {
            return 0;
        }
        return Math.max(german(line).length(), english(line).length());
    }

    public String encode() {
        StringBuilder out = new StringBuilder();
        // Writes six header fields joined by FIELD: the version, style name, width, height, 1 or 0
        // for small, and the posts joined by commas (0,3 for a 4-wide board).
        out.append(VERSION).append(FIELD).append(style.name()).append(FIELD).append(width).append(FIELD)
                .append(height).append(FIELD).append(small ? '1' : '0').append(FIELD);
        for (int i = 0; i < postColumns.length; i++) {
            if (i > 0) {
                out.append(',');
            }
            out.append(postColumns[i]);
        }
        // Each row starts with ROW and holds four parts joined by ITEM: text, shield, distance and
        // arrow name. A sign with no rows encodes as the header alone.
        for (Row row : rows) {
            out.append(ROW).append(row.text()).append(ITEM).append(row.shield()).append(ITEM)
                    .append(row.distance()).append(ITEM).append(row.arrow().name());
        }
        return out.toString();
    }

    /** The content encoded by {@link #encode()}, or null for an empty or malformed string. */
    public static RoadSignContent decode(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return null;
        }
        try {
            // The limit of -1 keeps trailing empty parts, so an empty last field still counts
            // toward the exact lengths checked below.
            String[] parts = encoded.split(String.valueOf(ROW), -1);
            String[] head = parts[0].split(String.valueOf(FIELD), -1);
            if (head.length != 6 || !VERSION.equals(head[0])) {
                return null;
            }
            Style style = Style.valueOf(head[1]);
            int width = Integer.parseInt(head[2]);
            int height = Integer.parseInt(head[3]);
            boolean small = "1".equals(head[4]);
            // An empty post field fails parseInt, and the catch turns that into null.
            int[] posts = Arrays.stream(head[5].split(",")).mapToInt(Integer::parseInt).toArray();
            List<Row> rows = new ArrayList<>(parts.length - 1);
            for (int i = 1; i < parts.length; i++) {
                String[] item = parts[i].split(String.valueOf(ITEM), -1);
                if (item.length != 4) {
                    return null;
                }
                rows.add(new Row(item[0], item[1], item[2], Arrow.valueOf(item[3])));
            }
            // The constructor repeats every size, row and post check. An encoded string that
            // breaks one of them, like an unknown style or arrow name or a bad number, decodes to
            // null through the catch.
            return new RoadSignContent(style, rows, width, height, small, posts);
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    /** Drops control characters other than the language separator and bounds the length. */
    private static String clean(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(Math.min(text.length(), MAX_TEXT * 2 + 1));
        // Stops once 129 chars are kept, enough for two 64-character versions and their separator.
        for (int i = 0; i < text.length() && out.length() < MAX_TEXT * 2 + 1; i++) {
            char c = text.charAt(i);
            out.append(c == SEPARATOR || !Character.isISOControl(c) ? c : ' ');
        }
        return out.toString();
    }

    @Override
    public boolean equals(Object other) {
        // Compares encodings, so contents built by different factories are equal when their style,
        // size, posts and rows encode alike; the post arrays are compared by content through the
        // string.
        return other instanceof RoadSignContent content && encode().equals(content.encode());
    }

    @Override
    public int hashCode() {
        return encode().hashCode();
    }

    @Override
    public String toString() {
        // Swaps the delimiter characters for visible ones so the encoding can be read.
        return "RoadSignContent[" + encode().replace(FIELD, '|').replace(ROW, '/').replace(ITEM, ';')
                .replace(SEPARATOR, '~') + "]";
    }
}
