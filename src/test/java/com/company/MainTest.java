/*
 * Drives Main end to end against an in-process HttpServer on a free loopback port. Each test
 * writes a JSON test file into a temp directory, with every URL token replaced by that server's
 * address. It then either calls Main.readFile in this JVM and scrapes the SUCCESS/FAIL lines from
 * captured stdout, or runs Main.main in a child java process to check its exit code and totals.
 * start resets Main's static state and redirects System.out before each test, and stop restores
 * stdout and stops the server.
 */
package com.company;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs test files through Main against a local server. /echo answers 200 with the request body;
 * /{code}/{name} answers that status with the body held for it in BODIES (none when empty).
 */
class MainTest {
    /**
     * Keyed by the third path segment; "empty" maps to an empty string, which the handler sends as
     * no body at all.
     */
    static final Map<String, String> BODIES = Map.of(
            "json", "{\n  \"b\": [1, 2],\n  \"a\": \"x\"\n}",
            "fields", "{\"s\": \"str\", \"n\": 41, \"b\": true}",
            "nf", "{\"error\":\"nf\"}",
            "id", "{\"id\": 7}",
            "text", "hello world",
            "empty", "");
    HttpServer server;
    /**
     * Set in start from the port the OS picked; write substitutes it for each URL token.
     */
    String base;
    @TempDir
    Path dir;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Saved before the redirect so stop can put the real stdout back.
     */
    PrintStream stdout = System.out;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the OS choose a free port, so repeated runs don't collide.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Splitting "/404/nf" gives ["", "404", "nf"], so path[1] is the status or "echo", and
            // path[2] is the BODIES key.
            String[] path = ex.getRequestURI().getPath().split("/");
            byte[] body = path[1].equals("echo") ? ex.getRequestBody().readAllBytes() : BODIES.get(path[2]).getBytes();
            // A length of -1 makes HttpServer send no body; for example, /204/empty answers 204
            // with nothing after the headers.
            ex.sendResponseHeaders(path[1].equals("echo") ? 200 : Integer.parseInt(path[1]), body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Main keeps its counters and saved keys in statics, so without this reset one test's
        // counts and values would carry into the next.
        Main.globalKV.clear();
        Main.tasks.set(0);
        Main.totalTasks = 0;
        Main.totalSuccesses.set(0);
        Main.totalFails.set(0);
        // Autoflush ensures that what Main printed is already in out when run or a test reads it.
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void stop() {
        System.setOut(stdout);
        server.stop(0);
    }

    Path write(String name, String json) throws Exception {
        return Files.writeString(dir.resolve(name), json.replace("URL", base));
    }

    /** Runs the file through Main.readFile and returns the results in order. */
    List<String> run(String json) throws Exception {
        Main.readFile(write("t.json", json).toFile());
        // Main.tasks is expected back at 0 by the time readFile returns.
        assertEquals(0, Main.tasks.get(), "every test reports once");
        // MULTILINE lets $ match at each line end, so every line ending in " : SUCCESS" or " :
        // FAIL" yields one result, in print order.
        Matcher m = Pattern.compile(" : (SUCCESS|FAIL)$", Pattern.MULTILINE).matcher(out.toString());
        return m.results().map(r -> r.group(1)).toList();
    }

    /** Runs Main.main in a child java process and returns its exit code and output. */
    String main(String... args) throws Exception {
        // Uses this JVM's java binary and classpath, so the child process finds Main and its
        // libraries.
        List<String> cmd = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "com.company.Main"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output is drained before waitFor so the child cannot block on a full pipe; stderr is
        // merged in so error messages show up here too.
        String output = new String(p.getInputStream().readAllBytes());
        // The exit code comes first, which is why checks use startsWith("0\n") or "255\n".
        return p.waitFor() + "\n" + output;
    }

    @Test
    void fileRunsTestsInOrderAndPrintsTotals() throws Exception {
        // The lowercase "post" and the tag are expected back as "#first @POST" in the output.
        String r = main(write("t.json", "[{\"tag\": \"first\", \"url\": \"URL/echo\", \"method\": \"post\", \"body\": \"ok\", \"want\": \"ok\"},"
                + "{\"url\": \"URL/echo\", \"method\": \"POST\", \"body\": \"ok\", \"want\": \"no\"}]").toString());
        assertTrue(r.startsWith("0\n"), r);
        int first = r.indexOf("#first @POST " + base + "/echo : code: 200 : SUCCESS");
        // The untagged test's line starts straight after a newline with "@POST" and must come
        // after the tagged one.
        assertTrue(first > 0 && r.indexOf("\n@POST " + base + "/echo : code: 200 : FAIL") > first, r);
        assertTrue(r.endsWith("total tasks: 2\ntotal successes: 1\ntotal fails: 1\n"), r);
    }

    @Test
    void folderRunsEveryFileWithTotalsSummed() throws Exception {
        write("a.json", "[{\"url\": \"URL/echo\", \"method\": \"GET\"}]");
        write("b.json", "[{\"url\": \"URL/echo\", \"method\": \"POST\", \"body\": \"x\"}, {\"url\": \"URL/echo\", \"method\": \"GET\"}]");
        String r = main(dir.toString());
        // The totals sum across both files: one task plus two gives 3.
        assertTrue(r.startsWith("0\n") && r.endsWith("total tasks: 3\ntotal successes: 2\ntotal fails: 1\n"), r);
    }

    @Test
    void wantCodeFailsBeforeTheBodyIsRead() throws Exception {
        assertEquals(List.of("FAIL"), run("[{\"url\": \"URL/500/nf\", \"method\": \"GET\", \"want_code\": 200, \"want\": \"x\"}]"));
        String o = out.toString();
        // The code lines are followed directly by the separator, so no body comparison is printed
        // after a code mismatch.
        assertTrue(o.contains("expected code: 200\n     got code: 500\n#########"), o);
    }

    @Test
    void jsonWantIsComparedAsTree() throws Exception {
        // The server sends b before a, yet an object want or a JSON string want both match;
        // reordered arrays, an empty string and plain text do not.
        assertEquals(List.of("SUCCESS", "SUCCESS", "FAIL", "FAIL", "FAIL"), run("[{\"url\": \"URL/200/json\", \"method\": \"GET\", \"want\": {\"a\": \"x\", \"b\": [1, 2]}},"
                + "{\"url\": \"URL/200/json\", \"method\": \"GET\", \"want\": \"{\\\"a\\\":\\\"x\\\",\\\"b\\\":[1,2]}\"},"
                + "{\"url\": \"URL/200/json\", \"method\": \"GET\", \"want\": {\"a\": \"x\", \"b\": [2, 1]}},"
                + "{\"url\": \"URL/200/json\", \"method\": \"GET\", \"want\": \"\"},"
                + "{\"url\": \"URL/200/json\", \"method\": \"GET\", \"want\": \"not found\"}]"));
    }

    @Test
    void putKvSavesFieldsAndPutKvPlusPlusTheNumberPlusOne() throws Exception {
        run("[{\"url\": \"URL/200/fields\", \"method\": \"GET\", \"want\": {},"
                + "\"put_kv\": {\"s\": \"S\", \"n\": \"N\", \"b\": \"B\"}, \"put_kv++\": {\"n\": \"N1\"}}]");
        // Each put_kv entry copies a response field into a named key with its JSON type (41 as
        // Long, true as Boolean); put_kv++ stores the number plus one, 41 → 42.
        assertEquals(Map.of("S", "str", "N", 41L, "B", true, "N1", 42L), Main.globalKV);
    }

    @Test
    void inputMistakes() throws Exception {
        // No arguments gives exit code 255.
        assertTrue(main().startsWith("255\n"));
        assertTrue(main("nope.json").contains("File nope.json not exist!"));
        String bad = main(write("bad.json", "[{\"url\": ").toString());
        assertTrue(bad.startsWith("255\n") && bad.contains("JSON Bad format"), bad);
        assertEquals("That all must be a json array", assertThrows(Exception.class, () -> run("{}")).getMessage());
        assertEquals("Elements of array must be a json object", assertThrows(Exception.class, () -> run("[1]")).getMessage());
        for (String test : List.of("{\"method\": \"GET\"}", "{\"url\": \"URL/echo\"}"))
            assertEquals("Invalid formatting of test: Missed some arguments",
                    assertThrows(Exception.class, () -> run("[" + test + "]")).getMessage());
        // The method appears uppercased in the message even though it was sent as "patch".
        assertEquals("Invalid method: PATCH for URL: " + base + "/echo",
                assertThrows(Exception.class, () -> run("[{\"url\": \"URL/echo\", \"method\": \"patch\"}]")).getMessage());
        int closed;
        // Binding port 0 and then closing leaves a port nothing listens on, so the request fails
        // to connect and is counted as FAIL with a "cause: " line.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertEquals(List.of("FAIL"), run("[{\"url\": \"http://127.0.0.1:" + closed + "/\", \"method\": \"GET\"}]"));
        assertTrue(out.toString().contains("cause: "));
    }

    @Test
    void placeholdersAreFilledInEveryBodyAndUnknownKeysStay() throws Exception {
        Main.globalKV.put("uname", "bob");
        // The preemptive timeout turns a hang during placeholder filling into a test failure
        // instead of a stalled run.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertEquals(List.of("SUCCESS", "SUCCESS", "SUCCESS"), run(
                "[{\"url\": \"URL/echo\", \"method\": \"POST\", \"body\": {\"n\": \"user-<$uname$>\"}, \"want\": {\"n\": \"user-bob\"}},"
                + "{\"url\": \"URL/echo\", \"method\": \"POST\", \"body\": [\"<$uname$>\"], \"want\": [\"bob\"]},"
                + "{\"url\": \"URL/echo\", \"method\": \"POST\", \"body\": \"a<$nokey$>b<$uname$>\", \"want\": \"a<$nokey$>bbob\"}]")));
        String o = out.toString();
        assertTrue(o.contains("sended body: {\"n\":\"user-bob\"}") && o.contains("sended body: [\"bob\"]"), o);
        // An opening "<$" with no closing "$>" is rejected with this message.
        assertEquals("Invalid <$ $> format in: x<$abc", assertThrows(Exception.class,
                () -> run("[{\"url\": \"URL/echo\", \"method\": \"GET\", \"want\": \"x<$abc\"}]")).getMessage());
    }

    @Test
    void bodyOfAnyStatusIsComparedAndAnEmptyOneIsNoBody() throws Exception {
        // The body is checked whatever the status: an empty body with no want passes, while a
        // non-empty body with no want fails.
        assertEquals(List.of("SUCCESS", "SUCCESS", "SUCCESS", "FAIL", "SUCCESS", "FAIL", "SUCCESS", "FAIL"), run("["
                + "{\"url\": \"URL/204/empty\", \"method\": \"DELETE\", \"want_code\": 204},"
                + "{\"url\": \"URL/404/empty\", \"method\": \"GET\", \"want_code\": 404},"
                + "{\"url\": \"URL/404/nf\", \"method\": \"GET\", \"want_code\": 404, \"want\": {\"error\": \"nf\"}},"
                + "{\"url\": \"URL/404/nf\", \"method\": \"GET\", \"want_code\": 404, \"want\": {\"error\": \"other\"}},"
                + "{\"url\": \"URL/201/id\", \"method\": \"POST\", \"want_code\": 201, \"want\": {\"id\": 7}},"
                + "{\"url\": \"URL/200/text\", \"method\": \"GET\"},"
                + "{\"url\": \"URL/200/text\", \"method\": \"GET\", \"want\": \"hello world\"},"
                + "{\"url\": \"URL/200/text\", \"method\": \"GET\", \"want\": \"hello there\"}]"));
    }
}
