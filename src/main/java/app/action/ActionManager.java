/*
 * Keeps one shared record of user actions and runs them. submit puts each recordable action either
 * straight into history or into the innermost open group, then queues it as pending; processQueue
 * drains the queue, finishing each action at once through runAction. Once a move is done, the game
 * may chain an automatic move into the same group; otherwise the group closes into a single
 * CompositeAction history entry and focus moves to the last destination pile. historyIndex marks
 * the last applied entry, and a new entry discards everything after it.
 */
package app.action;

import app.focus.FocusController;
import app.game.KlondikeGame;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Stack;

public final class ActionManager {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * manager.
     */
    public static volatile ActionManager instance;
    public final ArrayList<Action> history;
    public final LinkedList<Action> queue;
    public final Stack<ActionGroup> groups;
    public Action current;
    /**
     * Index of the newest applied history entry; -1 while history is empty.
     */
    public int historyIndex;
    public KlondikeGame game;
    /**
     * Set after every action run so the view knows it must repaint.
     */
    public boolean needsRedraw;

    /**
     * Returns the shared instance of ActionManager, creating it on first use.
     */
    public static ActionManager getInstance() {
        if (instance == null)
            synchronized (ActionManager.class) {
                if (instance == null)
                    instance = new ActionManager();
            }

        return instance;
    }

    public ActionManager() {
        history = new ArrayList<>(100);
        historyIndex = -1;
        queue = new LinkedList<>();
        groups = new Stack<>();
    }

    public void submit(Action action) {

        // Non-recordable actions skip history and groups but are still queued and run below.
        if (action.canRecord()) {
            if (groups.size() == 0)
                pushHistory(action);
            else {
                ActionGroup group = groups.peek();
                group.actions.add(action);
                if (!group.autoClose) return;
            }
        }
        // Pending state (1) lets finish or process start the action.
        action.markPending();
        queue.offer(action);
    }

    /**
     * Remove any history which exists after the current point, and add another action. If the
     * history is more than a hundred entries in length, remove the oldest action.
     */
    public void pushHistory(Action action) {
        // Drops undone entries past historyIndex, so a new action ends any redo chain.
        while (historyIndex + 1 < history.size())
            history.remove(history.size() - 1);

        // Trims from the front only while more than 100 entries remain, so after the add below at
        // most 101 are kept.
        while (history.size() > 100)
            history.remove(0);

        // Re-anchors the index after front trimming; with 101 entries and index 100, one removal
        // leaves 100 entries and an index of 99.
        if (historyIndex != history.size() - 1)
            historyIndex = history.size() - 1;

        history.add(action);
        historyIndex++;
    }

    public void closeGroup() {
        if (groups.size() == 0) return;
        // Only the innermost group is closed; outer groups stay open on the stack.
        ActionGroup group = groups.pop();
        if (group.composite == null)
            group.composite = new CompositeAction(group.actions, group.reversible);
        CompositeAction action = group.composite;
        // An empty group leaves no history entry.
        if (action.children.size() == 0) return;
        pushHistory(action);

        // When a group does not close automatically its children were never queued, so the
        // composite itself is queued instead.
        if (!group.autoClose) {
            action.markPending();
            queue.offer(action);
        }
    }

    /**
     * Finishes the action and, once it is done, closes the open group unless an automatic
     * move can follow.
     *
     * @param action the action to finish
     */
    public void runAction(Action action) {
        // Runs the action to completion synchronously, from pending to done or from undo pending
        // to undone.
        action.finish();

        // The follow-up logic applies only to a finished redo while a game is attached.
        if (action.state == 3 && game != null) {
            Stack<ActionGroup> groups = ActionManager.getInstance().groups;
            // If an automatic move is made, the group stays open so the queued automatic move
            // joins the same history entry.
            if (groups.size() == 0 || groups.peek().actions.stream().allMatch(Action::isDone)) {
                if (!game.won && game.undoState != null && game.tryAutoMove(game.undoState.toPile)) {
                    needsRedraw = true;
                    return;
                }
                getInstance().closeGroup();
                FocusController helper = game.focusController;
                if (helper != null) {
                    if (game.undoState != null)
                        helper.setFocus(game.undoState.toPile.getStateView(), false);
                }
            } else {
                // Redraw without closing while other actions of the open group are still
                // unfinished.
                needsRedraw = true;
                return;
            }
        }

        needsRedraw = true;
    }

    /**
     * Run the simulation until no more moves are in the queue.
     */
    public boolean processQueue() {
        // Returns false when nothing is queued or in progress, so the caller can skip a repaint.
        if (queue.size() == 0 && current == null)
            return false;

        // Actions submitted while one runs, such as automatic moves, are appended to the queue and
        // handled in this same loop.
        for (; ; ) {
            if (queue.size() == 0 && current == null)
                break;

            if (current == null)
                current = queue.poll();

            Action next = current;
            if (next == null)
                break;

            current = null;
            runAction(next);
        }

        // Groups still open once the queue is empty are closed, so every completed move is
        // recorded.
        while (groups.size() != 0)
            closeGroup();

        return true;
    }
}
