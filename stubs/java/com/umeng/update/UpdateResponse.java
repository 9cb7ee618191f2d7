// Stand-in for the Umeng update SDK's UpdateResponse, written for this project.
package com.umeng.update;

public class UpdateResponse {
	public boolean hasUpdate;
	public String version, updateLog, path;
}
