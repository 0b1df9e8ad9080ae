/*
 * Interface for objects that get and set an execution scope object.
 */
package cn.lanrabex.social.library.DataCenter.eventbus.core.util;

public interface HasExecutionScope {
	public Object getExecutionScope();
	public void setExecutionScope(Object executionScope);
}
