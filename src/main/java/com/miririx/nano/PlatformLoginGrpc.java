/*
 * Client stubs and server binding for one unary gRPC method, proto.PlatformLogin/Login, which
 * takes a PlatformProto.LoginRequest and returns a PlatformProto.LoginReply. METHOD_LOGIN pairs
 * the full method name with two nano marshallers, which get empty messages to parse into from
 * NanoFactory. The async, blocking and future stubs all issue calls through METHOD_LOGIN with the
 * channel and options held in AbstractStub. On the server, bindService wraps a PlatformLogin
 * implementation in MethodHandlers, which dispatches on an integer id. AbstractPlatformLogin
 * replies UNIMPLEMENTED unless login is overridden.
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

public class PlatformLoginGrpc {

  private PlatformLoginGrpc() {}

  /**
   * bindService registers under this name, and METHOD_LOGIN repeats the same literal in its full
   * method name, so the two must stay identical.
   */
  public static final String SERVICE_NAME = "proto.PlatformLogin";

  /**
   * Chooses which message NanoFactory builds: 0 builds a LoginRequest for the request marshaller,
   * and 1 builds a LoginReply for the response marshaller.
   */
  private static final int ARG_IN_METHOD_LOGIN = 0;
  private static final int ARG_OUT_METHOD_LOGIN = 1;

  // Static method descriptors that strictly reflect the proto.
  public static final MethodDescriptor<com.miririx.nano.PlatformProto.LoginRequest,
      com.miririx.nano.PlatformProto.LoginReply> METHOD_LOGIN =
      MethodDescriptor.create(
          MethodDescriptor.MethodType.UNARY,
          MethodDescriptor.generateFullMethodName(
              "proto.PlatformLogin", "Login"),
          NanoUtils.<com.miririx.nano.PlatformProto.LoginRequest>marshaller(
              new NanoFactory<com.miririx.nano.PlatformProto.LoginRequest>(ARG_IN_METHOD_LOGIN)),
          NanoUtils.<com.miririx.nano.PlatformProto.LoginReply>marshaller(
              new NanoFactory<com.miririx.nano.PlatformProto.LoginReply>(ARG_OUT_METHOD_LOGIN)));

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static PlatformLoginStub newStub(Channel channel) {
    // The returned stub reports results through a StreamObserver callback and never blocks the
    // caller.
    return new PlatformLoginStub(channel);
  }

  /**
   * Creates a new blocking-style stub that supports all types of calls on the service
   */
  public static PlatformLoginBlockingStub newBlockingStub(
      Channel channel) {
    // Each login call on the returned stub blocks the calling thread until the reply or an error
    // arrives.
    return new PlatformLoginBlockingStub(channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports all types of calls on the service
   */
  public static PlatformLoginFutureStub newFutureStub(
      Channel channel) {
    // login on the returned stub gives back a ListenableFuture right away, which completes with
    // the reply or fails with the call status.
    return new PlatformLoginFutureStub(channel);
  }

  /**
   * The contract that a server implementation fulfils; PlatformLoginStub implements it too, on the
   * client side.
   */
  public static interface PlatformLogin {

    public void login(com.miririx.nano.PlatformProto.LoginRequest request,
        StreamObserver<com.miririx.nano.PlatformProto.LoginReply> responseObserver);
  }

  public static interface PlatformLoginBlockingClient {

    public com.miririx.nano.PlatformProto.LoginReply login(com.miririx.nano.PlatformProto.LoginRequest request);
  }

  public static interface PlatformLoginFutureClient {

    public ListenableFuture<com.miririx.nano.PlatformProto.LoginReply> login(
        com.miririx.nano.PlatformProto.LoginRequest request);
  }

  public static class PlatformLoginStub extends AbstractStub<PlatformLoginStub>
      implements PlatformLogin {
    private PlatformLoginStub(Channel channel) {
      super(channel);
    }

    private PlatformLoginStub(Channel channel,
        CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Used by the AbstractStub with... methods to return a copy that has new call options on the
     * same channel; the stub being copied keeps its own options.
     */
    @Override
    protected PlatformLoginStub build(Channel channel,
        CallOptions callOptions) {
      return new PlatformLoginStub(channel, callOptions);
    }

    @Override
    public void login(com.miririx.nano.PlatformProto.LoginRequest request,
        StreamObserver<com.miririx.nano.PlatformProto.LoginReply> responseObserver) {
      // Non-blocking: the reply, or a failure status, goes to responseObserver once the server
      // answers.
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(METHOD_LOGIN, getCallOptions()), request, responseObserver);
    }
  }

  public static class PlatformLoginBlockingStub extends AbstractStub<PlatformLoginBlockingStub>
      implements PlatformLoginBlockingClient {
    private PlatformLoginBlockingStub(Channel channel) {
      super(channel);
    }

    private PlatformLoginBlockingStub(Channel channel,
        CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    protected PlatformLoginBlockingStub build(Channel channel,
        CallOptions callOptions) {
      return new PlatformLoginBlockingStub(channel, callOptions);
    }

    @Override
    public com.miririx.nano.PlatformProto.LoginReply login(com.miririx.nano.PlatformProto.LoginRequest request) {
      // Blocks until the single reply arrives, and throws a StatusRuntimeException if the call
      // fails.
      return ClientCalls.blockingUnaryCall(
          getChannel(), METHOD_LOGIN, getCallOptions(), request);
    }
  }

  public static class PlatformLoginFutureStub extends AbstractStub<PlatformLoginFutureStub>
      implements PlatformLoginFutureClient {
    private PlatformLoginFutureStub(Channel channel) {
      super(channel);
    }

    private PlatformLoginFutureStub(Channel channel,
        CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    protected PlatformLoginFutureStub build(Channel channel,
        CallOptions callOptions) {
      return new PlatformLoginFutureStub(channel, callOptions);
    }

    @Override
    public ListenableFuture<com.miririx.nano.PlatformProto.LoginReply> login(
        com.miririx.nano.PlatformProto.LoginRequest request) {
      // The call starts immediately; the future completes with the LoginReply or fails with the
      // call status.
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(METHOD_LOGIN, getCallOptions()), request);
    }
  }

  /**
   * The only id passed to MethodHandlers by bindService, and the only case the unary invoke
   * handles.
   */
  private static final int METHODID_LOGIN = 0;

  /**
   * One handler class implements all four ServerCalls interfaces so it can be registered for any
   * call type. Only the unary invoke has a real case.
   */
  private static class MethodHandlers<Req, Resp> implements
      ServerCalls.UnaryMethod<Req, Resp>,
      ServerCalls.ServerStreamingMethod<Req, Resp>,
      ServerCalls.ClientStreamingMethod<Req, Resp>,
      ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final PlatformLogin serviceImpl;
    private final int methodId;

    public MethodHandlers(PlatformLogin serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void invoke(Req request, StreamObserver<Resp> responseObserver) {
      // The unchecked casts are correct because METHOD_LOGIN's marshallers only produce
      // LoginRequest and LoginReply messages.
      switch (methodId) {
        case METHODID_LOGIN:
          serviceImpl.login((com.miririx.nano.PlatformProto.LoginRequest) request,
              (StreamObserver<com.miririx.nano.PlatformProto.LoginReply>) responseObserver);
          break;
        default:
          // Only reachable if a handler is built with an id other than METHODID_LOGIN.
          throw new AssertionError();
      }
    }

    @Override
    @SuppressWarnings("unchecked")
    public StreamObserver<Req> invoke(StreamObserver<Resp> responseObserver) {
      // PlatformLogin has no streaming methods, so this streaming form of invoke throws for any
      // id.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  public static abstract class AbstractPlatformLogin implements PlatformLogin, BindableService {

    @Override
    public void login(com.miririx.nano.PlatformProto.LoginRequest request,
        StreamObserver<com.miririx.nano.PlatformProto.LoginReply> responseObserver) {
      // Without an override, clients get an UNIMPLEMENTED status for Login instead of a reply.
      ServerCalls.asyncUnimplementedUnaryCall(METHOD_LOGIN, responseObserver);
    }

    @Override public ServerServiceDefinition bindService() {
      // Lets a subclass be handed straight to a server builder, through the same binding that the
      // static bindService gives a plain implementation.
      return PlatformLoginGrpc.bindService(this);
    }
  }

  public static ServerServiceDefinition bindService(
      final PlatformLogin serviceImpl) {
    // The definition holds a single method: METHOD_LOGIN, handled as a unary call that forwards to
    // serviceImpl.login.
    return ServerServiceDefinition.builder(SERVICE_NAME)
        .addMethod(
          METHOD_LOGIN,
          ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              com.miririx.nano.PlatformProto.LoginRequest,
              com.miririx.nano.PlatformProto.LoginReply>(
                serviceImpl, METHODID_LOGIN)))
        .build();
  }

  /**
   * Called by the marshallers for each incoming message, so every payload is parsed into a new
   * instance of the type that id selects.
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
      // For example, the request marshaller holds id 0 and gets a LoginRequest, while the response
      // marshaller holds id 1 and gets a LoginReply; any other id throws.
      switch (id) {
        case ARG_IN_METHOD_LOGIN:
          return (T) new com.miririx.nano.PlatformProto.LoginRequest();
        case ARG_OUT_METHOD_LOGIN:
          return (T) new com.miririx.nano.PlatformProto.LoginReply();
        default:
          throw new AssertionError();
      }
    }
  }
}
