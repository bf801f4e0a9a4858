/*
 * Callbacks that receive a monitor's command answers, split into executions, query results,
 * notifications and failures.
 */
package com.alvotro.vmuxd;

import com.alvotro.ds.TreeNode;

public interface CommandListener
{
	public void commandExecuted(Monitor mon, String cmdResultTag, TreeNode rootAnswer);

	public void queryResult(Monitor mon, String cmdResultTag, TreeNode rootAnswer);

	public void notificationReceived(Monitor mon, String cmdResultTag, TreeNode rootAnswer);

	public void commandFailed(Monitor mon, String cmdResultTag, TreeNode rootAnswer);

}
