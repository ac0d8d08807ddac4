/*
 * Draws road-sign block entities from hand-built coloured quads and submitted text.
 * extractRenderState copies the facing, yaw, reader-specific content and two post drops into a
 * State. submit then centres and rotates the pose, draws the posts, and picks one of four shape
 * builders by content style. Each builder sends its paint as custom geometry first and its text
 * through the font afterwards. Every vertex samples one texel of a single texture, so the vertex
 * colours carry all the paint. Fixed Z depths (plate face, LAYER_1, LAYER_2, TEXT_Z) decide which
 * overlapping layer shows in front.
 */
package com.ixnovik.roadnetwork.roadsign.client;

import com.ixnovik.roadnetwork.roadsign.RoadSignBlock;
import com.ixnovik.roadnetwork.roadsign.RoadSignBlockEntity;
import com.ixnovik.roadnetwork.roadsign.RoadSignContent;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Draws road signs as custom geometry - the posts, then the face plate, its
 * frame and the symbols on it - with the text submitted through the font
 * renderer on top.
 */
public final class RoadSignRenderer implements BlockEntityRenderer<RoadSignBlockEntity> {

    /**
     * Every vertex samples this texture at UV (0.5, 0.5), so only that texel is read and the
     * per-vertex colour sets the visible paint.
     */
    static final Identifier WHITE =
        Identifier.fromNamespaceAndPath("b7_roads", "textures/entity/road_sign/white.png");

    /**
     * Colours are packed ARGB with a full alpha byte; shade keeps that byte and scales only the
     * RGB channels.
     */
    static final int YELLOW = 0xFFF2B300;
    static final int BLACK = 0xFF151515;
    static final int WHITE_PAINT = 0xFFF2F2EE;
    static final int BLUE = 0xFF1C56A3;
    static final int RED = 0xFFC2141D;
    static final int BACK = 0xFF8D9297;
    static final int EDGE = 0xFF6C7176;

    /**
     * THICK is the plate's half-thickness, with the face at +THICK and the back at -THICK. PAD is
     * the inset from the board's top edge to the first row and from its side edges to the row
     * content.
     */
    private static final float THICK = 0.03f;
    private static final float PAD = 0.07f;
    /**
     * Paint layers stack in front of the plate face at increasing Z (0.03 face, 0.04, just under
     * 0.05, then text at 0.06), so fills drawn at LAYER_2 cover borders drawn at LAYER_1 without
     * z-fighting.
     */
    static final float LAYER_1 = 0.04f;
    static final float LAYER_2 = 0.049999997f;
    static final float TEXT_Z = 0.06f;

    private final Font font;

    /**
     * Posts span Z from -0.225 to -0.0375, wholly behind the plate's back face at -0.03. POST_HALF
     * makes each post 0.188 wide.
     */
    static final float POST_FRONT = -0.0375f;
    static final float POST_BACK = -0.225f;
    static final float POST_HALF = 0.094f;
    static final int POST = 0xFF9EA4A9;

