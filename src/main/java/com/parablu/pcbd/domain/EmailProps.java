/*
 * Mutable bean for one outgoing mail: a list of recipients, an action string, a fileName string
 * and a toUser flag.
 */
package com.parablu.pcbd.domain;

import java.util.List;

public class EmailProps {

	private List<EmailRecipent> recipents;
	private String action;
	private String fileName;
	private boolean toUser;

	public List<EmailRecipent> getRecipents() {
		return recipents;
	}

	/**
	 * The setter stores the caller's list itself, so later changes to that list show through this
	 * object.
	 */
	public void setRecipents(List<EmailRecipent> recipents) {
		this.recipents = recipents;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean isToUser() {
		return toUser;
	}

	public void setToUser(boolean toUser) {
		this.toUser = toUser;
	}
}
