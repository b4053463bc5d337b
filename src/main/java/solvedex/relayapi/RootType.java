/*
 * Declares four root kinds: gcf, countbooks, geo and content.
 */
package solvedex.relayapi;

public enum RootType {
    gcf,
    countbooks,
    geo,
    content
}
