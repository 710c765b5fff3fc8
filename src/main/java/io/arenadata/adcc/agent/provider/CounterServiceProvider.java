/*
 * Holds three process-wide counter services, created once when the class loads and shared by every
 * caller through static getters. The in and failed counters count by string key, and the out
 * counter also carries an extended Long value. The private constructor blocks instances.
 */
package io.arenadata.adcc.agent.provider;

import io.arenadata.adcc.common.service.CounterService;
import io.arenadata.adcc.common.service.ExtendedCounterService;
import io.arenadata.adcc.common.service.impl.CounterServiceLastAtImpl;
import io.arenadata.adcc.common.service.impl.StringCounterServiceImpl;

public class CounterServiceProvider {

    private static final CounterService<String> inCounterService =
            new StringCounterServiceImpl();
    private static final ExtendedCounterService<String, Long> outCounterService =
            new CounterServiceLastAtImpl<>();
    private static final CounterService<String> failedCounterService =
            new StringCounterServiceImpl();

    private CounterServiceProvider() {
    }

    public static CounterService<String> getIn() {
        return inCounterService;
    }

    public static ExtendedCounterService<String, Long> getOut() {
        return outCounterService;
    }

    public static CounterService<String> getFailed() {
        return failedCounterService;
    }
}
