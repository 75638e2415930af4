/*
 * Response envelope: a ResponseHeader with a return code and optional message, plus a body only on
 * success. The server builds one from a controller or an RpcException and sends it with
 * toSTPMessage. The client rebuilds it from an STPMessage using the expected response prototype.
 * Frames are header first, then the body if there is one.
 */
package com.zhihu.wish.protorpc;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.zhihu.wish.WishProto;

import java.util.ArrayList;
import java.util.List;

public class RpcResponse {
	private WishProto.ResponseHeader header;
	private Message body;

	private RpcResponse() {
	}

	public WishProto.ResponseHeader getHeader() {
		return this.header;
	}

	public Message getBody() {
		return this.body;
	}

	/**
	 * A non-null body means OK whatever the controller holds. A null body copies the controller's
	 * return code and error text into the header.
	 */
	public static RpcResponse create(SocketRpcController controller, Message body) {
		RpcResponse response = new RpcResponse();
		WishProto.ResponseHeader.Builder builder = WishProto.ResponseHeader
				.newBuilder();
		if (body != null) {
			response.body = body;
			builder.setReturnCode(WishProto.ReturnCode.OK);
		} else {
			builder.setReturnCode(controller.returnCode());
			builder.setMessage(controller.errorText());
		}

		response.header = builder.build();
		return response;
	}
	
	/**
	 * A non-null body again means OK. Otherwise the exception's code is used, and its message is
	 * set only when present, because protobuf setters reject null.
	 */
	public static RpcResponse create(RpcException exception, Message body) {
		RpcResponse response = new RpcResponse();
		WishProto.ResponseHeader.Builder builder = WishProto.ResponseHeader
				.newBuilder();
		if (body != null) {
			response.body = body;
			builder.setReturnCode(WishProto.ReturnCode.OK);
		} else {
			builder.setReturnCode(exception.errorCode);
			if (exception.getMessage() != null) {
				builder.setMessage(exception.getMessage());
			}
		}

		response.header = builder.build();
		return response;
	}

	/**
	 * The body is parsed into the prototype's type only when the code is OK and a second frame
	 * exists. In every other case getBody() returns null.
	 */
	public static RpcResponse create(STPMessage stpMessage,
			Message bodyPrototype) throws InvalidProtocolBufferException {
		RpcResponse response = new RpcResponse();
		response.header = WishProto.ResponseHeader
				.parseFrom(stpMessage.getContent().get(0));
		if (response.header.getReturnCode() == WishProto.ReturnCode.OK
				&& stpMessage.getContent().size() == 2) {
			response.body = bodyPrototype.newBuilderForType()
					.mergeFrom(stpMessage.getContent().get(1)).build();
		}
		return response;
	}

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
		// Prints the code name and the header message, for example "BAD_REQUEST " with an empty
		// message.
		return header.getReturnCode().name() + " " + header.getMessage();
	}

}
