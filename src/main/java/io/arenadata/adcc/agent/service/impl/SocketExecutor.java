/*
 * start gives each UlpServer a thread named by its getThreadName and runs the server's start
 * there. stop interrupts those threads and then stops each server.
 */
package io.arenadata.adcc.agent.service.impl;

import io.arenadata.adcc.agent.factory.ThreadFactory;
import io.arenadata.adcc.agent.service.SourceExecutor;
import io.arenadata.adcc.agent.ulp.UlpServer;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs each packet server's receive loop on a thread of its own.
 */
public class SocketExecutor implements SourceExecutor {

    private static final Logger logger = LoggerFactory.getLogger(SocketExecutor.class);

    private final List<UlpServer> servers;
    private final ThreadFactory threadFactory;
    private final List<Thread> threads = new ArrayList<>();

    public SocketExecutor(List<UlpServer> servers, ThreadFactory threadFactory) {
        this.servers = servers;
        this.threadFactory = threadFactory;
    }

    @Override
    public void start() {
        servers.forEach(server -> {
            // server.start runs on the new thread until it returns or throws; a throw is logged
            // and ends only that thread.
            Thread thread = threadFactory.newThread(server.getThreadName(), () -> {
                try {
                    server.start();
                } catch (Exception e) {
                    logger.error("{} stopped: {}", server.getThreadName(), e.getMessage(), e);
                }
            });
            threads.add(thread);
            thread.start();
        });
    }

    @Override
    public void stop() {
        // Servers are stopped even if start was never called, since stop walks the server list as
        // well as the threads.
        threads.forEach(Thread::interrupt);
        servers.forEach(UlpServer::stop);
    }
}
