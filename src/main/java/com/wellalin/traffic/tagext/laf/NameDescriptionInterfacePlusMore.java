/*
 * Pairs an id and description, held by NameDescriptionInterfaceImpl, with a caller-supplied array
 * of extra values.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.traffic.common.NameDescriptionInterfaceImpl;

class NameDescriptionInterfacePlusMore extends NameDescriptionInterfaceImpl
{
  public final Object []extra;		

  public NameDescriptionInterfacePlusMore(String id, String description, Object []extra)
  {
    super(id, description);
    this.extra = extra;
  }
}
