/*
 * Checks util.Test end to end by starting it in a child JVM the way a user would, then asserting
 * on its exit code, standard output and standard error. Each test calls run with command-line
 * arguments, mostly naming SampleCases as the test class, and then reads the out and err fields
 * that run fills. The fields hold only the latest run, so every assertion on them must follow the
 * run it concerns.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.simple.JsonObject;
import org.json.simple.Jsoner;
import org.junit.Test;

/**
 * Runs util.Test.main in a child JVM, as a user starts it, and reads its output and exit code.
 */
public class RunnerTest {

	/**
	 * Decoded text of the child's standard output from the most recent run, which the next run
	 * replaces.
	 */
	private String out;
	private String err;

	/**
	 * Starts the child with the java binary under java.home and this JVM's class path, so the
	 * child can load util.Test and the test fixtures, then blocks in waitFor and returns the exit
	 * code.
	 */
	private int run(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), "util.Test"));
		cmd.addAll(Arrays.asList(args));
		// Output goes to temporary files instead of pipes, so nothing has to drain the child's
		// streams while it runs.
		File outFile = File.createTempFile("runner", ".out");
		File errFile = File.createTempFile("runner", ".err");
		int code = new ProcessBuilder(cmd).redirectOutput(outFile).redirectError(errFile).start().waitFor();
		out = new String(Files.readAllBytes(outFile.toPath()), "UTF-8");
		err = new String(Files.readAllBytes(errFile.toPath()), "UTF-8");
		outFile.delete();
		errFile.delete();
		return code;
	}

	@Test
	public void testHelp() throws Exception {
		assertEquals(0, run("--help"));
		assertTrue(out.startsWith("usage: java -jar tomte.jar [options]"));
	}

	@Test
	public void testRunAllMethods() throws Exception {
		assertEquals(0, run("--test-class", "util.SampleCases"));
		// Passing out as the message prints the whole output when an assertion fails.
		assertTrue(out, out.startsWith("run test:\n * test class: util.SampleCases\n"));
		assertTrue(out, out.contains(" * test directory: models/\n"));
		assertTrue(out, out.contains("test results: failed 1 of 2:\n"));
		// (?s) lets .* span newlines, and \d+ accepts any duration, since timings differ between
		// runs.
		assertTrue(out, out.matches("(?s).*\n \\* testPass             : PASS\\(\\d+ms\\)\n.*"));
		// With no --test-dir, SampleCases receives "models/", which appears inside its failure
		// message.
		assertTrue(out, out.matches("(?s).*\n \\* testFail             : FAIL\\(\\d+ms\\) - dir \"models/, \\[x\\]\n.*"));
		// the tests' own output and the listener's are muted
		assertFalse(out, out.contains("noise"));
		assertFalse(err, err.contains("runStarted"));
	}

	@Test
	public void testChosenMethods() throws Exception {
		assertEquals(0, run("--test-class", "util.SampleCases", "--test-methods", "testPass"));
		assertTrue(out, out.contains(" * executing test methods : [testPass]\n"));
		// Anchoring the pattern at the end requires the success line to be the last line of
		// output.
		assertTrue(out, out.matches("(?s).*\nsuccessfull runned all tests\\(\\d+ms\\)\n"));
	}

	@Test
	public void testTestDirReachesTheTests() throws Exception {
		assertEquals(0, run("--test-class", "util.SampleCases", "--test-dir", "some/dir"));
		assertTrue(out, out.contains(" * test directory: some/dir/\n"));
		// The directory "some/dir" is reported and passed on as "some/dir/", with a trailing slash
		// added.
		assertTrue(out, out.contains("FAIL(") && out.contains(" - dir \"some/dir/, [x]"));
	}

	@Test
	public void testOutputJson() throws Exception {
		assertEquals(0, run("--test-class", "util.SampleCases", "--output-json"));
		assertFalse(out, out.contains("run test:"));
		// The line break and two-space indent after the opening brace show that the JSON is laid
		// out for reading.
		assertTrue(out, out.startsWith("{\n  \"successful\":false,\n"));
		// Parsing the laid-out text confirms that the escaped quote and the bracket in the failure
		// message survived the formatting.
		JsonObject json = (JsonObject) Jsoner.deserialize(out);
		assertEquals(Boolean.FALSE, json.get("successful"));
		assertEquals("util.SampleCases", json.get("testClass"));
		assertEquals(2, ((List<?>) json.get("availableTestMethods")).size());
		// Without --test-methods, every available method is executed.
		assertEquals(json.get("availableTestMethods"), json.get("executedTestMethods"));
		assertEquals(2, ((Number) json.get("runCount")).intValue());
		assertEquals(1, ((Number) json.get("failureCount")).intValue());
		assertEquals(0, ((Number) json.get("ignoreCount")).intValue());
		assertTrue(json.get("runTimeInMs") instanceof Number);
		Map<?, ?> tests = (Map<?, ?>) json.get("tests");
		assertEquals("PASS", tests.get("testPass"));
		assertEquals("FAIL", tests.get("testFail"));
		Map<?, ?> failure = (Map<?, ?>) ((Map<?, ?>) json.get("failures")).get("testFail");
		assertEquals("dir \"models/, [x]", failure.get("msg"));
		assertTrue((String) failure.get("trace"), ((String) failure.get("trace")).startsWith(
				"java.lang.AssertionError: dir \"models/, [x]\n\tat "));
		assertEquals(tests.keySet(), ((Map<?, ?>) json.get("testTimesInMs")).keySet());
	}

	@Test
	public void testVerbose() throws Exception {
		assertEquals(0, run("--test-class", "util.SampleCases", "--test-methods", "testPass", "-v"));
		// With -v and a single passing test, the result lines are still printed.
		assertTrue(out, out.matches("(?s).*\ntest results: success for all 1 tests:\n \\* testPass  +: PASS\\(\\d+ms\\)\n"));
		assertEquals(0, run("--test-class", "util.SampleCases", "-vv"));
		// -vv adds stack traces, each indented by six spaces.
		assertTrue(out, out.contains("\nStacktraces of failures:\n * testFail : dir \"models/, [x]\n\n"
				+ "      java.lang.AssertionError: dir \"models/, [x]\n      \tat "));
	}

	@Test
	public void testArgumentErrors() throws Exception {
		// Each row holds the expected error prefix followed by the arguments. In the last row,
		// "testPass " keeps its space after the comma split and so fails as an unknown name.
		String[][] cases = {
				{ "Missing argument for --test-class.", "--test-class" },
				{ "Missing argument for --test-methods.", "--test-class", "util.SampleCases", "--test-methods" },
				{ "Missing argument for --test-dir.", "--test-class", "util.SampleCases", "--test-dir" },
				{ "test class 'util.NoSuchCases' not found", "--test-class", "util.NoSuchCases" },
				{ "Missing argument --test-class.", "-v" },
				{ "testClass 'util.SampleCases' doesn't has test method 'testPass '", "--test-class", "util.SampleCases",
						"--test-methods", "testPass ,testFail" },
		};
		for (String[] c : cases) {
			// The copy drops the message element; every argument error is expected to exit with
			// 255.
			assertEquals(c[0], 255, run(Arrays.copyOfRange(c, 1, c.length)));
			assertTrue(err, err.startsWith(c[0]));
			assertTrue(err, err.contains("\nusage: java -jar tomte.jar [options]\n"));
			// Argument errors write nothing to standard output.
			assertEquals("", out);
		}
		// a class without a static setTestDir: the error and no result
		assertEquals("a class without setTestDir", 255, run("--test-class", "java.lang.Object", "--output-json"));
		// java.lang.Object has no setTestDir, so the exception text starts the error output.
		assertTrue(err, err.startsWith("java.lang.NoSuchMethodException: java.lang.Object.setTestDir"));
		assertEquals("", out);
	}
}
