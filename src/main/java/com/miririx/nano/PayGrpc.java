/*
 * Client stubs and server binding for one unary gRPC method, proto.Pay/BuildOrder, which takes a
 * PayProto.Order and returns a PayProto.OrderReply. The METHOD_BUILD_ORDER descriptor pairs the
 * full method name with two nano marshallers; each marshaller asks a NanoFactory for an empty
 * message to parse bytes into. The async, blocking and future stubs send every call through that
 * one descriptor, using the channel and call options stored in AbstractStub. On the server side,
 * bindService wraps an implementation of Pay in MethodHandlers, which routes calls by an integer
 * method id. AbstractPay answers UNIMPLEMENTED until a subclass overrides buildOrder.
 */
package com.miririx.nano;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.nano.MessageNano;

import io.grpc.BindableService;
import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.MethodDescriptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.protobuf.nano.MessageNanoFactory;
import io.grpc.protobuf.nano.NanoUtils;
import io.grpc.stub.AbstractStub;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

public class PayGrpc {

  private PayGrpc() {}

  /**
   * bindService uses this as the service name, while the descriptor repeats the literal
   * "proto.Pay", so the two must be changed together or the server would not find the method.
   */
  public static final String SERVICE_NAME = "proto.Pay";

  /**
   * Keys NanoFactory uses to choose a message type: 0 builds the request (Order) and 1 builds the
   * reply (OrderReply). They only need to be distinct from each other.
   */
  private static final int ARG_IN_METHOD_BUILD_ORDER = 0;
  private static final int ARG_OUT_METHOD_BUILD_ORDER = 1;

  // Static method descriptors that strictly reflect the proto.
  public static final MethodDescriptor<com.miririx.nano.PayProto.Order,
      com.miririx.nano.PayProto.OrderReply> METHOD_BUILD_ORDER =
      MethodDescriptor.create(
          MethodDescriptor.MethodType.UNARY,
          MethodDescriptor.generateFullMethodName(
              "proto.Pay", "BuildOrder"),
          NanoUtils.<com.miririx.nano.PayProto.Order>marshaller(
              new NanoFactory<com.miririx.nano.PayProto.Order>(ARG_IN_METHOD_BUILD_ORDER)),
          NanoUtils.<com.miririx.nano.PayProto.OrderReply>marshaller(
              new NanoFactory<com.miririx.nano.PayProto.OrderReply>(ARG_OUT_METHOD_BUILD_ORDER)));

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static PayStub newStub(Channel channel) {
    // The returned stub delivers the reply or error through a StreamObserver callback, without
    // blocking the caller.
    return new PayStub(channel);
  }

