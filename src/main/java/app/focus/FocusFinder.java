/*
 * Holds the focus nodes and, for a base item and a direction, picks the focusable item whose pile
 * centre lies ahead within about 80 degrees. Each candidate is scored as its distance times one
 * plus the sine of its angle off the direction, and the lowest score wins.
 */
package app.focus;

import geometry.CardBounds;
import java.util.ArrayList;

public final class FocusFinder {
    /**
     * Raw list of FocusItem, also iterated by the controller; its order breaks ties, because only
     * a strictly smaller score replaces best.
     */
    public final ArrayList nodes = new ArrayList();

    public final FocusItem findNearest(FocusItem baseItem, Direction direction) {
        CardBounds baseBounds = baseItem.stack.bounds;
        int baseX = baseBounds.x + baseBounds.width / 2;
        int baseY = baseBounds.y + baseBounds.height / 2;
        FocusItem best = null;
        double bestDist = Double.MAX_VALUE;

        for (FocusItem item : (ArrayList<FocusItem>) this.nodes) {
            if (item != baseItem) {
                FocusStrategy strategy = item.strategy;
                if (strategy == null || strategy.isFocusable(item)) {
                    CardBounds bounds = item.stack.bounds;
                    int x = bounds.x + bounds.width / 2;
                    int y = bounds.y + bounds.height / 2;
                    int dx = x - baseX;
                    int dy = y - baseY;
                    // Only candidates strictly ahead, with a positive dot product, are scored; one
                    // exactly to the side is skipped.
                    if (direction.dy * dy + direction.dx * dx > 0.0D) {
                        // E.g. direction RIGHT and offset (30,40) give a dot product of 30,
                        // distance 50, an angle of acos(0.6), about 53 degrees, with sine 0.8, so
                        // the score is 90. Offset (60,0) scores only 60.
                        double dot = dy * direction.dy + dx * direction.dx;
                        double baseLen = dy * dy + dx * dx;
                        baseLen = Math.sqrt(baseLen);
                        double dirLen = direction.length();
                        // Distance weighted by how far the candidate deviates from the direction
                        double dist = baseLen * (Math.sin(Math.acos(dot / (baseLen * dirLen))) + 1.0D);
                        // Only candidates within about 80 degrees of the direction qualify
                        if (!(Math.acos(dot / (dirLen * baseLen)) > 1.3962634015954636D)
                                && (best == null || dist < bestDist)) {
                            bestDist = dist;
                            best = item;
                        }
                    }
                }
            }
        }

        // Null when no focusable item lies ahead.
        return best;
    }
}
