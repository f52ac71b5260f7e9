package com.alterio.autoupdate;

/**
 * One game server entry of the version document (sectionname/sectionip/... keys).
 */
public class ServerBean {
	/**
	 * Plain holder with no checks: unset strings stay null and state stays 0.
	 */
	public String id;
	public String name;
	public String ip;
	public int state;
	public String stateMessage;
	public String section;
}
