/*
 * Loads a JUnit test class by name, runs all or a chosen subset of its public methods whose names
 * start with "test", and prints the outcome as text or JSON. main calls handleArgs, which parses
 * options into the static fields and checks requested names against those found by reflection.
 * runTest then calls the class's setTestDir, runs JUnit with a name filter and a timing listener
 * while System.out and System.err are swapped out, and hands the Result and per-method times to
 * one of two writers. The static fields are shared state, so handleArgs must run before runTest,
 * and methodTimes is filled only by the listener during a run.
 */
package util;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONValue;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.manipulation.Filter;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

public class Test {

	/**
	 * Set by --test-class; stays null when that option is absent, which makes handleArgs return
	 * false.
	 */
	public static String testClassName;
	/**
	 * Either the comma-separated names from --test-methods or the very same set object as
	 * allTestMethods.
	 */
	public static LinkedHashSet<String> testMethods;
	public static LinkedHashSet<String> allTestMethods;

	/**
	 * A Filter that only runs the test methods with the given names
	 */
	private static class TestMatchingFilter extends Filter {

		/**
		 * Descriptions built once, so that shouldRun only needs an equality lookup per test.
		 */
		private List<Description> tests = new ArrayList<Description>();

		public TestMatchingFilter(Class testClass, String[] methodNames) {
			for (String methodName : methodNames) {
				tests.add(Description.createTestDescription(testClass, methodName));
			}
		}

		/**
		 * Description equality for descriptions made by createTestDescription comes from the class
		 * and method name, so a name matches only exactly, with no prefix or pattern matching.
		 */
		public boolean shouldRun(Description description) {
			return tests.contains(description);
		}

		public String describe() {
			return "This filter excludes any test methods that do " +
					"not exactly match the provided names";
		}
	}

	/**
	 * Records how long each test method took into the static methodTimes map, which the result
	 * writers read afterwards.
	 */
	private static class RunJunitTestRunListener extends RunListener {

		private long runStart = 0;
		/**
		 * A single start time, so timings are right only while tests start and finish one at a
		 * time.
		 */
		private long testStart = 0;

		public RunJunitTestRunListener() {
			super();
		}

		@Override
		public void testRunStarted(Description description) throws Exception {
			System.err.println("runStarted");
			runStart = System.currentTimeMillis();
			// Replaced at each run start, so times from an earlier run never leak into this one.
			methodTimes = new LinkedHashMap<String, Long>();
			super.testRunStarted(description);
		}

		@Override
		public void testRunFinished(Result result) throws Exception {
		  	System.err.println("runFinished "+(System.currentTimeMillis() - runStart)+"ms");
			super.testRunFinished(result);
		}

		@Override
		public void testStarted(Description description) throws Exception {
		  	System.err.println("testStarted: "+description.getMethodName());
			testStart = System.currentTimeMillis();
			super.testStarted(description);
		}

		@Override
		public void testFinished(Description description) throws Exception {
		  String methodName = description.getMethodName();
		  long diff = System.currentTimeMillis() - testStart;
		  System.err.println("testFinished: "+methodName+"("+diff+"ms)");
		  // Keyed by plain method name; JUnit 4 also calls testFinished after a failure, so failed
		  // tests get a time too, while ignored tests never start and get none.
		  methodTimes.put(description.getMethodName(), diff);
			super.testFinished(description);
		}

	}

	/**
	 * Kept with a trailing slash; --test-dir appends one to its value.
	 */
	public static String testDir = "models/";
	public static boolean outputJson = false;
	public static int verboseLevel = 0;
	/**
	 * Null until a run starts.
	 */
	public static LinkedHashMap<String, Long> methodTimes;

	/**
	 * @return true if ready to run some tests. Returns false if no test class was given.
	 */
	public static boolean handleArgs(String[] args) {
		// Raw comma-separated value of --test-methods, split only after the class is known.
		String tm = null;
		// Unknown arguments are skipped without any message.
		for (int i = 0; i < args.length; i++) {
			if ("--verbose".equals(args[i]) || "-v".equals(args[i])) {
				verboseLevel = 1;
			} else if ("-vv".equals(args[i])) {
				verboseLevel = 2;
			} else if ("--output-json".equals(args[i])) {
				outputJson = true;
			} else if ("--help".equals(args[i]) || "-h".equals(args[i])) {
				printUsage(System.out);
				System.exit(0);
			} else if ("--test-dir".equals(args[i])) {
				if (i == args.length-1) {
					System.err.println("Missing argument for --test-dir.");
					printUsage();
					System.exit(-1);
				}
				// Pre-increment consumes the value, so the loop skips it; "--test-dir data" gives
				// "data/".
				testDir = args[++i]+"/";
			} else if ("--test-class".equals(args[i])) {
				if (i == args.length-1) {
					System.err.println("Missing argument for --test-class.");
					printUsage();
					System.exit(-1);
				}
				testClassName = args[++i];
			} else if ("--test-methods".equals(args[i])) {
				if (i == args.length-1) {
					System.err.println("Missing argument for --test-methods.");
					printUsage();
					System.exit(-1);
				}
				tm = args[++i];
			}
		}
		if (testClassName == null) {
			return false;
		}
		try {
			// Loads the class here, so a wrong name fails before any test output is printed.
			allTestMethods = getTestMethods(testClassName);
		} catch (ClassNotFoundException e) {
			System.err.println("test class '"+testClassName+"' not found");
			printUsage();
			System.exit(-1);
		}

		// check parameter for test methods (are they in available test methods?)
		if (tm == null) {
			// No --test-methods means every discovered test method runs.
			testMethods = allTestMethods;
		} else {
			// "testA,testB,testA" becomes the ordered set [testA, testB]; duplicates collapse.
			testMethods = new LinkedHashSet<String>(Arrays.asList(tm.split(",")));
			for (String testMethod : testMethods) {
				// Any name not discovered, including an empty piece from "a,,b", ends the program
				// with exit code -1.
				if (!allTestMethods.contains(testMethod)) {
					System.err.println("testClass '"+testClassName+"' doesn't has test method '"+testMethod+
							"', it only has test methods:"+allTestMethods);
					printUsage();
					System.exit(-1);
				}
			}
		}
		return true;
	}

