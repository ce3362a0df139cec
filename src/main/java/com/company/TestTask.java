/*
 * Carries out one HTTP test and reports its outcome. The constructor parses the URL and fills
 * "<$key$>" placeholders in the body and want from Main.globalKV. run then sends the request,
 * checks the status against wantCode, reads the response into responseS, saves chosen response
 * members into globalKV and compares the body with want. Each path of run ends in one of
 * failOnMessage, failOnCode, success or fail, which print a report, lower Main.tasks, disconnect
 * and raise a total. The report methods read code, responseS and con as run leaves them.
 */
package com.company;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;

public class TestTask implements Runnable {
    static final String NOT_OK = "FAIL";
    static final String OK = "SUCCESS";
    private String url_s;
    private URL url;
    private String method = null;
    private String body = null;
    /**
     * Either a String or a JsonElement tree; with a tree, preprocessing edits it in place.
     */
    private Object want = null;
    /**
     * 0 means the status is not checked.
     */
    private int wantCode;
    /**
     * Response member name to globalKV key; may be null.
     */
    private Map<String, String> put_kv;
    private Map<String, String> put_kvpp;
    /**
     * Status from the response; stays 0 if the request fails before one arrives.
     */
    private int code;
    private String tag;
    /**
     * Text form of want used in the report, set during the comparison in run.
     */
    private String wantS = null;
    /**
     * Response body with lines joined by '\n', or null when the body is empty.
     */
    private String responseS = null;
    HttpURLConnection con = null;

    /**
     * The URL is parsed first, so a malformed one throws before any placeholder work. Placeholders
     * are resolved now, against globalKV as it stands when this test is built, not when it runs.
     */
    public TestTask(String url_s, String method, String body, Object want, int wantCode, String tag,
                    Map<String, String> put_kv, Map<String, String> put_kvpp) throws Exception {
        this.url_s = url_s;
        this.url = new URL(this.url_s);
        this.method = method;
        this.body = body;
        this.want = want;
        this.wantCode = wantCode;
        this.tag = tag;
        this.put_kv = put_kv;
        this.put_kvpp = put_kvpp;
        preprocess();
    }

    /**
     * A string want is replaced by a new string, while an object or array want is edited in place;
     * a JSON null want is left alone.
     */
    private void preprocess() throws Exception {
        if (body != null)
            body = replaceAllKeys(body);
        if (want != null) {
            if (want instanceof String)
                want = replaceAllKeys((String) want);
            else if (want instanceof JsonObject)
                preprocessJsonObject((JsonObject) want);
            else if (want instanceof JsonArray)
                preprocessJsonArray((JsonArray) want);
        }
    }

    /**
     * Walks the tree depth first. A string member that is one whole placeholder takes the stored
     * value with its own type: "<$n$>" with n stored as the Long 7 becomes the number 7, not "7".
     * A stored value of another type leaves the member unchanged. Other strings go through
     * replaceAllKeys and stay strings, so "id-<$n$>" becomes "id-7".
     */
    private void preprocessJsonObject(JsonObject jObj) throws Exception {
        for (Map.Entry<String, JsonElement> jkv : jObj.entrySet()) {
            if (jkv.getValue().isJsonObject()) {
                preprocessJsonObject(jkv.getValue().getAsJsonObject());
            } else if (jkv.getValue().isJsonArray()) {
                preprocessJsonArray(jkv.getValue().getAsJsonArray());
            } else if (jkv.getValue().isJsonPrimitive() && jkv.getValue().getAsJsonPrimitive().isString()) {
                String val = jkv.getValue().getAsString();
                if (val.startsWith("<$") && val.endsWith("$>")) {
                    String key = val.substring(2, val.length() - 2);
                    if (Main.globalKV.containsKey(key)) {
                        Object globV = Main.globalKV.get(key);
                        if (globV instanceof String) {
                            jObj.addProperty(jkv.getKey(), (String) globV);
                        } else if (globV instanceof Long) {
                            jObj.addProperty(jkv.getKey(), (Long) globV);
                        } else if (globV instanceof Boolean) {
                            jObj.addProperty(jkv.getKey(), (Boolean) globV);
                        }
                    } else
                        System.out.println("Warn: No key \"" + key + "\"");
                } else
                    jObj.addProperty(jkv.getKey(), replaceAllKeys(val));
            }
        }
    }

