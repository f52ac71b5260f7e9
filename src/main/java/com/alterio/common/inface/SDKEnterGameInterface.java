package com.alterio.common.inface;

public interface SDKEnterGameInterface {
	void enterGame();
}
