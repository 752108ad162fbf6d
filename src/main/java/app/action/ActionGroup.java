/*
 * Collects actions submitted while the group is open; closing wraps them in one CompositeAction.
 */
package app.action;

import java.util.ArrayList;

public final class ActionGroup {
    public final ArrayList<Action> actions = new ArrayList<>();
    public final boolean reversible = true;
    public final boolean autoClose = true;
    public CompositeAction composite;
}