    /**
     * The iterator gives no position, so i counts alongside it for set, which replaces elements
     * without changing the array's size. Substitution follows the same rules as for object
     * members.
     */
    private void preprocessJsonArray(JsonArray jArr) throws Exception {
        Iterator<JsonElement> it = jArr.iterator();
        int i = -1;
        while (it.hasNext()) {
            i++;
            JsonElement jElem = it.next();
            if (jElem.isJsonObject()) {
                preprocessJsonObject(jElem.getAsJsonObject());
            } else if (jElem.isJsonArray()) {
                preprocessJsonArray(jElem.getAsJsonArray());
            } else if (jElem.isJsonPrimitive() && jElem.getAsJsonPrimitive().isString()) {
                String val = jElem.getAsString();
                if (val.startsWith("<$") && val.endsWith("$>")) {
                    String key = val.substring(2, val.length() - 2);
                    if (Main.globalKV.containsKey(key)) {
                        Object globV = Main.globalKV.get(key);
                        if (globV instanceof String) {
                            jArr.set(i, Main.gson.toJsonTree(globV, String.class));
                        } else if (globV instanceof Long) {
                            jArr.set(i, Main.gson.toJsonTree(globV, Long.class));
                        } else if (globV instanceof Boolean) {
                            jArr.set(i, Main.gson.toJsonTree(globV, Boolean.class));
                        }
                    } else
                        System.out.println("Warn: No key \"" + key + "\"");
                } else
                    jArr.set(i, Main.gson.toJsonTree(replaceAllKeys(val), String.class));
            }
        }
    }

    /**
     * Each pass takes the text between the next "<$" and the first "$>" after it as the key and
     * replaces every copy of that placeholder. For example, "a=<$id$>&b=<$id$>" with id 7 gives
     * "a=7&b=7". Booleans become "true" or "false". An unknown key prints a warning and its
     * placeholder is left as it is. If a "<$" has no "$>" after it, it throws.
     */
    private String replaceAllKeys(String source) throws Exception {
        String out = source;
        int indx;
        int from = 0;
        // from only moves past keys that are not found; after a replacement the search starts
        // again at from, since the placeholder text is gone from out.
        while ((indx = out.indexOf("<$", from)) >= 0) {
            int indx2 = out.indexOf("$>", indx);
            if (indx2 == -1)
                throw new Exception("Invalid <$ $> format in: " + source);
            String key = out.substring(indx + 2, indx2);
            if (Main.globalKV.containsKey(key)) {
                Object value2put = Main.globalKV.get(key);
                if (value2put instanceof String)
                    out = out.replace("<$" + key + "$>", (String) value2put);
                else if (value2put instanceof Long)
                    out = out.replace("<$" + key + "$>", Long.toString((Long) value2put));
                else if (value2put instanceof Boolean)
                    out = out.replace("<$" + key + "$>", ((boolean)value2put)?"true":"false");
            } else {
                System.out.println("Warn: No key \"" + key + "\"");
                // Skips past this placeholder so the loop does not find it again.
                from = indx2 + 2;
            }
        }
        return out;
    }

