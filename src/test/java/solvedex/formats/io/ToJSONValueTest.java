package solvedex.formats.io;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ToJSONValueTest {

	@Test
	void aDoubleQuoteInASingleQuotedLiteralIsEscapedSoTheLiteralFitsInADoubleQuotedAttribute() {
		assertEquals("'12\\u0022 pipe \\'A\\''", new ToJSONValue('\'').apply("12\" pipe 'A'"));
	}
}
