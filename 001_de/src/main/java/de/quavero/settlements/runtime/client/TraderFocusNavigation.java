/*
 * Picks the next control for keyboard focus from a list of Target rectangles identified by id. tab
 * steps through list order with wrap-around, and arrow picks the closest target lying ahead of the
 * current one in a given direction. Both take the focused id and return an id, with no stored
 * state.
 */
package de.quavero.settlements.runtime.client;

import java.util.List;

/**
 * Client-side focus traversal for trader controls. Geometry is supplied as
 * lightweight targets.
 */
final class TraderFocusNavigation {
    private TraderFocusNavigation() {
    }

    /**
     * Centres keep the half pixel for odd sizes; arrow compares targets only by these centres.
     */
    static record Target(String id, int x, int y, int width, int height) {
        double centerX() {
            return x + width / 2.0;
        }

        double centerY() {
            return y + height / 2.0;
        }
    }

    static String tab(List<Target> targets, String currentId, boolean previous) {
        if (targets.isEmpty()) {
            return "";
        }
        // The loop does not stop at a match, so with duplicate ids the last occurrence counts as
        // current.
        int current = -1;
        for (int index = 0; index < targets.size(); index++) {
            if (targets.get(index).id().equals(currentId)) {
                current = index;
            }
        }
        // An unknown current id starts from the first target when moving forward, or from the last
        // when moving back.
        if (current < 0) {
            return targets.get(previous ? targets.size() - 1 : 0).id();
        }
        // floorMod wraps both ways: with three targets, moving back from index 0 gives 2, and
        // moving forward from 2 gives 0.
        int next = Math.floorMod(current + (previous ? -1 : 1), targets.size());
        return targets.get(next).id();
    }

    static String arrow(List<Target> targets, String currentId, int directionX, int directionY) {
        Target current = targets.stream().filter(target -> target.id().equals(currentId)).findFirst().orElse(null);
        if (current == null) {
            // With no match, this yields the first target's id, or an empty string for an empty
            // list.
            return tab(targets, "", false);
        }
        String best = currentId;
        double bestScore = Double.POSITIVE_INFINITY;
        for (Target target : targets) {
            double deltaX = target.centerX() - current.centerX();
            double deltaY = target.centerY() - current.centerY();
            double forward = deltaX * directionX + deltaY * directionY;
            // Only targets strictly ahead count; if there are none, best stays at currentId and
            // focus does not move.
            if (forward <= 0) {
                continue;
            }
            double lateral = directionX == 0 ? Math.abs(deltaX) : Math.abs(deltaY);
            // Sideways offset weighs four times as much as forward distance. Moving right, a
            // target 10 px ahead in line scores 100, and one 5 px ahead and 5 px aside scores 25 +
            // 100 = 125, so the in-line target wins. Ties keep the earlier target.
            double score = forward * forward + lateral * lateral * 4.0;
            if (score < bestScore) {
                bestScore = score;
                best = target.id();
            }
        }
        return best;
    }
}