    /**
     * When want_code is non-zero and differs from the status, the test fails before the body is
     * read. Otherwise the body that came with any status, an empty one counting as none, is
     * compared with want, and a JSON object body has its put_kv fields saved.
     */
    public void run() {
        System.out.println("Doing request: @" + method + " " + url_s);
        try {
            // Any IOException up to the end of the body write is reported as a failure with its
            // message and no status.
            con = (HttpURLConnection) this.url.openConnection();
            con.setRequestMethod(this.method);
            con.setUseCaches(false);
            con.setDoInput(true);
            System.out.println("body = " + body);
            if (body != null) {
                con.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(
                        con.getOutputStream());
                // Written in the platform's default charset; doOutput must be set before
                // getOutputStream is called.
                wr.write(body.getBytes(Charset.defaultCharset()));
                wr.flush();
                wr.close();
                System.out.println("Wrote body");
            }
        } catch (IOException e) {
            failOnMessage(e.getMessage());
            return;
        }

        try {
            // Sends the request if it has not gone yet and waits for the status line.
            code = con.getResponseCode();
        } catch (IOException e) {
            failOnMessage(e.getMessage());
            return;
        }
        // For example, want_code 201 with a 200 reply fails here, while want_code 0 lets any
        // status through to the body check.
        if (wantCode != 0 && wantCode != code) {
            failOnCode();
            return;
        }
        try {
            // A status of 400 or more has its body on the error stream, which is null when empty.
            InputStream is = code < 400 ? con.getInputStream() : con.getErrorStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(
                    is == null ? InputStream.nullInputStream() : is));
            String line;
            StringBuilder response = new StringBuilder();
            while ((line = rd.readLine()) != null) {
                response.append(line);
                // Each line gets a '\n' and the last '\n' is dropped below, so a one-line body
                // "ok" is held as "ok". An empty body is held as no body (null).
                response.append('\n');
            }
            rd.close();
            responseS = response.length() == 0 ? null : response.substring(0, response.length() - 1);
        } catch (IOException e) {
            failOnMessage(e.getMessage());
            return;
        }

