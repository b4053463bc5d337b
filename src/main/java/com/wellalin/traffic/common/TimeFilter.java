/*
 * Keeps a group's time rules and filters vehicles and tallies by them: a time inside any rule is
 * rejected and the item is tagged with the group name, while any other time passes. Rules come in
 * through add, which stamps this group onto them, or through merge, and both widen the min/max
 * envelope that insideRule checks before scanning the list. sort, compress, decompressToDays and
 * the duplicate pruning rebuild the list, and doInit sorts it so scans meet rules in start order.
 */
package com.wellalin.traffic.common;

import bias.app.contman.WebContentList;

import com.wellalin.traffic.filters.VehicleFilter;

import solvedex.traffic.formats.RawFmtUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class TimeFilter extends VehicleFilter implements Iterable<TimeFilterRule>
{
	private int keyid;
	private TimeFilterGroupLevel level;
	private String filterGroupName;
	private String objectId;
	private List<TimeFilterRule> rules = new ArrayList<TimeFilterRule>();
	/**
	 * Earliest start and latest end seen by add or merge; starting at the opposite extremes makes
	 * an empty filter reject nothing, so every time passes.
	 */
	private long min = Long.MAX_VALUE;
	private long max = Long.MIN_VALUE;

	public TimeFilter(String filterGroupName, TimeFilterGroupLevel level)
	{
		this.level = level;
		this.filterGroupName = filterGroupName;
	}

	public TimeFilter(TimeFilterGroup tfp)
	{
		updateFilterGroup(tfp);
	}

	public void updateFilterGroup(TimeFilterGroup tfp)
	{
		filterGroupName = tfp.getName();
		level = tfp.getLevel();
	}

	@Override
	public void doInit() throws Exception
	{
		sort();
	}

	public void setKeyId(int value)
	{
		keyid = value;
	}

	public int getKeyId()
	{
		return keyid;
	}

	public TimeFilterGroupLevel getLevel()
	{
		return level;
	}
	
	public String getFilterGroupName()
	{
		return filterGroupName;
	}

	public void setObjectId(String id)
	{
		objectId = id;
	}

	public void setObjectId(long id)
	{
		objectId = Long.toString(id);
	}

	public String getObjectId()
	{
		return objectId;
	}

	@Override
	public String getDescription()
	{
		return  "time filter: " + filterGroupName + " " + objectId;
	}

	public long getMin()
	{
		return min;
	}

	public long getMax()
	{
		return max;
	}

	/**
	 * Drops rules whose start lies in the half-open range [from, to).
	 */
	public void deleteStartingBetween(long from, long to)
	{
		ArrayList<TimeFilterRule> newList = new ArrayList<>();
		for (TimeFilterRule tf : this.rules)
		{
			if (tf.getStarting() >= from && tf.getStarting() < to)
				continue;
			newList.add(tf);
		}
		this.rules = newList;
	}
	
	/**
	 * Half-open range from the calendar built for day 1 of the month to one month later; adding a
	 * month to December rolls into January of the next year.
	 */
	public List<TimeFilterRule> getRulesStartingInMonth(int year, int monthJanEq0)
	{
		GregorianCalendar from = RawFmtUtils.newGregorianCalendar(year, monthJanEq0, 1, 0);
		GregorianCalendar to = RawFmtUtils.newGregorianCalendar(year, monthJanEq0, 1, 0);
		to.add(GregorianCalendar.MONTH, 1);
		
		ArrayList<TimeFilterRule> result = new ArrayList<TimeFilterRule>();
		for (TimeFilterRule tf : rules)
		{
			if (tf.getStarting() >= from.getTimeInMillis() && tf.getStarting() < to.getTimeInMillis())
				result.add(tf);
		}
		return result;
	}

	public TimeFilterRule getRule(long time)
	{
		for (TimeFilterRule tf : rules)
			if (tf.getStarting() == time)
				return tf;
		return null;
	}

	private void updateMaxMin(TimeFilterRule rule)
	{
		if (rule.getStarting() < min)
			min = rule.getStarting();
		if (rule.getEnding() > max)
			max = rule.getEnding();
	}

	/**
	 * The rule's group name and level are overwritten with this filter's.
	 */
	public void add(TimeFilterRule rule)
	{
		updateMaxMin(rule);
		rule.setFilterGroup(filterGroupName, level);
		rules.add(rule);
	}

	public void add(long oneDay, String name)
	{
		TimeFilterDayRule rule = new TimeFilterDayRule();
		rule.setDescription(name);
		rule.setDay(oneDay, 1);
		this.add(rule);
	}

	/**
	 * A rejected tally gets this group's name through addTimefilter; a passing one is left
	 * untouched.
	 */
	@Override
	protected boolean doFilter(WimnetTally obj) throws Exception
	{
		boolean shouldPass = doFilter(obj.getTime());
		if (shouldPass == false)
			obj.addTimefilter(filterGroupName);
		return shouldPass;
	}

	@Override
	protected boolean doFilter(Vehicle obj) throws Exception
	{
		boolean shouldPass = doFilter(obj.getTime());
		if (shouldPass == false)
			obj.addTimefilter(filterGroupName);
		return shouldPass;
	}

	public boolean doFilter(Date time)
	{
		return doFilter(time.getTime());
	}

	public boolean doFilter(long time)
	{
		return insideRule(time) == null;
	}

	/**
	 * Example: rules [10,20) and [30,40) give min 10 and max 40; time 45 returns null without a
	 * scan, 25 scans both and returns null, and 35 returns the second rule.
	 */
	public TimeFilterRule insideRule(long time)
	{
		if (time < min || time >= max)
			return null;

		Iterator<TimeFilterRule> it = rules.iterator();
		while (it.hasNext())
		{
			TimeFilterRule rule = it.next();
			if (rule.isInside(time))
				return rule;
		}
		return null;
	}

	public int size()
	{
		return rules.size();
	}

	public void sort()
	{
		Collections.sort(rules);
	}

	public WebContentList toContentList()
	{
		WebContentList result = new WebContentList();
		for (int i=0; i < size(); i++)
			result.add(get(i).toContentList());
		return result;
	}

	/**
	 * Appends the incoming rule objects themselves, keeping their own group names, then widens
	 * min/max over the whole list; without compress the list stays unsorted. Passing null or this
	 * returns it unchanged.
	 */
	public TimeFilter merge(TimeFilter incoming, boolean compress)
	{
		if (incoming == null)
			return this;
		if (incoming == this)
			return this;

		rules.addAll(incoming.rules);
		
		if (compress)
			compress(); // NOTE: sort() called by compress()

		for (int i=0; i < rules.size(); i++)
			updateMaxMin(get(i));

		return this;
	}

	/**
	 * Rules of at most a day are kept; longer ones become one-day rules, stepped a calendar day at
	 * a time from their start while before their end. Example: midnight of day 1 to noon of day 3
	 * gives days 1, 2 and 3, the last ending at midnight of day 4.
	 */
	public TimeFilter decompressToDays()
	{
		sort();
		ArrayList<TimeFilterRule> newList = new ArrayList<>();

		for (int current = 0; current < rules.size(); current++)
		{
			TimeFilterRule sos = get(current);
			if (sos.getDuration() <= TimeUtils.MSEC_IN_DAY)
			{
				newList.add(sos);
			}
			else
			{
				GregorianCalendar gc = TimeUtils.newCalendar(sos.getStarting());
				while (gc.getTimeInMillis() < sos.getEnding())
				{
					TimeFilterDayRule newRule = new TimeFilterDayRule();
					newRule.setDay(gc.getTimeInMillis(), 1);
					newRule.setDescription(sos.getDescription());
					newRule.setFilterGroup(sos.getFilterGroupName(), sos.getLevel());
					newList.add(newRule);
					gc.add(GregorianCalendar.DAY_OF_MONTH, 1);
				}
			}
		}
		rules = newList;
		return this;
	}

	public TimeFilter compress()
	{
		if (size() < 2)
			return this;
		sort();
		ArrayList<TimeFilterRule> newList = new ArrayList<>();
		TimeFilterRule prev;

		int current = 0;
		prev = get(current);
		newList.add(prev);
		// First pass, in start order: a rule is kept only if it ends after the last kept one, so
		// rules lying within it vanish while partial overlaps stay; [0,10), [2,8), [5,15) keeps
		// [0,10) and [5,15).
		for (current=1; current < rules.size(); current++)
		{
			if (get(current).getEnding() > prev.getEnding())
			{
				newList.add(get(current));
				prev = get(current);
			}
			else if (current < rules.size() - 1 && prev.getEnding() < get(current).getEnding())
				prev = get(current);
		}
		rules = newList;

		// Second pass: a run of rules each starting where the previous ends shrinks to its first
		// rule, stretched in place by setBounds, so a filter sharing that object after merge sees
		// the change; [0,10), [10,20), [30,40) becomes [0,20), [30,40).
		if (size() < 2)
			return this;
		// now merge rules that immediately follow one another
		newList = new ArrayList<>();
		int startOfSection = 0;
		long endOfSection = get(startOfSection).getEnding();
		for (current=1; current < rules.size(); current++)
		{
			if (get(current).immediatelyFollows(get(current-1)))
				endOfSection = get(current).getEnding();
			else
			{
				TimeFilterRule sos = get(startOfSection);
				newList.add(sos);
				if (endOfSection > get(startOfSection).getEnding())
					sos.setBounds(sos.getStarting(), endOfSection);
				startOfSection = current;
			}
		}
		// The last run is still unwritten here: if it reached the last rule's end, its first rule
		// is stretched and added, otherwise the last rule stands alone.
		if (endOfSection != get(rules.size() - 1).getEnding())
			newList.add(get(rules.size() - 1));
		else
		{
			if (endOfSection > get(startOfSection).getEnding())
			{
				TimeFilterRule sos = get(startOfSection);
				sos.setBounds(sos.getStarting(), endOfSection);
				newList.add(sos);
			}
		}
		rules = newList;
		return this;
	}

	/**
	 * Keeps the first rule for each start in list order, even if later ones end differently, and
	 * returns how many were dropped.
	 */
	public int kludgePruneDuplicates()
	{
		int result = 0;
		ArrayList<TimeFilterRule> newList = new ArrayList<>();
		HashSet<Long> index = new HashSet<>();
		for (TimeFilterRule e : rules)
		{
			if (index.contains(e.getStarting()) == false)
			{
				newList.add(e);
				index.add(e.getStarting());
			}
			else
				result++;
		}
		if (newList.size() < rules.size())
			rules = newList;
		return result;
	}
	
	public TimeFilterRule get(int index)
    {
    	return rules.get(index);
    }

	@Override
	public Iterator<TimeFilterRule> iterator()
	{
		return rules.iterator();
	}
}
