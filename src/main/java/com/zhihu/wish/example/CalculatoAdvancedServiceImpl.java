/*
 * Serves the Advanced calculator's multiply and divide calls. Each builds a new response whose c
 * is computed from the request's a and b, and neither reads the controller.
 */
package com.zhihu.wish.example;

import com.google.protobuf.RpcController;
import com.google.protobuf.ServiceException;

public class CalculatoAdvancedServiceImpl implements Calculator.Advanced.BlockingInterface {
	@Override
	public Calculator.CalcResponse multiply(RpcController controller,
			Calculator.CalcRequest request) throws ServiceException {
		return Calculator.CalcResponse.newBuilder().setC(request.getA() * request.getB()).build();
	}

	@Override
	public Calculator.CalcResponse divide(RpcController controller,
			Calculator.CalcRequest request) throws ServiceException {
		return Calculator.CalcResponse.newBuilder().setC(request.getA() / request.getB()).build();
	}

}
