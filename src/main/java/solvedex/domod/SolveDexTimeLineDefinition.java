package solvedex.domod;

import solvedex.domod.time.SolveDexTimeLineEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The stored form of a timeline: its type (a SolveDexTimeLineRegistry name), the time extent it
 * covers and its event rules.
 */
public class SolveDexTimeLineDefinition implements Iterable<SolveDexTimeLineDefinition.SolveDexTimeLineEventDefinition>
{
	/**
	 * A SolveDexTimeLineRegistry name; fixed at construction.
	 */
	public final String typeID;
	public String name;
	public String description;
	/**
	 * UTC times in milliseconds, 0 when unbounded.
	 */
	public long extent_min;
	/**
	 * UTC time in milliseconds, 0 when unbounded, like extent_min.
	 */
	public long extent_max;

	private final List<SolveDexTimeLineEventDefinition> events = new ArrayList<>();

	public SolveDexTimeLineDefinition(String typeID)
	{
		this.typeID = typeID;
	}

	/**
	 * Adds at the end; event IDs are not checked for duplicates. Returns the new definition so
	 * more fields can be set on it.
	 */
	public SolveDexTimeLineEventDefinition addEventDef(long eventID, String ruleStart, String ruleEnd, String description)
	{
		SolveDexTimeLineEventDefinition result = new SolveDexTimeLineEventDefinition(eventID);
		result.ruleStart = ruleStart;
		result.ruleEnd = ruleEnd;
		result.description = description;
		events.add(result);
		return result;
	}

	@Override
	public Iterator<SolveDexTimeLineEventDefinition> iterator()
	{
		// In the order added; the iterator's remove takes the event out of this definition.
		return events.iterator();
	}

	public static class SolveDexTimeLineEventDefinition extends SolveDexTimeLineEvent
	{
		public final long eventID;

		/**
		 * Package-private: other code gets event definitions only through addEventDef.
		 */
		SolveDexTimeLineEventDefinition(long eventID)
		{
			this.eventID = eventID;
		}
	}
}
