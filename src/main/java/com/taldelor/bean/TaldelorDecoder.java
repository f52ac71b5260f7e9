/*
 * Callback that decodes a raw byte array with an AbsContext, and may throw any exception.
 */
package com.taldelor.bean;

import com.taldelor.absl.AbsContext;

public interface TaldelorDecoder {
	void decode(AbsContext context, byte[] datas) throws Exception;
}