    /**
     * The font is kept both to measure strings for layout and shortening and to build the node
     * collector in m_6922_.
     */
    public RoadSignRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.font();
    }

    /**
     * Draws one sign for the frame: its state is taken from the block entity, then submitted
     * through a node collector over the frame's buffers.
     */
    @Override
    public void m_6922_(RoadSignBlockEntity sign, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
                        int packedLight, int packedOverlay) {
        // The node collector can only be built over a BufferSource, so any other buffer type draws
        // nothing.
        if (!(buffers instanceof MultiBufferSource.BufferSource source)) {
            return;
        }
        // A zero camera position and no crumbling overlay are passed. The caller's packed light
        // then overwrites lightCoords, and submit receives a null camera, which it never reads.
        State state = createRenderState();
        extractRenderState(sign, state, partialTick, Vec3.ZERO, null);
        state.lightCoords = packedLight;
        submit(state, poseStack, new SubmitNodeCollector(source, font), null);
    }

    public State createRenderState() {
        return new State();
    }

    public void extractRenderState(
        RoadSignBlockEntity sign,
        State state,
        float partialTickTime,
        Vec3 cameraPosition,
        ModelFeatureRenderer.@Nullable CrumblingOverlay crumblingOverlay
    ) {
        // Everything submit needs is copied here, so submit reads only the State and never the
        // block entity.
        state.blockPos = sign.getBlockPos();
        state.blockState = sign.getBlockState();
        state.breakProgress = crumblingOverlay;
        // Block states without the FACING property fall back to NORTH instead of failing in
        // getValue.
        state.facing = sign.getBlockState().hasProperty(RoadSignBlock.FACING)
            ? sign.getBlockState().getValue(RoadSignBlock.FACING)
            : Direction.NORTH;
        // The content variant comes from germanReader, so the sign's text follows the client's
        // active language.
        state.content = sign.content(germanReader());
        state.yaw = sign.yaw();
        // Only the first two post drops are copied, matching the fixed two-element drops array in
        // State.
        state.drops[0] = sign.drop(0);
        state.drops[1] = sign.drop(1);
    }

    /** German doublet = German reader. */
    static boolean germanReader() {
        // This is true only when the active language maps the key to exactly "%1$s". An unmapped
        // key returns the "%2$s" default, which compares false.
        return "%1$s".equals(Language.getInstance().getOrDefault("text.b7_roads.localized_pair", "%2$s"));
    }

    /**
     * Null content draws nothing. Otherwise the pose is moved to the block's bottom centre and
     * turned by the negated facing rotation, then by the negated extra yaw. A zero yaw skips the
     * second rotation. The push here is balanced by the pop at the end.
     */
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        RoadSignContent content = state.content;
        if (content == null) {
            return;
        }

        poseStack.pushPose();
        poseStack.translate(0.5f, 0.0f, 0.5f);
        poseStack.rotate(Axis.YP.rotationDegrees(-state.facing.toYRot()));
        if (state.yaw != 0.0f) {
            poseStack.rotate(Axis.YP.rotationDegrees(-state.yaw));
        }

        int light = state.lightCoords;
        // Posts are drawn before the style switch, so a style matched by no case still gets its
        // posts but no face.
        posts(poseStack, collector, content, state.drops, light);
        switch (content.style()) {
            case DIRECTION, TABLE, NOTICE -> board(poseStack, collector, content, light);
            case PLACE -> placeSign(poseStack, collector, content, light);
            case TUNNEL, DEAD_END -> squareSign(poseStack, collector, content, light);
            case ROADWORKS -> triangleSign(poseStack, collector, content, light);
            default -> {
            }
        }
        poseStack.popPose();
    }

    // board

    private void board(PoseStack poseStack, SubmitNodeCollector collector, RoadSignContent content, int light) {
        // X runs from -0.5 to width - 0.5, so the board starts at the block's west edge after the
        // centring translate. For example, width 3 gives -0.5 to 2.5.
        float left = -0.5f;
        float right = content.width() - 0.5f;
        float bottom = 0.0f;
        float top = content.height();

        // Only DIRECTION boards are yellow; TABLE and NOTICE use the white paint.
        int plateColour = content.style() == RoadSignContent.Style.DIRECTION ? YELLOW : WHITE_PAINT;
        // The row area is the height minus 0.14 (PAD at top and bottom), divided by at least 1 so
        // zero rows cannot divide by zero. For example, height 2 with 3 rows gives a rowHeight of
        // 0.62, and textSize is min(0.34, 0.341) = 0.34.
        float rowHeight = (top - bottom - 0.14f) / Math.max(1, content.rows().size());
        float textSize = Math.min(0.34f, rowHeight * 0.55f);

        collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(WHITE), (pose, consumer) -> {
            plate(pose, consumer, left, bottom, right, top, plateColour, light);
            // The black frame sits 0.045 inside the plate edge, with a 0.03 stroke drawn inward
            // from those bounds.
            frame(pose, consumer, left + 0.045f, bottom + 0.045f,
                right - 0.045f, top - 0.045f, 0.03f, BLACK, light);

            for (int index = 0; index < content.rows().size(); index++) {
                RoadSignContent.Row row = content.rows().get(index);
                // Row i's top is PAD below the board top, stepped down by i row heights; each
                // row's items are centred on rowCentreY.
                float rowTop = top - PAD - rowHeight * index;
                float rowCentreY = rowTop - rowHeight / 2.0f;
                // The arrow fills 80% of the row but is capped at 0.6; a row height of 0.62 gives
                // 0.496.
                float arrowSize = Math.min(rowHeight * 0.8f, 0.6f);

                // STRAIGHT is drawn on the left with the left-pointing arrows. Only RIGHT and
                // HALF_RIGHT go on the right, and any other arrow value draws no arrow.
                boolean arrowLeft = row.arrow() == RoadSignContent.Arrow.LEFT
                    || row.arrow() == RoadSignContent.Arrow.HALF_LEFT
                    || row.arrow() == RoadSignContent.Arrow.STRAIGHT;
                boolean arrowRight = row.arrow() == RoadSignContent.Arrow.RIGHT
                    || row.arrow() == RoadSignContent.Arrow.HALF_RIGHT;

                if (arrowLeft) {
                    // The arrow's centre sits PAD + 0.04 plus half its size in from the board
                    // edge, so its outer edge is PAD + 0.04 from the edge.
                    arrow(pose, consumer, left + PAD + 0.04f + arrowSize / 2.0f, rowCentreY, arrowSize,
                        row.arrow(), BLACK, light);
                }
                if (arrowRight) {
                    arrow(pose, consumer, right - PAD - 0.04f - arrowSize / 2.0f, rowCentreY, arrowSize,
                        row.arrow(), BLACK, light);
                }

                // Shield background: black border around a yellow fill
                if (!row.shield().isEmpty()) {
                    // The black rect at LAYER_1 and the yellow rect inset 0.025 at LAYER_2 leave a
                    // 0.025 black border. The yellow is in front only because LAYER_2 is the
                    // larger Z.
                    float shieldLeft = shieldX(row, left, arrowSize, arrowLeft);
                    float shieldWidth = shieldWidth(row.shield(), textSize);
                    float shieldHeight = textSize * 1.25f;
                    rect(pose, consumer, shieldLeft, rowCentreY - shieldHeight / 2.0f,
                        shieldLeft + shieldWidth, rowCentreY + shieldHeight / 2.0f, LAYER_1, BLACK, light);
                    rect(pose, consumer, shieldLeft + 0.025f, rowCentreY - shieldHeight / 2.0f + 0.025f,
                        shieldLeft + shieldWidth - 0.025f, rowCentreY + shieldHeight / 2.0f - 0.025f,
                        LAYER_2, YELLOW, light);
                }

                // Dividers are drawn only between rows, never below the last one. Each is a
                // 0.016-tall black strip centred on the row boundary, inset 0.12 from both sides.
                if (content.style() == RoadSignContent.Style.TABLE && index + 1 < content.rows().size()) {
                    rect(pose, consumer, left + 0.12f, rowTop - rowHeight - 0.008f,
                        right - 0.12f, rowTop - rowHeight + 0.008f, LAYER_1, BLACK, light);
                }
            }
        });

        // Text is submitted separately through the font renderer, on top of the painted geometry.
        for (int index = 0; index < content.rows().size(); index++) {
            RoadSignContent.Row row = content.rows().get(index);
            // These positions repeat the geometry pass's formulas and must stay identical to it,
            // or the text drifts off its arrows and shield.
            float rowCentreY = top - PAD - rowHeight * index - rowHeight / 2.0f;
            float arrowSize = Math.min(rowHeight * 0.8f, 0.6f);
            boolean arrowLeft = row.arrow() == RoadSignContent.Arrow.LEFT
                || row.arrow() == RoadSignContent.Arrow.HALF_LEFT
                || row.arrow() == RoadSignContent.Arrow.STRAIGHT;
            boolean arrowRight = row.arrow() == RoadSignContent.Arrow.RIGHT
                || row.arrow() == RoadSignContent.Arrow.HALF_RIGHT;

            // Without a shield, text starts where a shield would; with one, it starts 0.10 past
            // the shield's right edge.
            float contentLeft = left + PAD + 0.08f + (arrowLeft ? arrowSize + 0.08f : 0.0f);
            if (!row.shield().isEmpty()) {
                float shieldLeft = shieldX(row, left, arrowSize, arrowLeft);
                float shieldWidth = shieldWidth(row.shield(), textSize);
                // Shield text is 0.92 of the row size, centred in a shield that is 0.16 wider than
                // that text, which leaves 0.08 on each side.
                text(poseStack, collector, row.shield(), shieldLeft + shieldWidth / 2.0f, rowCentreY,
                    textSize * 0.92f, BLACK, light, Align.CENTRE);
                contentLeft = shieldLeft + shieldWidth + 0.10f;
            }

            // The distance is right-aligned against the content's right edge, and that edge then
            // moves left by the distance's width plus a 0.18 gap. The place text can therefore
            // only use the space that remains.
            float contentRight = right - PAD - 0.08f - (arrowRight ? arrowSize + 0.08f : 0.0f);
            if (!row.distance().isEmpty()) {
                text(poseStack, collector, row.distance(), contentRight, rowCentreY, textSize, BLACK, light, Align.RIGHT);
                contentRight -= width(row.distance(), textSize) + 0.18f;
            }
            // fit shortens the main text to the gap left between the shield or arrow and the
            // distance.
            text(poseStack, collector, fit(row.text(), contentRight - contentLeft, textSize),
                contentLeft, rowCentreY, textSize, BLACK, light, Align.LEFT);
        }
    }

    /**
     * Returns the left edge of the shield: PAD + 0.08 in from the board, plus the arrow and a 0.08
     * gap when a left arrow is drawn.
     */
    private float shieldX(RoadSignContent.Row row, float left, float arrowSize, boolean arrowLeft) {
        return left + PAD + 0.08f + (arrowLeft ? arrowSize + 0.08f : 0.0f);
    }

    /**
     * The width is measured at the shield's 0.92 text scale, plus 0.16 of margin.
     */
    private float shieldWidth(String shield, float textSize) {
        return width(shield, textSize * 0.92f) + 0.16f;
    }

    // posts

    private static void posts(PoseStack poseStack, SubmitNodeCollector collector, RoadSignContent content,
                              int[] drops, int light) {
        // Small signs get fixed 1.3-high posts; others stop 0.06 below the board top so the posts
        // stay hidden behind the plate.
        float topY = content.small() ? 1.3f : content.height() - 0.06f;
        int[] columns = content.postColumns();
        collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(WHITE), (pose, consumer) -> {
            for (int index = 0; index < columns.length; index++) {
                // Column values are integer block offsets, so each post is centred on a block
                // centre along the sign's X axis.
                float postCentre = columns[index];
                // Each post reaches down by its own drop below the sign block
                float dropOffset = index < drops.length ? -drops[index] : 0.0f;
                box(pose, consumer,
                    postCentre - POST_HALF, dropOffset, POST_BACK,
                    postCentre + POST_HALF, topY, POST_FRONT,
                    POST, light);
            }
        });
    }

    // model primitives

    /** Axis-aligned box with front, back, side and top faces; the sides are shaded darker. */
    private static void box(
        PoseStack.Pose pose, VertexConsumer consumer,
        float minX, float minY, float minZ, float maxX, float maxY, float maxZ,
        int colour, int light
    ) {
        // The box has no bottom face. Both side faces use 82% of the colour to give the post some
        // apparent shading.
        int darker = shade(colour, 0.82f);
        face(pose, consumer, new float[][] {
            { minX, minY, maxZ }, { maxX, minY, maxZ }, { maxX, maxY, maxZ }, { minX, maxY, maxZ } },
            colour, light, 0, 0, 1);
        face(pose, consumer, new float[][] {
            { maxX, minY, minZ }, { minX, minY, minZ }, { minX, maxY, minZ }, { maxX, maxY, minZ } },
            colour, light, 0, 0, -1);
        face(pose, consumer, new float[][] {
            { minX, minY, minZ }, { minX, minY, maxZ }, { minX, maxY, maxZ }, { minX, maxY, minZ } },
            darker, light, -1, 0, 0);
        face(pose, consumer, new float[][] {
            { maxX, minY, maxZ }, { maxX, minY, minZ }, { maxX, maxY, minZ }, { maxX, maxY, maxZ } },
            darker, light, 1, 0, 0);
        face(pose, consumer, new float[][] {
            { minX, maxY, maxZ }, { maxX, maxY, maxZ }, { maxX, maxY, minZ }, { minX, maxY, minZ } },
            colour, light, 0, 1, 0);
    }

    /**
     * Each RGB channel is masked to 8 bits, scaled and truncated, and the alpha byte is kept. For
     * example, POST 0xFF9EA4A9 at 0.82 becomes 0xFF81868A.
     */
    private static int shade(int colour, float factor) {
        return (colour & 0xFF000000)
            | ((int) (((colour >> 16) & 0xFF) * factor) << 16)
            | ((int) (((colour >> 8) & 0xFF) * factor) << 8)
            | (int) ((colour & 0xFF) * factor);
    }

    private static void face(PoseStack.Pose pose, VertexConsumer consumer, float[][] corners, int colour, int light,
                             int normalX, int normalY, int normalZ) {
        // The four corners are emitted in the order given, so the caller's corner order sets the
        // winding; the normal is transformed by the pose.
        for (float[] corner : corners) {
            consumer.addVertex(pose, corner[0], corner[1], corner[2])
                .setColor(colour)
                .setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, normalX, normalY, normalZ);
        }
    }

    // single-board shapes

    private void placeSign(PoseStack poseStack, SubmitNodeCollector collector, RoadSignContent content, int light) {
        float left = -0.5f;
        float right = content.width() - 0.5f;
        float top = content.height();
        // The first row is the place name and the second is the sub line; a missing row becomes an
        // empty string, which text skips.
        String placeLine = content.rows().isEmpty() ? "" : content.rows().get(0).text();
        String subLine = content.rows().size() < 2 ? "" : content.rows().get(1).text();

        collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(WHITE), (pose, consumer) -> {
            plate(pose, consumer, left, 0.0f, right, top, YELLOW, light);
            frame(pose, consumer, left + 0.06f, 0.06f, right - 0.06f, top - 0.06f, 0.045f, BLACK, light);
        });

        // Place name, with an optional smaller second line below it
        float maxWidth = (right - left) - 0.36f;
        // The name size is 30% of the board height, capped at 0.46; for example, height 1 gives
        // 0.30. With a sub line, the name moves up to 60% of the height and the sub line at 48%
        // size sits at 27%.
        float placeSize = Math.min(0.46f, top * 0.30f);
        float textCentre = (left + right) / 2.0f;
        text(poseStack, collector, fit(placeLine, maxWidth, placeSize), textCentre,
            subLine.isEmpty() ? top / 2.0f : top * 0.60f, placeSize, BLACK, light, Align.CENTRE);
        if (!subLine.isEmpty()) {
            float smallSize = placeSize * 0.48f;
            text(poseStack, collector, fit(subLine, maxWidth, smallSize), textCentre, top * 0.27f,
                smallSize, BLACK, light, Align.CENTRE);
        }
    }

    private void squareSign(PoseStack poseStack, SubmitNodeCollector collector, RoadSignContent content, int light) {
        // The blue face is a fixed 0.9-square centred on X 0, spanning Y 0.42 to 1.32 whatever the
        // content's width. The optional white plate below spans Y 0 to 0.36.
        float half = 0.45f;
        float postTop = 0.36f;
        float blueBottom = postTop + 0.06f;
        float blueTop = blueBottom + half * 2.0f;
        boolean tunnel = content.style() == RoadSignContent.Style.TUNNEL;
        // The first row's text, when not empty, adds the lower plate and is printed on it.
        String maxHeight = content.rows().isEmpty() ? "" : content.rows().get(0).text();

        collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(WHITE), (pose, consumer) -> {
            plate(pose, consumer, -half, blueBottom, half, blueTop, BLUE, light);
            frame(pose, consumer, -half + 0.04f, blueBottom + 0.04f, half - 0.04f, blueTop - 0.04f,
                0.025f, WHITE_PAINT, light);

            if (tunnel) {
                float archDepth = 0.04f;
                float centreY = (blueBottom + blueTop) / 2.0f;
                // The blue half-disc of radius 0.20 at LAYER_2 covers the middle of the white one
                // of radius 0.30, which leaves a white arch band 0.10 wide. A 0.04-tall white
                // strip then closes the base.
                arch(pose, consumer, 0.0f, centreY - 0.22f, 0.30f, LAYER_1, WHITE_PAINT, light);
                arch(pose, consumer, 0.0f, centreY - 0.22f, 0.20f, LAYER_2, BLUE, light);
                rect(pose, consumer, -0.30f, centreY - 0.26f, 0.30f, centreY - 0.22f,
                    archDepth, WHITE_PAINT, light);
            } else {
                // Dead-end symbol: white stem with a red bar across the top
                float centreY = (blueBottom + blueTop) / 2.0f;
                float barDepth = 0.04f;
                // The stem runs from 0.30 below the centre to 0.12 above it, and the 0.5-wide red
                // bar sits directly above, up to 0.27. Both are at LAYER_1's depth, which is in
                // front of the blue face.
                rect(pose, consumer, -0.07f, centreY - 0.30f, 0.07f, centreY + 0.12f, barDepth, WHITE_PAINT, light);
                rect(pose, consumer, -0.25f, centreY + 0.12f, 0.25f, centreY + 0.27f, barDepth, RED, light);
            }

            if (!maxHeight.isEmpty()) {
                plate(pose, consumer, -half, 0.0f, half, postTop, WHITE_PAINT, light);
                frame(pose, consumer, -half + 0.03f, 0.03f, half - 0.03f, postTop - 0.03f, 0.02f, BLACK, light);
            }
        });

        if (!maxHeight.isEmpty()) {
            float heightSize = 0.15f;
            // The text is centred in the lower plate and may use up to 0.78 of its width.
            text(poseStack, collector, fit(maxHeight, (half * 2.0f) - 0.12f, heightSize), 0.0f, postTop / 2.0f,
                heightSize, BLACK, light, Align.CENTRE);
        }
    }

    private void triangleSign(PoseStack poseStack, SubmitNodeCollector collector, RoadSignContent content, int light) {
        // The base runs from -half/2 to half/2, so the side is 0.95. A height of half·0.866 (about
        // 0.823, √3/2 of the side) makes the triangle equilateral, with its base at Y 0.46.
        float half = 0.95f;
        float postTop = 0.38f;
        float baseY = postTop + 0.08f;
        float height = half * 0.866f;
        String warning = content.rows().isEmpty() ? "" : content.rows().get(0).text();

        collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(WHITE), (pose, consumer) -> {
            float depth = 0.03f;
            // The red triangle sits at the plate-face depth 0.03, so the white and black layers at
            // LAYER_1 and LAYER_2 draw in front of it.
            triangle(pose, consumer, -half / 2.0f, baseY, half / 2.0f, baseY, 0.0f, baseY + height, depth, RED, light);

            float inset = 0.11f;
            // In an equilateral triangle, moving every edge in by d shifts the base corners in by
            // d·√3 (about 1.73·d) and the apex down by 2·d. That leaves an even red border of 0.11
            // on all three sides.
            triangle(pose, consumer, -half / 2.0f + inset * 1.73f, baseY + inset, half / 2.0f - inset * 1.73f,
                baseY + inset, 0.0f, baseY + height - inset * 2.0f, LAYER_1, WHITE_PAINT, light);

            // Roadworks man
            float cx = -0.04f;
            // All symbol pieces are placed relative to headY, just above the white triangle's
            // inner base, and drawn at LAYER_2 over the white fill.
            float headY = baseY + inset + 0.05f;
            triangle(pose, consumer, 0.02f, headY, 0.24f, headY,
                0.13f, headY + 0.1f, LAYER_2, BLACK, light);
            rect(pose, consumer, cx - 0.035f, headY, cx + 0.035f, headY + 0.20f, LAYER_2, BLACK, light);
            rect(pose, consumer, cx - 0.04f, headY + 0.21f, cx + 0.04f, headY + 0.29f, LAYER_2, BLACK, light);
            quad(pose, consumer, cx + 0.02f, headY + 0.17f, cx + 0.19f, headY + 0.04f,
                cx + 0.20f, headY + 0.06f, cx + 0.03f, headY + 0.19f, LAYER_2, BLACK, light);

            // Supplementary plate
            plate(pose, consumer, -0.45f, 0.0f, 0.45f, postTop, WHITE_PAINT, light);
            frame(pose, consumer, -0.42f, 0.03f, 0.42f, postTop - 0.03f, 0.02f, BLACK, light);
        });

        float textSize = 0.15f;
        // The 0.78 text limit keeps the words inside the 0.84-wide black frame.
        text(poseStack, collector, fit(warning, 0.78f, textSize), 0.0f, postTop / 2.0f, textSize, BLACK, light, Align.CENTRE);
    }

    // painted primitives

    private static void plate(
        PoseStack.Pose pose, VertexConsumer consumer,
        float left, float bottom, float right, float top, int colour, int light
    ) {
        // Thickened board: face at +depth, painted back at -depth, four
        // visible rims between them.
        rect(pose, consumer, left, bottom, right, top, THICK, colour, light);
        // The back uses the reverse corner order of rect and a -1 normal, so it faces away from
        // the sign front.
        back(pose, consumer, left, bottom, right, top, -THICK, BACK, light);
        // The sign of outward chooses both the rim's normal and its corner order, so each rim
        // faces away from the plate.
        edgeX(pose, consumer, left, bottom, top, light, -1);
        edgeX(pose, consumer, right, bottom, top, light, 1);
        edgeY(pose, consumer, bottom, left, right, light, -1);
        edgeY(pose, consumer, top, left, right, light, 1);
    }

    private static void frame(
        PoseStack.Pose pose, VertexConsumer consumer,
        float left, float bottom, float right, float top, float width, int colour, int light
    ) {
        // Four strips are drawn inward from the given bounds, each width thick, and they overlap
        // at the corners. All sit at LAYER_1, in front of the plate face.
        float depth = LAYER_1;
        rect(pose, consumer, left, bottom, right, bottom + width, depth, colour, light);
        rect(pose, consumer, left, top - width, right, top, depth, colour, light);
        rect(pose, consumer, left, bottom, left + width, top, depth, colour, light);
        rect(pose, consumer, right - width, bottom, right, top, depth, colour, light);
    }

    private static void arrow(
        PoseStack.Pose pose, VertexConsumer consumer,
        float cx, float cy, float size, RoadSignContent.Arrow direction, int colour, int light
    ) {
        // Arrow drawn pointing up in local space, then rotated into place
        double angle = switch (direction) {
            // Angles are counter-clockwise turns of the up-pointing arrow, so LEFT (+90°) points
            // to -X and RIGHT (-90°) to +X. STRAIGHT and any other value keep it pointing up.
            case LEFT -> Math.PI / 2.0;
            case HALF_LEFT -> Math.PI / 4.0;
            case HALF_RIGHT -> -Math.PI / 4.0;
            case RIGHT -> -Math.PI / 2.0;
            default -> 0.0;
        };

        // The proportions scale with size; for example, size 0.5 gives a 0.085-wide shaft and a
        // head 0.31 wide and 0.21 long. The shaft ends where the head's base starts.
        float shaftWidth = size * 0.17f;
        float headWidth = size * 0.62f;
        float headLength = size * 0.42f;

        float[][] local = {
            { -shaftWidth / 2.0f, -size * 0.5f }, { shaftWidth / 2.0f, -size * 0.5f },
            { shaftWidth / 2.0f, size * 0.5f - headLength }, { -shaftWidth / 2.0f, size * 0.5f - headLength }
        };
        float[][] head = {
            { -headWidth / 2.0f, size * 0.5f - headLength },
            { headWidth / 2.0f, size * 0.5f - headLength },
            { 0.0f, size * 0.5f }
        };

        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        float[][] outline = new float[4][];
        // Only the four shaft corners are turned here; the head's three points are turned
        // separately below.
        for (int index = 0; index < 4; index++) {
            outline[index] = turn(local[index], cos, sin, cx, cy);
        }
        quad(pose, consumer, outline[0][0], outline[0][1], outline[1][0], outline[1][1],
            outline[2][0], outline[2][1], outline[3][0], outline[3][1], LAYER_1, colour, light);

        float[] tipLeft = turn(head[0], cos, sin, cx, cy);
        float[] tipRight = turn(head[1], cos, sin, cx, cy);
        float[] tip = turn(head[2], cos, sin, cx, cy);
        triangle(pose, consumer, tipLeft[0], tipLeft[1], tipRight[0], tipRight[1],
            tip[0], tip[1], LAYER_1, colour, light);
    }

    private static float[] turn(float[] point, float cos, float sin, float cx, float cy) {
        // Rotates the point about the origin by the angle's cos and sin, then moves it to (cx,
        // cy).
        return new float[] {
            cx + point[0] * cos - point[1] * sin,
            cy + point[0] * sin + point[1] * cos
        };
    }

    private static void arch(
        PoseStack.Pose pose, VertexConsumer consumer,
        float cx, float cy, float radius, float depth, int colour, int light
    ) {
        // Sixteen fan triangles from the centre sweep angles 0 to π, which makes an upper
        // half-disc whose flat side lies on cy.
        int segments = 16;
        for (int index = 0; index < segments; index++) {
            double a0 = Math.PI * index / segments;
            double a1 = Math.PI * (index + 1) / segments;
            triangle(pose, consumer, cx, cy,
                cx + (float) (radius * Math.cos(a0)), cy + (float) (radius * Math.sin(a0)),
                cx + (float) (radius * Math.cos(a1)), cy + (float) (radius * Math.sin(a1)),
                depth, colour, light);
        }
    }

    /**
     * Corners are emitted counter-clockwise in X/Y at a fixed depth, with a +Z normal, so the rect
     * faces the sign's front.
     */
    static void rect(
        PoseStack.Pose pose, VertexConsumer consumer,
        float x0, float y0, float x1, float y1, float depth, int colour, int light
    ) {
        quad(pose, consumer, x0, y0, x1, y0, x1, y1, x0, y1, depth, colour, light);
    }

    private static void triangle(
        PoseStack.Pose pose, VertexConsumer consumer,
        float x0, float y0, float x1, float y1, float x2, float y2, float depth, int colour, int light
    ) {
        // The buffer takes four vertices per face, so a triangle is sent as a quad with its last
        // vertex repeated.
        quad(pose, consumer, x0, y0, x1, y1, x2, y2, x2, y2, depth, colour, light);
    }

    private static void quad(
        PoseStack.Pose pose, VertexConsumer consumer,
        float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3,
        float depth, int colour, int light
    ) {
        // All four vertices get a +Z normal, so every shape built from quad is lit as a
        // front-facing surface.
        vertex(pose, consumer, x0, y0, depth, colour, light, 1);
        vertex(pose, consumer, x1, y1, depth, colour, light, 1);
        vertex(pose, consumer, x2, y2, depth, colour, light, 1);
        vertex(pose, consumer, x3, y3, depth, colour, light, 1);
    }

    private static void back(
        PoseStack.Pose pose, VertexConsumer consumer,
        float left, float bottom, float right, float top, float depth, int colour, int light
    ) {
        // The corner order is the mirror of rect's, so this face is seen from -Z.
        vertex(pose, consumer, left, bottom, depth, colour, light, -1);
        vertex(pose, consumer, left, top, depth, colour, light, -1);
        vertex(pose, consumer, right, top, depth, colour, light, -1);
        vertex(pose, consumer, right, bottom, depth, colour, light, -1);
    }

    /** Painted rim at constant X, running bottom-to-top between the faces. */
    private static void edgeX(
        PoseStack.Pose pose, VertexConsumer consumer,
        float x, float bottom, float top, int light, int outward
    ) {
        // The corner order flips with outward, which keeps each rim's front on the side its normal
        // points to.
        float[][] corners = outward > 0
            ? new float[][] {
                { x, bottom, -THICK }, { x, top, -THICK }, { x, top, THICK }, { x, bottom, THICK } }
            : new float[][] {
                { x, bottom, -THICK }, { x, bottom, THICK }, { x, top, THICK }, { x, top, -THICK } };
        sideQuad(pose, consumer, corners, outward, 0, light);
    }

    /** Painted rim at constant Y, running left-to-right between the faces. */
    private static void edgeY(
        PoseStack.Pose pose, VertexConsumer consumer,
        float y, float left, float right, int light, int outward
    ) {
        float[][] corners = outward > 0
            ? new float[][] {
                { left, y, -THICK }, { left, y, THICK }, { right, y, THICK }, { right, y, -THICK } }
            : new float[][] {
                { left, y, -THICK }, { right, y, -THICK }, { right, y, THICK }, { left, y, THICK } };
        // Rims at constant Y use a Y normal; edgeX passes an X normal to the same helper.
        sideQuad(pose, consumer, corners, 0, outward, light);
    }

    private static void sideQuad(
        PoseStack.Pose pose, VertexConsumer consumer, float[][] corners, int nx, int ny, int light
    ) {
        // Every rim is painted EDGE, whatever the plate's face colour.
        for (float[] corner : corners) {
            consumer.addVertex(pose, corner[0], corner[1], corner[2])
                .setColor(EDGE)
                .setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, 0.0f);
        }
    }

    private static void vertex(
        PoseStack.Pose pose, VertexConsumer consumer,
        float x, float y, float z, int colour, int light, int normalZ
    ) {
        // The normal's X and Y are zero, so this helper only makes faces along Z; rims and box
        // sides set their own normals.
        consumer.addVertex(pose, x, y, z)
            .setColor(colour)
            .setUv(0.5f, 0.5f)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(pose, 0.0f, 0.0f, normalZ);
    }

    // text

    /** Pixel-font scale for a target cap-size in blocks. */
    private static float scale(float textSize) {
        // textSize is the target height in blocks, and dividing by 8 gives blocks per font unit.
        // For example, 0.34 gives 0.0425.
        return textSize / 8.0f;
    }

    private float width(String text, float textSize) {
        return font.width(text) * scale(textSize);
    }

    private String fit(String text, float maxWidth, float textSize) {
        // Text that fits is returned unchanged. Otherwise one character at a time is dropped from
        // the end until the text plus "." fits or one character remains, so a very narrow limit
        // can still overflow.
        if (width(text, textSize) <= maxWidth) {
            return text;
        }
        String shortened = text;
        while (shortened.length() > 1 && width(shortened + ".", textSize) > maxWidth) {
            shortened = shortened.substring(0, shortened.length() - 1);
        }
        // Trailing whitespace is stripped before the dot is added, so a cut at a space ends in
        // "Word." and not "Word .".
        return shortened.strip() + ".";
    }

    private void text(
        PoseStack poseStack, SubmitNodeCollector collector, String text, float x, float y, float textSize,
        int colour, int light, Align align
    ) {
        // Empty strings are skipped, which is how missing rows, shields and distances draw
        // nothing.
        if (text.isEmpty()) {
            return;
        }
        // Visual order handles bidirectional text, and the same sequence is measured here for
        // alignment.
        FormattedCharSequence line = Component.literal(text).getVisualOrderText();
        float scale = scale(textSize);
        float width = font.width(line) * scale;
        float originX = switch (align) {
            case LEFT -> x;
            case CENTRE -> x - width / 2.0f;
            case RIGHT -> x - width;
        };

        poseStack.pushPose();
        // The text layer sits at TEXT_Z, in front of all paint. Starting half a text size above y,
        // with Y flipped below, centres the glyphs vertically on y.
        poseStack.translate(originX, y + textSize * 0.5f, TEXT_Z);
        // The negative Y scale flips font coordinates, whose Y grows downward, so the glyphs stand
        // upright on the sign.
        poseStack.scale(scale, -scale, scale);
        // Text is drawn without a drop shadow, using the polygon-offset display mode.
        collector.submitText(poseStack, 0.0f, 0.0f, line, false, Font.DisplayMode.POLYGON_OFFSET,
            light, colour, 0, 0);
        poseStack.popPose();
    }

    private enum Align {
        LEFT, CENTRE, RIGHT
    }

    public boolean shouldRenderOffScreen() {
        // Rendering does not stop when the block itself leaves the view, since a sign can reach
        // well beyond its block.
        return true;
    }

    public int getViewDistance() {
        // The renderer reports a view distance of 128 blocks.
        return 128;
    }

    public AABB getRenderBoundingBox(RoadSignBlockEntity blockEntity) {
        return renderBoundingBox(blockEntity);
    }

    /** The box the block entity reports to the client's culling. */
    public static AABB renderBoundingBox(RoadSignBlockEntity blockEntity) {
        // The box widens the block by 7 on X and Z, then extends it 4 up and 13 down. For example,
        // a block at Y 64 gives a box from Y 51 to 69.
        return new AABB(blockEntity.getBlockPos()).inflate(7.0, 0.0, 7.0).expandTowards(0.0, 4.0, 0.0)
            .expandTowards(0.0, -13.0, 0.0);
    }

    /**
     * The fields are package-private and filled by extractRenderState. content stays null until
     * then, and submit draws nothing while it is null.
     */
    public static final class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        float yaw;
        final int[] drops = new int[2];
        @Nullable
        RoadSignContent content;
    }
}
