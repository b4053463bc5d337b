package com.wellalin.traffic.tagext.laf; public class FileCopier {}
