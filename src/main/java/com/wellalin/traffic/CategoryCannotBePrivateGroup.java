/*
 * A station business rule that rejects creating a private station group whose category cannot be
 * made private; it never rejects assigning a station to a group.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.TrafficMonitoringStation;

/**
 * Disallows private groups in categories that cannot be made private
 */
class CategoryCannotBePrivateGroup implements StationBusinessRules.StationGroupBusinessRule
{
    public String getId()
    {
        return "privateprimreg";
    }

    public String getDescription()
    {
        return "Some station group categories cannot be created privately";
    }

    public boolean isCreationOrAssignmentRule()
    {
        return true;
    }

    /**
     * Checked only when addRemove is true. A private group passes only if its category's
     * canBeMadePrivate() is true, and a group that is not private always passes.
     */
    public boolean isValidCreate(SiteGroup stationGroup, boolean addRemove)
    {
        if (addRemove)
        {
            if (stationGroup.isPrivate())
            {
                if (!stationGroup.getCategory().canBeMadePrivate())
                    return false;
            }
        }
        return true;
    }

    public boolean isValidAssignment(TrafficMonitoringStation station, SiteGroupList currentGroups, String proposedGroupName, StationGroupCategory proposedGroupCategory, boolean addRemove)
    {
        return true;
    }
}
