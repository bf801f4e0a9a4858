/*
 * Holds one command for a monitor: its type, cell arguments, priority, acknowledgement flag and
 * submission time. merge folds another command's cells into this one, merging cells by ID and
 * then, by MergeType, appending, keeping back or dropping the cells that had no match.
 */
package com.alvotro.vmuxd;

import com.alvotro.ds.Cell;

import java.util.ArrayList;

public class MonitorCommand {
	public String Name;
	public Cell[]    Args;
	public QueryType QType;        /* query only */
	public CommandType   Type;
	public int Priority;
	public boolean SystemCmd = false;
	public boolean NeedAck = false;
	public long SubmittedAt;
		
	public enum QueryType {
		NONE,
		HW,
		DISPLAYS,
		CELL,
		SNAPSHOT,
	};

	public enum CommandType {
		QUERY, 
		ASSIGN, 
		SPLIT, 
		CTRL
	};

	/**
	 * Name must equal a CommandType constant exactly or valueOf throws; a null Name leaves Type
	 * null, and QUERY defaults its QType to SNAPSHOT.
	 */
	public MonitorCommand(String Name, Cell []Args) 
	{
		if(Name != null) {
			this.Type = CommandType.valueOf(Name);
			if(this.Type == CommandType.QUERY)
				this.QType = QueryType.SNAPSHOT;
		}
		this.Name = Name;
		this.Args = Args;
		this.SubmittedAt = System.currentTimeMillis();
	}

	public MonitorCommand(String Name, Cell []Args, boolean needAck) {
		this(Name, Args);
		this.NeedAck = needAck;
	}

	/**
	 * Copies name, args, priority and flags but not Type, QType or SubmittedAt; the Args array is
	 * shared, not copied.
	 */
	public void copy(MonitorCommand mc) {
		this.Name = mc.Name;
		this.Args = mc.Args;
		this.Priority = mc.Priority;
		this.SystemCmd = mc.SystemCmd;
		this.NeedAck = mc.NeedAck;
	}
	public static enum MergeType {
		JOIN, FIRST, SPLIT
	}
	
	/**
	 * If this holds A,B and mc holds B,C, then B is merged in place, into this when
	 * changed_is_mine is false, else into mc. JOIN leaves this with A,B,C and mc empty; SPLIT
	 * leaves mc with C; FIRST drops C.
	 */
	public void merge(MonitorCommand mc, MergeType merge, boolean changed_is_mine) {
		ArrayList<Cell> cl = null;
		boolean assigned;
		
		if(mc.Args  == null)
			return;
		
		for(int i = 0; i < mc.Args.length; i++) {
			assigned = false;
			String cellID = mc.Args[i].ID;
			for(int j = 0; j < this.Args.length; j++) {
				if(this.Args[j].ID.equals(cellID)) {
					if(changed_is_mine == false)
						this.Args[j].merge(mc.Args[i], mc.Name.equals(CommandType.CTRL.toString()));
					else
						mc.Args[i].merge(this.Args[j], this.Name.equals(CommandType.CTRL.toString()));
					
					assigned = true;
					break;
				}
			}
			if(assigned == false) {
				if(cl == null)
					cl = new ArrayList<>();
				cl.add(mc.Args[i]);
			}
		}
		
		if(merge == MergeType.JOIN) {
			if(cl!=null && cl.size() > 0) {
				Cell[] n = new Cell[this.Args.length + cl.size()];

				for(int i = 0; i < this.Args.length; i++) {
					n[i] = this.Args[i];
				}
				for(int i = 0; i < cl.size(); i++) {
					n[this.Args.length + i] = cl.get(i);
				}
				this.Args = n;
			}
			mc.Args = null;
		}
		else if(merge == MergeType.SPLIT) {
			if(cl != null && cl.size() > 0)
				mc.Args = cl.toArray(new Cell[cl.size()]);
			else
				mc.Args = null;
		}
		else {
			mc.Args = null;
		}
		
		// Once either command needs an acknowledgement, the merged one does too.
		if(mc.NeedAck == true)
			this.NeedAck = true;
	}
	public void merge(MonitorCommand mc, MergeType merge) {
		merge(mc, merge, false);
	}
}
