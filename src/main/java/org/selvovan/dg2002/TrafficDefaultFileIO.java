package org.selvovan.dg2002; public class TrafficDefaultFileIO {}
