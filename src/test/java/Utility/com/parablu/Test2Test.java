package Utility.com.parablu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import support.Child;

class Test2Test {

	@Test
	void printsTheObjectIdOrderAndTheCapitalisedPath() throws Exception {
		Child run = Child.run("Utility.com.parablu.test_2");

		assertEquals("...caps...\nC:/downloads/sample.....C:/downloads....sample\n", run.output);
	}
}
