/*
 * Bundle activator for the working-memory bundle. start builds an OSGiDroolsWorkingMemory over a
 * map of IPackageAdder services and keeps that map current through a PackageAdderListener. It then
 * applies the optional dump directory, starts the memory and only then publishes it as an
 * IDroolsWorkingMemory service. stop undoes these steps in reverse order: it withdraws the
 * service, removes the listener and stops the memory.
 */
package org.ow2.jasmine.rules.osgi.impl;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.ow2.jasmine.rules.api.IDroolsWorkingMemory;
import org.ow2.jasmine.rules.osgi.api.IPackageAdder;

/**
 * Starts the working memory, follows the {@link IPackageAdder} services and publishes the
 * working memory as an {@link IDroolsWorkingMemory} service.
 */
public class Activator implements BundleActivator {

    /** Framework property naming the directory where the generated rule sources are dumped. */
    public static final String DUMP_DIR_PROPERTY = "org.ow2.jasmine.rules.dumpDir";

    /** The working memory. */
    private OSGiDroolsWorkingMemory droolsWorkingMemory;

    /** Listener on the package adders. */
    private PackageAdderListener packageAdderListener;

    /** Registration of the working memory service. */
    private ServiceRegistration registration;

    /**
     * {@inheritDoc}
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    public void start(final BundleContext context) throws Exception {
        // The same map object is given to the working memory and then filled by the lookup below,
        // so adders that are already registered are in it before start is called.
        Map<ServiceReference, IPackageAdder> packageAdders = new HashMap<ServiceReference, IPackageAdder>();
        this.droolsWorkingMemory = new OSGiDroolsWorkingMemory(this.getClass().getClassLoader(), packageAdders);
        // The listener is added before the lookup below, as in RulesActivator.start.
        this.packageAdderListener = new PackageAdderListener(context, this.droolsWorkingMemory);
        // Listening before the lookup means an adder registered between the two steps is still
        // seen, and the filter limits events to IPackageAdder services.
        context.addServiceListener(this.packageAdderListener, "(objectClass=" + IPackageAdder.class.getName() + ')');
        // getServiceReferences returns null rather than an empty array when no adder is
        // registered, hence the check.
        ServiceReference[] references = context.getServiceReferences(IPackageAdder.class.getName(), null);
        if (references != null) {
            for (ServiceReference reference : references) {
                packageAdders.put(reference, (IPackageAdder) context.getService(reference));
            }
        }
        // Read from the framework properties; when the property is unset, no dump directory is
        // configured.
        String dumpDir = context.getProperty(DUMP_DIR_PROPERTY);
        if (dumpDir != null) {
            this.droolsWorkingMemory.setDumpDir(new File(dumpDir));
        }
        this.droolsWorkingMemory.start();
        // Registered only after start, so other bundles are never handed a memory that has not
        // started.
        this.registration = context.registerService(IDroolsWorkingMemory.class.getName(), this.droolsWorkingMemory, null);
    }

    /**
     * {@inheritDoc}
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(final BundleContext context) throws Exception {
        // The service is withdrawn first, so no bundle can obtain it while the memory is stopping.
        this.registration.unregister();
        context.removeServiceListener(this.packageAdderListener);
        this.droolsWorkingMemory.stop();
    }
}
