package com.wellalin.traffic.qa.atr.monthly; public abstract class MonthlyQCRuleExec {}
