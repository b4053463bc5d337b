/*
 * Checks compass direction codes and labels, turn computation at intersections, and how channels
 * of a station take their from and to directions, including a channel added as an intersection
 * crossing.
 */
package solvedex.traffic.formats;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ChannelDirectionsTest {

	@Test
	void directionCodesAreTheDeclarationOrder() {
		// Every direction round-trips through its code; n is 1, w is 7, and a code of 9 is
		// refused.
		for (ChannelDirEnum d : ChannelDirEnum.values()) {
			assertSame(d, ChannelDirEnum.fromCode(d.getCode()));
		}
		assertEquals(1, ChannelDirEnum.n.getCode());
		assertEquals(7, ChannelDirEnum.w.getCode());
		assertSame(ChannelDirEnum.s, ChannelDirEnum.n.getOppositeDir());
		assertArrayEquals(new ChannelDirEnum[] { ChannelDirEnum.n, ChannelDirEnum.e, ChannelDirEnum.s, ChannelDirEnum.w },
				ChannelDirEnum.getClockwise(ChannelDirEnum.n));
		assertThrows(IllegalArgumentException.class, () -> ChannelDirEnum.fromCode(9));
	}

	@Test
	void labelsInShortLongAndBoundForms() {
		// Labels match regardless of case and surrounding spaces, in short bound form, full name,
		// name with a bound suffix, or two words.
		assertSame(ChannelDirEnum.w, ChannelDirEnum.fromLabel(" WB"));
		assertSame(ChannelDirEnum.n, ChannelDirEnum.fromLabel("NORTH"));
		assertSame(ChannelDirEnum.se, ChannelDirEnum.fromLabel("Southeastbound"));
		assertSame(ChannelDirEnum.ne, ChannelDirEnum.fromLabel("north east"));
		assertThrows(IllegalArgumentException.class, () -> ChannelDirEnum.fromLabel("up"));
	}

	@Test
	void turnsAtAnIntersection() {
		// A vehicle on the north leg travels south; turning right it departs west.
		assertSame(ChannelDirEnum.w, ChannelTurnEnum.right.compute(ChannelDirEnum.n, true));
		assertSame(ChannelDirEnum.s, ChannelTurnEnum.through.compute(ChannelDirEnum.n, true));
		assertSame(ChannelDirEnum.n, ChannelTurnEnum.uturn.compute(ChannelDirEnum.n, true));
		assertSame(ChannelDirEnum.e, ChannelTurnEnum.left.compute(ChannelDirEnum.s, false));
		assertSame(ChannelTurnEnum.left, ChannelTurnEnum.compute(ChannelDirEnum.s, ChannelDirEnum.e));

		RawTrafficDataStation S = new RawTrafficDataStation();
		ChannelData ch = S.addChannel(1, ChannelDirEnum.w.getCode(), 1);
		ch.from.setDir(ChannelDirEnum.n);
		// A channel heading west that comes from the north leg is a right turn, the same case as
		// the first turn above.
		assertSame(ChannelTurnEnum.right, ch.computeTurn());
		assertTrue(ch.computeTurn().isRight());

		ChannelData lane = S.addChannel(2);
		lane.setTo(3, 1, true);
		assertSame(ChannelDirEnum.w, lane.from.getDir());
		assertSame(ChannelTurnEnum.through, lane.computeTurn());

		ChannelData crossing = CrossingUtils.addChannelAsIntersectionCrossing(S, 3, ChannelDirEnum.n, 1);
		// The crossing channel points east with an undefined lane; once it is added, the station
		// counts as an intersection, and its header built with these flags has a single channel.
		assertSame(ChannelDirEnum.e, crossing.to1.getDir());
		assertSame(ChannelLaneData.undefined, crossing.to1.lane);
		assertTrue(Intersection.isIntersection(S));
		assertEquals(1, new Intersection(S).toHeader(false, true, false).getNumberOfChannels());
	}
}
