package com.weldemex.kuozhi.v3.entity.discovery;

import java.io.Serializable;

/**
 * A card shown in a discovery column.
 */
public interface DiscoveryCardProperty extends Serializable {
}
