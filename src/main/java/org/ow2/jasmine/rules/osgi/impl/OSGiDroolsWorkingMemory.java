package org.ow2.jasmine.rules.osgi.impl;

import java.util.Collection;
import java.util.Map;
import java.util.logging.Logger;

import org.drools.RuleBase;
import org.drools.RuleBaseConfiguration;
import org.drools.RuleBaseFactory;
import org.drools.compiler.PackageBuilder;
import org.drools.compiler.PackageBuilderConfiguration;
import org.drools.rule.builder.dialect.java.JavaDialectConfiguration;
import org.osgi.framework.ServiceReference;
import org.ow2.jasmine.rules.AbstractDroolsWorkingMemory;
import org.ow2.jasmine.rules.osgi.api.IOSGiDroolsWorkingMemory;
import org.ow2.jasmine.rules.osgi.api.IPackageAdder;

/**
 * DroolsWorkingMemory is a Drools Working Memory (aka the rules engine).
 * This is the runtime of the rules, serving the following purposes: <br/>
 * - Keep the fact objects inserted in the working memory <br/>
 * - Keep the state of the running rules; including declarations, the 'agenda' (i.e. conflict set) and fact handles.
 *
 */
public class OSGiDroolsWorkingMemory extends AbstractDroolsWorkingMemory implements IOSGiDroolsWorkingMemory {

	/** Logger. */
	private static Logger logger = Logger.getLogger(OSGiDroolsWorkingMemory.class.getName());

    /**
     * Gathers the bundles of added packages so that the rule base can resolve their classes. Its
     * parent is this class's loader.
     */
    private final MultiBundleClassLoader multiBundleClassLoader ;

    /**
     * The package adders, by service reference.
     */
    protected final Map<ServiceReference, IPackageAdder> packageAdders;

    public OSGiDroolsWorkingMemory(final ClassLoader externalLoader, final Map<ServiceReference, IPackageAdder> packageAdders) {
    	super(externalLoader, logger);
        this.packageAdders = packageAdders;
        this.multiBundleClassLoader = new MultiBundleClassLoader(this.getClass().getClassLoader());
    }

	/**
	 * {@inheritDoc}
	 * @see org.ow2.jasmine.rules.api.IDroolsWorkingMemory#start()
	 */
	public void start() throws Exception {
		// Add the existing package to the working memory.
    	if (!this.packageAdders.isEmpty()) {
        	// Builds one rule base from every known adder at once.
        	addPackages(this.packageAdders.values());
    	}
	}

	/**
	 * {@inheritDoc}
	 * @see org.ow2.jasmine.rules.osgi.api.IOSGiDroolsWorkingMemory#addPackage(ServiceReference, IPackageAdder)
	 */
    public void addPackage(final ServiceReference serviceReference, final IPackageAdder packageAdder) throws Exception {
        // Only a reference not yet in the map triggers a rebuild. Replacing the adder of a known
        // reference updates the map without rebuilding.
        if (this.packageAdders.put(serviceReference, packageAdder) == null) {
        	try {
        		addPackages(this.packageAdders.values());
        	} catch (Exception e) {
        		// A package that does not build is not kept, so later rebuilds do not fail on it.
        		this.packageAdders.remove(serviceReference);
        		throw e;
        	}
        }
    }

    /**
     * {@inheritDoc}
     * @see org.ow2.jasmine.rules.osgi.api.IOSGiDroolsWorkingMemory#removePackage(ServiceReference)
     */
    public void removePackage(final ServiceReference serviceReference) throws Exception {
        // The reference must be in the map. Otherwise get returns null and getBundle throws.
        this.multiBundleClassLoader.removeBundleClassLoader(this.packageAdders.get(serviceReference).getBundle());
    	if (this.packageAdders.remove(serviceReference) != null) {
        	// Rebuilds from the remaining adders so the removed package's rules disappear.
        	if (this.packageAdders.size() > 0) {
            	addPackages(this.packageAdders.values());
        	}
        }
    	// With no adders left the engine stops, and its facts are discarded.
    	if (this.packageAdders.size() == 0) {
    		stop();
    	}
    }

    /**
     * For all the bundle, try to create the package builder.
     * @param packageAdders The list of package adder.
     * @throws Exception Error during the bundle adding
     */
    private void addPackages(final Collection<IPackageAdder> packageAdders) throws Exception {

    	// Initialize the builder with a class loader
	    ClassLoader lastClassLoader = Thread.currentThread().getContextClassLoader();
	    // The context loader is switched only for the build and is always restored in the finally
	    // block, even on failure.
	    Thread.currentThread().setContextClassLoader( this.getClass().getClassLoader() );
	    try {
    	    // The builder resolves through the external loader, while the rule base below uses the
    	    // multi-bundle loader.
    	    PackageBuilderConfiguration pkgBuilderCfg =
    	        new PackageBuilderConfiguration(this.classLoader);

    	    JavaDialectConfiguration javaConf = (JavaDialectConfiguration) pkgBuilderCfg.getDialectConfiguration("java");

    	    javaConf.setCompiler(JavaDialectConfiguration.JANINO);
    	    if( this.dumpDir != null ) {
    	    	pkgBuilderCfg.setDumpDir(this.dumpDir);
    	    }

    	    ///////////////////////////////////////////////////////
    	    // preparing the new classpath for the working memory
    	    RuleBase ruleBase = RuleBaseFactory.newRuleBase(new RuleBaseConfiguration(this.multiBundleClassLoader));

    	    /////////////////////////////////////////////////////
    	    // append a new package to the rulebase under the new classpath
    	    for (IPackageAdder packageAdder : packageAdders) {
    			if (packageAdder != null) {
    				// create a package builder under the new classpath
    				PackageBuilder builder = new PackageBuilder(pkgBuilderCfg);
    				// Each adder gets its own builder, but all of them share one configuration and
    				// one rule base.
    				packageAdder.addPackage(builder, ruleBase);
                    // The bundle joins the loader only after its package was added without
                    // throwing.
                    this.multiBundleClassLoader.addBundleClassLoader(packageAdder.getBundle());
    			}
    		}

    	    /////////////////////////////////////////////////////
    	    // init the working memory

    	    if (this.workingMemory != null) {
    	    	// Existing facts are carried into a session on the rebuilt rule base.
    	    	restoreWorkingMemory(ruleBase);
    	    } else {
    	    	// First build: globals queued so far are applied and the executor starts.
    	    	createWorkingMemory(ruleBase);
    	    }
        } finally {
            Thread.currentThread().setContextClassLoader( lastClassLoader );
        }
    }
}
