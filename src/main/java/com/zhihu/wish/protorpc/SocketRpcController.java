/*
 * Holds the failure state of one RPC call: a flag, a reason and a WishProto return code. setFailed
 * sets all three, with SERVICE_FAILED as the code, and reset puts them back to not failed, an
 * empty reason and OK. startCancel and notifyOnCancel have empty bodies, and isCanceled returns
 * false.
 */
package com.zhihu.wish.protorpc;

import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;
import com.zhihu.wish.WishProto;

/**
 * Carries a call's failure state. returnCode() is OK and errorText() empty until setFailed.
 */
public class SocketRpcController implements RpcController {
	private boolean failed = false;
	private String errorText = "";
	private WishProto.ReturnCode returnCode = WishProto.ReturnCode.OK;

	@Override
	public void reset() {
		failed = false;
		errorText = "";
		returnCode = WishProto.ReturnCode.OK;
	}

	@Override
	public boolean failed() {
		return failed;
	}

	@Override
	public String errorText() {
		return errorText;
	}

	/**
	 * This method is not part of RpcController, so callers need a SocketRpcController reference to
	 * read it.
	 */
	public WishProto.ReturnCode returnCode() {
		return returnCode;
	}

	@Override
	public void setFailed(String reason) {
		failed = true;
		errorText = reason;
		returnCode = WishProto.ReturnCode.SERVICE_FAILED;
	}

	@Override
	public void startCancel() {
	}

	@Override
	public boolean isCanceled() {
		return false;
	}

	@Override
	public void notifyOnCancel(RpcCallback<Object> callback) {
	}
}
