/*
 * Runs a string-keyed state machine whose enter, exit and transition handlers are reflected
 * Methods invoked on the machine itself. on_event queues an event on the Handler, and
 * on_event_sync dispatches it at once. Dispatch runs the current state's transition handler, then
 * calls the old state's exit handler and the new state's enter handler.
 */
package com.obvalin.teatalkavsdk;

import android.os.Handler;

import com.obvalin.enterprise.addin.log.Trace;

import java.lang.reflect.Method;
import java.util.HashMap;

public class StateMachine {
	protected static class State{
		String name;
		/**
		 * Keyed by event name, so adding a second transition for the same event replaces the
		 * first.
		 */
		HashMap<String, Transition> transitions = new HashMap<String, Transition>();
		Method enterHandler;
		Method exitHandler;
		
		public State(String name, Method enterHandler,Method exitHandler){
			this.name = name;
			this.enterHandler = enterHandler;
			this.exitHandler = exitHandler;
		}
		
		public void addTransition(String eventName, String targetState,
				Method handler) {
			Transition transition = new Transition(eventName,targetState, handler);
			transitions.put(eventName, transition);
		}
		
		/**
		 * Called with the name of the state being entered; any exception from the reflective call
		 * is printed and swallowed, so the switch still goes on.
		 */
		public void onExit(StateMachine machine, String nextState) {
			if (exitHandler != null){
				try {
					exitHandler.invoke(machine, nextState);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		public void onEnter(StateMachine machine, String pevState) {
			if (enterHandler != null){
				try {
					enterHandler.invoke(machine, pevState);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		public void dispatchEvent(StateMachine machine, String eventName, Object eventArg) {
			Transition trans = transitions.get(eventName);
			if (trans != null)
				trans.fire(machine,eventArg);
			else
				Trace.T("state:" + name + " event: " + eventName + " not found!");
		}
	}
	private static class Transition{
		String eventName;
		String targetState;
		// inner handler method
		Method handler;
		
		public Transition (String eventName, String targetState, Method handler){
			this.eventName = eventName;
			this.targetState = targetState;
			this.handler = handler;
		}
		
		public void fire(StateMachine machine, Object eventArg){
			// The handler runs before switch_state, so it still sees the old state as current.
			if (handler != null)
				machine.invoke_event_method(handler,eventArg);
			machine.switch_state(targetState);
		}
	}
	
	private String m_cur_state;
	private HashMap<String,State> m_states = new HashMap<String, StateMachine.State>();
	
	/**
	 * Created with no Looper argument, so it is bound to the thread that constructs the machine,
	 * and on_event runs events there in posting order.
	 */
	private Handler m_ui_handler = new Handler();
	protected State add_state(String name, Method enterHandler,Method exitHandler) {
		State state = new State(name,enterHandler,exitHandler);
		m_states.put(name, state);
		// The first state added becomes the initial one; its enter handler is not called.
		if (m_cur_state == null)
			m_cur_state = name;
		return state;
	}
	
	protected void on_event(final String string, final Object eventArg) {
		m_ui_handler.post(new Runnable() {
			@Override
			public void run() {
				on_event_sync(string, eventArg);
			}
		});
	}
	
	protected void on_event_sync(String string, Object eventArg){
		Trace.T(m_cur_state + " -> " + string + " : " + eventArg);
		m_states.get(m_cur_state).dispatchEvent(this, string, eventArg);
	}
	
	private void invoke_event_method(Method method, Object eventArg){
		try {
			method.invoke(this, eventArg);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	private void switch_state(String targetState) {
		// A transition back to the current state skips exit and enter. Otherwise, going from idle
		// to busy calls idle's exit handler with busy, then busy's enter handler with idle, before
		// m_cur_state changes.
		if (!targetState.equals(m_cur_state)){
			m_states.get(m_cur_state).onExit(this, targetState);
			m_states.get(targetState).onEnter(this, m_cur_state);
			Trace.T("state change:" + m_cur_state + " --> " + targetState);
			m_cur_state = targetState;
		}
	}
}
