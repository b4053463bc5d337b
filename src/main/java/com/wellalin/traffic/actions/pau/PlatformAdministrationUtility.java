package com.wellalin.traffic.actions.pau; public class PlatformAdministrationUtility {}
