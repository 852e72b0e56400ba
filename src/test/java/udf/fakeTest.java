/*
 * Tests the `fake` Hive aggregate over (time, type) string rows. The tests expect it to count a
 * "playstart" row followed by a "60play" row less than sixty whole seconds later. The aggregate is
 * exercised three ways: through Hive's generic bridge as a map-then-reduce job, through its `main`
 * output, and by calling its `Evaluator` and `getQuot` directly.
 */
package udf;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.ParseException;

import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFBridge;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator.AggregationBuffer;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator.Mode;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.io.IntWritable;
import org.junit.Test;

public class fakeTest {
	/**
	 * The trailing space lets DAY + "14:00:06" form a full date-time string.
	 */
	private static final String DAY = "2013-11-11 ";

	private static GenericUDAFEvaluator evaluator() throws Exception {
		// Each call wraps a new `fake` in the bridge with two string argument types, so the map
		// side and the reduce side hold separate evaluators.
		return new GenericUDAFBridge(new fake()).getEvaluator(
				new TypeInfo[] { TypeInfoFactory.stringTypeInfo, TypeInfoFactory.stringTypeInfo });
	}

	/** Job 1: two map-side partials merged in a final aggregation, as Hive runs a GROUP BY. */
	@Test
	public void hiveMergesPartialsAndCountsThePair() throws Exception {
		ObjectInspector string = PrimitiveObjectInspectorFactory.javaStringObjectInspector;
		GenericUDAFEvaluator map = evaluator();
		// PARTIAL1 consumes raw rows. The inspector it returns describes the partial result, and
		// FINAL mode must be initialised with it.
		ObjectInspector partial = map.init(Mode.PARTIAL1, new ObjectInspector[] { string, string });
		AggregationBuffer first = map.getNewAggregationBuffer();
		AggregationBuffer second = map.getNewAggregationBuffer();
		// The two rows go into separate buffers and out of time order. The merge must still pair
		// the 14:00:06 playstart with the 14:01:05 60play, which are 59 s apart.
		map.iterate(first, new Object[] { DAY + "14:01:05", "60play" });
		map.iterate(second, new Object[] { DAY + "14:00:06", "playstart" });

		GenericUDAFEvaluator reduce = evaluator();
		reduce.init(Mode.FINAL, new ObjectInspector[] { partial });
		AggregationBuffer all = reduce.getNewAggregationBuffer();
		reduce.merge(all, map.terminatePartial(first));
		reduce.merge(all, map.terminatePartial(second));
		assertEquals(new IntWritable(1), reduce.terminate(all));
	}

	/** Job 2: the command-line check. */
	@Test
	public void mainPrintsEachPairAndTheCheck() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			fake.main(new String[0]);
		} finally {
			// Restoring System.out in finally stops a throwing `main` from redirecting the output
			// of later tests.
			System.setOut(out);
		}
		String nl = System.lineSeparator();
		assertEquals("59" + nl + "59" + nl + "check:2" + nl, printed.toString());
	}

	@Test
	public void getQuotIsOneOnlyForPlaystartThen60play() {
		fake f = new fake();
		String start = DAY + "14:00:00\tplaystart", play = DAY + "14:00:30\t60play";
		assertEquals(1, f.getQuot(start, play));
		assertEquals(0, f.getQuot(start, start));
		assertEquals(0, f.getQuot(play, start));
		assertEquals(0, f.getQuot(play, play));
		// A line without a tab-separated type yields 0.
		assertEquals(0, f.getQuot(DAY + "14:00:00", play));
	}

	private static int terminate(String... timeAndType) throws ParseException {
		fake.Evaluator e = new fake.Evaluator();
		// The arguments are read in pairs of time and type. This skips the bridge and passes
		// strings straight to iterate.
		for (int i = 0; i < timeAndType.length; i += 2) {
			e.iterate(timeAndType[i], timeAndType[i + 1]);
		}
		return e.terminate().get();
	}

	@Test
	public void terminateCountsUnderSixtyWholeSecondsAndResetsFromSixty() throws ParseException {
		// 14:00:06 to 14:01:05 is 59 s and counts. 14:01:06 is 60 s and does not.
		assertEquals(1, terminate(DAY + "14:00:06", "playstart", DAY + "14:01:05", "60play"));
		assertEquals(0, terminate(DAY + "14:00:06", "playstart", DAY + "14:01:06", "60play"));
	}

	@Test
	public void terminateSkipsAnyOtherPairAndGivesZeroForAnEmptyGroup() throws ParseException {
		// The two playstarts in a row still give only one counted pair.
		assertEquals(1, terminate(DAY + "14:00:00", "playstart", DAY + "14:00:01", "playstart",
				DAY + "14:00:30", "60play"));
		assertEquals(2, terminate(DAY + "14:00:00", "playstart", DAY + "14:00:30", "60play",
				DAY + "14:01:00", "playstart", DAY + "14:01:30", "60play"));
		// An empty group gives 0 rather than null.
		assertEquals(0, terminate());
	}

	@Test
	public void iterateDropsRowsWithANullTimeOrType() throws ParseException {
		assertEquals(1, terminate(DAY + "14:00:06", "playstart", DAY + "14:00:30", "60play",
				null, "60play", DAY + "14:00:40", null));
	}

	@Test(expected = ParseException.class)
	public void terminateRejectsATimeOutsideThePattern() throws ParseException {
		// The slash-separated dates make a ParseException propagate out of the helper.
		terminate("2013/11/11 14:00:06", "playstart", "2013/11/11 14:00:30", "60play");
	}
}
