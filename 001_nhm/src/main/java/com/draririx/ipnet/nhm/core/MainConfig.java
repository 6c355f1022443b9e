/*
 * Adds nothing to ApplicationConfig; its constructor only calls the parent's.
 */
package com.draririx.ipnet.nhm.core;

import com.draririx.ipnet.nhm.common.ApplicationConfig;

public class MainConfig extends ApplicationConfig {
    public MainConfig() {
        super();
    }
}
