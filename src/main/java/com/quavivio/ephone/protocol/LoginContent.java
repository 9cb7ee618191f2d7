/*
 * Holds the login request parameters through plain getters and setters, with method defaulting to
 * "login" and mss to 0. length takes its value from the array that pack returns, so the two must
 * stay in agreement. If pack throws IOException, the stack trace is printed and length reports -1.
 */
package com.quavivio.ephone.protocol;

import java.io.IOException;

public class LoginContent extends BytePackage implements IContent {

	private int version;
	private String method = "login";
	private int mss = 0;
	private String account;
	private int ltype;
	private String model;
	private String ecode;
	private int tz;
	private String lcid;
	private int atype;
	private String credential;

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public int getMss() {
		return mss;
	}

	public void setMss(int mss) {
		this.mss = mss;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public int getLtype() {
		return ltype;
	}

	public void setLtype(int ltype) {
		this.ltype = ltype;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getEcode() {
		return ecode;
	}

	public void setEcode(String ecode) {
		this.ecode = ecode;
	}

	public int getTz() {
		return tz;
	}

	public void setTz(int tz) {
		this.tz = tz;
	}

	public String getLcid() {
		return lcid;
	}

	public void setLcid(String lcid) {
		this.lcid = lcid;
	}

	public int getAtype() {
		return atype;
	}

	public void setAtype(int atype) {
		this.atype = atype;
	}

	public String getCredential() {
		return credential;
	}

	public void setCredential(String credential) {
		this.credential = credential;
	}

	@Override
	public int length() {
		int length = -1;
		try {
			// Packs the whole content just to measure it, so a call to length costs as much as a
			// full pack.
			length = pack().length;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return length;
	}

	@Override
	public byte[] pack() throws IOException {
		return null;
	}

}
