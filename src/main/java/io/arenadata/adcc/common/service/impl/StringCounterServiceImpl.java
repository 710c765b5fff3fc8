package io.arenadata.adcc.common.service.impl;

/**
 * Counts per message name.
 */
public class StringCounterServiceImpl extends AbstractCounterService<String> {
}
