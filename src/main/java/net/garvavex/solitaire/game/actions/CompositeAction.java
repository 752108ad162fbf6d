package net.garvavex.solitaire.game.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.garvavex.monoHelper.Rectangle;

/**
 * Groups child actions into one step that runs them in order on redo and in reverse order on undo.
 * redo() and undo() mark the children as well. doProcess then calls process() on one child at a
 * time, staying on that child until it reports done, and finish() forces every child to its end
 * state. Drawing and reversibility are combined from the children.
 */
public final class CompositeAction extends BaseAction {
	private final List<BaseAction> m_children;

	private int m_currentChild;
	
	public CompositeAction(Collection<BaseAction> children, boolean reversible){
		super(reversible);
		
		// The children are copied, so later changes to the passed collection do not reach this
		// action.
		m_children = new ArrayList<BaseAction>(children);
	}
	
	public boolean empty(){
		return m_children.size() == 0;
	}
	
	public boolean processed(){
		for(BaseAction action : m_children){
			if(!action.processed()){
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * True only when its own flag is set and at least one child is reversible; an empty composite
	 * is never reversible.
	 */
	public boolean reversible() {
		if(super.reversible()){
			for(BaseAction action : m_children){
				if(action.reversible()){
					return true;
				}
			}
		}
		return false;
	}

	public boolean drawable(){
		for(BaseAction action : m_children){
			if(action.drawable()){
				return true;
			}
		}
		
		return false;
	}
	
	public Rectangle doDraw(Object recordingCanvas) {
		// Children are drawn last to first while redoing and first to last while undoing; their
		// returned areas are dropped and Rectangle.Empty is returned. A finished composite throws
		// here.
		switch(getState()){
		case STATE_INITIAL:
		case STATE_START_REDO:
		case STATE_REDOING:
			for(int i = m_children.size() - 1; i >= 0; --i){
				BaseAction action = m_children.get(i);
				if(action.drawable()){
					action.doDraw(recordingCanvas);
				}
			}
			break;
		case STATE_START_UNDO:
		case STATE_UNDOING:
			for(int i = 0; i < m_children.size(); ++i){
				BaseAction action = m_children.get(i);
				if(action.drawable()){
					action.doDraw(recordingCanvas);
				}
			}
			break;
		default:
			throw new IllegalStateException("CompositeAction::draw encountered an invalid state: " + getState());
		}
		
		return Rectangle.Empty;
	}
	
	public void redo(){
		super.redo();
		
		for (int i = 0; i < m_children.size(); ++i) {
			BaseAction action = m_children.get(i);
			action.redo();
		}
	}
	
	/**
	 * Children are marked in reverse order before this action itself, the mirror of redo().
	 */
	public void undo(){
		for (int i = m_children.size() - 1; i >= 0; --i) {
			BaseAction action = m_children.get(i);
			action.undo();
		}
		
		super.undo();
	}

	protected void doStartRedo() {
		m_currentChild = 0;
	}

	protected void doStartUndo() {
		m_currentChild = m_children.size() - 1;
	}

	/**
	 * The delta is not used, since each child's process() measures its own time. Example with
	 * three children where the second is still moving: the first returns true and m_currentChild
	 * becomes 1, the second returns false, and the next call resumes at index 1.
	 */
	protected boolean doProcessRedo(long deltaNanoseconds) {
		while(m_currentChild < m_children.size()){
			BaseAction action = m_children.get(m_currentChild);
			if(action.process()){
				// process the next action
			}else{
				// we are still processing
				return false;
			}

			++m_currentChild;
		}
		
		// we are finished
		return true;
	}

	/**
	 * With no children m_currentChild starts at -1 and this returns true at once.
	 */
	protected boolean doProcessUndo(long deltaNanoseconds) {
		while(m_currentChild >= 0){
			BaseAction action = m_children.get(m_currentChild);
			if(action.process()){
				// process the next action
			}else{
				// we are still processing
				return false;
			}

			--m_currentChild;
		}
		
		// we are finished
		return true;
	}

	/**
	 * Finishes the children that are not yet done, including ones process() never reached;
	 * children that are already done are left as they are.
	 */
	protected void doFinishRedo() {
		for (int i = 0; i < m_children.size(); ++i) {
			BaseAction action = m_children.get(i);
			action.finish();
		}
	}

	protected void doFinishUndo() {
		for (int i = m_children.size() - 1; i >= 0; --i) {
			BaseAction action = m_children.get(i);
			action.finish();
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{ ");
		for(BaseAction action : m_children){
			sb.append(action);
			sb.append(", ");
		}
		sb.append(" }");
		return sb.toString();
	}
}
