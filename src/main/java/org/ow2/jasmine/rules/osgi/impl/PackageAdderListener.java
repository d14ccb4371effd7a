package org.ow2.jasmine.rules.osgi.impl;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.ow2.jasmine.rules.osgi.api.IOSGiDroolsWorkingMemory;
import org.ow2.jasmine.rules.osgi.api.IPackageAdder;

/**
 * Listener on the service {@link IPackageAdder}.
 */
public class PackageAdderListener implements ServiceListener {
    /** The Working Memory. */
    private final IOSGiDroolsWorkingMemory droolsWorkingMemory;

    /** The bundle context. */
    private final BundleContext context;

    /**
     * Constructor.
     * @param context The bundle context.
     * @param droolsWorkingMemory The Rules.
     */
    public PackageAdderListener(final BundleContext context, final IOSGiDroolsWorkingMemory droolsWorkingMemory) {
        this.context = context;
        this.droolsWorkingMemory = droolsWorkingMemory;
    }

    /**
     * {@inheritDoc}
     * @see org.osgi.framework.ServiceListener#serviceChanged(org.osgi.framework.ServiceEvent)
     */
    public void serviceChanged(final ServiceEvent event) {
        ServiceReference ref = event.getServiceReference();
        // The service has been registered
        if (event.getType() == ServiceEvent.REGISTERED) {
            IPackageAdder packageAdder = (IPackageAdder) this.context.getService(ref);
        	try {
        		// Failures are printed and not rethrown, so one bad bundle does not break the
        		// framework's event delivery.
        		this.droolsWorkingMemory.addPackage(ref, packageAdder);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
        // The service is being unregistered
        else if (event.getType() == ServiceEvent.UNREGISTERING) {
        	try {
        		// Fails if the reference was never added, for example after an earlier add threw.
        		// The failure is printed here.
        		this.droolsWorkingMemory.removePackage(ref);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
   }
}
