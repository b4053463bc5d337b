package com.wellalin.traffic.tagext.laf;

/**
 * Kinds of lane line marking.
 */
enum LineMarking 
{
  /**
   * Line marking kinds.
   */
  NONE,
  SINGLE_WHITE,
  DOUBLE_WHITE,
  YELLOW
  ;
	
}
