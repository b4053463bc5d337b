package org.selvovan.trafload;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AxleGroupBlockDataTest {

	/** One car merged into a block holding two trucks gives three in the month. */
	@Test
	void mergeAddsTheIncomingMonthCount() {
		AxleGroupBlockData block = new Single_AxleGroupBlockData();
		// All three adds use month 3, whatever their class, so the merged month count is 3.
		block.add(5.0, 3, 9);
		block.add(5.0, 3, 9);
		AxleGroupBlockData other = new Single_AxleGroupBlockData();
		other.add(5.0, 3, 2);

		block.add(other);
		assertEquals(3, block.countInMonth(3));
	}
}
