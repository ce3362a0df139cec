/*
 * Runs a list of HTTP tests described in JSON. The single argument names a file, or a directory
 * whose entries are each read, and every file must hold a JSON array of test objects. readFile
 * parses a file, go checks that each element is an object, and doTestFromJson turns it into a
 * TestTask and runs it at once on the calling thread, so tests run one after another in array
 * order. The tasks counter goes up before each run and TestTask brings it down when it reports.
 * main waits for zero before printing the totals, and globalKV carries values saved from earlier
 * responses into later tests.
 */
package com.company;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class Main {
    /**
     * HTML escaping is off so that characters such as '<' and '>' in a body object keep their form
     * when it is turned into text; otherwise a "<$key$>" placeholder would be written as escape
     * sequences and TestTask could not find it. serializeNulls keeps null members in that text.
     */
    static final Gson gson = new GsonBuilder()
            .serializeNulls()
            .disableHtmlEscaping()
            .create();
    /**
     * Count of tests started but not yet reported; doTestFromJson raises it and each TestTask
     * outcome method lowers it once.
     */
    public static final AtomicInteger tasks = new AtomicInteger(0);
    /**
     * Plain count of tests built, printed at the end and only incremented in doTestFromJson.
     */
    static int totalTasks = 0;
    public static final AtomicInteger totalFails = new AtomicInteger(0);
    public static final AtomicInteger totalSuccesses = new AtomicInteger(0);
    /**
     * Values saved from responses, keyed by the names given in put_kv and put_kv++; TestTask reads
     * them to fill "<$name$>" placeholders. The values put by the shown code are String, Long or
     * Boolean.
     */
    public static final Map<String, Object> globalKV = new HashMap<>();

    /**
     * Exits with -1 unless exactly one argument is given; a path that does not exist throws.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1)
            System.exit(-1);
        File f = new File(args[0]);
        if (!f.exists())
            throw new Exception("File " + args[0] + " not exist!");
        if (f.isDirectory()) {
            File listing[] = f.listFiles();

            for (File f_ : listing) {
                readFile(f_);
            }
        } else {
            readFile(f);
        }
        // compareAndSet(0, 0) succeeds only when the counter is zero, so this polls once a second
        // until every started test has reported.
        while (!tasks.compareAndSet(0, 0)) {
            Thread.sleep(1000);
        }
        System.out.println("total tasks: " + totalTasks);
        System.out.println("total successes: " + totalSuccesses.get());
        System.out.println("total fails: " + totalFails.get());
        System.exit(0);
    }

    /**
     * Lines are joined without separators before parsing. A syntax error ends the process with -1,
     * and a top level that is not an array, or an empty file, throws.
     */
    static void readFile(File jF) throws Exception {
        StringBuilder sb = new StringBuilder();
        String line;
        BufferedReader reader = new BufferedReader(new FileReader(jF));
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        JsonElement jEl = null;
        try {
            jEl = gson.fromJson(sb.toString(), JsonElement.class);
        } catch (JsonSyntaxException e) {
            System.out.println("JSON Bad format");
            e.printStackTrace();
            System.exit(-1);
        }
        if (jEl == null || !jEl.isJsonArray())
            throw new Exception("That all must be a json array");

        JsonArray jArr = jEl.getAsJsonArray();
        for (JsonElement jsonElement : jArr) {
            go(jsonElement);
        }
    }

    /**
     * Synchronized on the Main class, so elements never reach doTestFromJson from two threads at
     * once. A non-object element throws and stops the rest of the file.
     */
    static synchronized void go(JsonElement jsonElement) throws Exception {
            if (!jsonElement.isJsonObject())
                throw new Exception("Elements of array must be a json object");
            JsonObject jObj = jsonElement.getAsJsonObject();
            doTestFromJson(jObj);
    }

    /**
     * Members that are absent or of the wrong type leave their value null, or 0 for want_code;
     * only url and method are required. The test is built and run before this returns.
     */
    static void doTestFromJson(JsonObject jObj) throws Exception {
        String url_s = null;
        String method = null;
        String body = null;
        Object want = null;
        int wantCode = 0;
        String tag = null;
        Map<String, String> put_kv = null;
        Map<String, String> put_kvpp = null;
        if (jObj.has("url") && jObj.get("url").isJsonPrimitive() && jObj.getAsJsonPrimitive("url").isString())
            url_s = jObj.get("url").getAsString();
        if (jObj.has("method") && jObj.get("method").isJsonPrimitive() && jObj.getAsJsonPrimitive("method").isString())
            method = jObj.get("method").getAsString();
        // A string body is sent as is, and an object or array is sent as its compact JSON text; a
        // number, boolean or null leaves body null, so no request body is written.
        if (jObj.has("body")) {
            if (jObj.get("body").isJsonPrimitive() && jObj.getAsJsonPrimitive("body").isString())
                body = jObj.get("body").getAsString();
            else if (jObj.get("body").isJsonObject()) {
                body = gson.toJson(jObj.get("body").getAsJsonObject(), JsonObject.class);
            } else if (jObj.get("body").isJsonArray())
                body = gson.toJson(jObj.get("body").getAsJsonArray(), JsonArray.class);
        }

        // Any primitive want becomes text, so 5 and "5" are the same want; objects, arrays and
        // JSON null stay as trees for a JSON comparison.
        if (jObj.has("want")) {
            if (jObj.get("want").isJsonPrimitive())
                want = jObj.get("want").getAsString();
            else
                want = jObj.get("want");
        }

        // An absent or non-numeric want_code stays 0, which TestTask treats as accepting any
        // status.
        if (jObj.has("want_code") && jObj.get("want_code").isJsonPrimitive() &&
                jObj.get("want_code").getAsJsonPrimitive().isNumber())
            wantCode = jObj.get("want_code").getAsInt();
        if (jObj.has("tag") && jObj.get("tag").isJsonPrimitive() && jObj.getAsJsonPrimitive("tag").isString())
            tag = jObj.get("tag").getAsString();
        // Maps a response member name to the globalKV key it is saved under; entries whose value
        // is not a string are dropped.
        if (jObj.has("put_kv") && jObj.get("put_kv").isJsonObject()) {
            put_kv = new HashMap<>();
            for (Map.Entry<String, JsonElement> putKv : jObj.get("put_kv").getAsJsonObject().entrySet()) {
                if (putKv.getValue().isJsonPrimitive() && putKv.getValue().getAsJsonPrimitive().isString())
                    put_kv.put(putKv.getKey(), putKv.getValue().getAsString());
            }
        }

        // Same shape as put_kv, but TestTask saves the number plus one.
        if (jObj.has("put_kv++") && jObj.get("put_kv++").isJsonObject()) {
            put_kvpp = new HashMap<>();
            for (Map.Entry<String, JsonElement> putKv : jObj.get("put_kv++").getAsJsonObject().entrySet()) {
                if (putKv.getValue().isJsonPrimitive() && putKv.getValue().getAsJsonPrimitive().isString())
                    put_kvpp.put(putKv.getKey(), putKv.getValue().getAsString());
            }
        }

        if (url_s == null || method == null) {
            throw new Exception("Invalid formatting of test: Missed some arguments");
        }
        // The method is case-insensitive, so "get" is accepted as GET; only the four listed verbs
        // pass.
        method = method.toUpperCase();
        if (!method.equals("GET") && !method.equals("POST") &&
                !method.equals("PUT") && !method.equals("DELETE"))
            throw new Exception("Invalid method: " + method + " for URL: " + url_s);
        TestTask testTask = new TestTask(url_s, method, body, want, wantCode, tag, put_kv, put_kvpp);
        // Raised only after the constructor succeeds, so a bad URL or placeholder that throws
        // there leaves the counter unchanged. Because run is called directly, any values it saves
        // are in globalKV before the next element is built.
        tasks.incrementAndGet();
        totalTasks++;
        testTask.run();
    }
}
