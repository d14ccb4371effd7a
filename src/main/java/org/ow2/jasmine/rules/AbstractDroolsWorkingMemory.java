package org.ow2.jasmine.rules;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.drools.FactException;
import org.drools.FactHandle;
import org.drools.RuleBase;
import org.drools.WorkingMemory;
import org.ow2.jasmine.rules.api.IDroolsWorkingMemory;

/**
 * This class implements the {@link IDroolsWorkingMemory} interface.
 */
public abstract class AbstractDroolsWorkingMemory implements IDroolsWorkingMemory {

	/**
	 * Static, so every instance logs through the logger handed to the most recently run
	 * constructor.
	 */
	private static Logger logger = null;

    /**
     * Fires all rules once per timeout period, re-reading started before each pass so that stop()
     * or a restore can end the loop.
     */
    private class RuleExecutor implements Runnable {
        public void run() {
            Logger logger = Logger.getLogger(this.getClass().getName());
            while (AbstractDroolsWorkingMemory.this.started) {
                try {
                    // An interrupt from stop() or a restore ends the sleep early, but the null check
                    // and firing below still run once before started is read again.
                    Thread.sleep(AbstractDroolsWorkingMemory.this.timeout);
                } catch (InterruptedException e) {
                    logger.log(Level.INFO, "DroolsWorkingMemory stopped");
                }
                // stop() may clear this field from another thread at any time.
                if (AbstractDroolsWorkingMemory.this.workingMemory != null) {
                    try {
                    	logger.log(Level.INFO, "Execute the rules...");
                    	AbstractDroolsWorkingMemory.this.workingMemory.fireAllRules();
                    }  catch (FactException e) {
						e.printStackTrace();
					}
                }
            }
        }
    }

    /** The thread in which the rules will be executed. */
    protected Thread thread = null;

    /** Is the Working Memory started? */
    protected volatile boolean started;

    /** Thread sleep timeout. */
    private volatile long timeout = 5000L;

    /** A class loader. */
    protected final ClassLoader classLoader;

    /** The directory in which the drl xml Files are dumped. */
    protected File dumpDir;

    /** The working Memory. */
    protected volatile WorkingMemory workingMemory = null;

    /** The store of the globals. */
    protected final Map<String, Object> globals = new HashMap<String, Object>();

    /**
     * Constructor.
     * @param classloader The ClassLoader
     * @param logger The logger.
     */
    public AbstractDroolsWorkingMemory(final ClassLoader classloader, final Logger logger) {
    	this.classLoader = classloader;
    	AbstractDroolsWorkingMemory.logger = logger;
    }

    /**
     * {@inheritDoc}
     * @see org.ow2.jasmine.rules.api.IDroolsWorkingMemory#stop()
     */
    public void stop() {
        // Halt before clearing started so that a firing already in progress ends.
        if( this.workingMemory != null ) {
            this.workingMemory.halt();
        }
        this.started = false;

        if (this.thread != null) {
            this.thread.interrupt();
            this.thread = null;
        }

        // After this, insert returns null and setGlobal queues into globals until a new session is
        // initialised.
        this.workingMemory = null;
    }

	/**
	 * {@inheritDoc}
	 * @see org.ow2.jasmine.rules.api.IDroolsWorkingMemory#insert(java.lang.Object)
	 */
	public FactHandle insert(final Object fact) {
		if( this.workingMemory != null ) {
			return this.workingMemory.insert(fact);
		}
		// No session exists, so the fact is not kept and no handle is given.
		return null;
	}

	/**
	 * {@inheritDoc}
	 * @see org.ow2.jasmine.rules.api.IDroolsWorkingMemory#setGlobal(java.lang.String, java.lang.Object)
	 */
	public void setGlobal( String identifier, Object value) {
		if( this.workingMemory != null ) {
			this.workingMemory.setGlobal(identifier, value);
		} else {
			// postponed to be added to the working memory later.
			this.globals.put(identifier, value);
		}
	}

	/**
	 * Set the directory in which the drl xml Files are dumped.
	 * @param directory The directory
	 */
	public void setDumpDir(final File directory) {
		this.dumpDir = directory;
	}

    /**
     * Create a working memory.
     * @param ruleBase The rulebase.
     */
    protected void createWorkingMemory(final RuleBase ruleBase) {
        logger.log(Level.INFO, "Init the Working Memory...");
        initWorkingMemory(ruleBase.newStatefulSession());
    }

    /**
     * Init the Working Memory.
     * Add the Globals and start the Executor.
     * @param workingMemory The new Working Memory.
     */
    protected void initWorkingMemory(final WorkingMemory workingMemory) {
    	//Set the globals
    	for (String id : this.globals.keySet()) {
    		workingMemory.setGlobal(id, this.globals.get(id));
    	}
    	// Queued globals are applied once. Clearing them keeps a later session from receiving them
    	// again from this map.
    	this.globals.clear();
        // Execute the rules
    	this.workingMemory = workingMemory;
        // Set before the thread starts, otherwise the executor loop would exit at once.
        this.started = true;
        this.thread = new Thread(new RuleExecutor());
        this.thread.start();
    }

    /**
     * Restore the working memory.
     * Save the objects and globals of the old working memory and recreate and init a new one.
     * @param ruleBase The ruleBase.
     * @throws InterruptedException Interrupted while waiting for the executor to end.
     */
    protected void restoreWorkingMemory(final RuleBase ruleBase) throws InterruptedException {
        // Add the existing objects to a list
        logger.log( Level.INFO, "Save the objects in the workingMemory...");
        List<Object> objects = new ArrayList<Object>();
        // Requires a live session. The caller only comes here when workingMemory is non-null.
        Iterator<?> iterator = this.workingMemory.iterateObjects();
        while (iterator.hasNext()) {
            objects.add(iterator.next());
        }

        // Stop the executor, and wait for it to end before a new one starts.
        this.started = false;
        if (this.thread != null) {
            this.thread.interrupt();
            this.thread.join();
        }

        // Facts are inserted again into a session built on the new rule base. Handles returned by
        // the old session do not belong to it.
        WorkingMemory newWorkingMemory = ruleBase.newStatefulSession();
        for (Object object : objects) {
            newWorkingMemory.insert(object);
        }

        // The globals set on the old session are carried over as well.
        newWorkingMemory.setGlobalResolver(this.workingMemory.getGlobalResolver());

        logger.log(Level.INFO, "WorkingMemory is started...");
        initWorkingMemory(newWorkingMemory);
    }
}
