/*
 * Request envelope: a RequestHeader naming the service and method, plus an optional protobuf body.
 * The client builds one from a method descriptor and serializes it with toSTPMessage. The server
 * rebuilds it from a received STPMessage, asking RpcServiceManager for the body type.
 */
package com.zhihu.wish.protorpc;

import com.google.protobuf.Descriptors;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.zhihu.wish.WishProto;

import java.util.ArrayList;
import java.util.List;

public class RpcRequest {
	private WishProto.RequestHeader header;
	private Message body;
	/**
	 * Used only by the STPMessage constructor, to find the body's message type.
	 */
	private RpcServiceManager serviceManager = RpcServiceManager.INSTANCE;
	
	public WishProto.RequestHeader getHeader() {
		return this.header;
	}
	
	public Message getBody() {
		return this.body;
	}
	
	/**
	 * The service name is the descriptor's full name, so it has to match the key under which the
	 * server registered that service.
	 */
	public RpcRequest(Descriptors.MethodDescriptor method, Message body) {
		String serviceName = method.getService().getFullName();
		String methodName = method.getName();
		WishProto.RequestHeader.Builder builder = WishProto.RequestHeader.newBuilder();
		this.header = builder.setServiceName(serviceName).setMethodName(methodName).build();
		this.body = body;
	}
	
	public RpcRequest(String serviceName, String methodName, Message body) {
		WishProto.RequestHeader.Builder builder = WishProto.RequestHeader.newBuilder();
		this.header = builder.setServiceName(serviceName).setMethodName(methodName).build();
		this.body = body;
	}
	
	/**
	 * Frame 0 is the header and frame 1 the body. The body is parsed only when there are exactly
	 * two frames, otherwise it stays null. An unknown service or method throws RpcException before
	 * the body is read.
	 */
	public RpcRequest(STPMessage stpMessage) throws InvalidProtocolBufferException, RpcException {
		List<byte[]> bytes = stpMessage.getContent();
		
		WishProto.RequestHeader.Builder builder = WishProto.RequestHeader.newBuilder();
		header = builder.mergeFrom(bytes.get(0)).build();
		
		Message.Builder bodyBuilder = serviceManager.getRequestProto(header).toBuilder();
		if (bytes.size() == 2) {
			body = bodyBuilder.mergeFrom(bytes.get(1)).build();
		}
	}
	
	/**
	 * Frames go out header first. With a null body only one frame is sent, which the receiver
	 * reads as having no body.
	 */
	public STPMessage toSTPMessage() {
		List<byte[]> content = new ArrayList<byte[]>(2);
		STPMessage message = new STPMessage(content);
		content.add(header.toByteArray());
		if (body != null) {
			content.add(body.toByteArray());
		}
		return message;
	}
	
	@Override
	public String toString() {
		// Yields "service.method", which the server handler also uses as its statsD key.
		return header.getServiceName() + "." + header.getMethodName();
	}
}