	public static void main(String[] args) {
		if (!handleArgs(args)) {
			System.err.println("Missing argument --test-class.");
			printUsage();
			System.exit(-1);
		}
		runTest();
	}

	public static void printUsage() {
		printUsage(System.err);
	}

	public static void printUsage(PrintStream out) {
		out.println("usage: java -jar tomte.jar [options]");
		out.println("");
		out.println("   options:");
		out.println("    --test-class       - Test class to run.");
		out.println("    --test-methods     - Comma separated list of test methods to run. By default all test methods are run.");
		out.println("    --test-dir         - Directory where all test classes are stored.");
		out.println("    --output-json      - Output test results as json for further processing.");
		out.println("    --verbose | -v     - Give verbose output.");
		out.println("    -vv                - Give very verbose output.");
		out.println("    --help | -h        - Give help info.");
	}


	/**
	 * Run tests
	 */
	public static void runTest() {
		// Wraps System.out before runTestClassMethods swaps the streams, keeping the report on the
		// real console.
		PrintWriter sysout = new PrintWriter(new OutputStreamWriter(System.out));

		if (!outputJson) {
			sysout.println("run test:");
			sysout.println(" * test class: "+testClassName);
			sysout.println(" * available test methods : "+allTestMethods);
			sysout.println(" * executing test methods : "+testMethods);
			sysout.println(" * test directory: "+testDir);
			sysout.flush();
		}
    Class testClass = null;
    Result result = null;
		try {
			testClass = initTestClass(testClassName, testDir);
			result = runTestClassMethods(testClass, testMethods);
    } catch (SecurityException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }
		// If loading or running the class failed, the error is printed above and there is no
		// result to write.
		if (result == null) {
			System.exit(-1);
		}
		if (outputJson) {
			writeTestResultAsJson(sysout, result, testClassName, testMethods, allTestMethods, verboseLevel, methodTimes);
		} else {
			writeTestResult(sysout, result, testClassName, testMethods, allTestMethods, verboseLevel, methodTimes);
		}
		sysout.flush();
	}

	public static void writeTestResult(Writer out, Result result, String testClassName, Set<String> testMethods,
			Set<String> allTestMethods, int verboseLevel, LinkedHashMap<String, Long> methodTimes) {
		PrintWriter sysout = new PrintWriter(out);

		// The one-line summary is used only for a fully successful run at verbose level 0;
		// everything else gets the per-method table.
		if (result.wasSuccessful() && verboseLevel == 0) {
			sysout.println("successfull runned all tests("+result.getRunTime()+"ms)");
		} else {
			LinkedHashMap<String,String> tests = new LinkedHashMap<String, String>();
			for (String testMethod : testMethods) {
				// Every selected method that ran starts as PASS; failures found below overwrite
				// their entry, and the map keeps the order of the selected methods.
				tests.put(testMethod, methodTimes.containsKey(testMethod) ? "PASS("+methodTimes.get(testMethod)+"ms)" : "NOT RUN");
			}
			int failureCount = result.getFailureCount();
			if (failureCount > 0) {
				sysout.println("test results: failed "+failureCount+" of "+result.getRunCount()+":");
				for (Failure failure : result.getFailures()) {
					String msg = failure.getMessage();
					if (msg == null) {
						msg = "error in running unit test ";
					}
					// A test header looks like "testFoo(util.MyTest)"; cutting from the first "("
					// leaves "testFoo".
					String method = failure.getTestHeader().replaceAll("\\(.*", "");
					// A failing name that was not among the selected methods is appended after
					// them.
					tests.put(method, "FAIL("+methodTimes.get(method)+"ms) - "+msg);
				}
			} else {
				sysout.println("test results: success for all "+result.getRunCount()+" tests:");
			}
			for (String method : tests.keySet()) {
				String msg = tests.get(method);
				// %-20.20s pads short names and truncates long ones to exactly 20 characters,
				// keeping the columns aligned.
				sysout.printf(" * %-20.20s : %s\n",method,msg);
			}
			if (verboseLevel > 1 && failureCount > 0) {
				sysout.println("\nStacktraces of failures:");
				for (Failure failure : result.getFailures()) {
					String method = failure.getTestHeader().replaceAll("\\(.*", "");
					String msg = failure.getMessage();
					if (msg == null) {
						msg = "error in running unit test ";
					}
					sysout.println(" * "+method+" : "+msg+"\n");
					// (?m)^ matches at every line start, so each line of the trace is indented by
					// six spaces.
					sysout.println(failure.getTrace().replaceAll("(?m)^","      "));
				}
			}
		}
	}

