/*
 * Client-side radar HUD: network payloads land in one shared RadarSnapshotStore, and each frame
 * render reads the current view, picks a target and draws a 152×24 compass panel at the top centre
 * of the screen. Below the panel it stacks the recovery layer, an optional mission checklist plate
 * and the trail layer, each placed under the height the previous ones report. The same snapshot
 * also feeds a MissionTrackerApi provider, which can hide the active mission. Hiding it changes
 * which target render and currentTarget choose. Compass bearing smoothing keeps static per-frame
 * state, and reset clears it together with the store.
 */
package de.quavero.settlements.runtime.client;

import de.calsator.world.port201.IPayloadContext;
import de.ixvenia.dtccore.api.MissionTrackerApi;
import de.ixvenia.dtccore.client.ui.DtcUiPalette;
import de.quavero.settlements.runtime.network.RadarSnapshotPayload;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class ClientRadarState {
    static final int WIDTH = 152;
    static final int HEIGHT = 24;
    static final int JADE_VERTICAL_OFFSET = 30;
    /**
     * Upper bound on the mission status plate width; narrower screens shrink it down to a floor of
     * 36.
     */
    static final int MISSION_STATUS_WIDTH = 120;
    static final float JADE_SCALE = 0.70F;
    static final int BACKGROUND = DtcUiPalette.withAlpha(-15922165, 230);
    static final int PANEL = DtcUiPalette.withAlpha(-14803685, 229);
    static final int PANEL_RAISED = DtcUiPalette.withAlpha(-13948634, 233);
    static final int PANEL_DEEP = DtcUiPalette.withAlpha(-15724786, 236);
    static final int BORDER_DARK = -15922165;
    static final int BORDER = -9672868;
    static final int EDGE_LIGHT = -6910338;
    static final int SEAM = -12435654;
    static final int CENTER_MARK = -2831690;
    static final int TICK = DtcUiPalette.withAlpha(-9343900, 140);
    static final int MAJOR_TICK = DtcUiPalette.withAlpha(-5988717, 208);
    static final int TEXT = -1514794;
    static final int MUTED = -5988717;
    static final int TRADER = -7493520;
    static final int MISSION = -2831690;
    static final int AREA_INSIDE = -7493520;
    static final int AREA_NEAR = -2831690;
    static final int AREA_FAR = -4565950;
    /**
     * Indexed by tier minus one, so its six entries cover tiers 1 to 6; tierColor handles anything
     * outside that range.
     */
    private static final int[] TIER_COLORS = {
            -5988717, -7493520, -2831690,
            -4158856, -4565950, -1514794
    };
    private static final Component CARDINAL_NORTH =
            Component.m_237115_("radar.b7_settlements.cardinal.north");
    private static final Component CARDINAL_EAST =
            Component.m_237115_("radar.b7_settlements.cardinal.east");
    private static final Component CARDINAL_SOUTH =
            Component.m_237115_("radar.b7_settlements.cardinal.south");
    private static final Component CARDINAL_WEST =
            Component.m_237115_("radar.b7_settlements.cardinal.west");
    /**
     * Single store shared by the payload handler, render, currentTarget and the mission provider,
     * so all of them see the same latest snapshot.
     */
    private static final RadarSnapshotStore SNAPSHOTS = new RadarSnapshotStore();

    // Compass interpolation state. Smoothing is time-based and restarts when the
    // target identity changes instead of interpolating into the new target.
    private static RadarPresentationModel.Identity trackedTarget;
    /**
     * Bearing in degrees that drawCompass actually places the marker at; it is only updated by
     * smooth, which runs only while a target exists.
     */
    private static double smoothedRelative;
    private static long lastFrameNanos;
    /**
     * Id of the mission the tracker API asked to hide; volatile so a write from setTracked is seen
     * by the next isMissionTracked read on any thread.
     */
    private static volatile String hiddenMissionId = "";
    /**
     * Exposes the radar snapshot to MissionTrackerApi once registerMissionBridge has run.
     */
    private static final MissionTrackerApi.Provider MISSION_PROVIDER = new MissionTrackerApi.Provider() {
        @Override
        public MissionTrackerApi.Snapshot snapshot() {
            return missionSnapshot();
        }

        @Override
        public void setTracked(String missionId, boolean tracked) {
            // Requests for any id other than the current snapshot's present mission are ignored,
            // so stale ids cannot change the hidden state.
            var current = SNAPSHOTS.current();
            if (current == null || !current.missionPresent()
                    || !current.missionId().equals(missionId)) {
                return;
            }
            // Untracking stores the id so isMissionTracked fails for it and the radar falls back
            // to the trader; tracking again replaces the stored id.
            hiddenMissionId = tracked ? "" : missionId;
        }
    };

    private ClientRadarState() {
    }

    /**
     * The context argument is not used; the payload simply replaces the store's state.
     */
    public static void handle(RadarSnapshotPayload payload, IPayloadContext context) {
        SNAPSHOTS.accept(payload);
    }

    public static void registerMissionBridge() {
        MissionTrackerApi.registerProvider("b7_settlements", MISSION_PROVIDER);
    }

    /**
     * Zeroing lastFrameNanos makes the next smooth call snap to the new bearing instead of easing
     * from the old value.
     */
    public static void reset() {
        SNAPSHOTS.clear();
        RadarBiomeLabel.clearCache();
        trackedTarget = null;
        lastFrameNanos = 0L;
        hiddenMissionId = "";
    }

    /**
     * Same target choice as render, for callers outside this class; null when the store has no
     * view.
     */
    static RadarPresentationModel.Target currentTarget() {
        var view = SNAPSHOTS.currentView();
        return view == null ? null : effectiveTarget(view);
    }

    public static void render(GuiGraphics graphics) {
        Minecraft client = Minecraft.m_91087_();
        // Without f_91074_ there is no position or heading to measure from, so nothing is drawn,
        // not even the panel.
        if (client.f_91074_ == null) {
            return;
        }
        var view = SNAPSHOTS.currentView();
        var snapshot = view == null ? null : view.snapshot();
        var target = view == null ? null : effectiveTarget(view);
        int x = panelX(graphics.m_280182_());
        int y = 4;
        drawPanel(graphics, x, y);
        // Stays 0 without a target; drawCompass then returns before reading smoothedRelative, so
        // the stale value is never shown.
        double relative = 0;
        if (target != null) {
            // Aims at the block centre (+0.5) so the bearing does not skew toward the block's
            // corner.
            relative = CompassMath.relativeDegrees(
                    client.f_91074_.m_20185_(), client.f_91074_.m_20189_(), client.f_91074_.m_146908_(),
                    target.x() + 0.5, target.z() + 0.5);
            smooth(target.identity(), relative);
        }
        // The returned distance label width tells drawBiomeLabel how much of the bottom strip to
        // leave free.
        int mapWidth = drawCompass(graphics, client, x, y, client.f_91074_.m_146908_(),
                target, smoothedRelative);
        drawBiomeLabel(graphics, client, x, y, mapWidth);

        // With y = 4 and HEIGHT = 24, secondary rows start at 29, one pixel below the panel
        // border.
        int secondaryY = y + HEIGHT + 1;
        int usedHeight = RecoveryRadarLayer.draw(graphics, client, x, secondaryY, WIDTH);
        // The mission status plate is only drawn while no external HUD shows the tracker.
        if (!MissionTrackerApi.externalHudVisible() && isMissionTracked(snapshot)) {
            usedHeight += drawMissionStatus(graphics, client, snapshot, x,
                    secondaryY + usedHeight + 1);
        }
        // The trail layer stacks below the recovery and mission rows.
        TrailRadarLayer.draw(graphics, client, x,
                secondaryY + usedHeight + 1, WIDTH);
    }

    /**
     * A hidden or absent mission makes the compass point at the trader only, even when the view
     * carries a mission target.
     */
    private static RadarPresentationModel.Target effectiveTarget(
            RadarSnapshotStore.View view) {
        return isMissionTracked(view.snapshot())
                ? view.target()
                : RadarPresentationModel.traderOnly(view.snapshot());
    }

    private static boolean isMissionTracked(RadarSnapshotPayload snapshot) {
        return snapshot != null && snapshot.missionPresent()
                && !snapshot.missionId().equals(hiddenMissionId);
    }

    private static MissionTrackerApi.Snapshot missionSnapshot() {
        var snapshot = SNAPSHOTS.current();
        if (snapshot == null) {
            return MissionTrackerApi.Snapshot.EMPTY;
        }
        // The active mission is present only when the snapshot says so; completed missions are
        // always mapped, whether or not a mission is active.
        Optional<MissionTrackerApi.ActiveMission> active = snapshot.missionPresent()
                ? Optional.of(toMission(snapshot)) : Optional.empty();
        var completed = snapshot.completedMissions().stream()
                .map(ClientRadarState::toCompletedMission).toList();
        return new MissionTrackerApi.Snapshot(snapshot.revision(), active, completed);
    }

    private static MissionTrackerApi.ActiveMission toMission(RadarSnapshotPayload snapshot) {
        // Trade routes reuse trader-tab keys, while other types build keys from the lower-cased
        // type, e.g. CLEAR_AND_FETCH gives gui.b7_settlements.trader.mission.clear_and_fetch.
        boolean route = snapshot.missionType().equals("TRADE_ROUTE");
        // Locale.ROOT keeps the key stable regardless of the user's default locale.
        String type = snapshot.missionType().toLowerCase(Locale.ROOT);
        String phase = snapshot.missionPhase().toLowerCase(Locale.ROOT);
        String titleKey = route ? "gui.b7_settlements.trader.tab.route"
                : "gui.b7_settlements.trader.mission." + type;
        String descriptionKey = route
                ? "gui.b7_settlements.trader.route_active_no_limit"
                : MissionBriefingPresentation.trackerDescriptionKey(
                        snapshot.primaryName(), snapshot.missionType(), snapshot.missionPhase());
        // Routes have no phase of their own, so the phase key repeats the description key.
        String phaseKey = route ? descriptionKey
                : "gui.b7_settlements.trader.mission_phase." + phase;
        int requiredObjectives = requiredObjectiveMask(snapshot.missionType());
        var mission = new MissionTrackerApi.ActiveMission(snapshot.missionId(),
                route ? MissionTrackerApi.Kind.TRADE_ROUTE : MissionTrackerApi.Kind.MISSION,
                titleKey, descriptionKey, phaseKey,
                MissionBriefingPresentation.poiName(snapshot.primaryName()).getString(),
                snapshot.missionTier(), requiredObjectives, snapshot.objectiveMask(),
                snapshot.areaState(), snapshot.areaSeconds(), isMissionTracked(snapshot));
        // The built mission is handed to B7HaendlerKlient.mission together with the snapshot, and
        // that call's result is what the tracker receives.
        return B7HaendlerKlient.mission(mission, snapshot);
    }

    private static MissionTrackerApi.CompletedMission toCompletedMission(
            RadarSnapshotPayload.CompletedMissionView completed) {
        String type = completed.type().toLowerCase(Locale.ROOT);
        // The type UNKNOWN maps to a fixed history key instead of a per-type key; all completed
        // entries are reported as Kind.MISSION.
        String titleKey = completed.type().equals("UNKNOWN")
                ? "gui.b7_settlements.trader.mission_history.legacy"
                : "gui.b7_settlements.trader.mission." + type;
        return new MissionTrackerApi.CompletedMission(completed.id(),
                MissionTrackerApi.Kind.MISSION, titleKey,
                MissionBriefingPresentation.poiName(completed.poiName()).getString(),
                completed.tier());
    }

    /**
     * Returns the vertical space it used, as plate height plus 2, or 0 when nothing is drawn, so
     * render can place the trail layer underneath.
     */
    private static int drawMissionStatus(GuiGraphics graphics, Minecraft client,
            RadarSnapshotPayload snapshot, int x, int y) {
        if (snapshot == null || !snapshot.missionPresent()) {
            return 0;
        }
        // Trade routes get no status plate.
        if (snapshot.missionType().equals("TRADE_ROUTE")) {
            return 0;
        }
        // Space from the plate's left edge to 4 pixels short of the screen edge; below 36 the
        // checklist would not fit and the plate is skipped.
        int width = Math.max(0, graphics.m_280182_() - x - 4);
        if (width < 36) {
            return 0;
        }
        width = Math.min(MISSION_STATUS_WIDTH, width);
        int objectiveMask = requiredObjectiveMask(snapshot.missionType());
        // Fetch and clear each take a row. The generator row appears only when neither is
        // required. For GENERATOR_AND_CLEAR (0b101), bitCount(0b001) = 1 row, so the generator
        // line is not drawn.
        int rows = Integer.bitCount(objectiveMask & 0b011);
        if (rows == 0 && (objectiveMask & 0b100) != 0) {
            rows = 1;
        }
        // At most 2 rows plus an abort line gives 3 + 14 + 7 = 24, so with the masks
        // requiredObjectiveMask returns, the plate is always 24 high.
        int height = Math.max(24, 3 + rows * 7 + (snapshot.areaState() >= 2 ? 7 : 0));
        drawStatusPlate(graphics, x, y, width, height);

        int accent = switch (snapshot.areaState()) {
            case 1 -> AREA_INSIDE;
            case 2 -> AREA_NEAR;
            case 3 -> AREA_FAR;
            default -> MUTED;
        };
        // Area state 0 draws no arrow; states 1 to 3 colour it green-ish inside, through near, to
        // far, using the accent picked above.
        if (snapshot.areaState() > 0) {
            drawAreaArrow(graphics, x + 4, y + 5, accent);
        }
        int row = y + 3;
        if ((objectiveMask & 0b010) != 0) {
            // An objective counts as done when its bit is clear in the snapshot's objectiveMask,
            // so a set bit means it is still outstanding.
            drawChecklistLine(graphics, client, x + 9, row, width - 12,
                    "radar.b7_settlements.check.fetch",
                    (snapshot.objectiveMask() & 0b010) == 0);
            row += 7;
        }
        if ((objectiveMask & 0b001) != 0) {
            drawChecklistLine(graphics, client, x + 9, row,
                    width - 12, "radar.b7_settlements.check.clear",
                    (snapshot.objectiveMask() & 0b001) == 0);
            row += 7;
        }
        if ((objectiveMask & 0b011) == 0 && (objectiveMask & 0b100) != 0) {
            drawChecklistLine(graphics, client, x + 9, row, width - 12,
                    "radar.b7_settlements.check.generator",
                    (snapshot.objectiveMask() & 0b100) == 0);
            row += 7;
        }
        // From area state 2 upward an extra line shows the abort countdown, filled with
        // areaSeconds.
        if (snapshot.areaState() >= 2) {
            drawScaledText(graphics, client, Component.m_237110_(
                    "radar.b7_settlements.area_abort", snapshot.areaSeconds()).getString(),
                    x + 9, row, width - 12, accent);
        }
        return height + 2;
    }

    /**
     * Bit 0b010 is the fetch objective, 0b001 clear and 0b100 generator, matching the checklist
     * keys drawMissionStatus uses. Unlisted types, including TRADE_ROUTE, get 0 and so no
     * checklist rows.
     */
    static int requiredObjectiveMask(String missionType) {
        return switch (missionType) {
            case "FETCH_SUPPLIES", "FETCH_MEDICAL", "FETCH_TOOLS", "BURIED_SUPPLIES", "OPEN_TRADE_ROUTE" -> 0b010;
            case "CLEAR" -> 0b001;
            case "CLEAR_AND_FETCH" -> 0b011;
            case "GENERATOR_AND_CLEAR" -> 0b101;
            default -> 0;
        };
    }

    private static void drawChecklistLine(GuiGraphics graphics, Minecraft client,
            int x, int y, int maxWidth, String labelKey, boolean done) {
        // The icon is 5 pixels wide, so the label starts 7 pixels right and loses 7 pixels of
        // budget.
        drawChecklistIcon(graphics, x, y + 1, done);
        drawScaledText(graphics, client, Component.m_237115_(labelKey).getString(),
                x + 7, y, maxWidth - 7,
                done ? TRADER : TEXT);
    }

    private static void drawScaledText(GuiGraphics graphics, Minecraft client,
            String text, int x, int y, int maxWidth, int color) {
        float scale = 0.65F;
        // The budget is divided by the scale because the text is drawn shrunk: 108 pixels on
        // screen allow 166 font units. The floor of 12 keeps a tiny budget from emptying the text.
        String fitted = fit(client.f_91062_, text, Math.max(12, (int) (maxWidth / scale)));
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280614_(client.f_91062_, Component.m_237113_(fitted), 0, 0, color, false);
        graphics.m_280168_().m_85849_();
    }

    private static void drawChecklistIcon(GuiGraphics graphics, int x, int y, boolean done) {
        // Done entries get a check shape in TRADER colour; open ones get a cross in AREA_FAR
        // colour.
        int color = done ? TRADER : AREA_FAR;
        if (done) {
            graphics.m_280509_(x, y + 2, x + 1, y + 4, color);
            graphics.m_280509_(x + 1, y + 3, x + 2, y + 5, color);
            graphics.m_280509_(x + 2, y + 2, x + 3, y + 4, color);
            graphics.m_280509_(x + 3, y + 1, x + 4, y + 3, color);
            graphics.m_280509_(x + 4, y, x + 5, y + 2, color);
        } else {
            graphics.m_280509_(x, y, x + 1, y + 1, color);
            graphics.m_280509_(x + 1, y + 1, x + 2, y + 2, color);
            graphics.m_280509_(x + 2, y + 2, x + 3, y + 3, color);
            graphics.m_280509_(x + 3, y + 3, x + 4, y + 4, color);
            graphics.m_280509_(x + 4, y + 4, x + 5, y + 5, color);
            graphics.m_280509_(x + 4, y, x + 5, y + 1, color);
            graphics.m_280509_(x + 3, y + 1, x + 4, y + 2, color);
            graphics.m_280509_(x + 1, y + 3, x + 2, y + 4, color);
            graphics.m_280509_(x, y + 4, x + 1, y + 5, color);
        }
    }

    private static void drawAreaArrow(GuiGraphics graphics, int x, int y, int color) {
        graphics.m_280509_(x, y + 2, x + 4, y + 3, color);
        graphics.m_280509_(x + 2, y, x + 3, y + 5, color);
        graphics.m_280509_(x + 3, y + 1, x + 4, y + 4, color);
        graphics.m_280509_(x + 4, y + 2, x + 5, y + 3, color);
    }

    private static void drawPanel(GuiGraphics graphics, int x, int y) {
        // Layers build outward-in: dark outline, background, a raised upper band and a deep bottom
        // band split by a seam, leaving the bottom 8 rows for the biome and distance text.
        graphics.m_280509_(x - 1, y - 1, x + WIDTH + 1, y + HEIGHT + 1, BORDER_DARK);
        graphics.m_280509_(x, y, x + WIDTH, y + HEIGHT, BACKGROUND);
        graphics.m_280509_(x + 1, y + 1, x + WIDTH - 1, y + HEIGHT - 9, PANEL_RAISED);
        graphics.m_280509_(x + 1, y + HEIGHT - 8, x + WIDTH - 1, y + HEIGHT - 1, PANEL_DEEP);
        graphics.m_280637_(x, y, WIDTH, HEIGHT, BORDER);
        graphics.m_280509_(x + 2, y + 1, x + WIDTH - 2, y + 2, EDGE_LIGHT);
        graphics.m_280509_(x + 2, y + HEIGHT - 9, x + WIDTH - 2, y + HEIGHT - 8, SEAM);
        graphics.m_280509_(x + 2, y + HEIGHT - 2, x + WIDTH - 2, y + HEIGHT - 1, BORDER_DARK);
        drawModernEdge(graphics, x, y, WIDTH, HEIGHT);
    }

    /**
     * Same layering as drawPanel, but the size is passed in and there is one flat inner panel,
     * because the plate height and width vary.
     */
    private static void drawStatusPlate(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.m_280509_(x - 1, y - 1, x + width + 1, y + height + 1, BORDER_DARK);
        graphics.m_280509_(x, y, x + width, y + height, BACKGROUND);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, PANEL);
        graphics.m_280509_(x + 2, y + 2, x + width - 2, y + 3, PANEL_RAISED);
        graphics.m_280637_(x, y, width, height, BORDER);
        graphics.m_280509_(x + 3, y + height - 2, x + width - 2, y + height - 1, BORDER_DARK);
        drawModernEdge(graphics, x, y, width, height);
    }

    // Light top rule and dark bottom rule, skipped on plates too small to hold them.
    private static void drawModernEdge(GuiGraphics graphics, int x, int y,
            int width, int height) {
        if (width < 8 || height < 6) return;
        graphics.m_280509_(x + 3, y + 1, x + width - 3, y + 2, EDGE_LIGHT);
        graphics.m_280509_(x + 3, y + height - 2, x + width - 3, y + height - 1, BORDER_DARK);
    }

    private static int drawCompass(GuiGraphics graphics, Minecraft client, int x, int y,
            float heading, RadarPresentationModel.Target target, double relative) {
        // cx is the panel centre (x + 76) and radius 60 is the half-width the compass maps ±90°
        // onto, keeping 16 pixels clear at each side.
        int cx = x + WIDTH / 2;
        int radius = WIDTH / 2 - 16;
        drawCompassScale(graphics, x, y, heading, radius);
        drawCenterMarker(graphics, cx, y, CENTER_MARK);
        // Cardinal bearings use this yaw convention: north 180, east −90, south 0, west 90.
        drawCardinal(graphics, x, y, heading, 180, CARDINAL_NORTH.getString(), radius);
        drawCardinal(graphics, x, y, heading, -90, CARDINAL_EAST.getString(), radius);
        drawCardinal(graphics, x, y, heading, 0, CARDINAL_SOUTH.getString(), radius);
        drawCardinal(graphics, x, y, heading, 90, CARDINAL_WEST.getString(), radius);
        if (target == null) {
            return 0;
        }
        // The marker uses a radius 4 smaller and is shifted left by 4, so the left edge of an
        // 8-pixel icon is placed with its centre on the bearing and the icon stays inside the
        // scale.
        int marker = cx + CompassMath.compassOffset(relative, radius - 4) - 4;
        // Tiers 1 to 6 take their tier colour; otherwise the colour comes from whether the target
        // is the trader or a mission.
        int color = target.tier() >= 1 && target.tier() <= 6 ? tierColor(target.tier())
                : target.state() == RadarPresentationModel.State.TRADER ? TRADER : MISSION;
        boolean sameDimension = client.f_91074_.m_9236_().m_46472_().m_135782_()
                .toString().equals(target.dimension());
        // Vertical difference to the target; a gap of 3 or more blocks adds an up or down hint
        // above the marker.
        int height = target.y() - client.f_91074_.m_20183_().m_123342_();
        if (sameDimension && target.objectiveTargetKind() != 3 && Math.abs(height) >= 3) {
            drawVerticalHint(graphics, marker + 2, y + 1, height > 0, color);
        }
        // Objective kinds 1 and 2 draw a circle in the same dimension, kind 3 draws no marker at
        // all, and other kinds draw an icon, which becomes the dimension icon when the target is
        // elsewhere.
        if (sameDimension && (target.objectiveTargetKind() == 1
                || target.objectiveTargetKind() == 2)) {
            drawTargetCircle(graphics, marker, y + 5, color);
        } else {
            if (target.objectiveTargetKind() != 3) {
                var icon = icon(target);
                DtcPixelIcons.draw(graphics, sameDimension ? icon : DtcPixelIcons.Icon.DIMENSION,
                        marker, y + 5, 1, color);
            }
        }

        String label;
        if (sameDimension) {
            double dx = client.f_91074_.m_20185_() - (target.x() + 0.5);
            double dz = client.f_91074_.m_20189_() - (target.z() + 0.5);
            // Horizontal distance only, rounded: offsets of 30 and 40 give "50m".
            label = Math.round(Math.sqrt(dx * dx + dz * dz)) + "m";
        } else {
            label = "--";
        }
        // Kind 3 also suppresses the distance label; returning 0 gives the biome label the full
        // width.
        if (target.objectiveTargetKind() == 3) {
            return 0;
        }
        int labelWidth = DtcTinyFont.width(label);
        DtcTinyFont.draw(graphics, label, x + WIDTH - labelWidth - 5, y + HEIGHT - 5,
                sameDimension ? TEXT : MISSION);
        return labelWidth;
    }

    private static void drawBiomeLabel(GuiGraphics graphics, Minecraft client,
            int x, int y, int reservedRight) {
        Component label = RadarBiomeLabel.at(client.f_91074_.m_20183_(), position ->
                client.f_91074_.m_9236_().m_204166_(position).m_203543_()
                        .map(resource -> resource.m_135782_()));
        // With no distance label the biome text may use 142 pixels; a 14-pixel label leaves 152 −
        // 14 − 14 = 124.
        int maxWidth = reservedRight == 0
                ? 142
                : WIDTH - reservedRight - 14;
        drawScaledText(graphics, client, label.getString(), x + 5, y + HEIGHT - 7,
                maxWidth, TEXT);
    }

    private static void drawCompassScale(GuiGraphics graphics, int x, int y,
            float heading, int radius) {
        // Ticks sit on multiples of 15°, anchored at the floored heading: a heading of 100.7 gives
        // firstTick 90 and candidates from 0 to 180, of which only those within ±90° are drawn.
        int rounded = (int) Math.floor(heading);
        int firstTick = Math.floorDiv(rounded, 15) * 15;
        for (int i = -6; i <= 6; i++) {
            int degree = firstTick + i * 15;
            double relative = CompassMath.wrapDegrees(degree - heading);
            if (Math.abs(relative) > 90) {
                continue;
            }
            int offset = compassTickOffset(relative, radius);
            int marker = x + WIDTH / 2 + offset;
            // Multiples of 45° are drawn taller and brighter.
            boolean major = majorCompassTick(degree);
            graphics.m_280509_(marker, y + 3, marker + 1, y + (major ? 7 : 5),
                    major ? MAJOR_TICK : TICK);
        }
    }

    private static void drawCenterMarker(GuiGraphics graphics, int cx, int y, int color) {
        graphics.m_280509_(cx - 2, y + 1, cx + 3, y + 2, color);
        graphics.m_280509_(cx - 1, y + 2, cx + 2, y + 3, color);
        graphics.m_280509_(cx, y + 3, cx + 1, y + 6, color);
    }

    private static void drawCardinal(GuiGraphics graphics, int x, int y, float heading,
            double bearing, String label, int radius) {
        double relative = CompassMath.wrapDegrees(bearing - heading);
        if (Math.abs(relative) > 90) {
            return;
        }
        int marker = x + WIDTH / 2 + CompassMath.compassOffset(relative, radius);
        // A cardinal within 12° of straight ahead is highlighted to show the heading is close to
        // that direction.
        int color = Math.abs(relative) <= 12 ? TEXT : MUTED;
        graphics.m_280509_(marker, y + 3, marker + 1, y + 7, color);
        DtcTinyFont.draw(graphics, label, marker - 1, y + 7, color);
    }

    private static void drawVerticalHint(GuiGraphics graphics, int x, int y,
            boolean up, int color) {
        if (up) {
            graphics.m_280509_(x + 1, y, x + 2, y + 1, color);
            graphics.m_280509_(x, y + 1, x + 3, y + 2, color);
        } else {
            graphics.m_280509_(x, y, x + 3, y + 1, color);
            graphics.m_280509_(x + 1, y + 1, x + 2, y + 2, color);
        }
    }

    private static void drawTargetCircle(GuiGraphics graphics, int x, int y, int color) {
        graphics.m_280509_(x + 2, y, x + 6, y + 1, color);
        graphics.m_280509_(x + 1, y + 1, x + 2, y + 2, color);
        graphics.m_280509_(x + 6, y + 1, x + 7, y + 2, color);
        graphics.m_280509_(x, y + 2, x + 1, y + 6, color);
        graphics.m_280509_(x + 7, y + 2, x + 8, y + 6, color);
        graphics.m_280509_(x + 1, y + 6, x + 2, y + 7, color);
        graphics.m_280509_(x + 6, y + 6, x + 7, y + 7, color);
        graphics.m_280509_(x + 2, y + 7, x + 6, y + 8, color);
    }

    /**
     * Keeps the marker bearing from jumping each frame while still following a moving target.
     */
    private static void smooth(RadarPresentationModel.Identity target, double desired) {
        long now = System.nanoTime();
        // A new target identity, or the first frame after reset, snaps straight to the bearing
        // instead of sweeping across from the previous target.
        if (!target.equals(trackedTarget) || lastFrameNanos == 0L) {
            trackedTarget = target;
            smoothedRelative = desired;
        } else {
            // The elapsed time is capped at 0.1 s, so after a stall alpha stays at or below about
            // 0.70 rather than jumping straight to the target.
            double elapsedSeconds = Math.min(0.10, (now - lastFrameNanos) / 1_000_000_000.0);
            // Exponential smoothing at a rate of 12 per second.
            double alpha = 1.0 - Math.exp(-elapsedSeconds * 12.0);
            smoothedRelative = CompassMath.smoothDegrees(smoothedRelative, desired, alpha);
        }
        lastFrameNanos = now;
    }

    private static DtcPixelIcons.Icon icon(RadarPresentationModel.State state)
    {
        // A switch expression with no default must cover every State constant, so adding a state
        // requires a case here.
        return switch (state) {
            case TRADER -> DtcPixelIcons.Icon.TRADER;
            case MISSION_OBJECTIVE -> DtcPixelIcons.Icon.OBJECTIVE;
            case MISSION_RALLY -> DtcPixelIcons.Icon.RALLY;
            case RETURN_TO_TRADER -> DtcPixelIcons.Icon.RETURN;
        };
    }

    private static DtcPixelIcons.Icon icon(RadarPresentationModel.Target target)
    {
        // Trade-route targets use a biome icon from the target's symbol; objectives defer to the
        // mission type and objective kind; everything else uses its state icon.
        if (target.missionType().equals("TRADE_ROUTE")) {
            return TraderScreen.biomeIcon(target.symbol());
        }
        if (target.state() == RadarPresentationModel.State.MISSION_OBJECTIVE) {
            return MissionObjectivePresentation.icon(target.missionType(), target.objectiveTargetKind());
        }
        return icon(target.state());
    }

    /**
     * Returns the text unchanged if it fits, otherwise the longest prefix plus "…" that fits; when
     * even one character plus the ellipsis is too wide, or maxWidth ≤ 0, it returns "".
     */
    static String fit(Font font, String text, int maxWidth) {
        if (maxWidth <= 0) {
            return "";
        }
        if (font.m_92895_(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "\u2026";
        int length = text.length();
        // Shortens one character at a time and measures again on each step, which is linear in the
        // text length.
        while (length > 0 && font.m_92895_(text.substring(0, length) + ellipsis) > maxWidth) {
            length--;
        }
        return length == 0 ? "" : text.substring(0, length) + ellipsis;
    }

    /**
     * Tier 3 maps to TIER_COLORS[2]; 0, negatives and values above 6 fall back to MUTED.
     */
    static int tierColor(int tier) {
        if (tier < 1 || tier > TIER_COLORS.length) {
            return MUTED;
        }
        return TIER_COLORS[tier - 1];
    }

    /**
     * Centres the panel horizontally but never closer than 4 pixels to the left edge: a width of
     * 427 gives 137, and a width of 100 gives 4 instead of −26.
     */
    static int panelX(int guiWidth) {
        return Math.max(4, (guiWidth - WIDTH) / 2);
    }

    static int compassTickOffset(double relative, int radius) {
        return CompassMath.compassOffset(relative, radius);
    }

    static boolean majorCompassTick(int degree) {
        // floorMod keeps negative degrees on the same grid, so −45 and −90 are major just like 45
        // and 90.
        return Math.floorMod(degree, 45) == 0;
    }
}