  /**
   * Creates a new blocking-style stub that supports all types of calls on the service
   */
  public static PayBlockingStub newBlockingStub(
      Channel channel) {
    // Calls on the returned stub hold the calling thread until the reply arrives.
    return new PayBlockingStub(channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports all types of calls on the service
   */
  public static PayFutureStub newFutureStub(
      Channel channel) {
    // Calls on the returned stub return at once with a ListenableFuture that completes when the
    // reply arrives or the call fails.
    return new PayFutureStub(channel);
  }

  /**
   * The server-side contract that an implementation must provide. PayStub also implements it, so
   * client and server code share one signature.
   */
  public static interface Pay {

    public void buildOrder(com.miririx.nano.PayProto.Order request,
        StreamObserver<com.miririx.nano.PayProto.OrderReply> responseObserver);
  }

  public static interface PayBlockingClient {

    public com.miririx.nano.PayProto.OrderReply buildOrder(com.miririx.nano.PayProto.Order request);
  }

  public static interface PayFutureClient {

    public ListenableFuture<com.miririx.nano.PayProto.OrderReply> buildOrder(
        com.miririx.nano.PayProto.Order request);
  }

  public static class PayStub extends AbstractStub<PayStub>
      implements Pay {
    private PayStub(Channel channel) {
      super(channel);
    }

    private PayStub(Channel channel,
        CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls this whenever a with... method changes the call options. The original
     * stub is left unchanged, and a copy with the same channel is returned.
     */
    @Override
    protected PayStub build(Channel channel,
        CallOptions callOptions) {
      return new PayStub(channel, callOptions);
    }

    @Override
    public void buildOrder(com.miririx.nano.PayProto.Order request,
        StreamObserver<com.miririx.nano.PayProto.OrderReply> responseObserver) {
      // Starts the call and returns at once; the single reply, or a failure status, is passed to
      // responseObserver.
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(METHOD_BUILD_ORDER, getCallOptions()), request, responseObserver);
    }
  }

  public static class PayBlockingStub extends AbstractStub<PayBlockingStub>
      implements PayBlockingClient {
    private PayBlockingStub(Channel channel) {
      super(channel);
    }

    private PayBlockingStub(Channel channel,
        CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    protected PayBlockingStub build(Channel channel,
        CallOptions callOptions) {
      return new PayBlockingStub(channel, callOptions);
    }

    @Override
    public com.miririx.nano.PayProto.OrderReply buildOrder(com.miririx.nano.PayProto.Order request) {
      // Waits for the one reply. A failure status is thrown as a StatusRuntimeException instead of
      // being returned.
      return ClientCalls.blockingUnaryCall(
          getChannel(), METHOD_BUILD_ORDER, getCallOptions(), request);
    }
  }

  public static class PayFutureStub extends AbstractStub<PayFutureStub>
      implements PayFutureClient {
    private PayFutureStub(Channel channel) {
      super(channel);
    }

    private PayFutureStub(Channel channel,
        CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    protected PayFutureStub build(Channel channel,
        CallOptions callOptions) {
      return new PayFutureStub(channel, callOptions);
    }

    @Override
    public ListenableFuture<com.miririx.nano.PayProto.OrderReply> buildOrder(
        com.miririx.nano.PayProto.Order request) {
      // The future holds the reply, or fails with the call's status; the request is sent when this
      // method is called.
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(METHOD_BUILD_ORDER, getCallOptions()), request);
    }
  }

  /**
   * The only id that bindService hands to MethodHandlers, and the only case its unary invoke
   * accepts.
   */
  private static final int METHODID_BUILD_ORDER = 0;

  /**
   * Implements all four ServerCalls handler interfaces, so one class can serve any call type. Only
   * the unary request-and-observer invoke has a case here.
   */
  private static class MethodHandlers<Req, Resp> implements
      ServerCalls.UnaryMethod<Req, Resp>,
      ServerCalls.ServerStreamingMethod<Req, Resp>,
      ServerCalls.ClientStreamingMethod<Req, Resp>,
      ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final Pay serviceImpl;
    private final int methodId;

    public MethodHandlers(Pay serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void invoke(Req request, StreamObserver<Resp> responseObserver) {
      // Routes on the id fixed at construction. The casts are unchecked, but they hold because the
      // descriptor's marshallers only produce Order requests for this method.
      switch (methodId) {
        case METHODID_BUILD_ORDER:
          serviceImpl.buildOrder((com.miririx.nano.PayProto.Order) request,
              (StreamObserver<com.miririx.nano.PayProto.OrderReply>) responseObserver);
          break;
        default:
          // Reached only if MethodHandlers is built with an id other than METHODID_BUILD_ORDER;
          // bindService never does this.
          throw new AssertionError();
      }
    }

    @Override
    @SuppressWarnings("unchecked")
    public StreamObserver<Req> invoke(StreamObserver<Resp> responseObserver) {
      // The service has no streaming methods, so this streaming entry point has no cases and
      // throws for any id.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  public static abstract class AbstractPay implements Pay, BindableService {

    @Override
    public void buildOrder(com.miririx.nano.PayProto.Order request,
        StreamObserver<com.miririx.nano.PayProto.OrderReply> responseObserver) {
      // Default for subclasses that do not override buildOrder: the client gets an UNIMPLEMENTED
      // status instead of a reply.
      ServerCalls.asyncUnimplementedUnaryCall(METHOD_BUILD_ORDER, responseObserver);
    }

    @Override public ServerServiceDefinition bindService() {
      // Lets a subclass be registered on a server builder directly, through the same binding that
      // bindService gives a plain Pay implementation.
      return PayGrpc.bindService(this);
    }
  }

  public static ServerServiceDefinition bindService(
      final Pay serviceImpl) {
    // Registers exactly one method, pairing METHOD_BUILD_ORDER with a unary handler that forwards
    // to serviceImpl.buildOrder.
    return ServerServiceDefinition.builder(SERVICE_NAME)
        .addMethod(
          METHOD_BUILD_ORDER,
          ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              com.miririx.nano.PayProto.Order,
              com.miririx.nano.PayProto.OrderReply>(
                serviceImpl, METHODID_BUILD_ORDER)))
        .build();
  }

  /**
   * The marshallers call newInstance once per message they parse, so each payload is read into a
   * fresh, cleared instance of the type chosen by id.
   */
  private static final class NanoFactory<T extends MessageNano>
      implements MessageNanoFactory<T> {
    private final int id;

    NanoFactory(int id) {
      this.id = id;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T newInstance() {
      // For example, the request marshaller was built with id 0, so it gets an Order; the reply
      // marshaller was built with id 1, so it gets an OrderReply.
      switch (id) {
        case ARG_IN_METHOD_BUILD_ORDER:
          return (T) new com.miririx.nano.PayProto.Order();
        case ARG_OUT_METHOD_BUILD_ORDER:
          return (T) new com.miririx.nano.PayProto.OrderReply();
        default:
          throw new AssertionError();
      }
    }
  }
}