        // With a want, a missing body fails; without one, any body fails.
        if (want != null) {
            if (responseS != null) {
                JsonElement jElem = null;
                try {
                    jElem = Main.gson.fromJson(responseS, JsonElement.class);
                } catch (JsonSyntaxException e) {
                    // not JSON: compared as plain text below
                }
                // The response is not JSON, so the texts are compared exactly; a tree want is
                // compared by its compact JSON text, e.g. {"a":1}.
                if (jElem == null) {
                    if (want instanceof String)
                        wantS = (String) want;
                    else if (want instanceof JsonElement)
                        wantS = Main.gson.toJson(want, JsonElement.class);
                    if (wantS.equals(responseS)) {
                        success(wantS, responseS);
                    } else {
                        fail(wantS, responseS);
                    }
                } else {
                    // Saving happens only when the response is a JSON object and a want is set,
                    // and it comes before the comparison, so a failing test still saves. Only
                    // top-level primitive members are read, and a missing member saves nothing.
                    if (jElem.isJsonObject()) {
                        JsonObject jObj = jElem.getAsJsonObject();
                        if (put_kv != null) {
                            for (Map.Entry<String, String> stringStringEntry : put_kv.entrySet()) {
                                String k = stringStringEntry.getKey();
                                if (jObj.has(k) && jObj.get(k).isJsonPrimitive()) {
                                    if (jObj.getAsJsonPrimitive(k).isString()) {
                                        String val_s = jObj.getAsJsonPrimitive(k).getAsString();
                                        Main.globalKV.put(stringStringEntry.getValue(), val_s);
                                        System.out.println("Saving " + val_s + " into " +
                                                stringStringEntry.getValue() + " as String");
                                    } else if (jObj.getAsJsonPrimitive(k).isNumber()) {
                                        // Numbers are saved as Long, which placeholders later
                                        // write as a number.
                                        Long val_L = jObj.getAsJsonPrimitive(k).getAsLong();
                                        Main.globalKV.put(stringStringEntry.getValue(), val_L);
                                        System.out.println("Saving " + val_L + " into " +
                                                stringStringEntry.getValue() + " as Numeric");
                                    } else if (jObj.getAsJsonPrimitive(k).isBoolean()) {
                                        Boolean val_b = jObj.getAsJsonPrimitive(k).getAsBoolean();
                                        Main.globalKV.put(stringStringEntry.getValue(), val_b);
                                        System.out.println("Saving " + val_b + " into " +
                                                stringStringEntry.getValue() + " as Boolean");
                                    }
                                }
                            }
                        }
                        // Only numeric members count: a member id of 41 saves 42.
                        if (put_kvpp != null) {
                            for (Map.Entry<String, String> stringStringEntry : put_kvpp.entrySet()) {
                                String k = stringStringEntry.getKey();
                                if (jObj.has(k) && jObj.get(k).isJsonPrimitive() &&
                                        jObj.getAsJsonPrimitive(k).isNumber()) {
                                    Long val_L = jObj.getAsJsonPrimitive(k).getAsLong();
                                    val_L++;
                                    Main.globalKV.put(stringStringEntry.getValue(), val_L);
                                    System.out.println("Saving " + val_L + " into " +
                                            stringStringEntry.getValue() + " as Numeric");
                                }
                            }
                        }
                    }
                    // The comparison is between JSON trees, so whitespace and member order
                    // don't matter. A string want is parsed first; one that is empty or not JSON
                    // leaves wantJ null and the test fails.
                    JsonElement wantJ = null;
                    if (want instanceof String) {
                        try {
                            wantJ = Main.gson.fromJson((String) want, JsonElement.class);
                        } catch (JsonSyntaxException e) {
                            // not JSON: cannot equal the JSON response
                        }
                        wantS = (String) want;
                    }
                    else if (want instanceof JsonElement) {
                        wantJ = (JsonElement) want;
                        wantS = Main.gson.toJson(want, JsonElement.class);
                    }
                    if (wantJ != null && wantJ.equals(jElem)) {
                        success(wantS, responseS);
                    } else {
                        fail(wantS, responseS);
                    }
                }
                return;
            } else {
                // No return is needed here: want is not null, so the check below does nothing.
                failOnMessage("No response body");
            }
        }
        // Without a want, an empty reply passes and any body fails, reported against "No body".
        if (want == null) {
            if (responseS != null)
                fail("No body", responseS);
            else
                success("No body", "No body");
        }
    }

    /**
     * Used when no status is known, so the head line has no code.
     */
    private void failOnMessage(String message) {
        printHead(null, NOT_OK);
        System.out.println("cause: " + message);
        printSplitter();
        decrement();
        Main.totalFails.incrementAndGet();
    }

    /**
     * The body is not read, so only the two codes are printed.
     */
    private void failOnCode() {
        printHead(null, NOT_OK);
        System.out.println("expected code: " + wantCode);
        System.out.println("     got code: " + code);
        printSplitter();
        decrement();
        Main.totalFails.incrementAndGet();
    }

    /**
     * Codes are printed only when want_code was given, and null bodies are left out of the report.
     */
    private void success(String expectedBody, String gotBody) {
        printHead(code, OK);
        if (wantCode != 0) {
            System.out.println("expected code: " + wantCode);
            System.out.println("     got code: " + code);
        }
        if (expectedBody != null) {
            System.out.println("expected body: " + expectedBody);
        }
        if (gotBody != null) {
            System.out.println("     got body: " + gotBody);
        }
        if (body != null) {
            System.out.println("sended body: " + body);
        }
        printSplitter();
        decrement();
        Main.totalSuccesses.incrementAndGet();
    }

    private void fail(String expectedBody, String gotBody) {
        printHead(code, NOT_OK);
        if (wantCode != 0) {
            System.out.println("expected code: " + wantCode);
            System.out.println("     got code: " + code);
        }
        if (expectedBody != null) {
            System.out.println("expected body: " + expectedBody);
        }
        if (gotBody != null) {
            System.out.println("     got body: " + gotBody);
        }
        if (body != null) {
            System.out.println("  sended body: " + body);
        }
        printSplitter();
        decrement();
        Main.totalFails.incrementAndGet();
    }

    private void printHead(Integer code, String result) {
        if (tag != null) {
            if (code != null)
                System.out.println("#" + tag + " @" + method + " " + url_s + " : code: " + code + " : " + result);
            else
                System.out.println("#" + tag + " @" + method + " " + url_s + " : " + result);
        } else {
            if (code != null)
                System.out.println("@" + method + " " + url_s + " : code: " + code + " : " + result);
            else
                System.out.println("@" + method + " " + url_s + " : " + result);
        }
    }

    private void printSplitter() {
        System.out.println("#########");
    }

    /**
     * Called once by each outcome method, matching the increment in Main.doTestFromJson; con is
     * null if openConnection failed.
     */
    private void decrement() {
        Main.tasks.decrementAndGet();
        if (con != null)
            con.disconnect();
    }

}
