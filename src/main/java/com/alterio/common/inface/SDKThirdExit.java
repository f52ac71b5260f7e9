package com.alterio.common.inface;

public interface SDKThirdExit {
	boolean hasThirdExit();
}
