package org.ow2.jasmine.rules.osgi.api;

import org.drools.RuleBase;
import org.drools.compiler.PackageBuilder;
import org.osgi.framework.Bundle;

/**
 * Supplies one bundle's rule package. That bundle is then used to resolve classes the rules refer
 * to.
 */
public interface IPackageAdder {
    /**
     * Add a package from the {@link Bundle}
     * @param builder The package builder
     * @param ruleBase The rulebase.
     * @throws Exception Error while adding the package.
     */
    void addPackage(final PackageBuilder builder, final RuleBase ruleBase) throws Exception;

    /**
     * @return The {@link Bundle} of the Package adder.
     */
    Bundle getBundle();
}
