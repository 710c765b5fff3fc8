/*
 * Turns a load-ratio snapshot into instance metadata, adds the GP role entry, and registers the
 * map with the given ApplicationInfoManager.
 */
package io.arenadata.adcc.agent.service.impl;

import ADBCC.agent.GpRole;

import com.netflix.appinfo.ApplicationInfoManager;

import io.arenadata.adcc.agent.provider.LoadRatioProvider;
import io.arenadata.adcc.common.mapper.LoadRatioInfoMapper;
import io.arenadata.adcc.common.model.instance.InstanceMetadataType;

import java.util.Map;

public class InstanceMetadataService {

    private final LoadRatioProvider loadRatioProvider;

    public InstanceMetadataService(LoadRatioProvider loadRatioProvider) {
        this.loadRatioProvider = loadRatioProvider;
    }

    public void update(ApplicationInfoManager applicationInfoManager, int delay, GpRole role) {
        // Calling get() moves the provider's outgoing baseline forward, so any other caller of it
        // would share the delta with this one.
        Map<String, String> metadata = LoadRatioInfoMapper.getInstanceMetadata(loadRatioProvider.get(), delay);
        // The mapper's returned map must accept put, or this line throws.
        metadata.put(InstanceMetadataType.GP_ROLE.getValue(), role.name());
        applicationInfoManager.registerAppMetadata(metadata);
    }
}
