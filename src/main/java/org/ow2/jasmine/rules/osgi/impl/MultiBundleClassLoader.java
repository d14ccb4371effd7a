package org.ow2.jasmine.rules.osgi.impl;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.osgi.framework.Bundle;

/**
 * Custom ClassLoader making it possible to manage multiple bundle
 * classloader.
 */
public class MultiBundleClassLoader extends ClassLoader {

    /**
     * List of registered bundles aka the class path list
     * */
    private final Set<Bundle> bundles;

    /**
     * Standard parent-first delegation applies, so findClass is reached only when the parent
     * cannot load the class.
     */
    public MultiBundleClassLoader(final ClassLoader parent) {
        super(parent);
        this.bundles = new CopyOnWriteArraySet<Bundle>();
    }

    /**
     * add a bundle classloader to the classpath list
     *
     * @param bundle the bundle to add
     */
    public void addBundleClassLoader(final Bundle bundle) {
        // Set semantics: adding the same bundle twice keeps one entry. Lookup order among bundles
        // is unspecified.
        this.bundles.add(bundle);
    }

    /**
     * Removes a bundle classloader to the classpath list
     *
     * @param bundle the bundle to remove
     */
    public void removeBundleClassLoader(final Bundle bundle) {
        this.bundles.remove(bundle);
    }

    /**
     * The first bundle able to load the name wins, and bundles that fail are skipped.
     */
    protected Class<?> findClass(final String name) throws ClassNotFoundException {
        for (Bundle bundle : this.bundles) {
            try {
                return bundle.loadClass(name);
            } catch (ClassNotFoundException e) {
            	// Ignore exception
            }
        }
        // Reached when no bundle matched, including when none is registered.
        throw new ClassNotFoundException(name);
    }

}
