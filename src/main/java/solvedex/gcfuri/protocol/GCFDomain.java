package solvedex.gcfuri.protocol;

import java.util.Arrays;

/**
 * A dotted region domain, most specific part first, e.g. "vic.au" for the state of Victoria in
 * Australia. The last part is the top level (the country).
 */
public class GCFDomain {

	private String[] parts;

	/**
	 * An unset domain, with no parts, to be filled by copyFrom.
	 */
	public GCFDomain() {
		this(new String[0]);
	}

	private GCFDomain(String[] parts) {
		this.parts = parts;
	}

	/**
	 * @param domain dotted parts such as "vic.au" or "au"
	 * @throws IllegalArgumentException for null, empty or empty parts (e.g. "vic..au")
	 */
	public static GCFDomain parse(String domain) {
		if (domain == null || domain.trim().length() == 0) {
			throw new IllegalArgumentException("Domain must not be empty");
		}
		// The -1 limit keeps trailing empty parts, so "vic.au." is rejected as well.
		String[] parts = domain.trim().split("\\.", -1);
		for (String p : parts) {
			if (p.length() == 0) {
				throw new IllegalArgumentException("Domain has an empty part: " + domain);
			}
		}
		return new GCFDomain(parts);
	}

	/**
	 * @return the last part, e.g. "au" for "vic.au", or "" when unset
	 */
	public String getTopLevel() {
		return parts.length > 0 ? parts[parts.length - 1] : "";
	}

	public void copyFrom(GCFDomain other) {
		// A copy, so the two domains share no array.
		this.parts = other.parts.clone();
	}

	@Override
	public boolean equals(Object obj) {
		// Compares parts in order, so "vic.au" differs from "au.vic"; two unset domains are equal.
		return obj instanceof GCFDomain && Arrays.equals(parts, ((GCFDomain) obj).parts);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(parts);
	}

	@Override
	public String toString() {
		return String.join(".", parts);
	}
}
