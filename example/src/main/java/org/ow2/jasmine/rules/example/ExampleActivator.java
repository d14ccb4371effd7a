/*
 * Supplies the bundle-specific start and stop steps for RulesActivator: on start it binds
 * System.out to the rule global "out", and on stop it does nothing.
 */
package org.ow2.jasmine.rules.example;

import org.osgi.framework.BundleContext;
import org.ow2.jasmine.rules.osgi.impl.RulesActivator;

/**
 * Loads this bundle's rules into the working memory and gives them the global "out".
 */
public class ExampleActivator extends RulesActivator {

    protected void doStart(final BundleContext context) throws Exception {
        // When no working memory is available the global is not set.
        if (getDroolsWorkingMemory() != null) {
            getDroolsWorkingMemory().setGlobal("out", System.out);
        }
    }

    protected void doStop(final BundleContext context) throws Exception {
    }
}
