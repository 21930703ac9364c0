package com.renretor.cirrus;

import java.io.Serializable;

/**
 * Base of the resources the REST API reads and writes.
 */
public abstract class BaseResource implements Serializable {
}
