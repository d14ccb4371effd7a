/*
 * Integration tests that boot Felix, install the built working-memory bundle, and build each rule
 * bundle in memory as a jar holding ListActivator plus chosen rule resources. Each test starts
 * bundles in a set order, drives the working-memory service by reflection through call, and polls
 * the shared results list, which gathers both lifecycle entries and rule outputs. Every test must
 * call startFramework first, because the @After method stops the framework that it creates.
 */
package org.ow2.jasmine.rules.osgi.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Runs the built bundle in a real Felix framework, with rule bundles made from the test resources.
 */
public class WorkingMemoryIT {

    /**
     * Gives each test fresh temporary directories for Felix storage and the dump folder, and
     * deletes them after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The global "results" of the rules, also where ListActivator records doStart and doStop. */
    private final List<Object> results = new CopyOnWriteArrayList<Object>();

    private Framework framework;

    /** The working-memory bundle, installed, not started. */
    private Bundle workingMemory;

    @After
    public void stopFramework() throws Exception {
        this.framework.stop();
        // Waits up to 10 seconds so that every bundle has stopped before the next test starts.
        this.framework.waitForStop(10000);
    }

    @Test
    public void ruleBundleStartedBeforeTheWorkingMemoryFiresOnInsertedFacts() throws Exception {
        startFramework(null);
        ruleBundle("A", "rules/a.drl").start();
        this.workingMemory.start();
        // A started before the working memory did, so the results global is set here directly.
        call("setGlobal", "results", this.results);
        call("insert", "x");
        // The rules in A's package, added when the memory started, must still fire on the inserted
        // fact.
        awaitResult("a:x");
    }

    @Test
    public void globalSetInDoStartBeforeAnySessionIsApplied() throws Exception {
        startFramework(null);
        this.workingMemory.start();
        // The memory runs first here, so A's doStart sets results itself and no setGlobal call is
        // needed.
        ruleBundle("A", "rules/a.drl").start();
        call("insert", "x");
        awaitResult("a:x");
    }

    @Test
    public void insertWithoutRulePackageReturnsNull() throws Exception {
        startFramework(null);
        this.workingMemory.start();
        // With no IPackageAdder registered, insert returns null.
        assertNull(call("insert", "x"));
    }

    @Test
    public void ruleBundleFollowsTheWorkingMemoryService() throws Exception {
        startFramework(null);
        this.workingMemory.start();
        Bundle a = ruleBundle("A", "rules/a.drl");
        a.start();
        this.workingMemory.stop();
        this.workingMemory.start();
        // Restarting the working memory runs A's doStop and then doStart again, giving three
        // entries in this order.
        assertEquals(List.of("A doStart", "A doStop", "A doStart"), this.results);
        call("insert", "x");
        awaitResult("a:x");
        // Stopping the rule bundle after the working memory runs no second doStop.
        this.workingMemory.stop();
        this.results.clear();
        a.stop();
        assertEquals(List.of(), this.results);
    }

    @Test
    public void xmlRuleFires() throws Exception {
        startFramework(null);
        this.workingMemory.start();
        ruleBundle("X", "rules/xml.drl.xml").start();
        call("insert", "x");
        awaitResult("xml:x");
    }

    @Test
    public void drlWrittenInTheSentencesOfItsDslFires() throws Exception {
        startFramework(null);
        this.workingMemory.start();
        // The .dsl resource goes into the same bundle as the .drl written in its sentences.
        ruleBundle("D", "rules/dsl.drl", "rules/dsl.dsl").start();
        call("insert", "x");
        awaitResult("dsl:x");
    }

    @Test
    public void drlThatDoesNotCompileIsRefusedAndRunningRulesKeepFiring() throws Exception {
        startFramework(null);
        this.workingMemory.start();
        ruleBundle("A", "rules/a.drl").start();
        // Bad's package fails to compile, yet A's rules must keep firing.
        ruleBundle("Bad", "rules/bad.drl").start();
        call("insert", "x");
        awaitResult("a:x");
        // The refused package does not keep later packages from being added.
        ruleBundle("B", "rules/b.drl").start();
        awaitResult("b:x");
    }

    @Test
    public void packageAddedAtRuntimeKeepsThePackagesAndGlobalsBeforeIt() throws Exception {
        startFramework(null);
        this.workingMemory.start();
        ruleBundle("A", "rules/a.drl").start();
        call("insert", "x");
        awaitResult("a:x");
        // B's doStart sets the global on the live session, before the rebuild.
        ruleBundle("B", "rules/b.drl").start();
        // After the rebuild triggered by B's package, exactly one rule executor thread must be
        // alive.
        assertEquals(1, executorThreads());
        // Cleared so that the waits below only see firings after B was added; both a:x and b:x
        // must come back.
        this.results.clear();
        awaitResult("b:x");
        awaitResult("a:x");
    }

