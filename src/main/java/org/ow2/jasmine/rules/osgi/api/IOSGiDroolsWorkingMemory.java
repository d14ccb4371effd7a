package org.ow2.jasmine.rules.osgi.api;

import org.osgi.framework.ServiceReference;
import org.ow2.jasmine.rules.api.IDroolsWorkingMemory;

/**
 * Working memory whose rule packages come from {@link IPackageAdder} services.
 */
public interface IOSGiDroolsWorkingMemory extends IDroolsWorkingMemory {
    /**
     * Add the package of a newly registered {@link IPackageAdder}.
     * @param serviceReference The reference of the adder service.
     * @param packageAdder The package adder.
     * @throws Exception Error while adding the package.
     */
    void addPackage(final ServiceReference serviceReference, final IPackageAdder packageAdder) throws Exception;

    /**
     * Remove the package of an unregistering {@link IPackageAdder}.
     * @param serviceReference The reference of the adder service.
     * @throws Exception Error while removing the package.
     */
    void removePackage(final ServiceReference serviceReference) throws Exception;
}
