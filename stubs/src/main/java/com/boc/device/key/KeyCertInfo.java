/*
 * Stand-in for the bank app's key-driver API, which the host app hands to the plug-in; only the
 * members that com.mividex.boc and its callers use.
 */
package com.boc.device.key;

public class KeyCertInfo {
	private String owner;
	private String publisher;
	private String startDate;
	private String expiredDate;

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getExpiredDate() {
		return expiredDate;
	}

	public void setExpiredDate(String expiredDate) {
		this.expiredDate = expiredDate;
	}
}
