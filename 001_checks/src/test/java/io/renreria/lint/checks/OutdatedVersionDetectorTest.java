/*
 * Tests the OutdatedVersion check end to end. setUp starts a local HTTP server that serves the
 * sample's maven-metadata.xml and counts every request. It also packs target/classes into a rule
 * jar, and both the server and the jar last for the whole class. Each call to lint builds a fresh
 * project from the sample, points the metadata URL property at a path on that server, runs Lint
 * and returns the text report. The request counter is static and shared, so each test resets it
 * before any count it asserts.
 */
package io.renreria.lint.checks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.tools.lint.Main;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs Lint's own driver with the check's jar on the sample project, against a metadata server on 127.0.0.1. */
public class OutdatedVersionDetectorTest {
    private static final Path SAMPLE = Paths.get("sample");
    /**
     * Counts every request the server receives, whether the path is found or not; tests reset it
     * before a count they assert.
     */
    private static final AtomicInteger requests = new AtomicInteger();
    private static HttpServer server;
    private static Path tmp;
    private static File ruleJar;

    @BeforeClass
    public static void setUp() throws Exception {
        tmp = Files.createTempDirectory("lint-test");
        // Code in the run that resolves paths from user.home sees this temporary directory instead
        // of the real home.
        System.setProperty("user.home", tmp.toString());
        byte[] metadata = Files.readAllBytes(SAMPLE.resolve("repo/io/renreria/sdk/maven-metadata.xml"));
        // Port 0 lets the system pick a free port; lint reads it back to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().equals("/io/renreria/sdk/maven-metadata.xml");
            // A length of -1 sends the 404 with no body, while the 200 sends the metadata bytes
            // with their exact length.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? metadata.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(metadata);
            }
        });
        server.start();
        // The rule jar: the module's compiled classes and META-INF/services entry.
        ruleJar = tmp.resolve("checks.jar").toFile();
        Path classes = Paths.get("target/classes");
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(ruleJar.toPath()));
             Stream<Path> files = Files.walk(classes)) {
            // Only regular files become entries; the cast lets the for-each loop walk the stream.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Jar entry names use '/' on every platform, so the platform separator is
                // replaced.
                jar.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                jar.write(Files.readAllBytes(file));
            }
        }
    }

    @AfterClass
    public static void tearDown() {
        server.stop(0);
    }

    /** Lints a copy of the sample whose dependency line is replaced; returns Lint's text report. */
    private static String lint(String dependency, String metadataPath) throws Exception {
        // Each run gets its own directory under tmp, so one report never overwrites another.
        Path project = Files.createTempDirectory(tmp, "project");
        Files.createDirectories(project.resolve("lint-model"));
        try (Stream<Path> model = Files.list(SAMPLE.resolve("lint-model"))) {
            for (Path file : (Iterable<Path>) model::iterator) {
                Files.copy(file, project.resolve("lint-model").resolve(file.getFileName()));
            }
        }
        String gradle = new String(Files.readAllBytes(SAMPLE.resolve("build.gradle")), StandardCharsets.UTF_8);
        Files.write(project.resolve("build.gradle"), gradle.replace("implementation \"io.renreria:sdk:1.0.0\"", dependency).getBytes(StandardCharsets.UTF_8));
        // The property is set on every call, so one server can answer either the found path or a
        // missing one.
        System.setProperty("renreria.metadata.url", "http://127.0.0.1:" + server.getAddress().getPort() + metadataPath);
        File report = project.resolve("report.txt").toFile();
        new Main().run(new String[] {"--offline", "--lint-rule-jars", ruleJar.getPath(), "--check", "OutdatedVersion",
            "--text", report.getPath(), "--lint-model", project.resolve("lint-model").toString()});
        return new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void reportsOnlyAnOutdatedVersion() throws Exception {
        String outdated = lint("implementation \"io.renreria:sdk:1.0.0\"", "/io/renreria/sdk/maven-metadata.xml");
        assertTrue(outdated, outdated.contains("build.gradle:11: Warning: The version of 'io.renreria' is outdated."));
        assertTrue(outdated, outdated.contains("latest version 1.2.0") && outdated.contains("[OutdatedVersion"));

        requests.set(0);
        String latest = lint("implementation \"io.renreria:sdk:1.2.0\"", "/io/renreria/sdk/maven-metadata.xml");
        // The latest version still causes exactly one metadata request; it just yields no warning.
        assertEquals(1, requests.get());
        assertFalse(latest, latest.contains("[OutdatedVersion"));
    }

    @Test
    public void reportsNothingForOtherConfigurationsOrUnreadableMetadata() throws Exception {
        requests.set(0);
        String test = lint("testImplementation \"io.renreria:sdk:1.0.0\"", "/io/renreria/sdk/maven-metadata.xml");
        // A testImplementation dependency causes no request at all, not just no warning.
        assertEquals(0, requests.get());
        assertFalse(test, test.contains("[OutdatedVersion"));

        String unreadable = lint("implementation \"io.renreria:sdk:1.0.0\"", "/missing/maven-metadata.xml");
        // The counter was not reset after the previous lint, which made no request, so 1 means the
        // missing path was asked for once and its 404 gave no warning.
        assertEquals(1, requests.get());
        assertFalse(unreadable, unreadable.contains("[OutdatedVersion"));
    }
}
