package com.ixnovia.io;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StringToolTest {

	@Test
	void splitLeavesEmptyFieldsNull() {
		// "Time,Car,Truck," is read as a time column, two classes and a null from the trailing comma
		assertArrayEquals(new String[] { "Time", "Car", "Truck", null }, StringTool.split("Time,Car,Truck,", ','));
		assertArrayEquals(new String[] { null, "a", null, "b" }, StringTool.split(",a,,b", ','));
		// An empty input still gives one null field, never an empty array.
		assertArrayEquals(new String[] { null }, StringTool.split("", '|'));
	}

	@Test
	void splitIntSkipsEmptyTokensAndTrims() {
		// a trailing comma gives no extra value; spaces around numbers are allowed
		assertArrayEquals(new int[] { 3, 14, 2020 }, StringTool.splitInt("3/ 14//2020/", "/"));
		// A null input is not read as empty; it throws.
		assertThrows(NullPointerException.class, () -> StringTool.splitInt(null, ","));
	}
}
