/*
 * Holds one StatusTracker and a list of them, each stored as given and exposed through a plain
 * getter and setter.
 */
package br.com.lanrenor.handover.bean;

import java.util.List;

public class Ponte {
	
	StatusTracker lastStatus;

	List<StatusTracker> status;

	public List<StatusTracker> getStatus() {
		return status;
	}

	public void setStatus(List<StatusTracker> status) {
		this.status = status;
	}

	public StatusTracker getLastStatus() {
		return lastStatus;
	}

	public void setLastStatus(StatusTracker lastStatus) {
		this.lastStatus = lastStatus;
	}

}
