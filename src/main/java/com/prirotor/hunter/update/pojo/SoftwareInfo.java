/*
 * Serializable carrier that update-flow broadcasts put under the extra "software". MainActivity
 * reads info as a status or outcome word such as "success", "fail" or "start", and uses name,
 * index and progressSize for progress text. The fixed serialVersionUID keeps the extra readable
 * across builds whose fields stay compatible.
 */
package com.prirotor.hunter.update.pojo;

import java.io.Serializable;

/**
 * 更新流程中广播的下载、解压信息（extra "software"）
 */
public class SoftwareInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String downloadUrl;
	private long size;
	private String index;
	private int progressSize;
	private String info;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public int getProgressSize() {
		return progressSize;
	}

	public void setProgressSize(int progressSize) {
		this.progressSize = progressSize;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}
}
