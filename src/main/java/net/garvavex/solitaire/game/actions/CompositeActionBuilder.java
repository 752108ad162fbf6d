/*
 * Collects child actions, such as the ones ActionManager gathers during a transaction, and turns
 * them into one CompositeAction with the chosen reversibility.
 */
package net.garvavex.solitaire.game.actions;

import java.util.ArrayList;
import java.util.List;

public class CompositeActionBuilder {
	private final List<BaseAction> m_children = new ArrayList<BaseAction>();
	private boolean m_reversible = true;
	private CompositeAction m_result;

	public void add(BaseAction action){
		m_children.add(action);
	}

	public void addAll(Iterable<BaseAction> actions){
		for(BaseAction action : actions){
			m_children.add(action);
		}
	}
	
	public void setReversible(boolean reversible){
		m_reversible = reversible;
	}
	
	/**
	 * Built once and cached, so actions added or reversibility set after the first call do not
	 * appear in the result, since the composite copies the list.
	 */
	public CompositeAction getResult(){
		if(m_result == null){
			m_result = new CompositeAction(m_children, m_reversible);
		}
		
		return m_result;
	}

	public BaseAction getLastAction(){
		return m_children.size() == 0 ? null : m_children.get(m_children.size() - 1);
	}
	
	/**
	 * True when every action added so far is processed, including when there are none.
	 */
	public boolean allActionsProcessed(){
		for(BaseAction action : m_children){
			if(!action.processed()){
				return false;
			}
		}
		
		return true;
	}
}
