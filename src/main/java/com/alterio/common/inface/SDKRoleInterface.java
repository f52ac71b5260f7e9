package com.alterio.common.inface;

public interface SDKRoleInterface {
	void createRoleSuccess(String info);

	void upgradeRoleSuccess(int level);
}
