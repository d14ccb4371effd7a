/*
 * Builds a Drools rule package from the rule sources in one OSGi bundle and adds it to a given
 * rule base. addPackage searches the bundle and its subdirectories for .drl files, each read
 * together with a .dsl entry of the same base name when there is one, then for .drl.xml files, and
 * feeds every source into the single PackageBuilder it receives. Only after all sources are read
 * does it take the built package, validate it and add it to the rule base.
 */
package org.ow2.jasmine.rules.osgi.impl;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.drools.RuleBase;
import org.drools.compiler.PackageBuilder;
import org.osgi.framework.Bundle;
import org.ow2.jasmine.rules.osgi.api.IPackageAdder;

/**
 * Default implementation of {@link IPackageAdder}.
 */
public class PackageAdder implements IPackageAdder {

	/** Logger. */
    private static Logger logger = Logger.getLogger(PackageAdder.class.getName());

    /** The bundle. */
    private final Bundle bundle;

    /**
     * Constructor.
     * @param bundle The bundle.
     */
    public PackageAdder(final Bundle bundle) {
        this.bundle = bundle;
    }

	/**
	 * {@inheritDoc}
	 * @see org.ow2.jasmine.rules.osgi.api.IPackageAdder#addPackage(PackageBuilder, RuleBase)
	 */
    public void addPackage(final PackageBuilder builder, final RuleBase ruleBase) throws Exception {

        Reader dslReader = null;
        Reader fileReader = null;

        // add the Drl package.
        Enumeration<?> drlPaths = this.bundle.findEntries("/", "*.drl", true);
        // findEntries gives null when nothing matches, so a bundle with no .drl files skips this
        // loop.
        if (drlPaths != null) {
            while (drlPaths.hasMoreElements()) {
                URL drlPath = (URL) drlPaths.nextElement();

            	String entryPath = drlPath.getPath();

                // Dropping the last four characters, ".drl", maps an entry such as "/rules/a.drl"
                // to "/rules/a.dsl" in the same bundle.
                URL dslPath = this.bundle.getEntry(
                    entryPath.substring(0,entryPath.length() - 4 ) + ".dsl"
                );

            	// Opened before the branch so that each branch closes it in its own finally block.
            	fileReader = new InputStreamReader( drlPath.openStream() );
                if (dslPath == null) {
                    try {
                        builder.addPackageFromDrl(fileReader);
                        logger.log(Level.INFO, drlPath.getPath() + " loaded");
                    } finally {
                        fileReader.close();
                    }
                } else {
                    dslReader = new InputStreamReader(dslPath.openStream());
                    try {
                        builder.addPackageFromDrl(fileReader, dslReader);
                        logger.log(Level.INFO, drlPath.getPath() + " and " + dslPath.getPath() + " loaded");
                    } finally {
                        fileReader.close();
                        dslReader.close();
                    }
                }
            }
        }

        // add the Drl.xml package.
        Enumeration<?> drlXmlPaths = this.bundle.findEntries("/", "*.drl.xml", true);
        // Entries ending in ".drl.xml" do not match "*.drl", so no file is read by both loops.
        if (drlXmlPaths != null) {
            while (drlXmlPaths.hasMoreElements()) {
                URL drlXmlPath = (URL) drlXmlPaths.nextElement();
                fileReader = new InputStreamReader( drlXmlPath.openStream() );
                try {
                    builder.addPackageFromXml(fileReader);
                    logger.log(Level.INFO, drlXmlPath.getPath() + " loaded");
                } finally {
                    fileReader.close();
                }
            }
        }

        // Update the rulebase

        org.drools.rule.Package pack = builder.getPackage();
        // A null package is skipped, and a package with zero rules is validated but not added to
        // the rule base.
        if( pack != null ) {
	        pack.checkValidity();
	        if (pack.getRules().length != 0 ) {
	        	ruleBase.addPackage(pack);
	        }
        }
    }

	/**
	 * {@inheritDoc}
	 * @see org.ow2.jasmine.rules.osgi.api.IPackageAdder#getBundle()
	 */
	public Bundle getBundle() {
		return this.bundle;
	}
}
