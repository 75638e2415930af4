/*
 * Serves the Simple calculator's plus and minus calls by returning c = a + b or c = a − b in a new
 * response, without touching the controller.
 */
package com.zhihu.wish.example;

import com.google.protobuf.RpcController;
import com.google.protobuf.ServiceException;

public class CalculatorSimpleServiceImpl implements Calculator.Simple.BlockingInterface {
	@Override
	public Calculator.CalcResponse plus(RpcController controller,
			Calculator.CalcRequest req) throws ServiceException {
		return Calculator.CalcResponse.newBuilder().setC(req.getA() + req.getB()).build();
	}

	@Override
	public Calculator.CalcResponse minus(RpcController controller,
			Calculator.CalcRequest req) throws ServiceException {
		return Calculator.CalcResponse.newBuilder().setC(req.getA() - req.getB()).build();
	}
}
