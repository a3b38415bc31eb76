/*
 * UUID constants identifying two custom GATT services, their characteristics and one standard
 * descriptor, each parsed once when the class loads. A malformed string would throw
 * IllegalArgumentException during class initialization.
 */
package com.bratavio.beeks.sdk.constants;

import java.util.UUID;

public class UUIDs {
    // Combined Service
    public static final UUID COMBINED_SERVICE_UUID = UUID.fromString("cd54cc79-ce6c-4cf4-9747-447e0fbe6295");

    // Combined Service Characteristic UUIDs
    public static final UUID STATUS_CHARACTERISTIC_UUID = UUID.fromString("8da71352-6804-4fc0-b8dd-34a5389ed0d0");
    public static final UUID IO_CHARACTERISTIC_UUID = UUID.fromString("673e2b62-5b2c-4bb0-876d-87bcaa06d66f");
    public static final UUID AUTHENTICATION_CHARACTERISTIC_UUID = UUID.fromString("8ebe9041-413b-4641-8efa-d922470dd636");

    // Link Info Service
    public static final UUID LINK_INFO_SERVICE_UUID = UUID.fromString("b7f29069-a960-421e-909a-11a6040bf14c");

    // Link Info Service Characteristic UUIDs
    public static final UUID CHANNEL_QUALITY_DATA_CHARACTERISTIC_UUID = UUID.fromString("56e715fe-b615-45bb-ba42-ea98b6bf4484");

    /**
     * The Bluetooth Client Characteristic Configuration Descriptor, short UUID 0x2902 on the
     * Bluetooth base UUID; writing it on a characteristic turns notifications or indications on or
     * off.
     */
    public final static UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

}
