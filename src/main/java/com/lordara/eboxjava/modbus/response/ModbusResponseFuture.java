/*
 * Adapts a digitalpetri modbus CompletableFuture to Future<Response>. Cancellation and state
 * queries pass straight through, and each get wraps the library response in a new ModbusResponse.
 * Nothing is cached, so every get builds a fresh wrapper around the same result. Failures surface
 * as the underlying ExecutionException, and a timed-out wait surfaces as TimeoutException.
 */
package com.lordara.eboxjava.modbus.response;

import com.lordara.eboxjava.proto.Response;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 把 modbus 库的响应 future 包装成项目的 Response future
 */
public class ModbusResponseFuture implements Future<Response> {

    private CompletableFuture<? extends com.digitalpetri.modbus.responses.ModbusResponse> future;

    public ModbusResponseFuture(CompletableFuture<? extends com.digitalpetri.modbus.responses.ModbusResponse> future) {
        this.future = future;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // On a CompletableFuture the interrupt flag has no effect, so only completion by
        // cancellation happens.
        return future.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return future.isCancelled();
    }

    @Override
    public boolean isDone() {
        return future.isDone();
    }

    @Override
    public Response get() throws InterruptedException, ExecutionException {
        // Blocks until the modbus response arrives.
        return new ModbusResponse(future.get());
    }

    @Override
    public Response get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // Waits at most the given time before throwing TimeoutException.
        return new ModbusResponse(future.get(timeout, unit));
    }
}
