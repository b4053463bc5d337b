package com.wellalin.traffic.qa.wim; public enum GroupTypes {sast}
