package org.ow2.jasmine.rules.api;

import org.drools.FactHandle;

/**
 * Runtime of the rules engine. Facts and globals go to the current session, and the shown
 * implementation drops or queues them when there is none.
 */
public interface IDroolsWorkingMemory {
	/**
	 * Start the working memory
	 * @throws Exception Exception
	 */
	void start() throws Exception;

	/**
	 * Stop the working memory
	 */
	void stop();

	/**
	 * Insert a Java fact into the working memory.
	 * @param fact The fact
	 */
	public FactHandle insert(final Object fact);

    /**
     * Set global that will be used in the consequence part of the rules.
     * @param identifier The identifier of the global. 
     * This identifier has to corresponds to the one used in the first part of the rules
     * (IF xxx THEN yyy).
     * @param value The object
     */
	void setGlobal(final String identifier, final Object value);
}
