package org.ow2.jasmine.rules.osgi.impl;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.ow2.jasmine.rules.api.IDroolsWorkingMemory;
import org.ow2.jasmine.rules.osgi.api.IPackageAdder;

/**
 * The RulesActivator is an abstract class that should be implemented in order to
 * register a {@link PackageAdder} for the bundle into the OSGi service registry
 * and to track the working memory service.
 */
public abstract class RulesActivator implements BundleActivator {
    /** PackageAdder Service registration. */
    private ServiceRegistration packageAdderRegistration;

    /** The working memory. */
    private IDroolsWorkingMemory droolsWorkingMemory;

    /** Listener registered on the working memory. */
    private ServiceListener droolsWorkingMemoryListener;

    /** Reference of the working memory. */
    private ServiceReference droolsWorkingMemoryReference;

    /** Working Memory started. */
    private volatile boolean started = false;

    /**
     * {@inheritDoc}
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    public final void start(final BundleContext context) throws Exception {
        // Follows the working memory service as it comes and goes. started keeps doStart and
        // doStop paired to one run each per availability cycle.
        this.droolsWorkingMemoryListener = new ServiceListener() {
            public synchronized void serviceChanged(final ServiceEvent event) {
                ServiceReference ref = event.getServiceReference();
                // The service has been registered
                if (event.getType() == ServiceEvent.REGISTERED) {
                	// Replaced on every registration event, even when already started.
                	RulesActivator.this.droolsWorkingMemory = (IDroolsWorkingMemory) context.getService(ref);
                	if (!RulesActivator.this.started) {
	            		try {
							// A failed doStart is only printed, and the adder is still registered
							// below.
							doStart(context);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
	                    // Registered only after doStart, so the adder appears once the bundle is
	                    // set up.
	                    RulesActivator.this.packageAdderRegistration = context.registerService(
	                    		IPackageAdder.class.getName(), new PackageAdder(context.getBundle()), null);
	                    RulesActivator.this.started = true;
                	}
               // The service is being unregistered
                } else if (event.getType() == ServiceEvent.UNREGISTERING) {
                	// Cleared first, so getDroolsWorkingMemory returns null while doStop runs.
                	RulesActivator.this.droolsWorkingMemory = null;
                	if (RulesActivator.this.started) {
	                    if (RulesActivator.this.packageAdderRegistration != null) {
	                        // Withdraws the package before doStop, in the same order as stop().
	                        RulesActivator.this.packageAdderRegistration.unregister();
	                        RulesActivator.this.packageAdderRegistration = null;
	                    }
	            		try {
							doStop(context);
						} catch (Exception e) {
							e.printStackTrace();
						}
	            		RulesActivator.this.started = false;
                	}
                }
           }
        };

        try {
            // The filter limits events to the working memory service. The listener is added before
            // the lookup below, so a registration in between is not missed.
            context.addServiceListener(this.droolsWorkingMemoryListener, "(objectClass=" + IDroolsWorkingMemory.class.getName() + ')');
        } catch (InvalidSyntaxException e) {
            e.printStackTrace();
        }

        // This is null when no working memory service exists yet. The bundle still starts and
        // registers its adder.
        this.droolsWorkingMemoryReference = context.getServiceReference(IDroolsWorkingMemory.class.getName());
        if (null != this.droolsWorkingMemoryReference) {
        	this.droolsWorkingMemory = (IDroolsWorkingMemory) context.getService(this.droolsWorkingMemoryReference);
        }

        // Runs whether or not a working memory is available, unless the listener already ran it.
        synchronized (this.droolsWorkingMemoryListener) {
            if (!this.started) {
                doStart(context);
                this.packageAdderRegistration = context.registerService(IPackageAdder.class.getName(), new PackageAdder(context.getBundle()), null);
                this.started = true;
            }
        }
    }

    /**
     * {@inheritDoc}
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public final void stop(final BundleContext context) throws Exception {
        // Order: withdraw the adder, then doStop, then release the service.
        if (this.packageAdderRegistration != null) {
            this.packageAdderRegistration.unregister();
            this.packageAdderRegistration = null;
        }
        // Skipped when the listener already ran doStop as the working memory went away.
        if (this.started) {
            doStop(context);
        }
        if (null != this.droolsWorkingMemoryReference) {
            context.ungetService(this.droolsWorkingMemoryReference);
        }
        this.started = false;
    }

    /**
     * Start the bundle.
     * @param context the context
     * @throws Exception Error during the starting.
     */
	protected abstract void doStart(BundleContext context) throws Exception;

	/**
	 * Stop the bundle.
	 * @param context the context
	 * @throws Exception Error during the stopping.
	 */
	protected abstract void doStop(BundleContext context) throws Exception;

    /**
     * @return The working Memory or null if it is not available.
     */
    public IDroolsWorkingMemory getDroolsWorkingMemory() {
        // Null before the service appears and after it unregisters.
        return this.droolsWorkingMemory;
    }
}
