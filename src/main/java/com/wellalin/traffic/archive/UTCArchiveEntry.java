package com.wellalin.traffic.archive; public class UTCArchiveEntry {}
