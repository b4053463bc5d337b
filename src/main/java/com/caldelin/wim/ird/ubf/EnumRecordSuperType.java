/*
 * Empty marker type; EnumRecordType implements it as a shared supertype for record kinds.
 */
package com.caldelin.wim.ird.ubf;

public interface EnumRecordSuperType {}
