package util;

import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Fixture for RunnerTest: the test class that util.Test runs in a child JVM. Its name keeps
 * Surefire from running it by itself.
 */
public class SampleCases {

	/**
	 * Filled through setTestDir by util.Test, and shown in testFail's message so RunnerTest can
	 * see the directory arrive.
	 */
	private static String testDir;

	public static void setTestDir(String dir) {
		testDir = dir;
	}

	@Test
	public void testPass() {
		// RunnerTest checks that this line is muted.
		System.out.println("noise from testPass");
	}

	@Test
	public void testFail() {
		// The escaped quote and the bracket must pass the JSON output unchanged.
		fail("dir \"" + testDir + ", [x]");
	}
}
