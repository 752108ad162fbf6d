/*
 * Tracks which FocusItem has key focus and keeps it on a focusable one. setFocus resets the
 * previously entered item through its strategy, then either enters the new item or, if that item's
 * strategy refuses it, redirects to the focusable item whose pile bounds centre lies nearest.
 * refocus keeps the current item while it stays focusable, else it takes the first focusable node
 * in the finder's list. While disabled, setFocus only records the item, and re-enabling calls
 * refocus.
 */
package app.focus;

import geometry.CardBounds;
import java.util.ArrayList;

public final class FocusController {
    public final FocusFinder finder;
    public FocusItem focused;
    public boolean enabled = true;
    public int lastDirection;
    /**
     * The item last entered; setFocus compares the new item against it to skip repeats and resets
     * it through its strategy before entering another.
     */
    public FocusItem pending;
    public long lastKeyTime;

    public FocusController(FocusFinder finder) {
        this.finder = finder;
        this.lastDirection = -1;
    }

    public final void refocus() {
        if (this.focused != null) {
            FocusStrategy strategy = this.focused.strategy;
            if (strategy == null || strategy.isFocusable(this.focused)) {
                this.setFocus(this.focused, false);
                return;
            }
        }

        FocusItem first = null;

        // Falls back to the first focusable item in list order; if there is none, focus becomes
        // null.
        for (FocusItem item : (ArrayList<FocusItem>) this.finder.nodes) {
            FocusStrategy strategy = item.strategy;
            if (strategy == null || strategy.isFocusable(item)) {
                first = item;
                break;
            }
        }

        this.setFocus(first, false);
    }

    public final void setEnabled(boolean value) {
        if (value != this.enabled) {
            if (value) {
                this.enabled = true;
                this.refocus();
            } else {
                if (this.enabled) {
                    // Disabling clears focus through setFocus so the old item's strategy resets
                    // it.
                    this.setFocus(null, false);
                } else {
                    this.focused = null;
                }

                this.enabled = false;
            }

        }
    }

    public final void setFocus(FocusItem item, boolean duplicate) {
        if (!this.enabled) {
            // While disabled, only focused is recorded; pending and the strategies are left alone
            // until refocus.
            this.focused = item;
        } else {
            // Setting the already entered item again does nothing unless duplicate is true.
            if (item == this.pending) {
                if (!duplicate) {
                    return;
                }
            }

            if (this.pending != null) {
                FocusStrategy oldStrategy = this.pending.strategy;
                if (oldStrategy != null) {
                    oldStrategy.reset(this.pending);
                }
            }

            boolean hasStrategy = item != null && item.strategy != null;
            if (hasStrategy && !item.strategy.isFocusable(item)) {
                // Candidates are ranked by straight-line distance between bounds centres; e.g.
                // centres at (0,0) and (30,40) are 50 apart. If no candidate is found, focused and
                // pending keep their old values.
                if (this.finder != null) {
                    CardBounds bounds = item.stack.bounds;
                    int baseX = bounds.x + bounds.width / 2;
                    int baseY = bounds.y + bounds.height / 2;
                    FocusItem best = null;
                    double bestDist = Double.MAX_VALUE;

                    for (FocusItem candidate : (ArrayList<FocusItem>) this.finder.nodes) {
                        if (candidate != item) {
                            FocusStrategy strategy = candidate.strategy;
                            if (strategy == null || strategy.isFocusable(candidate)) {
                                CardBounds cb = candidate.stack.bounds;
                                int cx = cb.x + cb.width / 2;
                                int cy = cb.y + cb.height / 2;
                                int dx = cx - baseX;
                                int dy = cy - baseY;
                                double d = Math.sqrt(dx * dx + dy * dy);
                                if (best == null || d < bestDist) {
                                    bestDist = d;
                                    best = candidate;
                                }
                            }
                        }
                    }

                    if (best != null) {
                        // best is focusable, so this recursion goes only one level deep. best may be
                        // the pending item just reset, so it is entered again as a duplicate.
                        this.setFocus(best, true);
                    }
                }
            } else {
                // focused and pending both hold the item that now has the focus.
                this.pending = item;
                this.focused = item;
                if (item != null) {
                    FocusStrategy strategy = item.strategy;
                    if (strategy != null) {
                        strategy.onEntered(item);
                    }
                }
            }

            // Cleared after every enabled call, including redirected ones.
            lastDirection = -1;
        }

    }
}
