package net.garvavex.solitaire.game.actions;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;

import net.garvavex.monoHelper.Rectangle;

/**
 * Keeps the undo history, a queue of actions still animating, and a stack of open transactions.
 */
public class ActionManager{
	private final int m_capacity;
	
	private final List<BaseAction> m_history;
	/**
	 * Index of the last applied history entry, or -1 when there is nothing to undo.
	 */
	private int m_currentHistoryIndex;
	
	private final Queue<BaseAction> m_toProcess;
	private final Stack<CompositeActionBuilder> m_transactions;

	public boolean canUpdate(){
		return m_toProcess.size() > 0;
	}

	public boolean canUndo(){
		return m_currentHistoryIndex >= 0;
	}
	
	public boolean canRedo(){
		return m_history.size() > 0 
				&& m_currentHistoryIndex < m_history.size() - 1;
	}

	public ActionManager() {
		this(100);
	}

	public ActionManager(int capacity) {
		m_capacity = capacity;
		// trim runs before each add, so the history can hold m_capacity + 1 entries.
		m_history = new ArrayList<BaseAction>(capacity);
		m_currentHistoryIndex = -1;
		m_toProcess = new LinkedList<BaseAction>();
		m_transactions = new Stack<CompositeActionBuilder>();
	}
	
	/**
	 * Drains the queue before finishing anything, then finishes what those actions queued (the
	 * auto-moves that follow a move) the same way, so it ends up empty. Returns true if anything
	 * was pending.
	 */
	public boolean finishAll(){
		List<BaseAction> actions = new ArrayList<BaseAction>();
		while(m_toProcess.size() != 0){
			actions.add(m_toProcess.poll());
		}
		
		for(BaseAction action : actions){
			action.finish();
		}
		if(actions.size() != 0){
			finishAll();
		}
		
		return actions.size() != 0;
	}
	
	/**
	 * Reversible actions go to the innermost open transaction, or to history if none is open.
	 * Non-reversible ones still run and animate but are never recorded.
	 */
	public void add(BaseAction action){
		if(action.reversible()){
			if(m_transactions.size() == 0){
				addInternal(action);
			}else{
				CompositeActionBuilder transaction = m_transactions.peek();
				transaction.add(action);
			}
		}
		
		redo(action);
	}
	
	private void addInternal(BaseAction action){
		trim();
		m_history.add(action);
		m_currentHistoryIndex++;
	}

	public void clear(){
		m_history.clear();
		m_toProcess.clear();
		m_transactions.clear();
		m_currentHistoryIndex = -1;
	}

	public void redo(){
		if(canRedo()) {
			m_currentHistoryIndex++;
			BaseAction toRedo = m_history.get(m_currentHistoryIndex);
			if(toRedo != null && toRedo.getState() != BaseAction.STATE_REDONE){
				redo(toRedo);
			}
		}
	}
	
	private void redo(BaseAction action){
		action.redo();
		
		m_toProcess.offer(action);
	}
	
	public void undo(){
		if(canUndo()) {
			// The index moves back even when the entry is already undone, so repeated undo walks
			// the history.
			BaseAction toUndo = m_history.get(m_currentHistoryIndex);
			m_currentHistoryIndex--;
			if(toUndo != null && toUndo.getState() != BaseAction.STATE_UNDONE){
				undo(toUndo);
			}
		}
	}
	
	private void undo(BaseAction action){
		action.undo();
		
		m_toProcess.offer(action);
	}
	
	/**
	 * Only the head of the queue advances per call, so queued actions animate one after another.
	 * Returns true while the queue had work.
	 */
	public boolean update(){
		boolean hasWork = false;
		
		if(m_toProcess.size() != 0){
			BaseAction action = m_toProcess.peek();
			if(action != null){
				if(action.process()){
					// the processed action is done, remove the head of the queue and finish it
					BaseAction firstAction = m_toProcess.peek();
					if(firstAction == action){
						m_toProcess.poll();
					}else{
						m_toProcess.poll();
					}

					// process() returned true, so the action is already finished and this call has
					// no further effect.
					firstAction.finish();
				}
				hasWork = true;
			}
		}
		
		return hasWork;
	}

	/**
	 * Only the head action is drawn.
	 */
	public Rectangle draw(Object canvas){
		if(m_toProcess.size() == 0){
			return Rectangle.Empty;
		}

		BaseAction action = m_toProcess.peek();
		if(action != null && action.drawable()){
			return action.draw(canvas);
		}else{
			return Rectangle.Empty;
		}
	}

	/**
	 * Drops the redo branch after the current index. E.g. 5 entries at index 2 keeps 3, then the
	 * oldest entries go while over capacity.
	 */
	private void trim(){
		// if we are in the body of the undo stack we will have to throw out the 'redo' options
		int index = m_currentHistoryIndex + 1;
		while(index < m_history.size()){
			m_history.remove(m_history.size() - 1);
		}

		// throw out the oldest items from the history
		while(m_history.size() > m_capacity){
			m_history.remove(0);
		}
		
		if (m_currentHistoryIndex != m_history.size() - 1) {
			m_currentHistoryIndex = m_history.size() - 1;
		}
	}
	
	public void beginTransaction() {
		CompositeActionBuilder transaction = new CompositeActionBuilder();
		m_transactions.push(transaction);
	}

	/**
	 * A nested transaction's result goes straight into history, not into the outer one. An empty
	 * transaction leaves history unchanged.
	 */
	public void endTransaction() {
		if (m_transactions.size() != 0) {
			CompositeActionBuilder transaction = m_transactions.pop();
			CompositeAction compositeAction = transaction.getResult();
			if(!compositeAction.empty()){
				addInternal(compositeAction);
			}
		}
	}

	/**
	 * True when no transaction is open, or when every action in the innermost open transaction
	 * is processed (also when it has none).
	 */
	public boolean currentTransactionFinished(){
		if(m_transactions.size() == 0){
			return true;
		}else{
			CompositeActionBuilder transaction = m_transactions.peek();
			return transaction.allActionsProcessed();
		}
	}
}
