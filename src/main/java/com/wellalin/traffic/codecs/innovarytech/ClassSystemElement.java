/*
 * Contract for one vehicle class: a numeric id, its tab name and alternative names.
 */
package com.wellalin.traffic.codecs.innovarytech;

public interface ClassSystemElement {

	int getID();

	String getTabName();

	String[] getAltNames();

}
