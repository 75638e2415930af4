/*
 * Checked exception that carries the wire return code for a failed call.
 */
package com.zhihu.wish.protorpc;

import com.zhihu.wish.WishProto;

public class RpcException extends Exception {

	WishProto.ReturnCode errorCode;
	
	public RpcException(WishProto.ReturnCode code) {
		this.errorCode = code;
	}

}
