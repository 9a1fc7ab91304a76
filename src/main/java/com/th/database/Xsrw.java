package com.th.database;

import org.litepal.crud.LitePalSupport;

/**
 * 巡视任务记录 (table Xsrw). selXsrw sends these fields to JS through Gson, id included, so that
 * delXsrw can be given the id of a row.
 */
public class Xsrw extends LitePalSupport {
	private long id;
	private String taskId;
	private String deviceId;
	private String phone;
	private String deffectDesc;
	private String params;

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setDeffectDesc(String deffectDesc) {
		this.deffectDesc = deffectDesc;
	}

	public void setParams(String params) {
		this.params = params;
	}
}
