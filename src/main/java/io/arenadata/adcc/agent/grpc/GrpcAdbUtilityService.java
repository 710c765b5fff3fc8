/*
 * Exposes gRPC calls that set or read a server configuration parameter with gpconfig, and reload
 * configuration with gpstop -u. Each command runs through BashExecutorService. Every request field
 * placed in a command line is single-quoted first, and any failure of the run reaches the caller
 * through onError.
 */
package io.arenadata.adcc.agent.grpc;

import ADBCC.AdbUtilityServiceGrpc;
import ADBCC.adbUtilityService.AdbUtilityServiceModel;

import com.google.protobuf.Empty;

import io.arenadata.adcc.agent.service.impl.BashExecutorService;
import io.grpc.stub.StreamObserver;

public class GrpcAdbUtilityService extends AdbUtilityServiceGrpc.AdbUtilityServiceImplBase {

    private final BashExecutorService bashExecutorService;

    public GrpcAdbUtilityService(BashExecutorService bashExecutorService) {
        this.bashExecutorService = bashExecutorService;
    }

    @Override
    public void gucWrite(AdbUtilityServiceModel.GUCWriteRequest request, StreamObserver<Empty> responseObserver) {
        execute(String.format("gpconfig -c %s -v %s", shellQuote(request.getName()), shellQuote(request.getValue())),
                responseObserver);
    }

    @Override
    public void gucRead(AdbUtilityServiceModel.GUCReadRequest request,
                        StreamObserver<AdbUtilityServiceModel.GUCReadResponse> responseObserver) {
        try {
            // The response text is whatever the command run returns; an exception from the run
            // skips onNext and goes to onError.
            responseObserver.onNext(AdbUtilityServiceModel.GUCReadResponse.newBuilder()
                    .setResponse(bashExecutorService.run("gpconfig -s " + shellQuote(request.getName())))
                    .build());
            responseObserver.onCompleted();
        } catch (Exception e) {
            responseObserver.onError(e);
        }
    }

    @Override
    public void adbReload(Empty request, StreamObserver<Empty> responseObserver) {
        execute("gpstop -u", responseObserver);
    }

    /**
     * Wraps the argument in single quotes and turns each embedded quote into '"'"'. That sequence
     * closes the quoted part, adds a double-quoted quote and reopens quoting, so it's becomes
     * 'it'"'"'s' and the shell sees one literal word.
     */
    private static String shellQuote(String argument) {
        return "'" + argument.replace("'", "'\"'\"'") + "'";
    }

    private void execute(String command, StreamObserver<Empty> responseObserver) {
        try {
            bashExecutorService.run(command);
            responseObserver.onNext(Empty.getDefaultInstance());
            responseObserver.onCompleted();
        } catch (Exception e) {
            responseObserver.onError(e);
        }
    }
}
