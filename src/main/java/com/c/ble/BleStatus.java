/*
 * Holds a status code, a parameter and a version, which stays 6 unless the three-argument
 * constructor sets it.
 */
package com.c.ble;

public class BleStatus {
	
	private int version = 6;
	private int code;
	private int param;
	
	public BleStatus(int code, int param) {
		this.code = code;
		this.param = param;
	}
	
	public BleStatus(int version, int code, int param) {
		this.version = version;
		this.code = code;
		this.param = param;
	}
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof BleStatus) {
			// Only code is compared, and hashCode agrees with this, so statuses that differ just
			// in param or version are equal and act as the same map key.
			return code == ((BleStatus) o).getCode();
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return code;
	}
	
	public int getVersion(){
	    return version;
	}

	public int getCode() {
		return code;
	}

	public int getParam() {
		return param;
	}

	@Override
	public String toString() {
		return "code=" + code + " param="+param;
	}
	
}
