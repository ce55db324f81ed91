/*
 * Three named error kinds with no fields or behavior of their own.
 */
package com.talrovel.accuroam.core.support;

public enum HotspotError {
    HOTSPOT_UNKOWN_ERROR,
    HOTSPOT_PROTOCOL_OR_STORAGE_ERROR,
    HOTSPOT_SERVER_RESPONSE_RETRIEVAL;

    HotspotError() {
    }
}
