/*
 * Runs an undoable step as a small state machine driven frame by frame. redo() or undo() only sets
 * a start state; the first process() call then runs the matching doStart hook. Each process()
 * passes the nanoseconds elapsed since the previous call to doProcessRedo or doProcessUndo, and a
 * true result moves to the done state and calls the doFinish hook. finish() skips straight to the
 * done state from any start or running state. Subclasses supply the six do* hooks and may opt into
 * drawing.
 */
package net.garvavex.solitaire.game.actions;

import net.garvavex.monoHelper.Rectangle;

/**
 * The base class of all actions handled by ActionManager
 */
public abstract class BaseAction{
	public static final int STATE_INITIAL = 0;
	public static final int STATE_START_REDO = 1;
	public static final int STATE_REDOING = 2;
	public static final int STATE_REDONE = 3;
	public static final int STATE_START_UNDO = 4;
	public static final int STATE_UNDOING = 5;
	public static final int STATE_UNDONE = 6;
	
	private final boolean m_reversible;
	private int m_state = STATE_INITIAL;

	/**
	 * Timestamp of the previous process() step, taken from PreciseTimestamp and reset when a run
	 * starts, so the first delta is measured from the start.
	 */
	private long m_lastUpdate;

	public final int getState() {
		return m_state;
	}
	
	public final boolean starting(){
		return m_state == STATE_START_REDO || m_state == STATE_START_UNDO;
	}
	
	public final boolean running(){
		return m_state == STATE_REDOING || m_state == STATE_UNDOING;
	}
	
	public final boolean finished(){
		return m_state == STATE_REDONE || m_state == STATE_UNDONE;
	}
	
	/**
	 * used by CompositeAction to check if it can finish, you might override
	 * to provide different behavior
	 */
	public boolean processed(){
		return finished();
	}
	
	/**
	 * True when the action is idle: never started, or done in either direction.
	 */
	public final boolean ready(){
		return m_state == STATE_INITIAL || finished();
	}

	public BaseAction(boolean reversible){
		m_reversible = reversible;
	}
	
	public BaseAction(){
		this(true);
	}

	public boolean reversible(){
		return m_reversible;
	}
	
	public boolean drawable(){
		return false;
	}
	
	public Rectangle doDraw(Object recordingCanvas){
		throw new UnsupportedOperationException("BaseActon::draw is not implemented by: " + getClass());
	}

	/**
	 * The state is set before the hook runs, so the hook and later process() calls already see a
	 * running state.
	 */
	private final void startRedo(){
		m_state = STATE_REDOING;
		m_lastUpdate = PreciseTimestamp.get();
		doStartRedo();
	}
	
	private final void startUndo(){
		m_state = STATE_UNDOING;
		m_lastUpdate = PreciseTimestamp.get();
		doStartUndo();
	}

	private final boolean processRedo(long deltaNanoseconds){
		if(doProcessRedo(deltaNanoseconds)){
			finishRedo();
			return true;
		}else{
			return false;
		}
	}
	
	private final boolean processUndo(long deltaNanoseconds){
		if(doProcessUndo(deltaNanoseconds)){
			finishUndo();
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Only legal from REDOING; any other state throws, which is why finish() runs startRedo first
	 * when the action is still in a START state.
	 */
	private final void finishRedo(){
		if(m_state == STATE_REDOING){
			m_state = STATE_REDONE;
			doFinishRedo();
		}else{
			throw new IllegalStateException("BaseAction::finishRedo encountered an invalid state: " + m_state);
		}
	}
	
	private final void finishUndo(){
		if(m_state == STATE_UNDOING){
			m_state = STATE_UNDONE;
			doFinishUndo();
		}else{
			throw new IllegalStateException("BaseAction::finishUndo encountered an invalid state: " + m_state);
		}
	}
	
	/**
	 * Returns true once done; calling it in STATE_INITIAL, before redo() or undo(), throws
	 * IllegalStateException.
	 */
	public final boolean process(){
		if(finished()){
			// we have finished
			return true;
		}
			
		if(m_state == STATE_START_REDO){
			// we are just starting
			startRedo();
		}else if(m_state == STATE_START_UNDO){
			// we are just starting
			startUndo();
		}

		// the delta is calculated from the system ticks since the last update
		long currentTimestamp = PreciseTimestamp.get(); 
		// On the first call startRedo or startUndo has just stamped m_lastUpdate, so this delta is
		// about zero; later deltas cover the time between calls.
		long delta = currentTimestamp - m_lastUpdate;

		boolean res;
		if(m_state == STATE_REDOING){
			res = processRedo(delta);
		}else if(m_state == STATE_UNDOING){
			res = processUndo(delta);
		}else{
			throw new IllegalStateException("BaseAction::process encountered an invalid state: " + m_state);
		}
		
		m_lastUpdate = currentTimestamp;
		
		return res;
	}
	
	/**
	 * Jumps to the done state with no further doProcess calls; from a START state the doStart hook
	 * still runs before doFinish. An action that is already done is left alone.
	 */
	public final void finish(){
		switch(m_state){
		case STATE_REDONE:
		case STATE_UNDONE:
			// we are finished already
			break;
		case STATE_REDOING:
			finishRedo();
			break;
		case STATE_UNDOING:
			finishUndo();
			break;
		case STATE_START_REDO:
			startRedo();
			finishRedo();
			break;
		case STATE_START_UNDO:
			startUndo();
			finishUndo();
			break;
		default:
			throw new IllegalStateException("BaseAction::finish encountered an invalid state: " + m_state);	
		}
	}
		

	/**
	 * Only marks the start; no hook runs until process() or finish() is called.
	 */
	public void redo(){
		m_state = STATE_START_REDO;
	}

	public void undo(){
		m_state = STATE_START_UNDO;
	}
	
	protected abstract void doStartRedo();
	protected abstract void doStartUndo();
	
	protected abstract boolean doProcessRedo(long deltaNanoseconds);
	protected abstract boolean doProcessUndo(long deltaNanoseconds);
	
	protected abstract void doFinishRedo();
	protected abstract void doFinishUndo();
	
	/**
	 * Returns the area doDraw drew, or Rectangle.Empty when there is nothing to draw.
	 */
	public final Rectangle draw(Object recordingCanvas){
		if(drawable()){
			return doDraw(recordingCanvas);
		}
		return Rectangle.Empty;
	}
}