	public static void writeTestResultAsJson(Writer out, Result result, String testClassName,
			Set<String> testMethods, Set<String> allTestMethods, int verboseLevel, LinkedHashMap<String, Long> methodTimes) {
		JsonWriter sysout = new JsonWriter(out);

		LinkedHashMap<String, String> tests = new LinkedHashMap<String, String>();
		for (String testMethod : testMethods) {
			// In the JSON output a test that ran is PASS unless a failure for the same method name
			// is listed below.
			tests.put(testMethod, methodTimes.containsKey(testMethod) ? "PASS" : "NOT RUN");
		}
		// LinkedHashMap keeps the keys in insertion order in the serialized JSON.
		Map<String, Object> testResult = new LinkedHashMap<String, Object>();
		testResult.put("successful", result.wasSuccessful());
		testResult.put("testClass", testClassName);
		testResult.put("availableTestMethods", allTestMethods);
		testResult.put("executedTestMethods", testMethods);
		testResult.put("runCount", result.getRunCount());
		testResult.put("failureCount", result.getFailureCount());
		testResult.put("ignoreCount", result.getIgnoreCount());
		testResult.put("runTimeInMs", result.getRunTime());

		Map<String, Map<String,String>> failures = new LinkedHashMap<String, Map<String,String>>();
		for (Failure f : result.getFailures()) {
			Map<String, String> fm = new LinkedHashMap<String, String>();
			// Same header-to-method-name cut as in the text writer.
			String method = f.getTestHeader().replaceAll("\\(.*", "");
			String msg = f.getMessage();
			if (msg == null) {
				msg = "error in running unit test ";
			}
			fm.put("msg", msg);
			fm.put("trace", f.getTrace());
			// Keyed by method name, so a second failure reported for the same method replaces the
			// first.
			failures.put(method, fm);
			tests.put(method, "FAIL");
		}
		testResult.put("tests", tests);
		testResult.put("failures", failures);
		testResult.put("testTimesInMs", methodTimes);	

		// JSONValue serializes the nested maps recursively into one JSON string.
		String json = JSONValue.toJSONString(testResult);
		try {
			sysout.write(json);
			sysout.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static Class initTestClass(String testClassName, String testDir) throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// Class.forName also initializes the class, running its static initializers.
		Class classObj = Class.forName(testClassName);
		// getMethod finds only a public setTestDir(String), declared or inherited; a class without
		// one throws NoSuchMethodException, which runTest prints before exiting.
		Method method = classObj.getMethod("setTestDir", String.class);
		// The Class object is passed as the receiver, which is ignored when setTestDir is static.
		method.invoke(classObj, testDir);
		return classObj;
	}

	/**
	 * Run tests in classObj
	 * @param classObj Class object
	 * @param methodsToExecute testmethods to run
	 * @return Test run result
	 */
	public static Result runTestClassMethods(Class classObj, LinkedHashSet<String> methodsToExecute) throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// An empty set yields an empty array, which leaves the request unfiltered below.
		String[] methodNames = methodsToExecute.toArray(new String[0]);

		// mutes output temporarily
		PrintStream out = System.out;
		// The original streams are saved so that they can be put back once the run returns.
		PrintStream err = System.err;
		System.setOut(new PrintStream(new NullOutputStream()));
		System.setErr(new PrintStream(new NullOutputStream()));

		JUnitCore junit = new JUnitCore();
		// Request.aClass covers every test JUnit finds in the class; the filter narrows that to
		// the selected names.
		Request request = Request.aClass(classObj);
		// filter
		if (0 < methodNames.length) {
			request = request.filterWith(new TestMatchingFilter(classObj, methodNames));
		}
		// Must be registered before run so that testRunStarted resets methodTimes for this run.
		junit.addListener(new RunJunitTestRunListener());
		Result result = junit.run(request);

		// un-mute output
		System.setOut(out);
		System.setErr(err);
		return result;
	}

	public static LinkedHashSet<String> getTestMethods(String testClassName) throws ClassNotFoundException {
		Class classObj = Class.forName(testClassName);

		LinkedHashSet<String> allTestMethods = new LinkedHashSet<String>();
		// getMethods returns public methods including inherited ones, so any public method whose
		// name starts with "test" counts, whatever its annotations or parameters; overloads
		// collapse into one name.
		Method[] methods = classObj.getMethods();
		for (Method m : methods) {
			String name = m.getName();
			// public methods that start with "test"
			if (name.startsWith("test")) {
				allTestMethods.add(name);
			}
		}
		return allTestMethods;
	}
}
