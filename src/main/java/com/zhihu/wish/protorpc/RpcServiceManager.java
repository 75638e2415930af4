/*
 * Process-wide registry of blocking protobuf services, keyed by full service name. RpcRequest asks
 * it for the request prototype while parsing, which is where unknown services and methods are
 * rejected. RpcServerHandler then calls execute, which dispatches to the service with a fresh
 * controller and wraps the result in an RpcResponse.
 */
package com.zhihu.wish.protorpc;

import com.google.protobuf.BlockingService;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.ServiceException;
import com.zhihu.wish.WishProto;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public enum RpcServiceManager {
	INSTANCE;
	
	/**
	 * A plain HashMap with no locking, shared by registration and by lookups on request threads.
	 * Registering the same full name again replaces the earlier service.
	 */
	private final Map<String, BlockingService> blockingServiceMap = new HashMap<String, BlockingService>();
	private static final Logger LOG = Logger.getLogger(RpcServiceManager.class.getName());
	
	
	public void registerBlockingService(BlockingService service) {
		blockingServiceMap.put(service.getDescriptorForType().getFullName(), service);
	}
	
	/**
	 * Throws SERVICE_NOT_FOUND for an unknown service and METHOD_NOT_FOUND for an unknown method
	 * name.
	 */
	public Message getRequestProto(WishProto.RequestHeader requestHeader) throws RpcException {
		BlockingService service = getService(requestHeader);
		
		Descriptors.MethodDescriptor method = service.getDescriptorForType().findMethodByName(requestHeader.getMethodName());
    if (method == null) {
    	LOG.error("Not such method:" + requestHeader.getMethodName());
    	throw new RpcException(WishProto.ReturnCode.METHOD_NOT_FOUND);
    }
		return service.getRequestPrototype(method);
	}
	
	/**
	 * Returns null for an unknown method instead of throwing. execute relies on the request having
	 * already passed getRequestProto during parsing.
	 */
	private Descriptors.MethodDescriptor getMethod(WishProto.RequestHeader requestHeader) throws RpcException {
		BlockingService service = getService(requestHeader);
		
		return service.getDescriptorForType().findMethodByName(requestHeader.getMethodName());
	}
	
	private BlockingService getService(WishProto.RequestHeader requestHeader) throws RpcException {
		BlockingService ret = blockingServiceMap.get(requestHeader.getServiceName());
		if (ret == null) {
			LOG.error("Not such method:" + requestHeader.getMethodName());
			throw new RpcException(WishProto.ReturnCode.SERVICE_NOT_FOUND);
		}
		return ret;
	}
	
	/**
	 * A null service result makes RpcResponse take the return code and error text from the
	 * controller. A ServiceException is logged and rethrown as UNCAUGHT_EXCEPTION.
	 */
	public RpcResponse execute(RpcRequest request) throws RpcException {
		Descriptors.MethodDescriptor method = null;
		try {
			method = getMethod(request.getHeader());
			SocketRpcController socketController = new SocketRpcController();
			BlockingService service = getService(request.getHeader());
			Message response = service.callBlockingMethod(method, socketController, request.getBody());
			return RpcResponse.create(socketController, response);
		} catch (ServiceException e) {
			LOG.error(method.getFullName() + " throws Service Exception", e);
			throw new RpcException(WishProto.ReturnCode.UNCAUGHT_EXCEPTION);
		}
	}
}