    @Test
    public void packageRemovedAtRuntimeLeavesTheOthers() throws Exception {
        startFramework(null);
        this.workingMemory.start();
        Bundle a = ruleBundle("A", "rules/a.drl");
        a.start();
        ruleBundle("B", "rules/b.drl").start();
        call("insert", "x");
        awaitResult("a:x");
        a.stop();
        this.results.clear();
        awaitResult("b:x");
        // An absence cannot be awaited, so the test gives a late a:x one second to appear.
        Thread.sleep(1000);
        assertFalse(this.results.contains("a:x"));
    }

    @Test
    public void removingTheLastPackageStopsTheEngine() throws Exception {
        startFramework(null);
        this.workingMemory.start();
        Bundle a = ruleBundle("A", "rules/a.drl");
        a.start();
        a.stop();
        // Removing A's package leaves none, so insert returns null just as it does with no
        // package.
        assertNull(call("insert", "x"));
    }

    @Test
    public void generatedRuleSourcesAreDumped() throws Exception {
        File dumpDir = this.folder.newFolder("dump");
        // Passed as a framework property; at least one file must appear once A's package is added.
        startFramework(dumpDir.getPath());
        this.workingMemory.start();
        ruleBundle("A", "rules/a.drl").start();
        assertTrue(dumpDir.list().length > 0);
    }

    /**
     * Start Felix, register the results list as a service and install the working-memory bundle.
     * @param dumpDir The value of the dumpDir property, or null.
     */
    private void startFramework(final String dumpDir) throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        // A new storage directory for each test means no bundle cache carries over between tests.
        config.put(Constants.FRAMEWORK_STORAGE, this.folder.newFolder().getPath());
        if (dumpDir != null) {
            config.put("org.ow2.jasmine.rules.dumpDir", dumpDir);
        }
        this.framework = new FrameworkFactory().newFramework(config);
        this.framework.start();
        // Registered before any rule bundle is installed, since ListActivator looks the list up in
        // every doStart and doStop.
        this.framework.getBundleContext().registerService(List.class.getName(), this.results, null);
        // The bundle.jar system property must name the built jar; the bundle is installed but not
        // started, so each test decides when it starts.
        this.workingMemory = this.framework.getBundleContext().installBundle(
            new File(System.getProperty("bundle.jar")).toURI().toString());
    }

    /**
     * Install a rule bundle holding ListActivator and the given test resources.
     */
    private Bundle ruleBundle(final String name, final String... resources) throws Exception {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        attributes.putValue(Constants.BUNDLE_SYMBOLICNAME, name);
        attributes.putValue(Constants.BUNDLE_ACTIVATOR, ListActivator.class.getName());
        // These packages resolve against the framework and the working-memory bundle, not against
        // the test class path.
        attributes.putValue(Constants.IMPORT_PACKAGE,
            "org.osgi.framework,org.ow2.jasmine.rules.api,org.ow2.jasmine.rules.osgi.impl");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the jar, which writes its end before the bytes are read at the
        // return.
        try (JarOutputStream jar = new JarOutputStream(bytes, manifest)) {
            // The binary name becomes a path, e.g. org.ow2.jasmine.rules.osgi.it.ListActivator
            // gives org/ow2/jasmine/rules/osgi/it/ListActivator.class.
            add(jar, ListActivator.class.getName().replace('.', '/') + ".class");
            for (String resource : resources) {
                add(jar, resource);
            }
        }
        // The name is also the bundle location, so installing the same name twice in one test
        // returns the bundle already installed.
        return this.framework.getBundleContext().installBundle(name, new ByteArrayInputStream(bytes.toByteArray()));
    }

    private static void add(final JarOutputStream jar, final String resource) throws Exception {
        jar.putNextEntry(new JarEntry(resource));
        // The resource path is also the entry name, so rules/a.drl sits at the same path inside
        // the bundle.
        try (InputStream in = WorkingMemoryIT.class.getClassLoader().getResourceAsStream(resource)) {
            in.transferTo(jar);
        }
    }

    /**
     * Call the IDroolsWorkingMemory service as another bundle would; its class comes from the
     * bundle's class loader, so it is reached by reflection.
     */
    private Object call(final String name, final Object... args) throws Exception {
        BundleContext context = this.framework.getBundleContext();
        // All references: the test's own class path holds another copy of the interface.
        Object service = context.getService(
            context.getAllServiceReferences("org.ow2.jasmine.rules.api.IDroolsWorkingMemory", null)[0]);
        for (Method method : service.getClass().getMethods()) {
            // Matching uses only the name and the argument count, and the first such public method
            // is invoked, e.g. setGlobal with two arguments.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                return method.invoke(service, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The number of live threads that run the rules. */
    private static long executorThreads() {
        // Counts the threads whose stack holds a frame of a class whose name ends in
        // $RuleExecutor.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
            .anyMatch(frame -> frame.getClassName().endsWith("$RuleExecutor"))).count();
    }

    /** Wait for the rules, fired every 5 seconds, to add the expected result. */
    private void awaitResult(final Object expected) throws Exception {
        // The 15-second deadline covers up to three 5-second firing cycles, polled every 100 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!this.results.contains(expected) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        // Checked again after the loop, so a timeout fails with the whole list in the message.
        assertTrue(expected + " in " + this.results, this.results.contains(expected));
    }
}
