/*
 * Binds each metadata key to the exact string stored on the instance, so the constant's name and
 * the stored key are separate.
 */
package io.arenadata.adcc.common.model.instance;

/**
 * Keys of the metadata that the agent publishes on its Eureka instance.
 */
public enum InstanceMetadataType {
    GP_ROLE("gpRole"),
    IN_TOTAL("inTotal"),
    /**
     * Messages sent per second over the last update period.
     */
    OUT_RATE("outRate"),
    LAST_OUT_AT("lastOutAt"),
    IN_MESSAGES("inMessages"),
    OUT_MESSAGES("outMessages"),
    FAILED_MESSAGES("failedMessages");

    private final String value;

    InstanceMetadataType(String value) {
        this.value = value;
    }

    /**
     * This string, not name(), is the key to write and read.
     */
    public String getValue() {
        return value;
    }
}
