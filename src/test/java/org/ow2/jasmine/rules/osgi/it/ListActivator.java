/*
 * Test-side RulesActivator subclass. Both hooks look up the List service again through results on
 * every call, so the test must register that list before any rule bundle starts. Entries look like
 * "A doStart", where A is the bundle's symbolic name.
 */
package org.ow2.jasmine.rules.osgi.it;

import java.util.List;

import org.osgi.framework.BundleContext;
import org.ow2.jasmine.rules.osgi.impl.RulesActivator;

/**
 * Activator of the rule bundles that the tests build: it records its doStart and doStop in the
 * java.util.List service that the test registers, and sets that list as the global "results".
 */
public class ListActivator extends RulesActivator {

    protected void doStart(final BundleContext context) {
        results(context).add(context.getBundle().getSymbolicName() + " doStart");
        // The null check skips the global when no working memory is available.
        if (getDroolsWorkingMemory() != null) {
            getDroolsWorkingMemory().setGlobal("results", results(context));
        }
    }

    protected void doStop(final BundleContext context) {
        results(context).add(context.getBundle().getSymbolicName() + " doStop");
    }

    @SuppressWarnings("unchecked")
    private static List<Object> results(final BundleContext context) {
        // The cast is unchecked because the service is registered under the raw List interface
        // name.
        return (List<Object>) context.getService(context.getServiceReference(List.class.getName()));
    }
}
